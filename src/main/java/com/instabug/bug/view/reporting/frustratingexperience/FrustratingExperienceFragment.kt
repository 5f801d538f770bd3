/*
 * Frustrating-experience screen built on the shared reporting fragment. It supplies its own send
 * and close accessibility strings and its default title and hint, hides the repro-steps
 * disclaimer, and gets its presenter from ServiceLocator. newInstance stores an optional prefilled
 * message in the fragment arguments under "bug_message".
 */
package com.instabug.bug.view.reporting.frustratingexperience

import android.os.Bundle
import android.view.View
import com.instabug.bug.R
import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.view.reporting.BaseReportingFragment
import com.instabug.bug.view.reporting.IBaseReportingView

internal class FrustratingExperienceFragment : BaseReportingFragment() {

    override fun getSendButtonContentDescriptionTitle(): Int {
        return R.string.ibg_frustrating_experience_send_content_description
    }

    override fun getCloseButtonContentDescription(): Int {
        return R.string.ibg_core_ic_close_frustrating_experience_content_description
    }

    override fun createPresenter(): IBaseReportingView.Presenter {
        return ServiceLocator.getReportingPresenter(this)
    }

    /**
     * Runs the base setup first and then hides the repro-steps disclaimer, so this screen
     * overrides whatever visibility the base gave it.
     */
    override fun initViews(rootView: View, savedInstanceState: Bundle?) {
        super.initViews(rootView, savedInstanceState)
        reproStepsDisclaimerTextView.visibility = View.GONE
    }

    /**
     * FrustratingExperiencePresenter.getMessageHint uses this text as the fallback when no custom
     * placeholder overrides the hint.
     */
    override fun provideDefaultHintMessage(): String {
        return getLocalizedString(R.string.IBGFrustratingExperienceHint)
    }

    /**
     * FrustratingExperiencePresenter.getTitle uses this text as the fallback when no custom title
     * placeholder is set.
     */
    override fun provideDefaultTitle(): String {
        return getLocalizedString(R.string.frustrating_experience_header)
    }

    companion object {
        @JvmStatic
        fun newInstance(message: String?): FrustratingExperienceFragment {
            val fragment = FrustratingExperienceFragment()
            // With a null message no Bundle is attached, so arguments stays null rather than
            // holding an empty bundle.
            if (message != null) {
                val bundle = Bundle()
                bundle.putString("bug_message", message)
                fragment.arguments = bundle
            }
            return fragment
        }
    }


}
