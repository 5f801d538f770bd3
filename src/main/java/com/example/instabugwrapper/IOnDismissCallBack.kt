/*
 * Receives the dismiss outcome and report kind as wrapper enums, never SDK types.
 */
package com.example.instabugwrapper

interface IOnDismissCallBack {
    fun onDismiss(issueState: DismissType, reportType: ReportType)
}
