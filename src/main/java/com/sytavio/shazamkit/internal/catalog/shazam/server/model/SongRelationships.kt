/*
 * Gson model for a song's relationships, holding only the nullable "music-videos" relationship.
 */
package com.sytavio.shazamkit.internal.catalog.shazam.server.model

import com.google.gson.annotations.SerializedName

internal data class SongRelationships(
    @SerializedName("music-videos")
    val musicVideos: Relationship?
)
