package com.instabug.library.featuresflags

import com.instabug.library.featuresflags.mappers.featuresFlagsAsJson
import com.instabug.library.model.State
import org.json.JSONArray

class EnhancementRequestBodyParams {

    /**send state list to backend according to enabled feature flag mode **/
    fun getModifiedStateItemsList(stateItems: List<State.StateItem<*>?>?, @com.instabug.library.featuresflags.constants.FFMode featureFlagConfigMode: Int): Map<String, Any?> {

        val modifiedStateItems: MutableList<State.StateItem<*>?>? = stateItems?.toMutableList()

        when (featureFlagConfigMode) {
            0 -> {

                // Removes stateItem containing features flags info from params sent to backend only sdk state items
                val modifiedList = modifiedStateItems?.filter { it?.key != "ff" }
                    ?.filter { it?.key != null}

                return modifiedList.toParamsMap()
            }
            1 -> {

                // add all sdk state items along with the formatted feature flags
                val ffStateItem = modifiedStateItems?.firstOrNull { it?.key == "ff" }

                if (modifiedStateItems != null && ffStateItem != null) {

                    modifiedStateItems.remove(ffStateItem)

                    val featuresFlagsAsArray = ffStateItem.value as JSONArray
                    val formattedListResult = featuresFlagsAsJson(featuresFlagsAsArray)

                    val formatModeKey = "ff"
                    modifiedStateItems.add(State.StateItem(formatModeKey, formattedListResult))
                }
                return modifiedStateItems?.filter { it?.key != null }.toParamsMap()
            }
            2 -> {

                val ffStateItem = modifiedStateItems?.firstOrNull { it?.key == "ff" }

                //drop feature flags and forward experiments state item to backend
                if (modifiedStateItems != null && ffStateItem != null) {

                    modifiedStateItems.remove(ffStateItem)

                    val experimentsStateItem: State.StateItem<*>? = modifiedStateItems.firstOrNull { it?.key == "experiments" }

                    val collectedFeatureFlagsAsArray: JSONArray = ffStateItem.value as JSONArray

                    //feature flags are moved to experiments stateItems if experiments found in the list else a new experiments stateItem is created with the formatted feature flags only
                    if (experimentsStateItem != null) {

                        for (i in 0 until collectedFeatureFlagsAsArray.length()) {

                            val ffStateItemResult = collectedFeatureFlagsAsArray.getJSONObject(i)
                            val formattedString = HelperMethods.formatFeaturesFlagList(ffStateItemResult)
                            (experimentsStateItem.value as JSONArray).put(formattedString)
                        }


                    } else {

                        val ffListArray = JSONArray()

                        for (i in 0 until collectedFeatureFlagsAsArray.length()) {

                            val ffStateItemResult = collectedFeatureFlagsAsArray.getJSONObject(i)
                            val formattedStringResult = HelperMethods.formatFeaturesFlagList(ffStateItemResult)

                            ffListArray.put(formattedStringResult)
                        }

                        modifiedStateItems.add(
                                State.StateItem(
                                        "experiments", ffListArray
                                )
                        )
                    }
                }
                return modifiedStateItems?.filter { it?.key != null }.toParamsMap()
            }
            else -> {
                return modifiedStateItems?.filter { it?.key != null }.toParamsMap()
            }
        }
    }

    private fun List<State.StateItem<*>?>?.toParamsMap() = this?.associate { it?.key!! to it.value }
            ?: mapOf()
}
