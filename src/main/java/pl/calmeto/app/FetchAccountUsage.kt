package pl.calmeto.app

/**
 * No error handling here: repository exceptions reach the caller.
 */
private fun fetchAccountUsage(
    model: TvModel,
    account: Source,
): AccountUsage? = model.repository.accountUsage(account)
