package com.instabug.bug.onboardingbugreporting.utils

/** Shows the welcome message: on its own when due, or when the app asks, in state 0 (live) or 1 (beta). */
interface WelcomeMessageHelperApiContract {
    fun showIntroMessage()
    fun showWelcomeMessage(welcomeMessageState: Int)
}
