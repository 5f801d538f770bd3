/*
 * Converts one UI loading model into a JSON object holding duration, start time, an optional type
 * and an optional stages object; a null model yields null.
 */
package com.instabug.apm.networking.mapping.uiloading;

import com.instabug.apm.cache.model.UiLoadingModel;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UiLoadingMapperImpl implements UiLoadingMapper {


    @Override
    public JSONObject toJson(UiLoadingModel uiLoadingModel) throws JSONException {
        if(uiLoadingModel==null){
            return null;
        }
        String uiType = uiLoadingModel.getType();
        Map<String, Long> stageMap = uiLoadingModel.getStages();



        JSONObject jsonObject = new JSONObject();

        // set duration
        jsonObject.put("dmus", uiLoadingModel.getDurationInMicro());

        // set start time
        jsonObject.put("st", uiLoadingModel.getStartTimeStampMicro());

        // set type
        if (uiType != null) {
            jsonObject.put("t", uiType);
        }

        // set stages json objects
        if (stageMap != null) {
            JSONObject stageObject = new JSONObject();
            // Each stage value is wrapped in a one-element array under its stage name, so a stage
            // holding 120 becomes [120]. A null stage map omits "stgs", while an empty map still
            // writes an empty object.
            for (Map.Entry<String, Long> stage : stageMap.entrySet()) {
                JSONArray stageJsonArray = new JSONArray();
                stageJsonArray.put(stage.getValue());
                stageObject.put(stage.getKey(), stageJsonArray);
            }
            jsonObject.put("stgs", stageObject);
        }
        return jsonObject;
    }
}
