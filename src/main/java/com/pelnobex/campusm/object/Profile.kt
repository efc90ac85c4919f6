package com.pelnobex.campusm.`object`

/** One profile of a profile group; a profile with no matching roles is open to every user of the group. */
data class Profile(
    val profileId: String,
    val description: String?,
    val matchingRoles: List<String>
)
