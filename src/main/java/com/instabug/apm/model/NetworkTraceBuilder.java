/*
 * Collects the fields of a network trace through chained setters and copies them into a new
 * NetworkTrace when build is called. Each setter stores one value and returns the same builder, so
 * calls can be chained in any order and repeated, with the last value winning. Fields that are
 * never set reach the trace as null or zero, except the method, which starts as "get".
 */
package com.instabug.apm.model;

public class NetworkTraceBuilder {

    private String carrier;
    private String errorMessage;
    /**
     * Default HTTP method for traces built without calling method(); passing null to method()
     * replaces it with null.
     */
    private String method = "get";
    private String radio;
    private String requestBody;
    private long requestBodySize;
    private String requestContentType;
    private String requestHeaders;
    private String responseBody;
    private long responseBodySize;
    private int responseCode;
    private String responseContentType;
    private String responseHeaders;
    /**
     * Boxed so that an unset start time stays null rather than zero; startTime(null) sets it back
     * to null.
     */
    private Long startTime;
    private long totalDuration;
    private String url;

    public NetworkTraceBuilder() {
    }

    /**
     * Creates a new NetworkTrace on every call from the current field values without resetting
     * them, so one builder can produce several traces, and setters called afterwards only affect
     * later builds.
     */
    public NetworkTrace build() {
        NetworkTrace networkTrace = new NetworkTrace();
        networkTrace.setCarrier(carrier);
        networkTrace.setErrorMessage(errorMessage);
        networkTrace.setMethod(method);
        networkTrace.setRadio(radio);
        networkTrace.setRequestBody(requestBody);
        networkTrace.setRequestBodySize(requestBodySize);
        networkTrace.setRequestContentType(requestContentType);
        networkTrace.setRequestHeaders(requestHeaders);
        networkTrace.setResponseBody(responseBody);
        networkTrace.setResponseBodySize(responseBodySize);
        networkTrace.setResponseCode(responseCode);
        networkTrace.setResponseContentType(responseContentType);
        networkTrace.setResponseHeaders(responseHeaders);
        networkTrace.setStartTime(startTime);
        networkTrace.setTotalDuration(totalDuration);
        networkTrace.setUrl(url);
        return networkTrace;
    }

    /**
     * No setter checks its argument: nulls, negative sizes and any response code are stored as
     * given.
     */
    public NetworkTraceBuilder carrier(String carrier) {
        this.carrier = carrier;
        return this;
    }

    public NetworkTraceBuilder errorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public NetworkTraceBuilder method(String method) {
        this.method = method;
        return this;
    }

    public NetworkTraceBuilder radio(String radio) {
        this.radio = radio;
        return this;
    }

    public NetworkTraceBuilder requestBody(String requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public NetworkTraceBuilder requestBodySize(long requestBodySize) {
        this.requestBodySize = requestBodySize;
        return this;
    }

    public NetworkTraceBuilder requestContentType(String requestContentType) {
        this.requestContentType = requestContentType;
        return this;
    }

    public NetworkTraceBuilder requestHeaders(String requestHeaders) {
        this.requestHeaders = requestHeaders;
        return this;
    }

    public NetworkTraceBuilder responseBody(String responseBody) {
        this.responseBody = responseBody;
        return this;
    }

    public NetworkTraceBuilder responseBodySize(long responseBodySize) {
        this.responseBodySize = responseBodySize;
        return this;
    }

    public NetworkTraceBuilder responseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    public NetworkTraceBuilder responseContentType(String responseContentType) {
        this.responseContentType = responseContentType;
        return this;
    }

    public NetworkTraceBuilder responseHeaders(String responseHeaders) {
        this.responseHeaders = responseHeaders;
        return this;
    }

    public NetworkTraceBuilder startTime(Long startTime) {
        this.startTime = startTime;
        return this;
    }

    public NetworkTraceBuilder totalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
        return this;
    }

    public NetworkTraceBuilder url(String url) {
        this.url = url;
        return this;
    }
}
