// Stand-in for the song-recognition kit's catalog server: a plain HTTP server on this machine's
// loopback address holding songs given to it as a 16-bit mono PCM clip with its metadata. POST /match
// with a bearer token and a Signature ({"uri": "data:...;base64,..."}) answers {"shazamSongs": {id:
// song}}: the songs whose signature (made by the SigX stand-in from the clip) equals it, else none.
package catalogserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import com.sytavio.sig.SampleRate
import com.sytavio.sig.SigOptions
import com.sytavio.sig.SigType
import com.sytavio.sigx.SigX
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64

class CatalogServer(songs: JsonArray) {
    /** Each song ({id, pcm: file, sampleRate, song: metadata}) by its signature. */
    private val bySignature = songs.map { it.asJsonObject }.associateBy { entry ->
        val pcm = File(entry["pcm"].asString).readBytes()
        val sigX = SigX(SigType.PROGRESSIVE, SampleRate.fromInt(entry["sampleRate"].asInt), SigOptions.NORMAL)
        sigX.flow(pcm, pcm.size / 2)
        Base64.getEncoder().encodeToString(sigX.signature)
    }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/match") { exchange ->
            val body = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
            val found = bySignature[body["uri"]?.asString?.substringAfter("base64,")]
            val songsOut = JsonObject()
            if (found != null) songsOut.add(found["id"].asString, found["song"].deepCopy().asJsonObject.apply { addProperty("offset", 0.0) })
            val answer = JsonObject().apply { add("shazamSongs", songsOut) }.toString().toByteArray()
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            exchange.sendResponseHeaders(if (token.isNullOrEmpty()) 401 else 200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    val url: String get() = "http://${server.address.hostString}:${server.address.port}"

    companion object {
        private var running: CatalogServer? = null

        /** Stops the running server; with songs, starts one holding them and answers its address. */
        @JvmStatic
        fun serve(songs: JsonArray?): String? {
            running?.server?.stop(0)
            running = songs?.let(::CatalogServer)
            return running?.url
        }
    }
}
