package com.instabug.library.core.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.instabug.library.core.InstabugCore;

/** A fragment that inflates {@link #getLayout()} and hands the views to {@link #initViews}. */
public abstract class InstabugBaseFragment<P extends BaseContract.Presenter> extends ViewsFragment implements BaseContract.View<Fragment> {

    @Nullable
    protected P presenter;

    protected abstract int getLayout();

    protected abstract void initViews(View rootView, @Nullable Bundle savedInstanceState);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayout(), container, false);
        initViews(rootView, savedInstanceState);
        return rootView;
    }

    /** A string in the SDK's locale. */
    protected String getLocalizedString(int resId) {
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(InstabugCore.getLocale(getContext()));
        return requireContext().createConfigurationContext(config).getString(resId);
    }

    @Override
    public Fragment getViewContext() {
        return this;
    }
}

/** Holds the root view; its generic finder stays generic where subclasses extend the fragment raw. */
abstract class ViewsFragment extends Fragment {

    @Nullable
    protected View rootView;

    @Nullable
    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(int id) {
        return rootView == null ? null : (T) rootView.findViewById(id);
    }
}
