/*
 * Changes an account password through a new AccountPasswordApi for each call.
 */
package pl.calmeto.app

internal suspend fun performAccountPasswordChange(
    account: Source,
    currentPassword: String,
    newPassword: String
) = AccountPasswordApi().change(account, currentPassword, newPassword)
