/*
 * Holds one cached execution trace: an id and name, a start time and duration, whether it started
 * and ended in the background, and a string attribute map. Values are set either one by one
 * through the setters or through the nested Builder, whose build copies its fields into a fresh
 * instance.
 */
package com.instabug.apm.cache.model;

import java.util.Map;

public class ExecutionTraceCacheModel {

    private long id;
    private String name;
    private long startTime;
    private boolean startedInBackground;
    private long duration;
    private boolean endedInBackground;
    /**
     * Stored by reference, so changes made to the caller's map after setAttrs show through
     * getAttrs; it may be null.
     */
    private Map<String, String> attrs;

    public ExecutionTraceCacheModel() {
    }

    public boolean endedInBackground() {
        return endedInBackground;
    }

    public Map<String, String> getAttrs() {
        return attrs;
    }

    public long getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setAttrs(Map<String, String> attrs) {
        this.attrs = attrs;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setEndedInBackground(boolean endedInBackground) {
        this.endedInBackground = endedInBackground;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStartedInBackground(boolean wasStarted) {
        this.startedInBackground = wasStarted;
    }

    public boolean startedInBackground() {
        return startedInBackground;
    }

    /**
     * Name and id are fixed when the builder is made; every other field keeps its Java default (0,
     * false or null) unless its setter is called before build.
     */
    public static class Builder {

        private final long id;
        private final String name;
        private long startTime;
        private boolean startedInBackground;
        private long duration;
        private boolean endedInBackground;
        private Map<String, String> attrs;

        public Builder(String name, long id) {
            this.name = name;
            this.id = id;
        }

        /**
         * Each call makes a new model from the builder's current values, so one builder can yield
         * several instances, and they all share the same attrs map reference.
         */
        public ExecutionTraceCacheModel build() {
            ExecutionTraceCacheModel model = new ExecutionTraceCacheModel();
            model.setId(id);
            model.setName(name);
            model.setStartTime(startTime);
            model.setStartedInBackground(startedInBackground);
            model.setDuration(duration);
            model.setEndedInBackground(endedInBackground);
            model.setAttrs(attrs);
            return model;
        }

        public Builder setAttrs(Map<String, String> attrs) {
            this.attrs = attrs;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setEndedInBackground(boolean endedInBackground) {
            this.endedInBackground = endedInBackground;
            return this;
        }

        /**
         * The value set here reaches the model through setStartedInBackground when build runs.
         */
        public Builder setStartInBackground(boolean startedInBackground) {
            this.startedInBackground = startedInBackground;
            return this;
        }

        public Builder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }
    }
}
