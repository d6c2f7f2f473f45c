/*
 * Wraps a map of song entries, each keyed by its string identifier.
 */
package com.sytavio.shazamkit.internal.catalog.shazam.server.model

internal data class ShazamSongs(val shazamSongs: Map<String, ShazamSong>)
