package com.pelnobex.campusm.universalApp

/** One organisation a universal app can be set up for. */
data class MinionOrg(
    val name: String,
    val appAliases: String?,
    val orgCode: String,
    val appIcon: String?
)
