package com.instabug.library.networkv2.request;

/**
 * Gives the app token a request is sent with.
 */
public interface AppTokenProvider {
    String getAppToken();
}
