package com.instabug.library.model.v3Session

import com.instabug.library.sessionV3.ratingDialogDetection.RatingDialogData

/** What moves a V3 session: its start, its stop, and what happens during it. */
internal sealed class SessionEvent {
    /** [isManual]: started by the app (manual session control), not by the app's coming to the foreground. */
    class Start(val isManual: Boolean = false, val fromForegroundEvent: Boolean = false) : SessionEvent()

    /** [fromBackground]: the app left the foreground. */
    class Stop(val fromBackground: Boolean = false) : SessionEvent()

    /** The Play review dialog was shown during the session. */
    class RatingDialog(val data: RatingDialogData) : SessionEvent()
}
