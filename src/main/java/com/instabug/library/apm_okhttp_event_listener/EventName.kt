package com.instabug.library.apm_okhttp_event_listener

import androidx.annotation.IntDef

/**
 * Slot of an OkHttp call event in the captured times: 0 call start, 1-2 DNS, 3 and 6 connect,
 * 4-5 TLS, 7-8 request headers, 9-10 request body, 11-12 response headers, 13-14 response body,
 * 15 failure.
 */
@IntDef(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15)
@Retention(AnnotationRetention.SOURCE)
annotation class EventName
