/*
 * Supplies a view pager with question fragments taken directly from the list given at
 * construction, so the page count and page order follow that list.
 */
package com.instabug.survey.ui.survey.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.instabug.survey.ui.survey.QuestionAbstractFragment;

import java.util.List;

/**
 * this adapter holds the question fragments
 */
public class QuestionsPagerAdapter extends FragmentPagerAdapter {

    private List<QuestionAbstractFragment> preparedFragments;

    public QuestionsPagerAdapter(FragmentManager fm, List<QuestionAbstractFragment> questionFragments) {
        super(fm);
        // The list is kept by reference, so later changes the caller makes to it show up in
        // getCount and getItem.
        preparedFragments = questionFragments;

    }

    @Override
    public int getCount() {
        return preparedFragments.size();
    }

    @Override
    public QuestionAbstractFragment getItem(int position) {
        // Returns the prepared instance rather than creating one; a position outside 0 to size
        // minus one throws from List.get.
        return preparedFragments.get(position);
    }
}
