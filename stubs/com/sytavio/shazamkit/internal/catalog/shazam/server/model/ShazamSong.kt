// Stand-in for the song-recognition kit's catalog-server models beside the given ones: a song as the
// server answers it (offset: where the matched signature starts in it, in ms) and a relationship.
package com.sytavio.shazamkit.internal.catalog.shazam.server.model

internal data class ShazamSong(
    val title: String?,
    val artist: String?,
    val subtitle: String?,
    val isrc: String?,
    val appleMusicID: String?,
    val artworkURL: String?,
    val webURL: String?,
    val genres: List<String>?,
    val offset: Double?,
    val relationships: SongRelationships?,
)

internal data class Relationship(val href: String?)
