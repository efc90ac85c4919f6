/*
 * Owns the app's SQLite database and its in-memory language pack. onCreate runs the CREATE
 * statements of five table groups. Most tables are keyed by profileId, so several profiles' data
 * coexist, and saving one profile's data replaces only that profile's rows. Read methods copy
 * cursor rows into HashMaps or model objects and close the cursor before returning. Multi-row
 * replacements run in a transaction, so a failure keeps the previous rows. The static
 * languagePack, set by setLanguagePack, is what getDatabaseString uses to translate UI text. The
 * per-language copies live in the language_pack table.
 */
package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.iaap.ProductsDataModel;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.util.timetable.data.TTDataSelector;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.LocationBeacon;
import com.pelnobex.councilm.object.ProfileAddress;
import com.pelnobex.councilm.object.School;
import com.pelnobex.councilm.object.StartupFlow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's SQLite database and its language pack.
 */
public class DataHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "campusm.db";
    /**
     * SQLiteOpenHelper calls onCreate only when the database file is new. An existing file at this
     * version is opened as it is, so changes to the CREATE strings reach only new installs.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * These statements lack IF NOT EXISTS, so they run only inside onCreate on a new file.
     * Composite keys let startup_data, language_pack and menu_item rows be replaced per key.
     * valid_value has no key, so its duplicates are kept.
     */
    static final String[] CORE_TABLES = {
            "CREATE TABLE startup_data (profileId TEXT, name TEXT, value TEXT, PRIMARY KEY (profileId, name))",
            "CREATE TABLE language_pack (languageId TEXT, textKey TEXT, textValue TEXT, PRIMARY KEY (languageId, textKey))",
            "CREATE TABLE insight_hit (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, description TEXT, profileId TEXT, time INTEGER)",
            "CREATE TABLE menu_item (profileId TEXT, menuCode TEXT, description TEXT, PRIMARY KEY (profileId, menuCode))",
            "CREATE TABLE valid_value (profileId TEXT, type TEXT, valuecode TEXT, content TEXT)",
            RecentManager.TABLES[0],
            RecentManager.TABLES[1]
    };

    /** Anonymous users get an address with this ending from the server. */
    public static final String ANON_EMAIL_SUFFIX = "@anonymous.campusm";

    /**
     * Shared by every instance and null until setLanguagePack is called.
     */
    private static HashMap<String, String> languagePack;

    /** The text of the current language pack for this text, or the text itself. */
    public static String getDatabaseString(String text) {
        // Reading the field once means a concurrent setLanguagePack cannot swap the map between
        // the null check and the lookup.
        HashMap<String, String> pack = languagePack;
        String translated = pack == null || text == null ? null : pack.get(text);
        // Example: with a pack mapping "Close" to "Fermer", "Close" returns "Fermer". "Open",
        // which is absent, returns "Open", and null returns null.
        return translated == null ? text : translated;
    }

    public static String getDatabaseString(Context context, int resId) {
        // With a null context, the application instance supplies the resource string, which is
        // then translated as above.
        Context c = context != null ? context : cmApp.getInstance();
        return getDatabaseString(c.getString(resId));
    }

    /** True for no address, or an address the server gave an anonymous user. */
    public static boolean isAnonEmail(String email) {
        // An empty string counts as anonymous, just like null.
        return email == null || email.isEmpty() || email.endsWith(ANON_EMAIL_SUFFIX);
    }

    public static void setLanguagePack(HashMap<String, String> pack) {
        // Stores the caller's map itself, so later changes to that map show through in
        // getDatabaseString.
        languagePack = pack;
    }

    public static HashMap<String, String> getLanguagePack() {
        return languagePack;
    }

    /** The language pack stored for the language, or null when none is stored. */
    public HashMap<String, String> getLanguagePack(String languageId) {
        // A null id returns null without querying.
        if (languageId == null) {
            return null;
        }
        HashMap<String, String> pack = new HashMap<>();
        try (Cursor c = getReadableDatabase().query("language_pack", new String[]{"textKey", "textValue"},
                "languageId = ?", new String[]{languageId}, null, null, null)) {
            while (c.moveToNext()) {
                pack.put(c.getString(0), c.getString(1));
            }
        }
        // An empty result also gives null, so callers treat "no rows" the same as "no pack".
        return pack.isEmpty() ? null : pack;
    }

    public void saveLanguageText(String languageId, String key, String value) {
        // A null language or key is ignored silently.
        if (languageId == null || key == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("languageId", languageId);
        values.put("textKey", key);
        values.put("textValue", value);
        // The primary key (languageId, textKey) makes CONFLICT_REPLACE overwrite an earlier text
        // for the same key.
        getWritableDatabase().insertWithOnConflict("language_pack", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The startup data stored for the profile; empty when none is stored. */
    public HashMap<String, String> getStartupData(String profileId) {
        HashMap<String, String> data = new HashMap<>();
        // String.valueOf binds a null profileId as the text "null", so it finds only rows stored
        // under that text.
        try (Cursor c = getReadableDatabase().query("startup_data", new String[]{"name", "value"},
                "profileId = ?", new String[]{String.valueOf(profileId)}, null, null, null)) {
            while (c.moveToNext()) {
                data.put(c.getString(0), c.getString(1));
            }
        }
        return data;
    }

    public void saveStartupData(String profileId, Map<String, String> data) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting first makes names missing from the new map disappear. If an insert or the
            // loop throws, for example on a null map, the transaction ends without success and the
            // delete is rolled back.
            db.delete("startup_data", "profileId = ?", new String[]{profileId});
            for (Map.Entry<String, String> e : data.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("profileId", profileId);
                values.put("name", e.getKey());
                values.put("value", e.getValue());
                db.insert("startup_data", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void insertInsightHit(String type, String description, String profileId, long time) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("description", description);
        values.put("profileId", profileId);
        // time is stored as an INTEGER, a long.
        values.put("time", time);
        getWritableDatabase().insert("insight_hit", null, values);
    }

    public ArrayList<HashMap<String, String>> getInsightHits() {
        ArrayList<HashMap<String, String>> hits = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("insight_hit", new String[]{"id", "type", "description", "profileId", "time"},
                null, null, null, null, "id")) {
            while (c.moveToNext()) {
                HashMap<String, String> hit = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Every value is returned as text, so time comes back as its digits, and a
                    // null column becomes "".
                    hit.put(c.getColumnName(i), c.getString(i) == null ? "" : c.getString(i));
                }
                hits.add(hit);
            }
        }
        return hits;
    }

    /** Forgets the hits up to and including the given id. */
    public void deleteInsightHits(long lastId) {
        // AUTOINCREMENT ids only grow. For example, after reading hits 1 to 5, a hit 6 inserted
        // meanwhile survives deleteInsightHits(5).
        getWritableDatabase().delete("insight_hit", "id <= ?", new String[]{String.valueOf(lastId)});
    }

    /** Stores the profile's menu and valid values from the startup answer. */
    public void saveMenuAndValidValues(String profileId, List<Object> menu, List<Object> validValues) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Both tables are cleared first, so menu items or values missing from the new answer
            // are removed. Any exception rolls both deletes back.
            db.delete("menu_item", "profileId = ?", new String[]{profileId});
            db.delete("valid_value", "profileId = ?", new String[]{profileId});
            for (Object item : menu) {
                // Each list element must be a Map; anything else throws a ClassCastException and
                // rolls the transaction back.
                Map<?, ?> map = (Map<?, ?>) item;
                // A repeated menuCode keeps the last item, because of the (profileId, menuCode)
                // key.
                db.execSQL("INSERT OR REPLACE INTO menu_item (profileId, menuCode, description) VALUES (?, ?, ?)",
                        new Object[]{profileId, map.get("menuCode"), map.get("description")});
            }
            for (Object item : validValues) {
                Map<?, ?> map = (Map<?, ?>) item;
                // valid_value has no key, so repeated entries are all kept.
                db.execSQL("INSERT INTO valid_value (profileId, type, valuecode, content) VALUES (?, ?, ?, ?)",
                        new Object[]{profileId, map.get("type"), map.get("valuecode"), map.get("content")});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean haveMenuItemWithCode(String profileId, String menuCode) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM menu_item WHERE profileId = ? AND menuCode = ?",
                new String[]{String.valueOf(profileId), String.valueOf(menuCode)})) {
            // moveToFirst is true when at least one row matched.
            return c.moveToFirst();
        }
    }

    /** The current profile's valid values of a type, rows of valuecode and content. */
    public ArrayList<HashMap<String, String>> getValidValueByType(String type) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // Uses the current app's profile; with no instance, the bound text "null" matches nothing
        // stored under a real id.
        String profileId = cmApp.getInstance() == null ? null : cmApp.getInstance().profileId;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT valuecode, content FROM valid_value WHERE profileId = ? AND type = ?",
                new String[]{String.valueOf(profileId), String.valueOf(type)})) {
            while (c.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                row.put("valuecode", c.getString(0));
                row.put("content", c.getString(1));
                rows.add(row);
            }
        }
        return rows;
    }

    /** The pocket guide items whose code is the menu code or lies under it (itemNo, title, content). */
    public ArrayList<Object> getPGItemsFromMenuCode(String menuCode, String profileId) {
        ArrayList<Object> items = new ArrayList<>();
        // code = menuCode OR code LIKE menuCode + ".%" selects the item and its descendants. For
        // "3" this matches "3", "3.1" and "3.1.2" but not "31". ORDER BY code is text order, so
        // "3.10" sorts before "3.2".
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT code, title, content FROM attendance_pocket_guide WHERE profileId = ? AND (code = ? OR code LIKE ?) ORDER BY code",
                new String[]{String.valueOf(profileId), String.valueOf(menuCode), menuCode + ".%"})) {
            while (c.moveToNext()) {
                HashMap<String, Object> item = new HashMap<>();
                item.put("itemNo", c.getString(0));
                item.put("title", c.getString(1));
                item.put("content", c.getString(2));
                items.add(item);
            }
        }
        return items;
    }

    /** The tutorial pages under the root code, or null when there are none. */
    @SuppressWarnings("unchecked")
    public ArrayList<HashMap<String, Object>> getTutorialHTMLMappings(String rootCode) {
        // Without a root code or an app instance, the result is null.
        if (rootCode == null || cmApp.getInstance() == null) {
            return null;
        }
        ArrayList<HashMap<String, Object>> pages = new ArrayList<>();
        for (Object item : getPGItemsFromMenuCode(rootCode, cmApp.getInstance().profileId)) {
            // Each element is the HashMap built by getPGItemsFromMenuCode, with itemNo, title and
            // content.
            pages.add((HashMap<String, Object>) item);
        }
        // No matching items gives null, not an empty list.
        return pages.isEmpty() ? null : pages;
    }

    /**
     * IF NOT EXISTS lets these statements run again against a database that already has the
     * tables.
     */
    static final String[] SHELL_TABLES = {
            "CREATE TABLE IF NOT EXISTS shell_alert (profileId TEXT, alertId TEXT, title TEXT, description TEXT,"
                    + " alertDate TEXT, isRead INTEGER DEFAULT 0, PRIMARY KEY (profileId, alertId))",
            "CREATE TABLE IF NOT EXISTS shell_beacon (profileId TEXT, uuid TEXT, major TEXT, minor TEXT, posCode TEXT)",
            "CREATE TABLE IF NOT EXISTS shell_position (profileId TEXT, posCode TEXT, locRef TEXT, desc TEXT, note TEXT,"
                    + " img TEXT, mapCode TEXT, locCode TEXT, locCatDesc TEXT, houseName TEXT, flat TEXT, streetName TEXT,"
                    + " district TEXT, town TEXT, county TEXT, postCode TEXT, longitude TEXT, latitude TEXT,"
                    + " PRIMARY KEY (profileId, posCode))",
            "CREATE TABLE IF NOT EXISTS shell_profile_address (profileId TEXT PRIMARY KEY, propertyid TEXT, postcode TEXT,"
                    + " address TEXT)",
            "CREATE TABLE IF NOT EXISTS shell_startup_flow (profileId TEXT, flowId TEXT, nativeComponent TEXT,"
                    + " menuDescription TEXT, stepPrompt TEXT, PRIMARY KEY (profileId, flowId))"
    };

    /**
     * Order and names match the shell_position columns. getLocFromPosCode uses this one array both
     * as the column list and as the keys of the map it returns.
     */
    private static final String[] SHELL_POSITION_KEYS = {"posCode", "locRef", "desc", "note", "img", "mapCode",
            "locCode", "locCatDesc", "houseName", "flat", "streetName", "district", "town", "county", "postCode",
            "longitude", "latitude"};

    private static Alert shellAlert(Cursor c) {
        // Expects the columns in the order alertId, title, description, alertDate, isRead, as in
        // the two SELECTs below. Any nonzero isRead means read.
        return new Alert(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                c.getInt(4) != 0);
    }

    /** The profile's alerts, newest first. */
    public ArrayList<Alert> getAlerts(String profileId) {
        ArrayList<Alert> list = new ArrayList<>();
        // alertDate is TEXT, so newest-first holds only when the stored dates sort as text in time
        // order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT alertId, title, description, alertDate, isRead FROM shell_alert"
                + " WHERE profileId = ? ORDER BY alertDate DESC", new String[]{String.valueOf(profileId)})) {
            while (c.moveToNext()) list.add(shellAlert(c));
        }
        return list;
    }

    /** The newest alert of any profile with this title (a push notification names its alert by title), or null. */
    public Alert getAlertByTitle(String title) {
        // Searches across every profile and returns only the first row of the descending order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT alertId, title, description, alertDate, isRead FROM shell_alert"
                + " WHERE title = ? ORDER BY alertDate DESC LIMIT 1", new String[]{String.valueOf(title)})) {
            return c.moveToFirst() ? shellAlert(c) : null;
        }
    }

    /** Stores the server's alert list for a profile, keeping the read flags of known alerts. */
    public void saveAlerts(String profileId, List<Alert> alerts) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Alert a : alerts) {
                ContentValues v = new ContentValues();
                v.put("profileId", profileId);
                v.put("alertId", a.getAlertId());
                v.put("title", a.getTitle());
                v.put("description", a.getDescription());
                v.put("alertDate", a.getDate());
                // isRead is not in v during the update, so a known alert keeps its local read
                // flag. Only when no row matched is the server's flag added and a row inserted.
                // Alerts absent from the list stay stored.
                if (db.update("shell_alert", v, "profileId = ? AND alertId = ?", new String[]{profileId, a.getAlertId()}) == 0) {
                    v.put("isRead", a.isRead() ? 1 : 0);
                    db.insert("shell_alert", null, v);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setAlertRead(String alertId) {
        ContentValues v = new ContentValues();
        v.put("isRead", 1);
        // Marks the alert read under every profile that stores that alertId.
        getWritableDatabase().update("shell_alert", v, "alertId = ?", new String[]{String.valueOf(alertId)});
    }

    public int getUnreadAlertCount(String profileId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM shell_alert WHERE profileId = ? AND isRead = 0",
                new String[]{String.valueOf(profileId)})) {
            // COUNT(*) always returns one row; the 0 fallback covers an empty cursor.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Known beacons with this id (each placed at a map position). */
    public ArrayList<LocationBeacon> getBeacons(String profileId, String uuid, String major, String minor) {
        ArrayList<LocationBeacon> list = new ArrayList<>();
        // The uuid is compared case-insensitively, and major and minor are compared exactly as
        // text.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT uuid, major, minor, posCode FROM shell_beacon WHERE profileId = ?"
                + " AND lower(uuid) = lower(?) AND major = ? AND minor = ?", new String[]{String.valueOf(profileId),
                String.valueOf(uuid), String.valueOf(major), String.valueOf(minor)})) {
            while (c.moveToNext()) {
                list.add(new LocationBeacon(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
            }
        }
        return list;
    }

    /** A map position by its code: the 17 keys of SHELL_POSITION_KEYS (empty map when unknown). */
    public HashMap<String, String> getLocFromPosCode(String posCode, String profileId) {
        HashMap<String, String> loc = new HashMap<>();
        try (Cursor c = getReadableDatabase().query("shell_position", SHELL_POSITION_KEYS, "profileId = ? AND posCode = ?",
                new String[]{String.valueOf(profileId), String.valueOf(posCode)}, null, null, null)) {
            if (c.moveToFirst()) {
                // A known posCode fills all 17 keys, with null for empty columns. An unknown
                // posCode leaves the map empty.
                for (int i = 0; i < SHELL_POSITION_KEYS.length; i++) loc.put(SHELL_POSITION_KEYS[i], c.getString(i));
            }
        }
        return loc;
    }

    /** The address saved for the profile, or null. */
    public ProfileAddress getProfileAddress(String profileId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT propertyid, postcode, address FROM shell_profile_address"
                + " WHERE profileId = ?", new String[]{String.valueOf(profileId)})) {
            // A missing row gives null.
            return c.moveToFirst() ? new ProfileAddress(c.getString(0), c.getString(1), c.getString(2)) : null;
        }
    }

    /** Saves the address the resident picked as the profile's address. */
    public void saveProfileAddress(String profileId, CouncilAddress address) {
        // profileId is the primary key, so this replaces any earlier address of the profile.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO shell_profile_address (profileId, propertyid, postcode, address)"
                + " VALUES (?, ?, ?, ?)", new Object[]{profileId, address.getPropertyId(), address.getPostcode(), address.getAddress()});
    }

    public ArrayList<StartupFlow> getStartupFlows(String profileId) {
        // A null component means no filter: all of the profile's flows.
        return getStartupFlows(profileId, null);
    }

    /**
     * The profile's startup flows (optionally only the one for a native component). A flow's
     * service list holds one service with its on/off state (off until the user turns it on).
     */
    public ArrayList<StartupFlow> getStartupFlows(String profileId, String nativeComponent) {
        ArrayList<StartupFlow> list = new ArrayList<>();
        // The extra clause and its bind argument are added under the same condition, so the
        // placeholder count always matches args.
        String sql = "SELECT flowId, nativeComponent, menuDescription, stepPrompt FROM shell_startup_flow WHERE profileId = ?"
                + (nativeComponent != null ? " AND lower(nativeComponent) = lower(?)" : "");
        String[] args = nativeComponent != null ? new String[]{String.valueOf(profileId), nativeComponent}
                : new String[]{String.valueOf(profileId)};
        // Rows are copied and the cursor closed before the loop, because each flow below runs two
        // more queries.
        ArrayList<String[]> rows = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
        }
        for (String[] r : rows) {
            // The user's stored choice, or null, is passed on. A null makes getFlowService fall
            // back to the isOn from the startup answer.
            Boolean on = getFlowServiceOn(profileId, r[0]);
            ArrayList<FlowService> services = new ArrayList<>();
            services.add(getFlowService(profileId, r[0], on));
            list.add(new StartupFlow(r[0], r[1], r[2], r[3], services));
        }
        return list;
    }

    /**
     * Per-profile tables for calendar views, products and maps. Each primary key means a later
     * save of the same key replaces the row.
     */
    static final String[] SCREENS_TABLES = {
            "CREATE TABLE IF NOT EXISTS screens_calendar_view (profileId TEXT, calType TEXT, itemorder TEXT, desc TEXT,"
                    + " PRIMARY KEY (profileId, calType))",
            "CREATE TABLE IF NOT EXISTS screens_product (profileId TEXT, instanceId INTEGER, productName TEXT, config TEXT,"
                    + " PRIMARY KEY (profileId, instanceId))",
            "CREATE TABLE IF NOT EXISTS screens_map (profileId TEXT, mapCode TEXT, desc TEXT, hidecampusmap TEXT,"
                    + " PRIMARY KEY (profileId, mapCode))",
            "CREATE TABLE IF NOT EXISTS screens_map_cat (profileId TEXT, mapCode TEXT, code TEXT, desc TEXT, rt TEXT,"
                    + " PRIMARY KEY (profileId, mapCode, code))",
            "CREATE TABLE IF NOT EXISTS screens_map_loc (profileId TEXT, mapCode TEXT, locCode TEXT, posCode TEXT, desc TEXT,"
                    + " note TEXT, locRef TEXT, lat TEXT, lng TEXT, showOnMap TEXT, PRIMARY KEY (profileId, mapCode, posCode))",
            "CREATE TABLE IF NOT EXISTS screens_map_fav (profileId TEXT, posCode TEXT, PRIMARY KEY (profileId, posCode))"};

    /**
     * Owns the cursor it is given: the cursor is closed in finally, even when reading throws.
     * Values are keyed by column name, and a null column stays null, unlike in getInsightHits.
     */
    private static ArrayList<HashMap<String, String>> cursorRows(Cursor c) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) row.put(c.getColumnName(i), c.getString(i));
                rows.add(row);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    public void insertCalendarValue(String order, String desc, String calType, String profileId) {
        // The (profileId, calType) key keeps one order and description per calendar type.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO screens_calendar_view (profileId, calType, itemorder, desc) VALUES (?, ?, ?, ?)",
                new Object[]{profileId, calType, order, desc});
    }

    public ArrayList<CalendarRootPageData> getCalendarRootData(String profileId) {
        ArrayList<CalendarRootPageData> list = new ArrayList<>();
        // The cast sorts numerically, so "10" comes after "9"; non-numeric orders cast to 0.
        // profileId must not be null here, because a null bind argument makes rawQuery throw.
        for (HashMap<String, String> row : cursorRows(getReadableDatabase().rawQuery(
                "SELECT itemorder, desc, calType FROM screens_calendar_view WHERE profileId = ? ORDER BY CAST(itemorder AS INTEGER)",
                new String[]{profileId}))) {
            CalendarRootPageData d = new CalendarRootPageData();
            d.setOrder(row.get("itemorder"));
            d.setDesc(row.get("desc"));
            d.setCalType(row.get("calType"));
            list.add(d);
        }
        return list;
    }

    public void saveProduct(String profileId, int instanceId, String productName, String config) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO screens_product (profileId, instanceId, productName, config) VALUES (?, ?, ?, ?)",
                new Object[]{profileId, instanceId, productName, config});
    }

    /**
     * Removes every stored product of the profile.
     */
    public void deleteProducts(String profileId) {
        getWritableDatabase().execSQL("DELETE FROM screens_product WHERE profileId = ?", new Object[]{profileId});
    }

    /** The stored product by instance id (when not 0), else by name (case-insensitive); null if none. */
    public ProductsDataModel getProduct(String profileId, int instanceId, String productName) {
        // A nonzero instanceId searches by id. An instanceId of 0 searches by name without regard
        // to case, so (p, 0, "Library") also finds "LIBRARY".
        ArrayList<HashMap<String, String>> rows = instanceId != 0
                ? cursorRows(getReadableDatabase().rawQuery("SELECT * FROM screens_product WHERE profileId = ? AND instanceId = ?",
                        new String[]{profileId, String.valueOf(instanceId)}))
                : cursorRows(getReadableDatabase().rawQuery("SELECT * FROM screens_product WHERE profileId = ? AND UPPER(productName) = UPPER(?)",
                        new String[]{profileId, String.valueOf(productName)}));
        if (rows.isEmpty()) return null;
        ProductsDataModel m = new ProductsDataModel();
        // Only the first row is used; instanceId comes back as text and is parsed back to an int.
        m.setProductInstanceId(Integer.parseInt(rows.get(0).get("instanceId")));
        m.setProductName(rows.get(0).get("productName"));
        m.setProductConfig(rows.get(0).get("config"));
        return m;
    }

    /** Stores a map with its categories and positions (rows as the map service sends them). */
    public void saveMap(String profileId, HashMap<String, String> map,
                        List<HashMap<String, String>> cats, List<HashMap<String, String>> locs) {
        // Runs without a transaction, so each statement commits on its own. Categories and
        // positions missing from the new lists are not removed.
        SQLiteDatabase db = getWritableDatabase();
        String mapCode = map.get("mapCode");
        db.execSQL("INSERT OR REPLACE INTO screens_map (profileId, mapCode, desc, hidecampusmap) VALUES (?, ?, ?, ?)",
                new Object[]{profileId, mapCode, map.get("desc"), map.get("hidecampusmap")});
        for (HashMap<String, String> c : cats) {
            db.execSQL("INSERT OR REPLACE INTO screens_map_cat (profileId, mapCode, code, desc, rt) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{profileId, mapCode, c.get("code"), c.get("desc"), c.get("rt")});
        }
        for (HashMap<String, String> l : locs) {
            // The (profileId, mapCode, posCode) key makes a later position with the same posCode
            // replace the earlier one.
            db.execSQL("INSERT OR REPLACE INTO screens_map_loc (profileId, mapCode, locCode, posCode, desc, note, locRef, lat, lng, showOnMap)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{profileId, mapCode, l.get("locCode"), l.get("posCode"), l.get("desc"), l.get("note"), l.get("locRef"),
                            l.get("lat"), l.get("lng"), l.get("showOnMap") == null ? "Y" : l.get("showOnMap")});
        }
    }

    /**
     * Rows of every screens_map column keyed by name; an unknown map gives an empty list.
     */
    public ArrayList<Object> getMaps(String profileId, String mapCode) {
        return new ArrayList<Object>(cursorRows(getReadableDatabase().rawQuery(
                "SELECT * FROM screens_map WHERE profileId = ? AND mapCode = ?", new String[]{profileId, mapCode})));
    }

    public ArrayList<Object> getCats(String mapCode, String profileId) {
        return new ArrayList<Object>(cursorRows(getReadableDatabase().rawQuery(
                "SELECT * FROM screens_map_cat WHERE profileId = ? AND mapCode = ? ORDER BY desc", new String[]{profileId, mapCode})));
    }

    /** "Y" when the category has live notes, else "N". */
    public String getCatRT(String mapCode, String profileId, String locCode) {
        for (HashMap<String, String> row : cursorRows(getReadableDatabase().rawQuery(
                "SELECT rt FROM screens_map_cat WHERE profileId = ? AND mapCode = ? AND code = ?", new String[]{profileId, mapCode, locCode}))) {
            // Any row with "Y" gives "Y"; an unknown category gives "N".
            if ("Y".equals(row.get("rt"))) return "Y";
        }
        return "N";
    }

    /**
     * Only rows whose showOnMap is exactly "Y" are returned.
     */
    public ArrayList<Object> getLocsWithShowOnMap(String mapCode, String locCode, String profileId) {
        return new ArrayList<Object>(cursorRows(getReadableDatabase().rawQuery(
                "SELECT * FROM screens_map_loc WHERE profileId = ? AND mapCode = ? AND locCode = ? AND showOnMap = 'Y' ORDER BY desc",
                new String[]{profileId, mapCode, locCode})));
    }

    /** Positions whose name contains the query: in the category when inCategory, else in the whole map. */
    public ArrayList<Object> getLocs(String mapCode, String locCode, String profileId, String query, boolean inCategory) {
        // The query is wrapped for a substring match, and SQLite's LIKE ignores ASCII case, so
        // "lib" finds "Main Library". A null query becomes "%null%".
        String like = "%" + query + "%";
        return new ArrayList<Object>(inCategory
                ? cursorRows(getReadableDatabase().rawQuery("SELECT * FROM screens_map_loc WHERE profileId = ? AND mapCode = ? AND locCode = ?"
                        + " AND desc LIKE ? ORDER BY desc", new String[]{profileId, mapCode, locCode, like}))
                : cursorRows(getReadableDatabase().rawQuery("SELECT * FROM screens_map_loc WHERE profileId = ? AND mapCode = ?"
                        + " AND desc LIKE ? ORDER BY desc", new String[]{profileId, mapCode, like})));
    }

    public HashMap<String, String> getLocByPosCode(String mapCode, String posCode, String profileId) {
        // With no mapCode the position is searched in every map of the profile. The first row the
        // query yields is returned, or null when none matches.
        ArrayList<HashMap<String, String>> rows = mapCode == null
                ? cursorRows(getReadableDatabase().rawQuery("SELECT * FROM screens_map_loc WHERE profileId = ? AND posCode = ?", new String[]{profileId, posCode}))
                : cursorRows(getReadableDatabase().rawQuery("SELECT * FROM screens_map_loc WHERE profileId = ? AND mapCode = ? AND posCode = ?",
                        new String[]{profileId, mapCode, posCode}));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Stores the live notes the list now shows (rows with mapCode, posCode and note). */
    public void updateNotesOnLocs(List<Object> locs, String profileId) {
        SQLiteDatabase db = getWritableDatabase();
        for (Object o : locs) {
            Map<?, ?> m = (Map<?, ?>) o;
            // Only note changes. Each row names its own map and position, and a row matching
            // nothing changes nothing.
            db.execSQL("UPDATE screens_map_loc SET note = ? WHERE profileId = ? AND mapCode = ? AND posCode = ?",
                    new Object[]{m.get("note"), profileId, m.get("mapCode"), m.get("posCode")});
        }
    }

    public boolean isMapFavourite(String profileId, String posCode) {
        // True when the (profileId, posCode) pair is stored.
        return !cursorRows(getReadableDatabase().rawQuery("SELECT posCode FROM screens_map_fav WHERE profileId = ? AND posCode = ?",
                new String[]{profileId, posCode})).isEmpty();
    }

    public void setMapFavourite(String profileId, String posCode, boolean favourite) {
        if (favourite) {
            // The primary key means marking a position twice still leaves one row.
            getWritableDatabase().execSQL("INSERT OR REPLACE INTO screens_map_fav (profileId, posCode) VALUES (?, ?)", new Object[]{profileId, posCode});
        } else {
            // Unmarking a position that is not stored deletes nothing.
            getWritableDatabase().execSQL("DELETE FROM screens_map_fav WHERE profileId = ? AND posCode = ?", new Object[]{profileId, posCode});
        }
    }

    /**
     * The queue tables use AUTOINCREMENT ids, with no profile key on attendance_queue. Pocket
     * guide rows are keyed by (profileId, code).
     */
    static final String[] ATTENDANCE_TABLES = {
            "CREATE TABLE IF NOT EXISTS attendance_last_download (profileId TEXT, lastUpdated TEXT, downloadDate TEXT,"
                    + " type TEXT, PRIMARY KEY (profileId, type))",
            "CREATE TABLE IF NOT EXISTS attendance_queue_item (id INTEGER PRIMARY KEY AUTOINCREMENT, profileId TEXT,"
                    + " personId TEXT, orgCode TEXT, checkType INTEGER, timestamp INTEGER, source INTEGER, locRef TEXT,"
                    + " deviceId TEXT, latitude REAL, longitude REAL, eventRef TEXT, eventStart INTEGER, eventEnd INTEGER,"
                    + " eventDesc TEXT, wasQueued INTEGER, manual INTEGER, expiry INTEGER, accuracy INTEGER,"
                    + " calendarDescription TEXT, calendarTitle TEXT, uploaded INTEGER)",
            "CREATE TABLE IF NOT EXISTS attendance_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, refId INTEGER,"
                    + " time INTEGER)",
            "CREATE TABLE IF NOT EXISTS attendance_pocket_guide (profileId TEXT, code TEXT, title TEXT, content TEXT,"
                    + " PRIMARY KEY (profileId, code))"};

    /** Records when a kind of data (map, location, pocket guide) was last downloaded. */
    public void insertLastDownload(String profileId, String lastUpdated, String downloadDate, String type) {
        // One row per profile and type, so each download replaces the previous record of its type.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO attendance_last_download (profileId, lastUpdated, downloadDate, type)"
                + " VALUES (?, ?, ?, ?)", new Object[]{profileId, lastUpdated, downloadDate, type});
    }

    /** Stores a beacon check-in; returns its row id (negative on failure). */
    public long insertAttendanceQueueItem(AttendanceQueueItem item) {
        // Column names must match attendance_queue_item in ATTENDANCE_TABLES. The id is assigned
        // by AUTOINCREMENT.
        ContentValues v = new ContentValues();
        v.put("profileId", item.getProfileId());
        v.put("personId", item.getPersonId());
        v.put("orgCode", item.getOrgCode());
        v.put("checkType", item.getCheckType());
        v.put("timestamp", item.getTimestamp());
        v.put("source", item.getSource());
        v.put("locRef", item.getLocRef());
        v.put("deviceId", item.getDeviceId());
        v.put("latitude", item.getLatitude());
        v.put("longitude", item.getLongitude());
        v.put("eventRef", item.getEventRef());
        v.put("eventStart", item.getEventStart());
        v.put("eventEnd", item.getEventEnd());
        v.put("eventDesc", item.getEventDesc());
        // Booleans are stored as 1 or 0.
        v.put("wasQueued", item.wasQueued() ? 1 : 0);
        v.put("manual", item.isManual() ? 1 : 0);
        v.put("expiry", item.getExpiry());
        v.put("accuracy", item.getAccuracy());
        v.put("calendarDescription", item.getCalendarDescription());
        v.put("calendarTitle", item.getCalendarTitle());
        v.put("uploaded", item.isUploaded() ? 1 : 0);
        return getWritableDatabase().insert("attendance_queue_item", null, v);
    }

    /** Adds an entry to the upload retry queue; returns its id (negative on failure). */
    public long insertQueueItem(QueueItem item) {
        ContentValues v = new ContentValues();
        v.put("type", item.getType());
        v.put("refId", item.getRefId());
        v.put("time", item.getTime());
        return getWritableDatabase().insert("attendance_queue", null, v);
    }

    /** The timetable event with this ref, or null. */
    public CalendarItem getCalendarItemFromEventRef(String eventRef) {
        // No database access here: the lookup goes to TTDataSelector.
        return TTDataSelector.INSTANCE.getCalItemByRef(eventRef);
    }

    /**
     * The map location with this reference (keys of screens_map_loc, "desc" its name); when none is
     * stored, a map whose "desc" is the reference itself.
     */
    public HashMap<String, Object> getLocationFromLocRef(String profileId, String locRef) {
        HashMap<String, Object> loc = new HashMap<>();
        // The reference may match either locRef or posCode, and the first matching row is used.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM screens_map_loc WHERE profileId = ? AND (locRef = ? OR posCode = ?)",
                new String[]{String.valueOf(profileId), String.valueOf(locRef), String.valueOf(locRef)})) {
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getColumnCount(); i++) loc.put(c.getColumnName(i), c.getString(i));
            }
        } catch (Exception e) {
            // Query errors are logged and treated as no match, which leads to the fallback below.
            Dbg.e("DataHelper", "getLocationFromLocRef " + e.getMessage());
        }
        // Example: an unknown reference "B12" gives a map holding only desc "B12", so callers
        // always have a name to show.
        if (loc.get("desc") == null) loc.put("desc", locRef);
        return loc;
    }

    /** Replaces the stored pocket guide (entries with code, title, content). */
    public void savePocketGuide(String profileId, List<HashMap<String, String>> entries) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Delete and inserts share one transaction, so the old guide stays if the save fails.
            db.delete("attendance_pocket_guide", "profileId = ?", new String[]{String.valueOf(profileId)});
            for (HashMap<String, String> e : entries) {
                db.execSQL("INSERT OR REPLACE INTO attendance_pocket_guide (profileId, code, title, content) VALUES (?, ?, ?, ?)",
                        new Object[]{profileId, e.get("code"), e.get("title"), e.get("content")});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The template from the language pack with {startTime}, {endTime}, {place} and {className} filled in. */
    public static String getATMString(String template, AttendanceQueueItem item, cmApp app) {
        // The template is translated first and then filled in, so translated texts need the same
        // placeholders.
        return attendanceFill(getDatabaseString(template), item.getEventStart(), item.getEventEnd(),
                item.getCalendarDescription(), item.getCalendarTitle());
    }

    public static String getATMString(String template, CalendarItem item, cmApp app) {
        // The place is locAdd1 when present, else locCode.
        String place = item.getLocAdd1() != null ? item.getLocAdd1() : item.getLocCode();
        // A missing start or end becomes 0, the epoch, which is formatted in the device's time
        // zone.
        return attendanceFill(getDatabaseString(template), item.getStart() == null ? 0 : item.getStart().getTime(),
                item.getEnd() == null ? 0 : item.getEnd().getTime(), place, item.getDesc1());
    }

    private static String attendanceFill(String text, long start, long end, String place, String className) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe to share. For
        // example, a start at 09:05 local time fills {startTime} with "09:05".
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // String.valueOf turns a null template into "null". Each replace changes every occurrence
        // of its placeholder, and a null place or class name becomes "".
        return String.valueOf(text).replace("{startTime}", time.format(new Date(start)))
                .replace("{endTime}", time.format(new Date(end)))
                .replace("{place}", place == null ? "" : place)
                .replace("{className}", className == null ? "" : className);
    }

    /**
     * council_flow_service is keyed by (profileId, flowId), so a flow stores at most one service.
     * council_flow_school and the file-manager tables have no profile column.
     */
    static final String[] COUNCIL_TABLES = {
            "CREATE TABLE IF NOT EXISTS council_flow_school (schoolId TEXT PRIMARY KEY, name TEXT)",
            "CREATE TABLE IF NOT EXISTS council_flow_state (profileId TEXT, flowId TEXT, isOn INTEGER,"
                    + " propertyId TEXT, postcode TEXT, address TEXT, PRIMARY KEY (profileId, flowId))",
            "CREATE TABLE IF NOT EXISTS council_fm_folder (path TEXT PRIMARY KEY, parent TEXT, name TEXT)",
            "CREATE TABLE IF NOT EXISTS council_fm_file (path TEXT, folder TEXT, name TEXT, cachePath TEXT, icon TEXT,"
                    + " modifyTime INTEGER, size INTEGER, permission INTEGER)",
            "CREATE TABLE IF NOT EXISTS council_flow_service (profileId TEXT, flowId TEXT, serviceId TEXT, serviceURL TEXT,"
                    + " httpUsername TEXT, httpPassword TEXT, isOn INTEGER, PRIMARY KEY (profileId, flowId))"};

    /**
     * Keeps the startup answer's flows ("flows" of the startup data: flow entries with flowId,
     * nativeComponent, menuDescription, stepPrompt and services/service) for the profile, replacing
     * the ones stored before.
     */
    public void saveStartupFlows(String profileId, Object flows) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Flows and their services are replaced. council_flow_state is not touched, so the
            // user's on/off choices and addresses survive a new startup answer.
            db.delete("shell_startup_flow", "profileId = ?", new String[]{String.valueOf(profileId)});
            db.delete("council_flow_service", "profileId = ?", new String[]{String.valueOf(profileId)});
            for (HashMap<?, ?> flow : parsedRows(flows, "flow")) {
                db.execSQL("INSERT OR REPLACE INTO shell_startup_flow (profileId, flowId, nativeComponent, menuDescription, stepPrompt)"
                        + " VALUES (?, ?, ?, ?, ?)", new Object[]{profileId, flow.get("flowId"), flow.get("nativeComponent"),
                        flow.get("menuDescription"), flow.get("stepPrompt")});
                for (HashMap<?, ?> service : parsedRows(flow.get("services"), "service")) {
                    // INSERT OR IGNORE with the (profileId, flowId) key keeps only the first
                    // service of each flow. For example, a flow listing services s1 and s2 stores
                    // only s1.
                    db.execSQL("INSERT OR IGNORE INTO council_flow_service (profileId, flowId, serviceId, serviceURL, httpUsername,"
                            + " httpPassword, isOn) VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{profileId, flow.get("flowId"),
                            service.get("serviceId"), service.get("serviceURL"), service.get("httpUsername"),
                            service.get("httpPassword"), "true".equalsIgnoreCase(String.valueOf(service.get("isOn"))) ? 1 : 0});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** A parsed list: its items (repeated children) or the one item under itemName. */
    private static ArrayList<HashMap<?, ?>> parsedRows(Object list, String itemName) {
        ArrayList<HashMap<?, ?>> rows = new ArrayList<>();
        // Accepts a map holding itemName, or a list directly. Examples: {"flow": {...}} gives one
        // row, {"flow": [a, b]} gives two, [a, b] gives two. Null or any other type gives none,
        // and non-map elements are skipped.
        Object items = list instanceof HashMap ? ((HashMap<?, ?>) list).get(itemName) : list;
        if (items instanceof HashMap) rows.add((HashMap<?, ?>) items);
        if (items instanceof ArrayList) for (Object o : (ArrayList<?>) items) if (o instanceof HashMap) rows.add((HashMap<?, ?>) o);
        return rows;
    }

    /** The flow's service from the startup answer, on when the user (else the startup data) turned it on. */
    public FlowService getFlowService(String profileId, String flowId, Boolean storedOn) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT serviceId, serviceURL, httpUsername, httpPassword, isOn"
                + " FROM council_flow_service WHERE profileId = ? AND flowId = ?", new String[]{String.valueOf(profileId), String.valueOf(flowId)})) {
            // With no stored service, the flowId stands in as the service id with no URL or
            // credentials. It is on only when the user switched it on.
            if (!c.moveToFirst()) return new FlowService(flowId, null, null, null, storedOn != null && storedOn);
            // The user's stored choice, when present, overrides the isOn from the startup answer.
            return new FlowService(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                    storedOn != null ? storedOn : c.getInt(4) != 0);
        }
    }

    /** The schools chosen for school alerts, in the order they were added. */
    public ArrayList<School> getFlowSchools() {
        ArrayList<School> schools = new ArrayList<School>();
        // rowid follows insertion order. INSERT OR REPLACE in setFlowSchool deletes and reinserts,
        // so re-adding a school moves it to the end.
        Cursor c = getReadableDatabase().rawQuery("SELECT schoolId, name FROM council_flow_school ORDER BY rowid", null);
        try {
            while (c.moveToNext()) schools.add(new School(c.getString(0), c.getString(1)));
        } finally {
            c.close();
        }
        return schools;
    }

    public void setFlowSchool(School school) {
        // schoolId is the primary key, so saving a school again updates its name without adding a
        // row.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO council_flow_school (schoolId, name) VALUES (?, ?)",
                new Object[]{school.getId(), school.getName()});
    }

    public void removeFlowSchool(School school) {
        getWritableDatabase().execSQL("DELETE FROM council_flow_school WHERE schoolId = ?", new Object[]{school.getId()});
    }

    /** Whether the user switched the flow on (TRUE) or off (FALSE); null when never set on this device. */
    public Boolean getFlowServiceOn(String profileId, String flowId) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT isOn FROM council_flow_state WHERE profileId = ? AND flowId = ?", new String[]{profileId, flowId});
        try {
            // A missing row or a NULL isOn gives null. 1 gives TRUE, and any other value gives
            // FALSE.
            return c.moveToFirst() && !c.isNull(0) ? Boolean.valueOf(c.getInt(0) == 1) : null;
        } finally {
            c.close();
        }
    }

    public void setFlowServiceOn(String profileId, String flowId, boolean on) {
        SQLiteDatabase db = getWritableDatabase();
        // Insert-if-missing, then update: this keeps the address columns that setFlowAddress may
        // have set. A row created there has a NULL isOn until this runs.
        db.execSQL("INSERT OR IGNORE INTO council_flow_state (profileId, flowId) VALUES (?, ?)", new Object[]{profileId, flowId});
        db.execSQL("UPDATE council_flow_state SET isOn = ? WHERE profileId = ? AND flowId = ?", new Object[]{on ? 1 : 0, profileId, flowId});
    }

    /** The address chosen for a flow: {address, postcode, propertyId}, or null. */
    public String[] getFlowAddress(String profileId, String flowId) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT address, postcode, propertyId FROM council_flow_state WHERE profileId = ? AND flowId = ? AND address IS NOT NULL",
                new String[]{profileId, flowId});
        try {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        } finally {
            c.close();
        }
    }

    public void setFlowAddress(String profileId, String flowId, CouncilAddress address) {
        SQLiteDatabase db = getWritableDatabase();
        // Same two-step upsert as setFlowServiceOn, so a stored isOn choice is kept when the
        // address changes.
        db.execSQL("INSERT OR IGNORE INTO council_flow_state (profileId, flowId) VALUES (?, ?)", new Object[]{profileId, flowId});
        db.execSQL("UPDATE council_flow_state SET address = ?, postcode = ?, propertyId = ? WHERE profileId = ? AND flowId = ?",
                new Object[]{address.getAddress(), address.getPostcode(), address.getPropertyId(), profileId, flowId});
    }

    public DataHelper(Context context) {
        // The file is opened or created only at the first getReadableDatabase or
        // getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves no
        // half-built schema. Table groups are created in this order.
        for (String[] tables : new String[][]{CORE_TABLES, SHELL_TABLES, SCREENS_TABLES, ATTENDANCE_TABLES, COUNCIL_TABLES}) {
            for (String sql : tables) {
                db.execSQL(sql);
            }
        }
    }

    /**
     * Called only when DATABASE_VERSION is higher than the version stored in the file; at version
     * 1 that does not happen.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
