/*
 * Names three UseCase shapes: a foreground event paired with an optional background event, a
 * parameterless background call, and a session paired with an optional second session.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.model.common.Session

typealias ForegroundAppStateUseCase = UseCase<Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>, Unit>
typealias BackgroundAppStateUseCase = UseCase<Unit, Unit>
typealias NewSessionRunningUseCase = UseCase<Pair<Session, Session?>, Unit>
