package com.instabug.library.networkv2;

/**
 * A server answer: its HTTP code and its body text (null when empty).
 */
public class RequestResponse {

    private final int responseCode;
    private final Object responseBody;

    public RequestResponse(int responseCode, Object responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Object getResponseBody() {
        return responseBody;
    }
}
