/*
 * Sends a request and reports through callbacks: doRequest takes a feature name, the same-thread
 * forms run on the caller's thread, one with optional retries.
 */
package com.instabug.library.networkv2;

import com.instabug.library.networkv2.request.Request;

public interface INetworkManager {

    void doRequest(String feature, int type, Request request, Request.Callbacks<RequestResponse, Throwable> callbacks);

    void doRequestOnSameThread(int type, Request request, Request.Callbacks<RequestResponse, Throwable> callbacks);

    void doRequestOnSameThread(int type, Request request, boolean withRetries, Request.Callbacks<RequestResponse, Throwable> callbacks);
}
