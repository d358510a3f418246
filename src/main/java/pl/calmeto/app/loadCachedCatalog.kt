package pl.calmeto.app

/**
 * Czyta zapisany lokalnie katalog bez dotykania sieci, otwiera historię źródła,
 * przy przywracaniu konta Xtream wczytuje zapisany Home i ustawia snapshot
 * [UpstreamAccess] dla źródeł obsługiwanych przez [FrogAccess].
 */
internal fun TvModel.loadCachedCatalog(normal: Source, restoring: Boolean): Map<Section, List<Entry>> {
    // Only Xtream sources have a cached catalog here; other types get an empty map.
    val catalog: Map<Section, List<Entry>> = when {
        normal.type != SourceType.XTREAM -> emptyMap()
        // Restoring tries the kept catalog, then cached channels as LIVE only, then an empty map.
        restoring -> repository.keptCatalog(normal)
            ?: repository.cachedChannels(normal)?.let { mapOf(Section.LIVE to it) }
            ?: emptyMap()
        else -> Section.entries
            .mapNotNull { section -> repository.cachedCatalog(normal, section)?.let { section to it } }
            .toMap()
    }
    // History is opened even when the catalog is empty.
    vault.openHistory(normal, catalog.values.flatten())
    homeSnapshot = if (restoring && normal.type == SourceType.XTREAM) {
        val blob = vault.secret(homeSnapshotKey(normal))
        // Pusty zapisany Home traktujemy jak jego brak.
        val library = blob?.let(HomeSnapshotCodec::decode)
            ?.takeIf { !HomeSnapshotCodec.isEmpty(it) }
        // The snapshot is paired with sourceKey, tying it to this source.
        library?.let { normal.sourceKey to it }
    } else null
    // Non-FrogAccess sources get null so an earlier upstream snapshot does not remain.
    if (FrogAccess.owns(normal)) upstreamSnapshot = UpstreamAccess.load(vault, normal)
    else upstreamSnapshot = null
    return catalog
}
