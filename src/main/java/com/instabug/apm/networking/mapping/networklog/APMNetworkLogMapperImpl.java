/*
 * Converts captured network logs into the compact JSON array sent during sync. toJsonArray builds
 * one object per log in list order, writing each field under a short key only when it holds a
 * value, and hands nested parts to helpers for the client error, gRPC, request, response and
 * latency span data. Each helper returns null when it has nothing to write, and the caller then
 * omits that key. Header and content type strings go through sanitize, which strips square
 * brackets.
 */
package com.instabug.apm.networking.mapping.networklog;

import android.text.TextUtils;

import com.instabug.apm.model.APMNetworkLog;
import com.instabug.library.diagnostics.IBGDiagnostics;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APMNetworkLogMapperImpl implements APMNetworkLogMapper {

    /**
     * This method is to grab the client side error message and client error code and form a json object for cse
     */
    private JSONObject getErrorObject(APMNetworkLog networkLog) throws JSONException {
        String errorMessage = networkLog.getErrorMessage();
        int httpStatusCode = networkLog.getClientErrorCode();

        JSONObject errorObject = null;

        // Yields null when there is neither a message nor a positive client error code; a code of
        // zero or less counts as absent, so code 0 with no message gives null, and the caller then
        // falls back to the status code.
        if (errorMessage != null || httpStatusCode > 0) {
            errorObject = new JSONObject();
        }

        // errorObject cannot be null here, because the check above created it whenever either of
        // the following conditions holds.
        if (errorMessage != null) {
            errorObject.put("e", errorMessage);
        }


        if (httpStatusCode > 0) {
            errorObject.put("c", httpStatusCode);
        }

        return errorObject;
    }

    /**
     * Wraps the gRPC method name under m, or returns null when no name was recorded; a non-null
     * result also allows the caller to write a zero status code.
     */
    private JSONObject getGrpcObject(APMNetworkLog networkLog) throws JSONException {
        String grpcMethodName = networkLog.getGrpcMethodName();

        JSONObject grpcObject;
        if (grpcMethodName != null) {
            grpcObject = new JSONObject();
            grpcObject.put("m", grpcMethodName);
            return grpcObject;
        }
        return null;
    }


    /**
     * Parses the stored spans string back into an array; malformed JSON is reported as a non-fatal
     * diagnostic and yields null, so one bad log does not abort the whole array.
     */
    private JSONArray getLatencySpansObject(APMNetworkLog networkLog) {
        String latencySpansJsonString = networkLog.getLatencySpansJsonString();

        JSONArray latencySpansJsonArray = null;
        if (latencySpansJsonString != null) {
            try {
                latencySpansJsonArray = new JSONArray(latencySpansJsonString);
            } catch (JSONException e) {
                IBGDiagnostics.reportNonFatal(e, "Exception while parsing NetworkLogs latency spans");
            }
        }
        return latencySpansJsonArray;
    }


    private JSONObject getRequestObject(APMNetworkLog networkLog) throws JSONException {
        long bodySize = networkLog.getRequestBodySize();
        String contentType = networkLog.getRequestContentType();
        String headers = networkLog.getRequestHeaders();

        JSONObject requestObject = null;

        // The request object exists only if the body size is positive or a content type or headers
        // are present; a body size of zero or less is never written.
        if (bodySize > 0 || contentType != null || headers != null) {
            requestObject = new JSONObject();
        }

        if (bodySize > 0) {
            requestObject.put("ps", bodySize);
        }

        if (headers != null) {
            requestObject.put("h", sanitize(headers));
        }

        if (contentType != null) {
            requestObject.put("ct", sanitize(contentType));
        }
        return requestObject;
    }

    private JSONObject getResponseObject(APMNetworkLog networkLog) throws JSONException {
        long bodySize = networkLog.getResponseBodySize();
        String contentType = networkLog.getResponseContentType();
        String headers = networkLog.getResponseHeaders();

        JSONObject responseObject = null;

        // Mirrors getRequestObject for the response side with the same ps, h and ct keys, so a log
        // with zero size and no headers or content type gets no rs key.
        if ((bodySize > 0 || contentType != null || headers != null))
            responseObject = new JSONObject();

        if (bodySize > 0) {
            responseObject.put("ps", bodySize);
        }
        if (headers != null) {
            responseObject.put("h", sanitize(headers));
        }

        if (contentType != null) {
            responseObject.put("ct", sanitize(contentType));
        }

        return responseObject;
    }

    /**
     * This method sanitizes the data fields of the network log object
     *
     * @param data the "data string" to be sanitized
     * @return sanitized "data"
     */
    private String sanitize(String data) {
        // replaceAll takes a regex, so the opening bracket must be escaped, while a lone closing
        // bracket is literal; for example "[a, b]" becomes "a, b". Both callers check for null
        // first, since a null input would throw.
        return data.replaceAll("\\[", "").replaceAll("]", "");

    }

    @Override
    public JSONArray toJsonArray(List<APMNetworkLog> networkLogs) throws JSONException {
        JSONArray internalNetworkLog = new JSONArray();

        // A JSONException from any field aborts the whole conversion; only malformed latency spans
        // are caught and skipped.
        for (APMNetworkLog networkLog : networkLogs) {
            JSONObject networkLogObject = new JSONObject();

            {
                String method = networkLog.getMethod();
                if (method != null) {
                    // The method is lowercased, so "POST" is sent as "post".
                    networkLogObject.put("m", method.toLowerCase());
                }
            }

            {
                String url = networkLog.getUrl();
                if (url != null) {
                    networkLogObject.put("u", url);
                }
            }

            {
                String radioType = networkLog.getRadio();
                // Radio and carrier are skipped when empty as well as when null, unlike method and
                // url, which only skip null.
                if (!TextUtils.isEmpty(radioType)) {
                    networkLogObject.put("ra", radioType);
                }
            }

            {
                String carrier = networkLog.getCarrier();
                if (!TextUtils.isEmpty(carrier)) {
                    networkLogObject.put("ca", carrier);
                }
            }
            int statusCode = networkLog.getResponseCode();

            JSONObject grpc = getGrpcObject(networkLog);
            boolean hasGrpc = grpc != null;
            if (hasGrpc) {
                networkLogObject.put("grpc", grpc);
            }

            // A client error and a status code are exclusive: with an error object, sc is never
            // written. Otherwise sc is written when it is positive, or when it is zero on a gRPC
            // call, and negative codes are never written; status 0 without gRPC gives no sc, while
            // status 0 with gRPC gives sc 0.
            JSONObject error = getErrorObject(networkLog);
            if (error != null) {
                networkLogObject.put("cse", error);
            } else if (statusCode >= 0 && (hasGrpc || statusCode > 0)) {
                networkLogObject.put("sc", statusCode);
            }

            JSONObject request = getRequestObject(networkLog);
            if (request != null) {
                networkLogObject.put("rq", request);
            }

            JSONObject response = getResponseObject(networkLog);
            if (response != null) {
                networkLogObject.put("rs", response);
            }

            {
                long totalDuration = networkLog.getTotalDuration();
                if (totalDuration > 0) {
                    networkLogObject.put("rt", totalDuration);
                }
            }
            {
                boolean executedInBackground = networkLog.getExecutedInBackground();
                // bg is written on every log, even when false.
                networkLogObject.put("bg", executedInBackground);
            }
            {
                Long startTime = networkLog.getStartTime();
                if (startTime != null) {
                    networkLogObject.put("st", startTime);
                }
            }

            {
                Map<String, String> attributes = networkLog.getAttributes();
                // A non-null but empty map still writes att as an empty object.
                if (attributes != null) {
                    networkLogObject.put("att", new JSONObject(networkLog.getAttributes()));
                }
            }

            {
                String graphQlQueryName = networkLog.getGraphQlQueryName();
                if (graphQlQueryName != null) {
                    JSONObject gql = new JSONObject();
                    gql.put("qn", graphQlQueryName);
                    networkLogObject.put("gql", gql);
                }
            }

            {
                String serverSideErrorMessage = networkLog.getServerSideErrorMessage();
                if (serverSideErrorMessage != null) {
                    JSONObject serverSideErrObject = new JSONObject();
                    serverSideErrObject.put("e", serverSideErrorMessage);
                    networkLogObject.put("sse", serverSideErrObject);
                }
            }
            // um is written on every log, like bg.
            networkLogObject.put("um", networkLog.isModified());
            // The object goes into the array before the remaining keys are set; those later puts
            // still reach the output because the array holds this same object.
            internalNetworkLog.put(networkLogObject);

            org.json.JSONArray mergedSpans = getLatencySpansObject(networkLog);
            {
                if (mergedSpans != null) {
                    // Latency spans are sent under stgs, the same key the app launch mapper uses
                    // for its stages.
                    networkLogObject.put("stgs", mergedSpans);
                }
            }
            {
                String externalTraceId = networkLog.getExternalTraceId();
                if (externalTraceId != null) {
                    networkLogObject.put("eti", externalTraceId);
                }
            }
            {
                Long externalTraceStartTimestamp = networkLog.getExternalTraceStartTimestampMillis();
                if (externalTraceStartTimestamp != null) {
                    networkLogObject.put("etst", externalTraceStartTimestamp);
                }
            }
            {
                Boolean isW3CTraceIdCaptured = networkLog.isW3CTraceIdCaptured();
                if (isW3CTraceIdCaptured != null) {
                    networkLogObject.put("w3cc", isW3CTraceIdCaptured);
                }
            }
            {
                String w3cParentId = networkLog.getGeneratedW3CPid();
                if (w3cParentId != null) {
                    networkLogObject.put("pid", w3cParentId);
                }
            }
            {
                Long w3cTimestamp = networkLog.getGeneratedW3CTimestampSeconds();
                // the generated W3C start (seconds) stands in only for a missing captured start (millis)
                if (w3cTimestamp != null && !networkLogObject.has("etst")) {
                    // Seconds are scaled to milliseconds to match the captured value, so 1700 is
                    // written as 1700000.
                    networkLogObject.put("etst", w3cTimestamp * 1000);
                }
            }
            {
                // Generated and captured W3C trace IDs go under separate keys, wgeti and wceti,
                // and both can appear on the same log.
                String syncableGeneratedW3CTraceId = networkLog.getSyncableGeneratedW3CTraceId();
                if (syncableGeneratedW3CTraceId != null) {
                    networkLogObject.put("wgeti", syncableGeneratedW3CTraceId);
                }
            }
            {
                String syncableCapturedW3CTraceId = networkLog.getSyncableCapturedW3CTraceId();
                if (syncableCapturedW3CTraceId != null) {
                    networkLogObject.put("wceti", syncableCapturedW3CTraceId);
                }
            }
        }

        return internalNetworkLog;
    }

}
