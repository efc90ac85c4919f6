package com.pelnobex.campusm.`object`

import com.pelnobex.campusm.cmApp

/** A profile group of cmApp.profileGroups, read by ProfileParser from its map. */
data class ProfileGroup(
    val groupId: String?,
    val type: ProfileGroupType,
    val subType: String?,
    val description: String?,
    val profiles: Collection<Profile>,
    /** authAccess.ldapServiceAccess: the service the group's logins and tokens are stored under. */
    val serviceAccessId: String?,
    /** Encoded link the browser sign-in returns to; set only for groups that sign in socially. */
    val socialLoginRedirect: String?
)

/** A group whose sign-in runs in the browser (social login) rather than in the app's web view. */
fun isSocialLogin(group: ProfileGroup): Boolean = !group.socialLoginRedirect.isNullOrEmpty()

fun containsProfile(group: ProfileGroup, profileId: String?): Boolean =
    profileId != null && group.profiles.any { it.profileId.equals(profileId, ignoreCase = true) }

/** The index of the group in app.profileGroups (matched by groupId), or -1. */
fun findIndexInApp(group: ProfileGroup, app: cmApp): Int {
    val groups = app.profileGroups ?: return -1
    for (i in groups.indices) {
        val map = groups[i] as? Map<*, *> ?: continue
        if (map["groupId"]?.toString() == group.groupId) return i
    }
    return -1
}

/**
 * The user is signed in to this group: the current profile belongs to it, so another of its
 * profiles can be switched to locally, without a new login or setup.
 */
fun hasLoggedIn(group: ProfileGroup?, app: cmApp): Boolean =
    group != null && containsProfile(group, app.profileId)

/** Guest groups: no login is needed. */
fun isAnonType(group: ProfileGroup): Boolean =
    group.type == ProfileGroupType.ANON || group.type == ProfileGroupType.COUNCIL || group.type == ProfileGroupType.ANONREG

/** Groups whose profiles need a sign-in. */
fun isAuthedType(group: ProfileGroup): Boolean =
    group.type == ProfileGroupType.LDAP || group.type == ProfileGroupType.SSO ||
            group.type == ProfileGroupType.OAUTH || group.type == ProfileGroupType.CMAUTH

/** The profiles the user's roles (app.userAppRoles) allow: those with no roles or sharing one. */
fun getAllowedProfiles(group: ProfileGroup, app: cmApp): List<Profile> {
    val roles = app.userAppRoles?.map { it.toString() } ?: emptyList()
    return group.profiles.filter { it.matchingRoles.isEmpty() || it.matchingRoles.any { r -> roles.contains(r) } }
}

fun findProfile(profiles: Collection<Profile>, profileId: String?): Collection<Profile> =
    profiles.filter { it.profileId.equals(profileId, ignoreCase = true) }

/** The group of the current profile, or null when none is set up. */
fun getCurrentProfileGroup(app: cmApp): ProfileGroup? =
    app.getProfileGroupByProfileID(app.profileId)?.let { ProfileParser.parseProfileGroup(it) }

/** Whether the user may change their own details: guests may, signed-in users' come from their login. */
fun canEdit(group: ProfileGroup?): Boolean = group != null && isAnonType(group)
