package pl.calmeto.app

/**
 * Usage for one account; repository failures propagate to the caller.
 */
private suspend fun TvModel.loadAccountUsage(account: Source): AccountUsage? =
    repository.accountUsage(account)
