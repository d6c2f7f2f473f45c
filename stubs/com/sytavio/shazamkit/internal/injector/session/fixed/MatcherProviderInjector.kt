// Stand-in for the song-recognition kit's injector of the matcher that a catalog session uses.
package com.sytavio.shazamkit.internal.injector.session.fixed

import com.sytavio.shazamkit.internal.catalog.shazam.CatalogMatcher
import com.sytavio.shazamkit.internal.catalog.shazam.ShazamCatalog

object MatcherProviderInjector {
    fun matcherProvider(): (ShazamCatalog) -> CatalogMatcher = ::CatalogMatcher
}
