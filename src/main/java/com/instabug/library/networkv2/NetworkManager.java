package com.instabug.library.networkv2;

import com.instabug.library.internal.servicelocator.CoreServiceLocator;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.networkv2.request.RequestParameter;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.threading.PoolProvider;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends {@link Request}s over HttpURLConnection to the base URL, which the SDK start or a test sets
 * with {@link #setBaseUrl(String)} (or the system property ibg.baseUrl). A 2xx answer reaches
 * onSucceeded; a 429 reaches onFailed as {@link RateLimitedException}, with the period from the
 * body field "period" or the Retry-After header; other answers and IO errors reach onFailed.
 * Type 1, a plain JSON request, is the only request type sent here. Network diagnostics counts a
 * request with a 2xx answer as succeeded and one that IO errors end as failed.
 */
public class NetworkManager implements INetworkManager {

    private static final String TAG = "IBG-Core";
    private static final int MAX_ATTEMPTS = 3;
    private static volatile String baseUrl = System.getProperty("ibg.baseUrl", "http://127.0.0.1:1");

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Sends the request on the feature's networking thread.
     */
    @Override
    public void doRequest(String feature, int type, Request request, Request.Callbacks<RequestResponse, Throwable> callbacks) {
        PoolProvider.getNetworkingSingleThreadExecutorService(feature)
                .execute(() -> doRequestOnSameThread(type, request, callbacks));
    }

    @Override
    public void doRequestOnSameThread(int type, Request request, Request.Callbacks<RequestResponse, Throwable> callbacks) {
        doRequestOnSameThread(type, request, false, callbacks);
    }

    /**
     * With retries, a request that fails with an IO error is sent up to {@value #MAX_ATTEMPTS} times.
     */
    @Override
    public void doRequestOnSameThread(int type, Request request, boolean withRetries, Request.Callbacks<RequestResponse, Throwable> callbacks) {
        if (type != 1) {
            callbacks.onFailed(new IllegalArgumentException("Unsupported request type " + type));
            return;
        }
        for (int attempt = 1; ; attempt++) {
            RequestResponse response;
            try {
                response = send(request);
            } catch (IOException e) {
                if (withRetries && attempt < MAX_ATTEMPTS) {
                    callbacks.onRetrying(e);
                    continue;
                }
                CoreServiceLocator.getNetworkDiagnosticsManager().onRequestFailed();
                callbacks.onFailed(e);
                return;
            } catch (Exception e) {
                callbacks.onFailed(e);
                return;
            }
            CoreServiceLocator.getNetworkDiagnosticsManager().onRequestSucceeded();
            callbacks.onSucceeded(response);
            return;
        }
    }

    private static RequestResponse send(Request request) throws Exception {
        String url = request.getRequestUrl();
        InstabugSDKLogger.v(TAG, "Request " + request.getRequestMethod() + " " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(request.getRequestMethod());
            connection.setRequestProperty("Accept", "application/json");
            for (RequestParameter header : request.getHeaders()) {
                connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
            }
            String body = request.getRequestBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (code == 429) {
                throw new RateLimitedException(periodOf(text, connection.getHeaderField("Retry-After")));
            }
            if (code < 200 || code >= 300) {
                throw new Exception("Request " + request.getRequestMethod() + " " + url + " got response code " + code + ": " + text);
            }
            return new RequestResponse(code, text.isEmpty() ? null : text);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Seconds to wait: the body's "period" field, else the Retry-After header, else 0.
     */
    private static int periodOf(String body, String retryAfter) {
        try {
            return new JSONObject(body).getInt("period");
        } catch (Exception noPeriodInBody) {
            try {
                return retryAfter == null ? 0 : Integer.parseInt(retryAfter.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
