/*
 * Builds, checks and merges the extra report fields of the live bug held by LiveBugManager.
 * getExtraReportFields picks the field list and caches it on the bug. In the two enabled
 * extended-report states the list comes from ExtendedBugReport; in any other state it comes from
 * BugSettings. validateExtraReportFields clears the view's errors, then stops at the first
 * required field with a blank value. appendExtraReportFieldsToMessage rewrites the bug message, as
 * a JSON array in the extended states or as hint and value text otherwise, and then resets the
 * values of the BugSettings fields.
 */
package com.instabug.bug.view.extrafields;

import androidx.fragment.app.Fragment;

import com.instabug.bug.LiveBugManager;
import com.instabug.bug.extendedbugreport.ExtendedBugReport;
import com.instabug.bug.model.ExtraReportField;
import com.instabug.bug.settings.BugSettings;
import com.instabug.library.core.ui.BaseContract;
import com.instabug.library.core.ui.BasePresenter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is read through this.view.get(), which can yield null, so each method that touches it
 * checks first.
 */
class ExtraFieldsPresenter extends BasePresenter<ExtraFieldsContract.View> implements BaseContract.Presenter {

    ExtraFieldsPresenter(ExtraFieldsContract.View view) {
        super(view);
    }

    /**
     * Clears all previous set values of all extra report fields
     */
    private void invalidateValuesOfExtraReports() {
        // Only the list held by BugSettings is reset, not necessarily the list passed to the
        // append methods.
        for (ExtraReportField extraReportField : BugSettings.getInstance().getExtraReportFields()) {
            extraReportField.setValue(null);
        }

    }
    /**
     * Appends extra report fields to the bug message
     */
    public void appendExtraReportFieldsToMessage(List<ExtraReportField> extraReportFields) {
        final ExtendedBugReport.State extendedBugReportState = BugSettings.getInstance().getExtendedBugReportState();
        // Only the two enabled extended states produce JSON; every other state falls through to
        // plain text.
        if (extendedBugReportState != ExtendedBugReport.State.ENABLED_WITH_OPTIONAL_FIELDS
                && extendedBugReportState != ExtendedBugReport.State.ENABLED_WITH_REQUIRED_FIELDS) {
            appendExtraReportFieldsToMessageAsString(extraReportFields);
        } else {
            appendExtraReportFieldsToMessageAsJson(extraReportFields);
        }
    }

    /**
     * appends extra report fields to the bug message as JSON
     */
    void appendExtraReportFieldsToMessageAsJson(List<ExtraReportField> extraReportFields) {
        if (LiveBugManager.getInstance().getBug() != null) {
            // The original message becomes the first entry, so the array replaces the whole
            // message. For example, "crash" plus a field with id f1 and value x gives a
            // description entry holding "crash", followed by an f1 entry holding x.
            JSONArray extraReportFieldsJsonArray = getExtraReportFieldsJsonArray(
                    LiveBugManager.getInstance().getBug().getMessage(),
                    extraReportFields
            );
            LiveBugManager.getInstance().getBug().setMessage(
                    extraReportFieldsJsonArray.toString()
            );
            invalidateValuesOfExtraReports();
        }
    }

    void appendExtraReportFieldsToMessageAsString(List<ExtraReportField> extraReportFields) {
        if (LiveBugManager.getInstance().getBug() != null) {
            String originalMessage = LiveBugManager.getInstance().getBug().getMessage();
            //Appending string messages
            StringBuilder stringBuilder = new StringBuilder();
            if (originalMessage != null) {
                stringBuilder.append(originalMessage);
            }
            for (ExtraReportField extraReportField : extraReportFields) {
                // The newline is added only once the builder has content, so a null or empty
                // message gives no leading blank line. For example, "Hi" plus hint Name and value
                // Bo gives "Hi\nName:\nBo".
                if (stringBuilder.length() > 0) stringBuilder.append("\n");
                stringBuilder.append(extraReportField.getHint());
                stringBuilder.append(":");
                stringBuilder.append("\n");
                stringBuilder.append(extraReportField.getValue());
            }
            LiveBugManager.getInstance().getBug().setMessage(stringBuilder.toString());
            invalidateValuesOfExtraReports();
        }
    }

