/*
 * Builds one EditText per extra report field, in the presenter's order, so position i in inputs
 * matches field i; clearError and focusAndSetError rely on that. Send copies each text back into
 * its field and lets the presenter validate them. It then appends the fields to the message, saves
 * the live bug, thanks the reporter and finishes the activity.
 */
package com.instabug.bug.view.extrafields;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.instabug.bug.R;
import com.instabug.bug.model.ExtraReportField;
import com.instabug.bug.view.reporting.BaseReportingPresenter;

import java.util.ArrayList;
import java.util.List;

/** Asks for the report's extra fields after its message; sending adds them to the message and submits. */
public class ExtraFieldsFragment extends Fragment implements ExtraFieldsContract.View {

    private ExtraFieldsPresenter presenter;
    /**
     * Refilled in onViewCreated and indexed by the same positions as the fields shown.
     */
    private final List<EditText> inputs = new ArrayList<>();

    public ExtraFieldsFragment() {
        super(R.layout.ibg_bug_lyt_extra_fields);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ExtraFieldsPresenter(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup container = view.findViewById(R.id.ibg_bug_extra_fields_container);
        List<ExtraReportField> fields = presenter.getExtraReportFields();
        // With no fields the screen shows only the send button.
        if (fields == null) fields = new ArrayList<>();
        // A recreated view would otherwise keep the old inputs ahead of the new ones and shift
        // every position.
        inputs.clear();
        for (ExtraReportField field : fields) {
            EditText input = new EditText(requireContext());
            // A required field's hint gets " *" appended, so the hint "Order" becomes "Order *".
            input.setHint(field.isRequired() ? field.getHint() + " *" : field.getHint());
            input.setText(field.getValue());
            container.addView(input);
            inputs.add(input);
        }
        // Captured so send writes into the same list that built the inputs.
        final List<ExtraReportField> shownFields = fields;
        view.findViewById(R.id.ibg_bug_btn_extra_send).setOnClickListener(v -> send(shownFields));
    }

    private void send(List<ExtraReportField> fields) {
        for (int i = 0; i < fields.size(); i++) fields.get(i).setValue(inputs.get(i).getText().toString());
        // If validation fails, nothing is saved and the screen stays open.
        if (!presenter.validateExtraReportFields()) return;
        presenter.appendExtraReportFieldsToMessage(fields);
        BaseReportingPresenter.saveLiveBug();
        // Storing has already started, so a detached fragment skips only the toast and the finish.
        if (getActivity() == null) return;
        Toast.makeText(getActivity(), R.string.ibg_bug_thanks, Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    @Override
    public void clearError(int position) {
        inputs.get(position).setError(null);
    }

    @Override
    public void focusAndSetError(int position) {
        EditText input = inputs.get(position);
        input.setError(getString(R.string.ibg_bug_extended_required));
        input.requestFocus();
    }

    @Override
    public Fragment getViewContext() {
        return this;
    }
}
