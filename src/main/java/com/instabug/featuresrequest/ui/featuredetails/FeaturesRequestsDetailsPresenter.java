/*
 * Shows one feature request: its comment timeline is fetched on an IO thread through the
 * repository, and the result comes back in onDataChanged, which shows comments or an empty layout
 * on the main thread. A vote click flips the liked flag and count in place, stores the request
 * through the DB helper, starts the vote job and posts the request on the event bus so other
 * listeners see the change.
 */
package com.instabug.featuresrequest.ui.featuredetails;

import androidx.fragment.app.Fragment;

import com.instabug.featuresrequest.cache.FeatureRequestsDBHelper;
import com.instabug.featuresrequest.eventbus.FeatureRequestsEventBus;
import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.models.TimelineResponse;
import com.instabug.featuresrequest.network.service.FeaturesRequestVoteJob;
import com.instabug.featuresrequest.network.timelinerepository.FeatureRequestsRepository;
import com.instabug.featuresrequest.network.timelinerepository.RepositoryObserver;
import com.instabug.library.core.ui.BaseContract;
import com.instabug.library.core.ui.BasePresenter;
import com.instabug.library.util.threading.PoolProvider;

import org.json.JSONException;

public class FeaturesRequestsDetailsPresenter extends BasePresenter<FeaturesRequestsDetailsContract.View>
        implements BaseContract.Presenter, RepositoryObserver<TimelineResponse> {

    private final FeaturesRequestsDetailsContract.View viewInstance;
    /**
     * Stays null when the view has no context at construction, and getFeatureTimeline then does
     * nothing.
     */
    private FeatureRequestsRepository repository;

    public FeaturesRequestsDetailsPresenter(FeaturesRequestsDetailsContract.View view) {
        super(view);
        viewInstance = view;
        if (view.getViewContext() != null && view.getViewContext().getContext() != null) {
            repository = FeatureRequestsRepository.getInstance();
        }
    }

    public void onBackBtnClicked() {
        if (viewInstance != null) {
            viewInstance.handleBackBtnClicked();
        }
    }

    public void getFeatureTimeline(final long id) {
        // The fetch runs off the main thread, and this presenter is passed as the observer that
        // receives the result or error.
        PoolProvider.postIOTask(() -> {
            if (repository != null) {
                repository.getFeatureTimeline(id, this);
            }
        });
    }

    /**
     * A liked request with 5 likes becomes unliked with 4, and an unliked one with 5 becomes liked
     * with 6; the count changes before storing, so the stored copy and the event carry the new
     * value.
     */
    public void onVoteButtonClick(FeatureRequest featureRequest) {
        // toggle the vote
        if (featureRequest.isLiked()) {
            featureRequest.setLiked(false);
            featureRequest.setLikesCount(featureRequest.getLikesCount() - 1);
            unVote(featureRequest);
        } else {
            featureRequest.setLiked(true);
            featureRequest.setLikesCount(featureRequest.getLikesCount() + 1);
            vote(featureRequest);
        }
        if (viewInstance != null) {
            viewInstance.updateVote(featureRequest);
        }


    }

    private void unVote(FeatureRequest featureRequest) {
        featureRequest.setUserVoteStatus(FeatureRequest.UserVoteStatus.USER_UN_VOTED);
        try {
            // A JSON failure is swallowed, so the vote job still starts and the event is still
            // posted even if nothing was stored.
            FeatureRequestsDBHelper.insert(featureRequest);
        } catch (JSONException e) {
        }
        submitVote();
        FeatureRequestsEventBus.getInstance().post(featureRequest);
    }

    private void vote(FeatureRequest featureRequest) {
        featureRequest.setUserVoteStatus(FeatureRequest.UserVoteStatus.USER_VOTED_UP);
        try {
            FeatureRequestsDBHelper.insert(featureRequest);
        } catch (JSONException e) {
        }

        submitVote();
        FeatureRequestsEventBus.getInstance().post(featureRequest);

    }


    @Override
    public void onDataChanged(final TimelineResponse timelineResponse) {
        // The repository may call back on a background thread, so view updates are moved to the
        // main thread.
        PoolProvider.postMainThreadTask(new Runnable() {
            @Override
            public void run() {
                if (viewInstance == null) {
                    return;
                }
                // A null list and an empty list both lead to the no-comments layout.
                if (timelineResponse.getTimelineObjects() != null && timelineResponse.getTimelineObjects().size() > 0) {
                    viewInstance.showComments(timelineResponse);
                    viewInstance.handelCompletedFeaturesActions();
                } else {
                    viewInstance.showNoCommentsLayout();
                }

            }
        });

    }

    @Override
    public void onError(Throwable throwable) {
        throwable.printStackTrace();
    }

    private void submitVote() {
        if (viewInstance == null) return;
        // Casts the view context to a Fragment and starts the job only while that fragment has a
        // context.
        if (((Fragment) viewInstance.getViewContext()).getContext() != null) {
            FeaturesRequestVoteJob.getInstance().start();
        }
    }

}
