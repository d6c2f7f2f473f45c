// Stand-in for the song-recognition kit's session that matches one signature against a catalog.
package com.sytavio.shazamkit.internal.session.fixed

import com.sytavio.shazamkit.internal.catalog.shazam.CatalogMatcher
import com.sytavio.shazamkit.internal.catalog.shazam.ShazamCatalog
import signature.CreationSuccess
import signature.GeneratedSignature
import signature.GeneratorCreationResult

class MatcherBasedSession(private val matcher: CatalogMatcher) {
    suspend fun match(signature: GeneratedSignature) = matcher.match(signature)

    companion object {
        fun create(catalog: ShazamCatalog, matcherProvider: (ShazamCatalog) -> CatalogMatcher): GeneratorCreationResult =
            CreationSuccess(MatcherBasedSession(matcherProvider(catalog)))
    }
}
