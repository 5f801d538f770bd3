/*
 * Hosts the feature-request screens. The feature arrives as a JSON extra in the intent, and the
 * activity shows its details fragment in the container on first creation. getIntent serializes the
 * FeatureRequest. onCreate parses it back, and finishes the activity if the extra is missing or
 * cannot be read.
 */
package com.instabug.featuresrequest.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.ui.featuredetails.FeaturesRequestsDetailsFragment;
import com.instabug.library.R;

import org.json.JSONException;

/**
 * Hosts the feature-request screens; opened on a feature's details.
 */
public class FeaturesRequestActivity extends AppCompatActivity {

    private static final String EXTRA_FEATURE = "feature_request";

    public static Intent getIntent(Context context, FeatureRequest featureRequest) throws JSONException {
        // FLAG_ACTIVITY_NEW_TASK lets this intent start the activity from a context that is not an
        // activity.
        return new Intent(context, FeaturesRequestActivity.class)
                .putExtra(EXTRA_FEATURE, featureRequest.toJson())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ib_fr_activity);
        String feature = getIntent().getStringExtra(EXTRA_FEATURE);
        // After recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a second one on top.
        if (savedInstanceState != null) return;
        try {
            // A missing extra becomes an empty string, which fails to parse and reaches finish().
            FeatureRequest featureRequest = FeatureRequest.fromJson(feature == null ? "" : feature);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ib_fr_fragment_container, FeaturesRequestsDetailsFragment.newInstance(featureRequest))
                    .commit();
        } catch (JSONException e) {
            finish();
        }
    }
}
