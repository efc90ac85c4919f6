package shared.common.util.helpers;

import android.util.Log;

import com.pelnobex.campusm.recent.RecentProfile;

/**
 * The app's small logging and string helpers: message builders, error logging and the recent
 * profile's id.
 */
public final class ErrorLogger {

    private static final String TAG = "campusM";

    private ErrorLogger() {
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder messagePrefix(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder newMessage(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder startMessage(String text) {
        return new StringBuilder(text);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String buildUrl(String base, String value) {
        return base + value;
    }

    public static void logError(Throwable error, StringBuilder message, String where) {
        Log.e(TAG, message.insert(0, where).toString(), error);
    }

    public static void logException(Throwable error, StringBuilder message, String where) {
        logError(error, message, where);
    }

    public static void setProfileId(RecentProfile profile, String profileId) {
        profile.setProfileId(profileId);
    }

    public static void applyProfileId(RecentProfile profile, String profileId) {
        profile.setProfileId(profileId);
    }

    public static void attachProfileId(RecentProfile profile, String profileId) {
        profile.setProfileId(profileId);
    }
}
