/*
 * Picks a presenter for a reporting view by its concrete fragment type and gives each presenter
 * the UserConsentsManager passed to the constructor. Ask-question, bug-reporting, feedback and
 * frustrating-experience fragments each get their own presenter type. Any other view yields null,
 * which callers must handle.
 */
package com.instabug.bug.view.reporting

import com.instabug.bug.userConsent.UserConsentsManager
import com.instabug.bug.view.reporting.askquestion.AskQuestionFragment
import com.instabug.bug.view.reporting.askquestion.AskQuestionPresenter
import com.instabug.bug.view.reporting.bugreporting.BugReportingFragment
import com.instabug.bug.view.reporting.bugreporting.BugReportingPresenter
import com.instabug.bug.view.reporting.feedback.FeedbackFragment
import com.instabug.bug.view.reporting.feedback.FeedbackPresenter
import com.instabug.bug.view.reporting.frustratingexperience.FrustratingExperienceFragment
import com.instabug.bug.view.reporting.frustratingexperience.FrustratingExperiencePresenter

/**
 * A factory for creating Reporting Presenters.
 */
internal class ReportingPresenterFactoryImpl(private val manager: UserConsentsManager) : ReportingPresenterFactory {
    override fun create(view: IBaseReportingView.View): BaseReportingPresenter? {
        // The checks use is, so a subclass of one of these fragments matches the first listed type
        // it extends.
        return when (view) {
            is AskQuestionFragment -> AskQuestionPresenter(view, manager)
            is BugReportingFragment -> BugReportingPresenter(view, manager)
            is FeedbackFragment -> FeedbackPresenter(view, manager)
            is FrustratingExperienceFragment -> FrustratingExperiencePresenter(view, manager)
            else -> null
        }
    }
}
