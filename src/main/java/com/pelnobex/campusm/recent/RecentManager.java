package com.pelnobex.campusm.recent;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The recent profiles and the recent menu items of each profile, kept in the database.
 */
public class RecentManager {

    public static final String[] TABLES = {
            "CREATE TABLE recent_profile (profileId TEXT PRIMARY KEY, description TEXT, lastUsed INTEGER)",
            "CREATE TABLE recent_menu_item (profileId TEXT, menuCode TEXT, description TEXT, lastUsed INTEGER, PRIMARY KEY (profileId, menuCode))"
    };

    private final DataHelper dh;

    public RecentManager(DataHelper dh) {
        this.dh = dh;
    }

    /** Records the profile as the most recently used one. */
    public void insertRecentProfile(RecentProfile profile) {
        ContentValues values = new ContentValues();
        values.put("profileId", profile.getProfileId());
        values.put("description", profile.getDesc());
        values.put("lastUsed", System.currentTimeMillis());
        dh.getWritableDatabase().insertWithOnConflict("recent_profile", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Records the menu item as the profile's most recently used one, under its menu description. */
    public void insertRecentMenuItem(String profileId, String menuCode) {
        dh.getWritableDatabase().execSQL("INSERT OR REPLACE INTO recent_menu_item (profileId, menuCode, description, lastUsed) VALUES (?, ?, "
                        + "COALESCE((SELECT description FROM menu_item WHERE profileId = ? AND menuCode = ?), ?), ?)",
                new Object[]{profileId, menuCode, profileId, menuCode, menuCode, System.currentTimeMillis()});
    }

    /** Forgets the profile and its recent menu items. */
    public void deleteRecentProfileAndMenuItem(String profileId) {
        SQLiteDatabase db = dh.getWritableDatabase();
        db.delete("recent_profile", "profileId = ?", new String[]{profileId});
        db.delete("recent_menu_item", "profileId = ?", new String[]{profileId});
    }

    /** The recent profiles, most recent first. */
    public ArrayList<RecentProfile> getRecentProfiles() {
        ArrayList<RecentProfile> profiles = new ArrayList<>();
        try (Cursor c = dh.getReadableDatabase().query("recent_profile", new String[]{"profileId", "description"},
                null, null, null, null, "lastUsed DESC")) {
            while (c.moveToNext()) {
                RecentProfile profile = new RecentProfile();
                profile.setProfileId(c.getString(0));
                profile.setDesc(c.getString(1));
                profiles.add(profile);
            }
        }
        return profiles;
    }

    /** The profile's recent menu items (menuCode, description), most recent first; never null. */
    public ArrayList<HashMap<String, String>> getRecentMenuItemByProfileID(String profileId) {
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        try (Cursor c = dh.getReadableDatabase().query("recent_menu_item", new String[]{"menuCode", "description"},
                "profileId = ?", new String[]{String.valueOf(profileId)}, null, null, "lastUsed DESC")) {
            while (c.moveToNext()) {
                HashMap<String, String> item = new HashMap<>();
                item.put("menuCode", c.getString(0));
                item.put("description", c.getString(1));
                items.add(item);
            }
        }
        return items;
    }
}