    void clearErrors(List<ExtraReportField> extraReportFields) {
        ExtraFieldsContract.View view = this.view.get();
        if (view != null) {
            // Errors are cleared by position, one index per field, matching the order the view
            // shows.
            for (int i = 0; i < extraReportFields.size(); i++) {
                view.clearError(i);
            }
        }
    }

    public List<ExtraReportField> getExtraReportFields() {
        if (LiveBugManager.getInstance().getBug() == null) return null;
        List<ExtraReportField> extraReportFields = LiveBugManager.getInstance().getBug().getExtraReportFields();
        // A list already stored on the bug is returned as is, so the source is chosen only while
        // the bug has none.
        if (extraReportFields != null) return extraReportFields;

        ExtendedBugReport.State extendedBugReportState = BugSettings.getInstance().getExtendedBugReportState();
        switch (extendedBugReportState) {
            case ENABLED_WITH_OPTIONAL_FIELDS:
            case ENABLED_WITH_REQUIRED_FIELDS:
                ExtraFieldsContract.View view = this.view.get();
                // If the view, its context or the Fragment's context is missing, the list stays
                // null and null is stored, so a later call tries again.
                if (view != null && view.getViewContext() != null
                        && ((Fragment) view.getViewContext()).getContext() != null) {
                    extraReportFields =
                            ExtendedBugReport
                                    .getFields(
                                            ((Fragment) view.getViewContext()).getContext(),
                                            extendedBugReportState
                                    );
                }
                break;
            default:
                extraReportFields = BugSettings.getInstance().getExtraReportFields();
        }
        // Stores the chosen list so later validation and calls return the same instances.
        LiveBugManager.getInstance().getBug().setExtraReportFields(extraReportFields);
        return extraReportFields;
    }

    JSONArray getExtraReportFieldsJsonArray(String message, List<ExtraReportField> extraReportFields) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject descriptionItem = new JSONObject();
            descriptionItem.put("id", "description");
            descriptionItem.put("name", "Description");
            // A null message is written as an empty string so the entry is always present.
            descriptionItem.put("value", message != null ? message : "");
            jsonArray.put(descriptionItem);
            for (ExtraReportField extraReportField : extraReportFields) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", extraReportField.getId());
                // The JSON name uses the unlocalized hint, while the text form uses getHint.
                jsonObject.put("name", extraReportField.getUnlocalizedHint());
                jsonObject.put("value", extraReportField.getValue() != null ? extraReportField.getValue() : "");
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Validates extra report fields
     *
     * @return true if all validations passes, false otherwise.
     */
    public boolean validateExtraReportFields() {
        // With no live bug, validation fails outright.
        if (LiveBugManager.getInstance().getBug() == null) return false;
        List<ExtraReportField> extraReportFields = LiveBugManager.getInstance().getBug().getExtraReportFields();
        if (extraReportFields != null && !extraReportFields.isEmpty()) {
            clearErrors(extraReportFields);
        }

        ExtraFieldsContract.View view = this.view.get();
        if (view != null) {
            // The null check sits in the loop condition, so a null list skips the loop and the
            // method returns true.
            for (int i = 0; extraReportFields != null && i < extraReportFields.size(); i++) {
                ExtraReportField extraReportField = extraReportFields.get(i);
                if (extraReportField.isRequired()) {
                    // A value made only of whitespace counts as missing.
                    if (extraReportField.getValue() == null || extraReportField.getValue().trim().isEmpty()) {
                        // Only the first missing required field is focused; the fields after it
                        // are not checked.
                        view.focusAndSetError(i);
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
