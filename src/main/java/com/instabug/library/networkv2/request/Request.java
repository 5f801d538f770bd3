/*
 * Describes one HTTP request and turns it into what a sender needs: the full URL, the header list
 * and the body text. The Builder collects the method, endpoint, parameters, extra headers, an
 * optional base JSON body, an optional token provider and the uuid flag, and build passes all of
 * them to the private constructor. The method alone decides where parameters go: getRequestUrl and
 * getRequestBody both ask hasQueryParameters, so a parameter ends up either in the query or in the
 * body, never both. The token and uuid headers are added each time getHeaders runs, so their
 * values are read when the request is sent, not when it is built.
 */
package com.instabug.library.networkv2.request;

import androidx.annotation.Nullable;

import com.instabug.library.core.CoreSessionManager;
import com.instabug.library.networkv2.NetworkManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP request to the SDK's server. The endpoint is relative to {@link NetworkManager#getBaseUrl()}.
 * GET and DELETE send their parameters in the query, other methods as a JSON body, merged into the
 * body object when one is set.
 */
public class Request {

    /**
     * Header names that getHeaders appends: the token header only when a provider is set, the uuid
     * header only when hasUuid is true and a uuid is known.
     */
    private static final String APP_TOKEN_HEADER = "IBG-APP-TOKEN";
    private static final String UUID_HEADER = "IBG-DEVICE-UUID";

    private final String requestMethod;
    private final String endpoint;
    private final List<RequestParameter> parameters;
    private final List<RequestParameter> headers;
    @Nullable
    private final JSONObject requestBodyJsonObject;
    @Nullable
    private final AppTokenProvider tokenProvider;
    private final boolean hasUuid;

    private Request(Builder builder) {
        requestMethod = builder.method;
        endpoint = builder.endpoint;
        parameters = builder.parameters;
        headers = builder.headers;
        requestBodyJsonObject = builder.requestBodyJsonObject;
        tokenProvider = builder.tokenProvider;
        hasUuid = builder.hasUuid;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    /**
     * The comparison is case-sensitive, so a method given as "get" is treated as a body method:
     * its parameters go into the JSON body and none are added to the URL.
     */
    private boolean hasQueryParameters() {
        return "GET".equals(requestMethod) || "DELETE".equals(requestMethod);
    }

    public String getRequestUrl() throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder(NetworkManager.getBaseUrl()).append(endpoint);
        if (hasQueryParameters()) {
            // If the endpoint already has a query, the first parameter joins it with '&'. For
            // example, "/x?a=1" becomes "/x?a=1&k=v". Otherwise the first parameter opens the
            // query with '?'.
            char separator = endpoint.contains("?") ? '&' : '?';
            for (RequestParameter parameter : parameters) {
                // Parameters with a null value are left out of the query instead of being sent as
                // "null". The separator is not advanced for them.
                if (parameter.getValue() == null) continue;
                // Keys and values are form-encoded, so a space becomes '+' ("a b" gives "a+b").
                // Each value goes through String.valueOf first.
                url.append(separator).append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
                separator = '&';
            }
        }
        return url.toString();
    }

    public List<RequestParameter> getHeaders() {
        // Works on a copy so that the token and uuid headers added below do not pile up in the
        // stored list when this is called more than once.
        List<RequestParameter> all = new ArrayList<>(headers);
        if (tokenProvider != null) {
            all.add(new RequestParameter<>(APP_TOKEN_HEADER, tokenProvider.getAppToken()));
        }
        String uuid = hasUuid ? CoreSessionManager.getDeviceUuid() : null;
        if (uuid != null) all.add(new RequestParameter<>(UUID_HEADER, uuid));
        return all;
    }

    /**
     * The JSON body text, or null for GET and DELETE.
     */
    @Nullable
    public String getRequestBody() throws JSONException {
        if (hasQueryParameters()) return null;
        // The toString round trip copies the body, so the puts below leave the caller's object
        // unchanged. A parameter whose key is already in the body overwrites that entry, and a
        // null-valued parameter removes it.
        JSONObject body = requestBodyJsonObject != null ? new JSONObject(requestBodyJsonObject.toString()) : new JSONObject();
        for (RequestParameter parameter : parameters) {
            body.put(parameter.getKey(), parameter.getValue());
        }
        return body.toString();
    }

    public static class Builder {
        /**
         * The builder defaults to GET and an empty endpoint, which makes the URL the base URL
         * itself.
         */
        private String method = "GET";
        private String endpoint = "";
        private final List<RequestParameter> parameters = new ArrayList<>();
        private final List<RequestParameter> headers = new ArrayList<>();
        @Nullable
        private JSONObject requestBodyJsonObject;
        @Nullable
        private AppTokenProvider tokenProvider;
        private boolean hasUuid = true;

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder addParameter(RequestParameter parameter) {
            parameters.add(parameter);
            return this;
        }

        public Builder addHeader(RequestParameter header) {
            headers.add(header);
            return this;
        }

        public Builder setRequestBodyJsonObject(JSONObject requestBodyJsonObject) {
            this.requestBodyJsonObject = requestBodyJsonObject;
            return this;
        }

        public Builder tokenProvider(AppTokenProvider tokenProvider) {
            this.tokenProvider = tokenProvider;
            return this;
        }

        /** Whether the request names this install's device uuid (it does unless told not to). */
        public Builder hasUuid(boolean hasUuid) {
            this.hasUuid = hasUuid;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }

    /**
     * What a request's sender hears back. onRetrying is called before a request sent with retries
     * is tried again; onDisconnected is left to callers to override or not.
     */
    public interface Callbacks<T, E> {
        void onSucceeded(T response);

        void onFailed(E error);

        default void onDisconnected() {
        }

        default void onRetrying(Throwable throwable) {
        }
    }
}
