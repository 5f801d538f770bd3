/*
 * Shows one feature request, rebuilt from the JSON string in its arguments, and passes user
 * actions to FeaturesRequestsDetailsPresenter. onViewCreated parses the feature, binds the views,
 * creates the presenter, draws the vote count and requests the timeline. The View methods below
 * redraw the vote button, fill the comment list or show the empty state. They use fields set in
 * onViewCreated, so calling them earlier finds those fields null.
 */
package com.instabug.featuresrequest.ui.featuredetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.models.TimelineResponse;
import com.instabug.library.R;

import org.json.JSONException;

/**
 * A feature request: its title, description, votes (tap to vote or take the vote back) and timeline.
 */
public class FeaturesRequestsDetailsFragment extends Fragment implements FeaturesRequestsDetailsContract.View {

    /**
     * newInstance writes this key and onViewCreated reads it. Its value is the feature's JSON.
     */
    private static final String KEY_FEATURE = "feature_request";

    private FeatureRequest featureRequest;
    private FeaturesRequestsDetailsPresenter presenter;
    private TextView voteButton;
    private LinearLayout commentsLayout;
    private TextView noCommentsView;

    /**
     * Fragment arguments survive recreation, so the feature is stored as JSON text and rebuilt
     * from it rather than kept as an object reference.
     */
    public static FeaturesRequestsDetailsFragment newInstance(FeatureRequest featureRequest) throws JSONException {
        Bundle arguments = new Bundle();
        arguments.putString(KEY_FEATURE, featureRequest.toJson());
        FeaturesRequestsDetailsFragment fragment = new FeaturesRequestsDetailsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ib_fr_lyt_feature_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            // A missing argument defaults to an empty string, which fails to parse. The
            // JSONException is then rethrown as IllegalArgumentException, so the screen fails at
            // once instead of showing without a feature.
            featureRequest = FeatureRequest.fromJson(requireArguments().getString(KEY_FEATURE, ""));
        } catch (JSONException e) {
            throw new IllegalArgumentException("The fragment needs a feature request", e);
        }
        ((TextView) view.findViewById(R.id.ib_fr_txt_title)).setText(featureRequest.getTitle());
        ((TextView) view.findViewById(R.id.ib_fr_txt_description)).setText(featureRequest.getDescription());
        voteButton = view.findViewById(R.id.ib_fr_btn_vote);
        commentsLayout = view.findViewById(R.id.ib_fr_comments_layout);
        noCommentsView = view.findViewById(R.id.ib_fr_txt_no_comments);
        // The presenter is created after the view fields are set, so any call it makes into this
        // view finds them bound.
        presenter = new FeaturesRequestsDetailsPresenter(this);
        // The click passes the fragment's own FeatureRequest object, so the presenter works on the
        // vote state this screen holds.
        voteButton.setOnClickListener(v -> presenter.onVoteButtonClick(featureRequest));
        view.findViewById(R.id.ib_fr_btn_back).setOnClickListener(v -> presenter.onBackBtnClicked());
        // The stored count is drawn before the timeline request, so the button is filled without
        // waiting for the network.
        updateVote(featureRequest);
        presenter.getFeatureTimeline(featureRequest.getFeatureId());
    }

    @Override
    public Fragment getViewContext() {
        return this;
    }

    @Override
    public void handleBackBtnClicked() {
        if (getActivity() != null) getActivity().finish();
    }

    @Override
    public void updateVote(FeatureRequest featureRequest) {
        // The string resource formats the count into the label, for example 12 likes. The selected
        // state marks the user's own like.
        voteButton.setText(getString(R.string.ib_fr_votes_count, featureRequest.getLikesCount()));
        voteButton.setSelected(featureRequest.isLiked());
    }

    @Override
    public void showComments(TimelineResponse timelineResponse) {
        // Results can arrive after the fragment is detached. getContext is then null and the
        // update is dropped.
        if (getContext() == null) return;
        noCommentsView.setVisibility(View.GONE);
        // Clears earlier comments so that a second result replaces them instead of adding
        // duplicates.
        commentsLayout.removeAllViews();
        for (TimelineResponse.TimelineObject item : timelineResponse.getTimelineObjects()) {
            TextView comment = new TextView(getContext());
            // setPadding takes pixels, not dp.
            comment.setPadding(0, 8, 0, 8);
            comment.setText(getString(R.string.ib_fr_comment, item.author, item.body));
            commentsLayout.addView(comment);
        }
    }

    @Override
    public void handelCompletedFeaturesActions() {
        // a completed feature takes no more votes
        voteButton.setEnabled(!featureRequest.isCompleted());
    }

    @Override
    public void showNoCommentsLayout() {
        if (getContext() == null) return;
        // Clears old comments so that only the empty-state text remains visible.
        commentsLayout.removeAllViews();
        noCommentsView.setVisibility(View.VISIBLE);
    }
}
