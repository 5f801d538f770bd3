package com.instabug.bug.invocation.invocationdialog;

/** A dialog entry that acts at once (order -1), like opening the chats, instead of starting a report. */
public class InstabugDialogAction extends InstabugDialogItem {
}
