/*
 * Creates the presenter for a reporting view, or null if unsupported.
 */
package com.instabug.bug.view.reporting

internal fun interface ReportingPresenterFactory {
    fun create(view: IBaseReportingView.View): BaseReportingPresenter?
}
