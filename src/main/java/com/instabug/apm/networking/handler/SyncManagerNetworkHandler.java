/*
 * Contract for sending a list of cached sessions to the server and reporting the response or a
 * failure through request callbacks.
 */
package com.instabug.apm.networking.handler;

import com.instabug.apm.cache.model.SessionCacheModel;
import com.instabug.library.networkv2.RequestResponse;
import com.instabug.library.networkv2.request.Request;

import java.util.List;

public interface SyncManagerNetworkHandler {
    void syncSessions(List<SessionCacheModel> sessions, Request.Callbacks<RequestResponse, Throwable> callbacks);
}
