/*
 * APM API URLs: a v1 base under the shared APM host, plus the sessions sync path.
 */
package com.instabug.apm.networking;

import com.instabug.library.networkv2.request.Constants;

public interface Endpoints {
    interface Base {
        String BASE_URL = Constants.APM_BASE_URL + "/apm/v1";
    }

    String SYNC_SESSIONS = Base.BASE_URL + "/sessions";
}
