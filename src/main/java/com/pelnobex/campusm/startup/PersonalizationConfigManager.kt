package com.pelnobex.campusm.startup

/**
 * Whether the home page can be personalised (menu "Arrange"). Switched on by the startup data
 * flag personalisationEnabled = "Y" (see [update]).
 */
object PersonalizationConfigManager {
    var enabled: Boolean = false

    fun update(startupData: Map<String, String>?) {
        enabled = "Y".equals(startupData?.get("personalisationEnabled"), ignoreCase = true)
    }
}
