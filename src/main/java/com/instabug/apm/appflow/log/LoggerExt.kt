/*
 * Gathers the fixed user-facing messages of the app-flow feature as extension functions on Logger.
 * Callers pass only a flow name, attribute key or count, and each function builds the text and
 * hands it to one of the logger's methods. Nullable names and keys go through orEmpty, so a null
 * prints as nothing rather than the word null. The length limits quoted in the texts are only
 * words here: nothing in this file checks them.
 */
package com.instabug.apm.appflow.log

import com.instabug.apm.logger.internal.Logger

/**
 * Prints the count exactly as given, zero or negative included.
 */
internal fun Logger.logDroppedFlows(dropCount: Int) {
    d("Flows dropped count: $dropCount")
}

internal fun Logger.logAPMSdkDisabled(apiName: String) {
    e("$apiName wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.instabug.com/reference#enable-or-disable-apm")
}

internal fun Logger.logFeatureBEDisabled(apiName: String) {
    e("$apiName wasn't called as the feature seems to be disabled for your Instabug company account. Please contact support for more information.")
}

/**
 * Only writes the message. Abandoning the older flow and starting the new one are left to the
 * caller.
 */
internal fun Logger.logForceAbandonedFlow(name: String) {
    e("A flow with name $name already started, It will be abandoned and a new flow with the same name will be started.")
}

internal fun Logger.logFlowNotEndedNoMatchingActiveFlow(name: String) {
    e("Can’t end flow, No flow existing with name $name, please start the flow by calling startFlow first.")
}

internal fun Logger.logAttributeWasNotAddedNoMatchingActiveFlow(name: String) {
    e("Can’t set flow attribute, No flow existing with name $name, please start the flow by calling startFlow first.")
}

internal fun Logger.logFlowNameIsNullOrEmpty() {
    e("flow wasn't created. flow name can't be empty or null.")
}

/**
 * The flow name is nullable here because it can be missing when the key check fails. It prints as
 * an empty pair of quotes in that case.
 */
internal fun Logger.logAttributeKeyIsNullOrEmpty(flowName: String?) {
    e("Flow attribute wasn't added to \"${flowName.orEmpty()}\". Flow attribute key can't be null or empty string.")
}

internal fun Logger.logFlowNameTruncated(name: String) {
    w("Flow $name was truncated as it was too long. Please limit trace names to 150 characters. please refer to the docs (https://docs.instabug.com/docs/android-app-flows)")
}

internal fun Logger.logAttributeKeyExceededMaxLength(flowName: String?, key: String?) {
    e("Flow attribute \"${key.orEmpty()}\" wasn't added to \"${flowName.orEmpty()}\" as it was too long. Please limit attribute key names to 30 characters.")
}

internal fun Logger.logAttributeValueExceededMaxLength(flowName: String?, key: String?) {
    e("Flow attribute \"${key.orEmpty()}\" wasn't added to \"${flowName.orEmpty()}\" as it was too long. Please limit attribute value names to 60 characters.")
}

internal fun Logger.logAttributeValueIsEmpty(flowName: String?, key: String?) {
    e("Flow attribute \"${key.orEmpty()}\" wasn't added to \"${flowName.orEmpty()}\". Flow attribute value can't be empty string.")
}

/**
 * maxCount is interpolated as passed, so the message states whatever limit the caller enforces
 * rather than a fixed number.
 */
internal fun Logger.logAttributesExceededMaxAllowedCount(
    flowName: String?,
    key: String?,
    maxCount: Int
) {
    e("Flow attribute \"${key.orEmpty()}\" wasn't added to \"${flowName.orEmpty()}\". Max allowed trace attributes reached. Please note that you can add up to $maxCount attributes to the same flow")
}
