/*
 * Declares the settings that early crash capture reads, and one setter for its availability flag.
 */
package com.instabug.early_crash.configurations;

/** Early crash capture's configurations. */
public interface IEarlyCrashesConfigProvider {
    boolean isEarlyCrashesAvailable();

    boolean isEarlyCrashesEnabled();

    boolean getImmediateSyncEnabled();

    int getMaxCachedReports();

    void setEarlyCrashesAvailable(boolean isAvailable);
}
