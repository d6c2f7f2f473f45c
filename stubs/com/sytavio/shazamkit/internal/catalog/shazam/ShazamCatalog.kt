// Stand-in for the song-recognition kit's catalog and its matcher: the matcher posts the signature as
// the Signature model (a data uri) with the developer token to the catalog server, whose address is
// the setting CATALOG_URL_SETTING (a system property), and reads the answer (ShazamSongs) into
// matched items.
package com.sytavio.shazamkit.internal.catalog.shazam

import com.google.gson.Gson
import com.sytavio.shazamkit.internal.catalog.shazam.server.model.ShazamSongs
import com.sytavio.shazamkit.internal.catalog.shazam.server.model.Signature
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import match.MatchResult
import match.MatchedItem
import signature.GeneratedSignature

/**
 * Posts a signature to the catalog server named by a system property and turns the answer into a
 * match result. The signature goes as a base64 data uri in JSON with a bearer token; an unset
 * property, a non-200 reply or any IOException gives MatchResult.Error, and no songs gives
 * NoMatch.
 */
const val CATALOG_URL_SETTING = "shazamkit.catalog.url"

class ShazamCatalog(val developerTokenProvider: () -> String)

class CatalogMatcher(private val catalog: ShazamCatalog) {
    private val gson = Gson()

    suspend fun match(signature: GeneratedSignature): MatchResult = withContext(Dispatchers.IO) {
        try {
            val server = System.getProperty(CATALOG_URL_SETTING) ?: throw IOException("no catalog server: $CATALOG_URL_SETTING is not set")
            val connection = URL("$server/match").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer " + catalog.developerTokenProvider())
            connection.setRequestProperty("Content-Type", "application/json")
            val uri = "data:audio/vnd.shazam.sig;base64," + Base64.getEncoder().encodeToString(signature.dataRepresentation)
            connection.outputStream.use { it.write(gson.toJson(Signature(uri)).toByteArray()) }
            if (connection.responseCode != 200) throw IOException("catalog server answered ${connection.responseCode}")
            val songs = connection.inputStream.reader().use { gson.fromJson(it, ShazamSongs::class.java) }
            val items = songs.shazamSongs.map { (id, song) ->
                MatchedItem(
                    song.title, song.artist, song.isrc, song.appleMusicID, id,
                    song.artworkURL?.let(::URL), song.webURL?.let(::URL),
                    song.relationships?.musicVideos?.href?.let(::URL),
                    song.subtitle, song.genres ?: emptyList(), song.offset, signature.offsetTimestamp,
                )
            }
            if (items.isEmpty()) MatchResult.NoMatch(signature) else MatchResult.Match(items, signature)
        } catch (e: IOException) {
            MatchResult.Error(e, signature)
        }
    }
}
