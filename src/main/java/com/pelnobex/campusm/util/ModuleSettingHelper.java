package com.pelnobex.campusm.util;

import com.pelnobex.campusm.cmApp;

/**
 * Reads a module setting of the current startup data, where each one is stored under
 * "module.key" (e.g. "attendance.auto_visible"); null when the module does not set it.
 */
public class ModuleSettingHelper {
    public static String getModuleSetting(cmApp app, String profileId, String module, String key) {
        if (app.startupData == null || profileId == null || !profileId.equals(app.profileId)) return null;
        return app.startupData.get(module + "." + key);
    }
}
