/*
 * Presenter for frustrating-experience reports. It labels reports with a fixed type string and
 * decides from BugSettings whether the extended report flow applies. It resolves the title and
 * hint through PlaceHolderUtils, passing the view's own defaults as fallbacks. Because the view
 * reference may yield nothing, both texts then fall back to an empty default.
 */
package com.instabug.bug.view.reporting.frustratingexperience

import com.instabug.bug.extendedbugreport.ExtendedBugReport
import com.instabug.bug.settings.BugSettings
import com.instabug.bug.userConsent.UserConsentsManager
import com.instabug.bug.view.reporting.BaseReportingPresenter
import com.instabug.bug.view.reporting.IBaseReportingView
import com.instabug.library.InstabugCustomTextPlaceHolder
import com.instabug.library.util.PlaceHolderUtils

internal class FrustratingExperiencePresenter(
    view: IBaseReportingView.View,
    userConsentsManager: UserConsentsManager,
) : BaseReportingPresenter(view, userConsentsManager) {

    override fun getReportType(): String {
        return "Frustrating experience"
    }

    /**
     * True if any extra report field is configured or the extended report state is anything but
     * DISABLED. For example, no extra fields with state DISABLED gives false. The identity check
     * works here because enum constants are singletons.
     */
    override fun hasExtendedReport(): Boolean {
        return BugSettings.getInstance().extraReportFields.isNotEmpty() ||
            BugSettings.getInstance().extendedBugReportState !== ExtendedBugReport.State.DISABLED
    }

    override fun getMessageHint(): String {
        // The held view reference can be null or can return null, and either case reaches the
        // empty fallback below.
        val view = view?.get()
        return PlaceHolderUtils.getPlaceHolder(
            InstabugCustomTextPlaceHolder.Key.COMMENT_FIELD_HINT_FOR_FRUSTRATING_EXPERIENCE,
            view?.provideDefaultHintMessage() ?: ""
        )
    }

    override fun getTitle(): String {
        val view = view?.get()

        return PlaceHolderUtils.getPlaceHolder(
            InstabugCustomTextPlaceHolder.Key.FRUSTRATING_EXPERIENCE_TITLE,
            view?.provideDefaultTitle() ?: ""
        )
    }
}
