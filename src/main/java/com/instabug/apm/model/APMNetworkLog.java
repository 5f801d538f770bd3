/*
 * Holds one captured network request as plain mutable fields, each with a getter and a setter, and
 * no checks or derived values of its own. Primitive fields read 0 or false until set. Boxed ones,
 * such as startTime and the external and W3C trace values, stay null until set, so readers can
 * tell an unset value from a zero. APMNetworkLogWrapper fills the W3C fields through the setters
 * here.
 */
package com.instabug.apm.model;

import java.util.Map;

/** A network request the APM captured, as stored and sent with its session. */
public class APMNetworkLog {

    /**
     * Stays 0 until setId is called; nothing here assigns it or checks it for duplicates.
     */
    private long id;
    private String method;
    private String url;
    private String radio;
    private String carrier;
    /**
     * Reads 0 both when unset and when set to 0. Nothing here cross-checks it against
     * clientErrorCode or errorMessage.
     */
    private int responseCode;
    private String errorMessage;
    private int clientErrorCode;
    private String grpcMethodName;
    /**
     * Kept as raw JSON text; this class neither parses nor validates it.
     */
    private String latencySpansJsonString;
    private String requestBody;
    /**
     * Sizes are stored apart from the bodies, so a size can be non-zero while the body is null;
     * nothing here keeps the two consistent.
     */
    private long requestBodySize;
    private String requestContentType;
    private String requestHeaders;
    private String responseBody;
    private long responseBodySize;
    private String responseContentType;
    private String responseHeaders;
    private long totalDuration;
    /**
     * A primitive, so it reads false both when unset and when the request did not run in the
     * background.
     */
    private boolean executedInBackground;
    /**
     * Boxed Long: null means no start time was recorded, unlike totalDuration, which reads 0 when
     * unset.
     */
    private Long startTime;
    /**
     * The setter keeps the caller's map itself, not a copy, so later changes to that map show
     * through getAttributes; the map may also be null.
     */
    private Map<String, String> attributes;
    private String graphQlQueryName;
    private String serverSideErrorMessage;
    /**
     * Only a flag carried with the log; nothing in this class sets it when other fields change.
     */
    private boolean modified;
    /**
     * APMNetworkLogWrapper.setFullyGeneratedW3CTraceId writes the generated trace id into this
     * field, as there is no separate field for it.
     */
    private String externalTraceId;
    private Long externalTraceStartTimestampMillis;
    /**
     * Boxed Boolean with three states: null when unset, then true or false. isW3CTraceIdCaptured
     * returns it as is, so callers that unbox it must handle null.
     */
    private Boolean w3CTraceIdCaptured;
    /**
     * Stored as text, although APMNetworkLogWrapper receives the pid as a Long and stores
     * pid?.toString(); a null Long stays null here.
     */
    private String generatedW3CPid;
    /**
     * Boxed so that an absent timestamp is null rather than 0.
     */
    private Long generatedW3CTimestampSeconds;
    /**
     * Kept next to syncableCapturedW3CTraceId so that a generated and a captured trace id are held
     * separately; the wrapper sets each one through its own method.
     */
    private String syncableGeneratedW3CTraceId;
    private String syncableCapturedW3CTraceId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRadio() {
        return radio;
    }

    public void setRadio(String radio) {
        this.radio = radio;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getClientErrorCode() {
        return clientErrorCode;
    }

    public void setClientErrorCode(int clientErrorCode) {
        this.clientErrorCode = clientErrorCode;
    }

    public String getGrpcMethodName() {
        return grpcMethodName;
    }

    public void setGrpcMethodName(String grpcMethodName) {
        this.grpcMethodName = grpcMethodName;
    }

    public String getLatencySpansJsonString() {
        return latencySpansJsonString;
    }

    public void setLatencySpansJsonString(String latencySpansJsonString) {
        this.latencySpansJsonString = latencySpansJsonString;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public long getRequestBodySize() {
        return requestBodySize;
    }

    public void setRequestBodySize(long requestBodySize) {
        this.requestBodySize = requestBodySize;
    }

    public String getRequestContentType() {
        return requestContentType;
    }

    public void setRequestContentType(String requestContentType) {
        this.requestContentType = requestContentType;
    }

    public String getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(String requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public long getResponseBodySize() {
        return responseBodySize;
    }

    public void setResponseBodySize(long responseBodySize) {
        this.responseBodySize = responseBodySize;
    }

    public String getResponseContentType() {
        return responseContentType;
    }

    public void setResponseContentType(String responseContentType) {
        this.responseContentType = responseContentType;
    }

    public String getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(String responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public boolean getExecutedInBackground() {
        return executedInBackground;
    }

    public void setExecutedInBackground(boolean executedInBackground) {
        this.executedInBackground = executedInBackground;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getGraphQlQueryName() {
        return graphQlQueryName;
    }

    public void setGraphQlQueryName(String graphQlQueryName) {
        this.graphQlQueryName = graphQlQueryName;
    }

    public String getServerSideErrorMessage() {
        return serverSideErrorMessage;
    }

    public void setServerSideErrorMessage(String serverSideErrorMessage) {
        this.serverSideErrorMessage = serverSideErrorMessage;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getExternalTraceId() {
        return externalTraceId;
    }

    public void setExternalTraceId(String externalTraceId) {
        this.externalTraceId = externalTraceId;
    }

    public Long getExternalTraceStartTimestampMillis() {
        return externalTraceStartTimestampMillis;
    }

    public void setExternalTraceStartTimestampMillis(Long externalTraceStartTimestampMillis) {
        this.externalTraceStartTimestampMillis = externalTraceStartTimestampMillis;
    }

    public Boolean isW3CTraceIdCaptured() {
        return w3CTraceIdCaptured;
    }

    public void setW3CTraceIdCaptured(Boolean w3CTraceIdCaptured) {
        this.w3CTraceIdCaptured = w3CTraceIdCaptured;
    }

    public String getGeneratedW3CPid() {
        return generatedW3CPid;
    }

    public void setGeneratedW3CPid(String generatedW3CPid) {
        this.generatedW3CPid = generatedW3CPid;
    }

    public Long getGeneratedW3CTimestampSeconds() {
        return generatedW3CTimestampSeconds;
    }

    public void setGeneratedW3CTimestampSeconds(Long generatedW3CTimestampSeconds) {
        this.generatedW3CTimestampSeconds = generatedW3CTimestampSeconds;
    }

    public String getSyncableGeneratedW3CTraceId() {
        return syncableGeneratedW3CTraceId;
    }

    public void setSyncableGeneratedW3CTraceId(String syncableGeneratedW3CTraceId) {
        this.syncableGeneratedW3CTraceId = syncableGeneratedW3CTraceId;
    }

    public String getSyncableCapturedW3CTraceId() {
        return syncableCapturedW3CTraceId;
    }

    public void setSyncableCapturedW3CTraceId(String syncableCapturedW3CTraceId) {
        this.syncableCapturedW3CTraceId = syncableCapturedW3CTraceId;
    }
}
