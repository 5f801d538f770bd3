package com.instabug.survey.common.models;

/** Where a survey's or announcement's response stands with the server. */
public enum SyncingStatus {
    NOT_AVAILABLE, READY_TO_SEND, SYNCED
}
