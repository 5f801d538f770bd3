package com.instabug.library.networkv2.request;

public interface Constants {
    /**
     * APM requests go to the one base URL of {@link com.instabug.library.networkv2.NetworkManager},
     * so endpoints built on this stay relative.
     */
    String APM_BASE_URL = "";
}
