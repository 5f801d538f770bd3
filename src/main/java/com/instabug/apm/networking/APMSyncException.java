/*
 * Checked exception for a failed APM sync request, prefixing the given error body.
 */
package com.instabug.apm.networking;

public class APMSyncException extends Exception {
    public APMSyncException(String errorBody) {
        super("APM sync request error - " + errorBody);
    }
}
