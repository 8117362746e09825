package com.ixtavan.hub.tv.data

data class Branding(
    val name: String,
    val logoUrl: String?,
    val primaryColor: String,
    val secondaryColor: String,
    val supportContact: String,
)
