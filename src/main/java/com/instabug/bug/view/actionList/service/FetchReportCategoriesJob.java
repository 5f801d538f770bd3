/*
 * Fetches the application's report categories from the "/application_categories" endpoint for the
 * device locale and stores them in BugSettings. start() asks shouldFetch, which compares the
 * locale with the last fetched one and checks the stored fetch time, then enqueues a debounced
 * request on the "CORE" queue. A successful response records the fetch time and locale, then
 * stores the body, or null for an empty array. resetLastFetchTimeout clears both the stored time
 * and the debouncer so the next start() can fetch again.
 */
package com.instabug.bug.view.actionList.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.bug.di.ServiceLocator;
import com.instabug.bug.settings.BugSettings;
import com.instabug.library.Instabug;
import com.instabug.library.InstabugNetworkJob;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.networkv2.RequestResponse;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.networkv2.request.RequestParameter;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.LocaleUtils;
import com.instabug.library.util.TaskDebouncer;
import com.instabug.library.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class FetchReportCategoriesJob extends InstabugNetworkJob {

    /**
     * Created lazily by getInstance; the private constructor keeps this the only instance.
     */
    @Nullable
    private static FetchReportCategoriesJob INSTANCE;

    /**
     * Wraps the enqueued work in start(), so repeated start() calls in quick succession are
     * collapsed by the debouncer.
     */
    @NonNull
    private final TaskDebouncer taskDebouncer;

    @NonNull
    private final NetworkManager networkManager;

    /**
     * Returns null while no application context is available, in which case start() may still
     * enqueue the job but the job skips the request.
     */
    @Nullable
    private static String getCurrentLocale() {
        @Nullable
        Context context = Instabug.getApplicationContext();
        if (context != null) {
            return LocaleUtils.getCurrentLocaleResolved(context);
        }

        return null;
    }

    /**
     * Returns the singleton instance of the <code>FetchReportCategoriesJob</code> class.
     * If the instance is null, a new instance is created and returned.
     *
     * @return the singleton instance of the <code>FetchReportCategoriesJob</code> class
     */
    public synchronized static FetchReportCategoriesJob getInstance() {
        // The method is synchronized, so two threads calling it first cannot each create an
        // instance.
        if (INSTANCE == null) {
            INSTANCE = new FetchReportCategoriesJob();
        }
        return INSTANCE;
    }

    /**
     * Returns the timestamp of the last time the report categories were fetched.
     * The timestamp is expressed in milliseconds since January 1, 1970.
     *
     * @return the timestamp of the last time the report categories were fetched
     */
    public static long getLastFetchedAt() {
        return BugSettings.getInstance().getReportCategoriesLastFetchedTime();
    }

    private FetchReportCategoriesJob() {
        networkManager = ServiceLocator.getNetworkManager();
        taskDebouncer = ServiceLocator.getTaskDebouncer();

    }

    /**
     * The locale goes out as a query parameter, and the same value is later saved as the last
     * fetched locale.
     */
    private void getReportCategories(String currentLocale) {
        InstabugSDKLogger.d("IBG-BR", "Getting report categories for this application");

        Request request = new Request.Builder()
                .endpoint("/application_categories")
                .method("GET")
                .addParameter(new RequestParameter<>("locale", currentLocale))
                .hasUuid(false)
                .build();

        networkManager.doRequest("CORE", 1, request, new Request.Callbacks<RequestResponse, Throwable>() {
            @Override
            public void onSucceeded(RequestResponse response) {
                InstabugSDKLogger.d("IBG-BR", "getReportCategories request Succeeded, Response code: " + response.getResponseCode());
                InstabugSDKLogger.v("IBG-BR", "getReportCategories request Succeeded, Response body: " + response.getResponseBody());

                // Time and locale are recorded before the body is parsed, so a body that fails to
                // parse still counts as a completed fetch for shouldFetch.
                setLastFetchedTime(System.currentTimeMillis());

                ServiceLocator.getConfigurationsProvider().setLastFetchedLocale(currentLocale);

                if (response.getResponseBody() != null) {
                    try {
                        JSONArray categories = new JSONArray((String) response.getResponseBody());
                        // An empty array is stored as null rather than as the string "[]".
                        if (categories.length() == 0) {
                            onGetResponse(null);
                        } else {
                            // The raw response string is stored, not the parsed array.
                            onGetResponse((String) response.getResponseBody());
                        }
                    } catch (JSONException e) {
                        // On a parse failure nothing is stored, so earlier categories stay in
                        // BugSettings.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(Throwable error) {
                // Neither time nor locale is updated here, so the next start() still finds
                // shouldFetch true.
                InstabugSDKLogger.e("IBG-BR", "getReportCategories request got error", error);
            }
        });
    }

    private static void onGetResponse(String response) {
        BugSettings.getInstance().setRemoteReportCategories(response);
    }

    /**
     * Sets the timestamp of the last time the report categories were fetched.
     * The timestamp is expressed in milliseconds since January 1, 1970.
     *
     * @param time the timestamp of the last time the report categories were fetched
     */
    static void setLastFetchedTime(long time) {
        BugSettings.getInstance().setReportCategoriesLastFetchedTime(time);
    }

    /**
     * Determines whether the report categories should be fetched based on the given locale.
     * The report categories should be fetched if the locale is different from the last fetched locale
     * or if it has been more than 24 hours since the last fetch.
     *
     * @param locale the locale to check against the last fetched locale
     * @return true if the report categories should be fetched, false otherwise
     */
    private static boolean shouldFetch(String locale) {

        String currentLocale = ServiceLocator.getConfigurationsProvider().getLastFetchedLocale();
        // The && binds before ||, so a changed non-null locale alone triggers a fetch: last "ar",
        // now "en" gives true whatever the time. A null locale leaves only the time check
        // deciding.
        return locale != null && !locale.equals(currentLocale) || TimeUtils.hasXHoursPassed(getLastFetchedAt(), 86400000L);
    }

    public void resetLastFetchTimeout() {
        // Zero is the oldest possible fetch time, so the time check in shouldFetch sees the
        // interval as passed.
        setLastFetchedTime(0);
        taskDebouncer.resetLastRun();
    }

    /**
     * This method is called to start the job for fetching report categories.
     * If the current locale is different from the last fetched locale or if it has been more than
     * 24 hours since the last fetch, the job will be enqueued and execute the {@link #getReportCategories(String)}.
     * Errors while fetching are logged.
     **/
    @Override
    public void start() {
        String currentLocale = getCurrentLocale();
        if (shouldFetch(currentLocale)) {
            // The job is queued first and the debouncer runs inside it, so only the debounced call
            // reaches the network.
            enqueueJob("CORE", () -> taskDebouncer.debounce(() -> {
                @Nullable Context context = Instabug.getApplicationContext();
                // The locale was captured when start() ran, not when the job runs; a null locale
                // or context skips the request.
                if (context != null && currentLocale != null) {
                    try {
                        getReportCategories(currentLocale);
                    } catch (Exception e) {
                        InstabugSDKLogger.e("IBG-BR", "Error occurred while getting report categories", e);
                    }
                } else {
                    InstabugSDKLogger.d("IBG-BR", "Context was null while getting report categories");
                }
            }));
        }
    }
}
