package com.pelnobex.campusm.`object`

/** The kinds of profile group, each with the "type" text the server sends. */
enum class ProfileGroupType(val type: String) {
    LDAP("AUTHGROUP"),
    SSO("SSOGROUP"),
    OAUTH("OAUTH"),
    CMAUTH("CMAUTH"),
    ADDRESS("ADDRESS"),
    GROUP("GROUP"),
    ANON("ANON"),
    COUNCIL("COUNCIL"),
    ANONREG("ANONREG");

    companion object {
        /** The group type for a "type" text (case ignored); an unknown or missing one counts as GROUP. */
        fun fromType(type: String?): ProfileGroupType =
            values().firstOrNull { it.type.equals(type, ignoreCase = true) } ?: GROUP
    }
}
