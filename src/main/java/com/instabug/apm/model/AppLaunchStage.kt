/*
 * Three launch stages, declared from app creation to activity start.
 */
package com.instabug.apm.model

enum class AppLaunchStage { APP_CREATION, ACTIVITY_CREATION, ACTIVITY_START }
