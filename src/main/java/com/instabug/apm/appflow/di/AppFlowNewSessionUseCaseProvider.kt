/*
 * Fetches the new session use case from AppFlowServiceLocator on each call; its input pairs a
 * session with a nullable one, and it may be null.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.di.Provider
import com.instabug.library.model.common.Session

internal class AppFlowNewSessionUseCaseProvider : Provider<UseCase<Pair<Session, Session?>, Unit>?> {

    override fun invoke(): UseCase<Pair<Session, Session?>, Unit>? =
        AppFlowServiceLocator.getNewSessionUseCase()
}
