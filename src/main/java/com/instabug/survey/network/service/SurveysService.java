/*
 * Sends three survey HTTP requests through one NetworkManager held by a lazily created singleton:
 * fetching surveys for a locale, resolving the device's country from its IP, and posting one
 * survey's answers. Each method builds a Request, passes it to doRequest under the "SURVEYS" tag,
 * and turns the RequestResponse into a call on the caller's callback. Only status 200 counts as
 * success, and any other code becomes onFailed with a Throwable naming that code. Transport errors
 * are forwarded to the caller. Fetch and resolve parse the body into a JSONObject, using an empty
 * object when the body is null.
 */
package com.instabug.survey.network.service;

import android.content.Context;

import androidx.annotation.NonNull;

import com.instabug.library.core.InstabugCore;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.networkv2.RequestResponse;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.networkv2.request.RequestParameter;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.survey.models.Survey;
import com.instabug.survey.network.util.SubmittingSurveysUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveysService {

    /**
     * Created on the first getInstance call and reused by every later one.
     */
    private static SurveysService INSTANCE;
    /**
     * Built once in the private constructor and shared by all three request methods.
     */
    private NetworkManager networkManager;

    private SurveysService() {
        networkManager = new NetworkManager();
    }

    public static SurveysService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SurveysService();
        }
        return INSTANCE;
    }


    /**
     * fetch Surveys if there is any
     *
     * @param fetchingSurveysCallbacks call back which return either failure or success with response
     */
    public void fetchSurveys(String locale, @NonNull final Request.Callbacks<JSONObject, Throwable> fetchingSurveysCallbacks) {
        InstabugSDKLogger.d("IBG-Surveys", "fetching surveys");
        // GET to the v8 surveys endpoint, with two fixed headers and the caller's locale as a
        // request parameter.
        Request fetchingSurveysRequest = new Request.Builder()
                .method("GET")
                .endpoint("/surveys/v8")
                .addHeader(new RequestParameter<>("Accept", "application/vnd.instabug.v2"))
                .addHeader(new RequestParameter<>("version", "2"))
                .addParameter(new RequestParameter<>("locale", locale))
                .build();

        networkManager.doRequest("SURVEYS", 1, fetchingSurveysRequest, new Request.Callbacks<RequestResponse, Throwable>() {
            @Override
            public void onSucceeded(RequestResponse requestResponse) {
                InstabugSDKLogger.v("IBG-Surveys", "Fetching surveys succeeded, Response: " + requestResponse);
                InstabugSDKLogger.d("IBG-Surveys", "fetchingSurveysRequest succeeded, Response code: " + requestResponse.getResponseCode());
                // Only exactly 200 succeeds, so a 204 or 304 reaches onFailed with a message such
                // as "...response code:204".
                if (requestResponse.getResponseCode() == 200) {
                    try {
                        // A null body still reports success, with an empty JSONObject that has no
                        // keys. A non-null body is cast to String and parsed, and malformed text
                        // raises the JSONException handled below.
                        if (requestResponse.getResponseBody() != null) {
                            fetchingSurveysCallbacks.onSucceeded(new JSONObject((String) requestResponse.getResponseBody()));
                        } else {
                            fetchingSurveysCallbacks.onSucceeded(new JSONObject());
                        }
                    } catch (JSONException e) {
                        InstabugSDKLogger.e("IBG-Surveys", "submittingSurveyRequest got JSONException: " + e.getMessage(), e);
                        // The caller receives the JSONException itself, so the parse details stay
                        // available.
                        fetchingSurveysCallbacks.onFailed(e);
                    }

                } else {
                    fetchingSurveysCallbacks.onFailed(new Throwable("Fetching Surveys got error with response code:" + requestResponse.getResponseCode()));
                }


            }

            @Override
            public void onFailed(Throwable error) {
                // Transport failures here also go to InstabugCore.reportError before being
                // forwarded unchanged. The other two methods only log them.
                InstabugCore.reportError(error, "fetchingSurveysRequest got error: " + error.getMessage());
                InstabugSDKLogger.e("IBG-Surveys", "fetchingSurveysRequest got error: " + error.getMessage(), error);
                fetchingSurveysCallbacks.onFailed(error);

            }


        });
    }

    /*resolving the device IP to get the country information from the Api*/
    public void resolveCountryInfo(@NonNull final Request.Callbacks<JSONObject, Throwable> resolveIpCallback) {
        InstabugSDKLogger.d("IBG-Surveys", "Resolving the IP to get country information");
        Request resolvingIPRequest = new Request.Builder()
                .method("GET")
                .endpoint("/resolve_ip")
                .build();
        networkManager.doRequest("SURVEYS", 1, resolvingIPRequest, new Request.Callbacks<RequestResponse, Throwable>() {
            @Override
            public void onSucceeded(RequestResponse requestResponse) {
                InstabugSDKLogger.d("IBG-Surveys", "Resolving the country info finished, Response code: " + requestResponse.getResponseCode());

                // The try also wraps the status check. A parse failure reaches the caller as a new
                // Throwable carrying the response code, not the JSONException, so the parse
                // message is lost to the caller.
                try {
                    if (requestResponse.getResponseCode() == 200) {
                        if (requestResponse.getResponseBody() != null) {
                            resolveIpCallback.onSucceeded(new JSONObject((String) requestResponse.getResponseBody()));
                        } else {
                            resolveIpCallback.onSucceeded(new JSONObject());
                        }
                    } else {
                        resolveIpCallback.onFailed(new Throwable("resolving the country info got error with response code:" + requestResponse.getResponseCode()));

                    }
                } catch (JSONException e) {
                    InstabugSDKLogger.e("IBG-Surveys", "Resolving the country info  failed, Response code: " + requestResponse.getResponseCode());
                    resolveIpCallback.onFailed(new Throwable("resolving the country info got error with response code:" + requestResponse.getResponseCode()));
                }

            }

            @Override
            public void onFailed(Throwable error) {
                InstabugSDKLogger.e("IBG-Surveys", "resolving the country info got eror: " + error.getMessage());
                resolveIpCallback.onFailed(error);
            }
        });

    }

    /*
    * POST, with the survey id in the end point
    * */
    public void submittingSurvey(Context context, Survey survey, @NonNull final Request.Callbacks<Boolean, Throwable> submittingSurveyCallbacks) throws JSONException {
        InstabugSDKLogger.v("IBG-Surveys", "Start submitting survey");
        // POST whose path gets the survey id in place of the ":survey_id" placeholder, so id 42
        // gives "/surveys/42/v8/responses". replaceAll reads the placeholder as a regex, which
        // here has no special characters.
        Request.Builder submittingSurveyRequestBuilder = new Request
                .Builder()
                .method("POST")
                .endpoint("/surveys/:survey_id/v8/responses".replaceAll(":survey_id", String.valueOf(survey.getId())));
        // Parameters must be added to the builder before build() is called on the next line, or
        // the sent request would lack them.
        SubmittingSurveysUtil.addParamsToSubmittingSurveyRequest(context, submittingSurveyRequestBuilder, survey);
        networkManager.doRequest("SURVEYS", 1, submittingSurveyRequestBuilder.build(), new Request.Callbacks<RequestResponse, Throwable>() {

            @Override
            public void onSucceeded(RequestResponse requestResponse) {
                InstabugSDKLogger.d("IBG-Surveys", "submittingSurveyRequest Succeeded, Response code: " + requestResponse.getResponseCode());
                // The response body is ignored, and success is only the boolean true. Any non-200
                // code, including other 2xx codes, goes to onFailed.
                if (requestResponse.getResponseCode() == 200) {
                    submittingSurveyCallbacks.onSucceeded(true);

                } else {
                    submittingSurveyCallbacks.onFailed(new Throwable("submittingSurveyRequest got error with response code:" + requestResponse.getResponseCode()));
                }

            }

            @Override
            public void onFailed(Throwable error) {
                // Logged with its stack trace and forwarded unchanged, without reportError.
                InstabugSDKLogger.e("IBG-Surveys", "submittingSurveyRequest got error: " + error.getMessage(), error);
                submittingSurveyCallbacks.onFailed(error);
            }
        });
    }
}
