package pl.calmeto.app

internal suspend fun TvModel.saveHomeSnapshot(value: HomeLibrary, account: Source) {
        // Only write when the encoded snapshot actually changed.
    val text = HomeSnapshotCodec.encode(value, 0L)
    if (text != savedHomeText) {
        // The cache is updated before saving, so a failed save is not retried for this text.
        savedHomeText = text
        vault.saveSecret(homeSnapshotKey(account), text)
    }
    }
