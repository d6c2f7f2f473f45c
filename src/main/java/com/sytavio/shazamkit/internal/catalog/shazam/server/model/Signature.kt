/*
 * Gson model carrying a nullable signature URI read from the JSON field "uri".
 */
package com.sytavio.shazamkit.internal.catalog.shazam.server.model

import com.google.gson.annotations.SerializedName

internal data class Signature(
    @SerializedName("uri")
    val uri: String?
)
