package com.wiyun.game;

/** The request client, ApiClient, under the name some screens use. */
public class ApiRequests extends ApiClient {
}
