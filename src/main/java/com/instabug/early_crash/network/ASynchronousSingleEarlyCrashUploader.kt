/*
 * Runs a synchronous uploader on the given executor. The Future resolves to the Runnable that the
 * wrapped uploader returns, and the caller must still run it. Exceptions thrown by the wrapped
 * call reach the caller wrapped in an ExecutionException from Future.get.
 */
package com.instabug.early_crash.network

import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.networkv2.RequestResponse
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

class ASynchronousSingleEarlyCrashUploader(
    private val synchronousUploader: SingleEarlyCrashUploader<Runnable?>,
    private val executor: ExecutorService
) : SingleEarlyCrashUploader<Future<Runnable?>> {

    override fun invoke(
        id: String,
        jsonObject: JSONObject,
        cacheExecMode: ExecutionMode,
        successHandler: ((RequestResponse?) -> Unit)?
    ): Future<Runnable?> = executor.submit(
        Callable {
            synchronousUploader.invoke(id, jsonObject, cacheExecMode, successHandler)
        }
    )
}
