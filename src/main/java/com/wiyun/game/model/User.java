package com.wiyun.game.model;

import com.wiyun.game.model.entity.CurrentUser;

/** The user, entity.CurrentUser, under the name that payload.UserProfile extends. */
public class User extends CurrentUser {
}
