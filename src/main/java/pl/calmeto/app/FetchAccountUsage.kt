/*
 * Looks up one account's usage through the model's repository; the result may be null.
 */
package pl.calmeto.app

internal fun fetchAccountUsage(
    model: TvModel,
    account: Source,
): AccountUsage? = model.repository.accountUsage(account)
