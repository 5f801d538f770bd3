/*
 * Holds three flags, fixed at construction and only read through the getters, for the extra
 * attachment kinds a reporter may add. The no-argument constructor allows all three. The reporting
 * presenter reads the screenshot and screen-recording flags to decide whether to offer those
 * controls, such as the record button.
 */
package com.instabug.bug.settings;

/** Which extra attachments the reporter may add: screenshots, gallery images, screen recordings. */
public class AttachmentsTypesParams {

    private final boolean allowTakeExtraScreenshot;
    private final boolean allowAttachImageFromGallery;
    private final boolean allowScreenRecording;

    public AttachmentsTypesParams() {
        this(true, true, true);
    }

    public AttachmentsTypesParams(boolean allowTakeExtraScreenshot, boolean allowAttachImageFromGallery, boolean allowScreenRecording) {
        this.allowTakeExtraScreenshot = allowTakeExtraScreenshot;
        this.allowAttachImageFromGallery = allowAttachImageFromGallery;
        this.allowScreenRecording = allowScreenRecording;
    }

    public boolean isAllowTakeExtraScreenshot() {
        return allowTakeExtraScreenshot;
    }

    public boolean isAllowAttachImageFromGallery() {
        return allowAttachImageFromGallery;
    }

    public boolean isAllowScreenRecording() {
        return allowScreenRecording;
    }
}
