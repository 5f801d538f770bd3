/*
 * Builds session payloads from cached session models by running each model through the same
 * sequence of fill steps. Those steps add app launch, network log, experiment, fragment span and
 * pluggable feature sections to one JSONObject. toJsonArray first writes identifying fields (core
 * id, OS, uuid, app version, start time, termination code and a positive duration), then collects
 * every object into an array. toSessionData runs only the fill steps and keys each non-empty
 * result by core id. The launch and network steps also report dropped-record counts derived from
 * the session metadata.
 */
package com.instabug.apm.networking.mapping.sessions;

import com.instabug.apm.cache.model.SessionCacheModel;
import com.instabug.apm.di.Provider;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.networking.mapping.applaunch.AppLaunchMapper;
import com.instabug.apm.networking.mapping.experiment.ExperimentMapper;
import com.instabug.apm.networking.mapping.fragment_span.FragmentSpanMapper;
import com.instabug.apm.networking.mapping.networklog.APMNetworkLogMapper;
import com.instabug.library.model.v3Session.IBGSessionData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionMapperImpl implements SessionMapper {

    /**
     * The four mapper fields are taken from ServiceLocator when the instance is created, so each
     * instance keeps whatever the locator returned at that moment.
     */
    private AppLaunchMapper appLaunchMapper = ServiceLocator.getAppLaunchMapper();
    private APMNetworkLogMapper networkLogMapper = ServiceLocator.getNetworkLogMapper();
    private ExperimentMapper experimentMapper = ServiceLocator.getExperimentMapper();
    private FragmentSpanMapper fragmentSpanMapper = ServiceLocator.getFragmentSpanMapper();
    /**
     * Invoked once per session in fillFeatures, so the filler array is fetched again for every
     * model rather than held.
     */
    private Provider<SessionFeatureJsonFiller[]> sessionFeatureJsonFillerProvider;

    public SessionMapperImpl(Provider<SessionFeatureJsonFiller[]> sessionFeatureJsonFillerProvider) {
        this.sessionFeatureJsonFillerProvider = sessionFeatureJsonFillerProvider;
    }

    /**
     * Produces one object per model in list order, and an empty list yields an empty array; a
     * JSONException from any fill step aborts the whole conversion.
     */
    @Override
    public JSONArray toJsonArray(List<SessionCacheModel> sessions) throws JSONException {
        JSONArray sessionArray = new JSONArray();

        for (SessionCacheModel model : sessions) {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("sid", model.getCoreId());
            jsonObject.put("os", model.getOs());
            jsonObject.put("uid", model.getUuid());
            jsonObject.put("av", model.getAppVersion());
            jsonObject.put("st", model.getStartTimestampMicros());
            jsonObject.put("sec", model.getTerminationStatusCode());

            // Duration is sent only when positive, so zero or negative durations leave "sd" out
            // entirely.
            if (model.getDuration() > 0) {
                jsonObject.put("sd", model.getDuration());
            }

            // fillFeatures runs last, so a feature filler that writes one of the earlier keys
            // replaces that value, because put overwrites.
            fillAppLaunch(model, jsonObject);

            fillNetworkLogs(model, jsonObject);

            fillExperiments(model, jsonObject);

            fillFragmentSpans(model, jsonObject);

            fillFeatures(model, jsonObject);

            sessionArray.put(jsonObject);
        }
        return sessionArray;
    }

    /**
     * Unlike toJsonArray, no identifying fields are written, so the object holds only the sections
     * the fill steps chose to add.
     */
    @Override
    public Map<String, IBGSessionData> toSessionData(List<SessionCacheModel> sessions) throws JSONException {
        Map<String, IBGSessionData> sessionData = new HashMap<>();
        for (SessionCacheModel model : sessions) {
            JSONObject jsonObject = new JSONObject();

            fillAppLaunch(model, jsonObject);

            fillNetworkLogs(model, jsonObject);

            fillExperiments(model, jsonObject);

            fillFragmentSpans(model, jsonObject);

            fillFeatures(model, jsonObject);

            // A session whose fill steps added nothing gets no entry, so the map can be smaller
            // than the input list.
            if (!jsonObject.keys().hasNext()) { // means that the jsonObject has nothing filled yet
                continue;
            }

            IBGSessionData ibgSessionData = new IBGSessionData(
                    "ad",
                    jsonObject
            );

            // The map is keyed by core id, so when two models share a core id only the later
            // model's data remains.
            sessionData.put(model.getCoreId(), ibgSessionData);

        }
        return sessionData;
    }


    /**
     * Writes "ls" when there are launches to map or the metadata reports a positive total. For
     * example, no stored launches but a total of 3 still yields an "ls" object holding only the
     * dropped counts.
     */
    private void fillAppLaunch(SessionCacheModel model, JSONObject jsonObject) throws JSONException {
        JSONArray appLaunches = null;
        if (model.getAppLaunches() != null && !model.getAppLaunches().isEmpty()) {
            appLaunches = appLaunchMapper.toJsonArray(model.getAppLaunches());
        }
        if (appLaunches == null && (model.getSessionMetaData() == null || model.getSessionMetaData().getAppLaunchesTotalCount() <= 0)) {
            return;
        }
        JSONObject launchesJson = new JSONObject();
        if (appLaunches != null) {
            launchesJson.put("ll", appLaunches);
        }
        fillDroppedAppLaunchLimits(model, launchesJson);

        jsonObject.put("ls", launchesJson);
    }


    /**
     * "dcrl" is written whenever the metadata's dropped count is non-zero. "dcsl" is the total
     * minus that dropped count minus the kept launches: a total of 10, 2 dropped and 5 kept gives
     * 3. It needs both metadata and a launch list, and only positive results are sent; an empty
     * list counts as 0 kept.
     */
    private static void fillDroppedAppLaunchLimits(SessionCacheModel model, JSONObject launchesJson) throws JSONException {
        if (model.getSessionMetaData() != null) {
            int appLaunchesDroppedCount = model.getSessionMetaData().getAppLaunchesDroppedCount();

            if (appLaunchesDroppedCount != 0) {
                launchesJson.put("dcrl", appLaunchesDroppedCount);
            }
        }

        if (model.getSessionMetaData() != null && model.getAppLaunches() != null) {
            int droppedByStoreLimit = model.getSessionMetaData().getAppLaunchesTotalCount() -
                    model.getSessionMetaData().getAppLaunchesDroppedCount() -
                    model.getAppLaunches().size();

            if (droppedByStoreLimit > 0) {
                launchesJson.put("dcsl", droppedByStoreLimit);
            }
        }
    }

    /**
     * Uses the same rules as the launch section, writing "nts" with the list under "nl" but
     * through early returns. Without metadata only the list is written, and without a log list
     * only "dcrl" is added. With a total of 8, 1 dropped and 4 logs, "dcsl" is 3.
     */
    private void fillNetworkLogs(SessionCacheModel model, JSONObject jsonObject) throws JSONException {
        JSONArray networkLogs = null;
        if (model.getNetworkLogs() != null && !model.getNetworkLogs().isEmpty()) {
            networkLogs = networkLogMapper.toJsonArray(model.getNetworkLogs());
        }
        if (networkLogs == null && (model.getSessionMetaData() == null || model.getSessionMetaData().getNetworkLogsTotalCount() <= 0)) {
            return;
        }
        JSONObject networkLogsJson = new JSONObject();
        if (networkLogs != null) {
            networkLogsJson.put("nl", networkLogs);
        }
        if (model.getSessionMetaData() == null) {
            jsonObject.put("nts", networkLogsJson);
            return;
        }

        int logsDroppedByRequestLimit = model.getSessionMetaData().getNetworkLogsDroppedCount();
        if (logsDroppedByRequestLimit != 0) {
            networkLogsJson.put("dcrl", logsDroppedByRequestLimit);
        }

        if (model.getNetworkLogs() == null) {
            jsonObject.put("nts", networkLogsJson);
            return;
        }
        int logsDroppedByStoreLimit = model.getSessionMetaData().getNetworkLogsTotalCount() -
                model.getSessionMetaData().getNetworkLogsDroppedCount() -
                model.getNetworkLogs().size();

        if (logsDroppedByStoreLimit > 0) {
            networkLogsJson.put("dcsl", logsDroppedByStoreLimit);
        }
        jsonObject.put("nts", networkLogsJson);
    }

    private void fillExperiments(SessionCacheModel model, JSONObject jsonObject) throws JSONException {
        // Skips silently when no mapper was supplied. The experiment mapper decides from the
        // experiments and metadata whether a section exists, and a null result adds no "exp".
        if (experimentMapper == null || model == null || jsonObject == null) {
            return;
        }

        JSONObject experimentLogJson = experimentMapper.toJsonObject(
                model.getExperiments(),
                model.getSessionMetaData());

        if (experimentLogJson != null) {
            jsonObject.put("exp", experimentLogJson);
        }
    }

    /**
     * Follows the same pattern as fillExperiments, writing the "frs" key only when the fragment
     * span mapper returns a non-null object.
     */
    private void fillFragmentSpans(SessionCacheModel model, JSONObject jsonObject) throws JSONException {
        if (fragmentSpanMapper == null || model == null || jsonObject == null) {
            return;
        }

        JSONObject fragmentSpansJson = fragmentSpanMapper.toJsonObject(
                model.getFragmentSpans(),
                model.getSessionMetaData());

        if (fragmentSpansJson != null) {
            jsonObject.put("frs", fragmentSpansJson);
        }
    }

    private void fillFeatures(SessionCacheModel model, JSONObject jsonObject) throws JSONException {
        // Every filler receives the same model and the shared object and may add its own keys; an
        // empty array from the provider adds nothing.
        SessionFeatureJsonFiller[] sessionFeatureJsonFillers = sessionFeatureJsonFillerProvider.invoke();
        for (SessionFeatureJsonFiller sessionFeatureJsonFiller : sessionFeatureJsonFillers) {
            sessionFeatureJsonFiller.addToJsonObject(model, jsonObject);
        }
    }
}
