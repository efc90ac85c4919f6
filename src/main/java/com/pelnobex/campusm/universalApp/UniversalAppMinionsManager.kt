package com.pelnobex.campusm.universalApp

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The organisations of a universal app, the labels of its welcome screen, and the organisation the
 * user picked (kept in the "universalApp" preferences).
 */
object UniversalAppMinionsManager {
    private const val PREFS = "universalApp"
    private const val KEY_SELECTED = "selectedOrg"

    var mainLabel: String? = null
    var secondaryLabel: String? = null
    var searchLabel: String? = null
    /** true: match typed text against names and aliases; false: against org codes. */
    var searchByName: Boolean = true
    var minionOrgs: Collection<MinionOrg> = ArrayList()
    var selectedOrg: MinionOrg? = null

    /** The picked organisation's icon, or null when none is picked. */
    fun getMinionOrgImage(): String? = selectedOrg?.appIcon

    /**
     * Reads the organisation list: {mainLabel, secondaryLabel, searchLabel, searchByName,
     * orgs: [{name, appAliases, orgCode, appIcon}]}.
     */
    fun loadFromJson(json: String) {
        val root: JsonObject = JsonParser.parseString(json).asJsonObject
        fun str(o: JsonObject, k: String) = if (o.has(k) && !o.get(k).isJsonNull) o.get(k).asString else null
        mainLabel = str(root, "mainLabel")
        secondaryLabel = str(root, "secondaryLabel")
        searchLabel = str(root, "searchLabel")
        searchByName = !root.has("searchByName") || root.get("searchByName").asBoolean
        val orgs = ArrayList<MinionOrg>()
        root.getAsJsonArray("orgs")?.forEach {
            val o = it.asJsonObject
            val name = str(o, "name")
            val code = str(o, "orgCode")
            if (name != null && code != null) orgs.add(MinionOrg(name, str(o, "appAliases"), code, str(o, "appIcon")))
        }
        minionOrgs = orgs
    }

    /** Stores the picked organisation (or clears it when none). */
    fun persist(context: Context) {
        val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        val org = selectedOrg
        if (org == null) edit.remove(KEY_SELECTED) else edit.putString(KEY_SELECTED, Gson().toJson(org))
        edit.apply()
    }

    /** Reads back the organisation stored by persist; returns it (null when none). */
    fun restore(context: Context): MinionOrg? {
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SELECTED, null)
        selectedOrg = json?.let { Gson().fromJson(it, MinionOrg::class.java) }
        return selectedOrg
    }
}
