package com.pelnobex.campusm.util

/** What a product page asks to change on the user's profile; null fields stay as they are. */
data class PersonUpdateDetails(
    val newPassword: String?,
    val emailAddress: String?,
    val firstName: String?,
    val surname: String?
)
