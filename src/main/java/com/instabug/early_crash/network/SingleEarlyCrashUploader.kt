/*
 * Contract for uploading one cached crash by id. T is what each call returns, such as a Runnable
 * or a Future of one.
 */
package com.instabug.early_crash.network

import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.networkv2.RequestResponse
import org.json.JSONObject

interface SingleEarlyCrashUploader<T : Any?> {

    operator fun invoke(
        id: String,
        jsonObject: JSONObject,
        cacheExecMode: ExecutionMode,
        successHandler: ((RequestResponse?) -> Unit)? = null
    ): T

}
