package com.wiyun.game;

/** The by-name resource lookup, Res, under the name some screens use. */
public class ResourceHelper extends Res {
}
