/*
 * A fragment page whose picture, title, text and live flag travel in its arguments bundle.
 * newInstance sets them and onCreateView reads them, so they survive the fragment being recreated.
 */
package com.instabug.bug.onboardingbugreporting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.instabug.bug.R;

/** A page of the welcome message: a picture, a title and a text. */
public class OnboardingPagerFragment extends Fragment {

    private static final String KEY_DRAWABLE = "drawable";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_LIVE = "live";

    public static OnboardingPagerFragment newInstance(int drawable, @Nullable String title, @Nullable String message) {
        // Pages made this way are not live.
        return newInstance(drawable, title, message, false);
    }

    /** [isLive]: the live welcome's only page, which closes on its own. */
    public static OnboardingPagerFragment newInstance(int drawable, @Nullable String title, @Nullable String message, boolean isLive) {
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_DRAWABLE, drawable);
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_MESSAGE, message);
        arguments.putBoolean(KEY_LIVE, isLive);
        OnboardingPagerFragment fragment = new OnboardingPagerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public boolean isLive() {
        // False when there are no arguments.
        return getArguments() != null && getArguments().getBoolean(KEY_LIVE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the view to the container.
        View view = inflater.inflate(R.layout.ibg_bug_lyt_onboarding_page, container, false);
        // requireArguments throws if the fragment was made without the bundle that newInstance
        // sets.
        Bundle arguments = requireArguments();
        ((ImageView) view.findViewById(R.id.ibg_bug_onboarding_image)).setImageResource(arguments.getInt(KEY_DRAWABLE));
        ((TextView) view.findViewById(R.id.ibg_bug_onboarding_title)).setText(arguments.getString(KEY_TITLE));
        ((TextView) view.findViewById(R.id.ibg_bug_onboarding_message)).setText(arguments.getString(KEY_MESSAGE));
        return view;
    }
}
