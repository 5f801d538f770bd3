package com.instabug.library.model.common;

/** A session of the app's use, as the parts see it. */
public interface Session {
    String getId();

    String getOs();

    String getAppVersion();

    String getUuid();

    long getStartTimestampMicros();

    long getStartNanoTime();

    String getVersion();
}
