package com.pelnobex.campusm.`object`

/**
 * Reads a profile-group map of cmApp.profileGroups: groupId, type, subtype, description,
 * profiles (a list, or a single map) of {profileId, description, matchingRoles}, and authAccess
 * {ldapServiceAccess, socialLoginRedirect, ...}.
 */
object ProfileParser {

    fun parseProfileGroup(map: Map<*, *>): ProfileGroup {
        val auth = map["authAccess"] as? Map<*, *>
        return ProfileGroup(
            groupId = map["groupId"]?.toString(),
            type = ProfileGroupType.fromType(map["type"] as? String),
            subType = map["subtype"] as? String,
            description = map["description"] as? String,
            profiles = asMaps(map["profiles"]).mapNotNull { parseProfile(it) },
            serviceAccessId = auth?.get("ldapServiceAccess") as? String,
            socialLoginRedirect = (map["socialLoginRedirect"] ?: auth?.get("socialLoginRedirect")) as? String
        )
    }

    private fun parseProfile(map: Map<*, *>): Profile? {
        val id = map["profileId"]?.toString() ?: return null
        return Profile(id, map["description"] as? String, roles(map["matchingRoles"]))
    }

    /** matchingRoles: a list of names, a map holding roleName (a name or a list), or one name. */
    private fun roles(value: Any?): List<String> = when (value) {
        null -> emptyList()
        is Collection<*> -> value.flatMap { roles(it) }
        is Map<*, *> -> roles(value["roleName"])
        else -> listOf(value.toString())
    }

    private fun asMaps(value: Any?): List<Map<*, *>> = when (value) {
        is Collection<*> -> value.filterIsInstance<Map<*, *>>()
        is Map<*, *> -> if (value.containsKey("profileId")) listOf(value) else value.values.filterIsInstance<Map<*, *>>()
        else -> emptyList()
    }
}
