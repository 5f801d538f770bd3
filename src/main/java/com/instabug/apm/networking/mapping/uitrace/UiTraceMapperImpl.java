/*
 * Converts cached UI traces into JSON, one object per trace, writing the always-present fields
 * first and then optional ones that pass their sentinel or null checks. A nested loading object
 * comes from the UiLoadingMapper and a web view array from the web view mapper, both supplied
 * through the constructor.
 */
package com.instabug.apm.networking.mapping.uitrace;

import com.instabug.apm.cache.model.UiLoadingModel;
import com.instabug.apm.cache.model.UiTraceCacheModel;
import com.instabug.apm.networking.mapping.uiloading.UiLoadingMapper;
import com.instabug.apm.webview.webview_trace.WebViewCacheModelToJsonMapper;
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UiTraceMapperImpl implements UiTraceMapper {

    private final UiLoadingMapper uiLoadingMapper;
    private final WebViewCacheModelToJsonMapper webViewMapper;

    public UiTraceMapperImpl(UiLoadingMapper uiLoadingMapper, WebViewCacheModelToJsonMapper webViewMapper) {
        this.uiLoadingMapper = uiLoadingMapper;
        this.webViewMapper = webViewMapper;
    }

    /**
     * Keeps list order and delegates each element to toJson; an empty list gives an empty array.
     */
    @Override
    public JSONArray toJsonArray(List<UiTraceCacheModel> uiTraces) throws JSONException {
        JSONArray traceArray = new JSONArray();

        for (UiTraceCacheModel trace : uiTraces) {

            JSONObject traceJson = toJson(trace);
            traceArray.put(traceJson);
        }
        return traceArray;
    }

    public JSONObject toJson(UiTraceCacheModel trace) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("n", trace.getName());
        jsonObject.put("dmus", trace.getDuration());

        // Here -1 marks a missing value, and both drop durations are written only when neither is
        // -1, so a single known value is never sent alone.
        long ldd = trace.getLargeDropsDuration();
        long sdd = trace.getSmallDropsDuration();

        if(ldd != -1 && sdd != -1){
            jsonObject.put("ldd", ldd);
            jsonObject.put("sdd", sdd);
        }

        jsonObject.put("ud", trace.isUserDefined());

        jsonObject.put("st", trace.getStartTimestamp());

        jsonObject.put("rr", trace.getRefreshRate());

        // Battery level uses the same -1 sentinel and is omitted when it matches.
        if (trace.getBatteryLevel() != -1) {
            jsonObject.put("bl", trace.getBatteryLevel());
        }

        if (trace.getContainerName() != null) {
            jsonObject.put("cn", trace.getContainerName());
        }
        if (trace.getScreenTitle() != null) {
            jsonObject.put("snt", trace.getScreenTitle());
        }
        if(trace.getOrientation() != null){
            jsonObject.put("o", trace.getOrientation());
        }
        if(trace.getModuleName() != null){
            jsonObject.put("mn", trace.getModuleName());
        }
        if(trace.getPowerSaveMode() != null){
            jsonObject.put("pws", trace.getPowerSaveMode());
        }

        UiLoadingModel uiLoadingModel = trace.getUiLoadingModel();
        // The loading mapper may be absent or may return null, and in either case "sl" is left
        // out.
        if (uiLoadingModel != null && uiLoadingMapper != null) {
            JSONObject uiLoadingTrace = uiLoadingMapper.toJson(uiLoadingModel);
            if (uiLoadingTrace != null) {
                jsonObject.put("sl", uiLoadingTrace);
            }
        }

        putWebViewTraces(jsonObject, trace.getWebViewTraces());



        return jsonObject;
    }

    /**
     * Passes the trace's list to the web view mapper as is, even when it is null or empty; a null
     * result from the mapper omits "wv".
     */
    private void putWebViewTraces(JSONObject jsonObject, List<WebViewCacheModel> webViewTraces) throws JSONException {
        JSONArray webViewJsonArray = webViewMapper.map(webViewTraces);
        if (webViewJsonArray != null) {
            jsonObject.put("wv", webViewJsonArray);
        }
    }
}
