package pl.calmeto.app

internal fun syncDescriptions(
    descriptions: DescriptionStore,
    model: TvModel,
    account: Source,
) {
    if (!Descriptions.due(descriptions)) return
    // Sync errors are discarded; only whether the sync failed is kept.
    val failed = runCatching {
        Descriptions.sync(
            descriptions,
            model.descriptionApi,
            account,
        )
    }.isFailure
    if (failed) {
        // On failure, record the check as done five hours ago.
        descriptions.checked(System.currentTimeMillis() - 21_600_000L + 3_600_000L)
    }
}
