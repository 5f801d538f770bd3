/*
 * Holds one UI loading measurement: an id, a duration and start time in microseconds, a type that
 * defaults to cold, and named stage values.
 */
package com.instabug.apm.cache.model;

import java.util.HashMap;
import java.util.Map;

public class UiLoadingModel {

    private long id;
    private long durationInMicro = -1;
    private long startTimeStampMicro = -1;
    private String type = "cold";
    private Map<String, Long> stages = new HashMap<String, Long>();

    /**
     * Does nothing once setStages(null) has cleared the map; a repeated name replaces the earlier
     * value.
     */
    public void addStage(String name, Long value) {
        if (stages != null) {
            stages.put(name, value);
        }
    }

    public long getDurationInMicro() {
        return durationInMicro;
    }

    public long getId() {
        return id;
    }

    public Map<String, Long> getStages() {
        return stages;
    }

    public long getStartTimeStampMicro() {
        return startTimeStampMicro;
    }

    public String getType() {
        return type;
    }

    /**
     * False until both duration and start time are set above zero, so the -1 defaults and zero
     * both fail; for example, duration 500 with start -1 is invalid.
     */
    public boolean isValid(){

        return durationInMicro>0 && startTimeStampMicro>0;
    }

    public void setDurationInMicro(long durationInMicro) {
        this.durationInMicro = durationInMicro;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setStages(Map<String, Long> stages) {
        this.stages = stages;
    }

    public void setStartTimeStampMicro(long startTimeStampMicro) {
        this.startTimeStampMicro = startTimeStampMicro;
    }

    public void setType(String type) {
        this.type = type;
    }
}
