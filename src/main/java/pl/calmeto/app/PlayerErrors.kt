/*
 * Builds a Polish message for a PlaybackException. It first searches the cause chain for an HTTP
 * response error and picks the text by status code. When no such error is found, or the status has
 * no case of its own, it falls back to the exception's error code: network, decoder and format
 * cases get specific hints, and everything else shows the error code name.
 */
package pl.calmeto.app

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

/**
 * Maps a playback failure to a user-facing message.  Stream URLs are left out of the text.
 */
fun playbackErrorMessage(error: PlaybackException): String {
    // The walk starts at the exception itself and follows cause links, keeping the first invalid
    // HTTP response it meets.
    val response = generateSequence<Throwable>(error) { it.cause }
        .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
        .firstOrNull()
    // The code is null when no HTTP error was found; null and any unlisted status such as 400 fall
    // through to the errorCode branch.
    return when (val code = response?.responseCode) {
        401 -> "Źródło odrzuciło konto (HTTP 401). Sprawdź login, hasło i ważność dostępu."
        403 -> "Źródło odmówiło dostępu (HTTP 403). Jeśli TV działa na Wi-Fi, a telefon na transmisji, " +
            "możliwy jest konflikt publicznych IP. Spróbuj wspólnego Wi-Fi lub zakończ oglądanie w drugiej sieci."
        404 -> "Źródło nie udostępnia tego kanału lub materiału (HTTP 404). Odśwież listę albo wybierz inną wersję kanału."
        429 -> "Źródło ograniczyło połączenia (HTTP 429). Zakończ oglądanie lub pobieranie na innym urządzeniu i spróbuj ponownie."
        in 500..599 -> "Serwer źródła nie odpowiada poprawnie (HTTP $code). Spróbuj ponownie za chwilę."
        else -> when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                "Nie udało się odebrać transmisji. Sprawdź połączenie i spróbuj ponownie."
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> {
                // The format detail is added in parentheses only when it is not blank.
                val detail = playbackFormatDetail(error)
                "Dekoder tego urządzenia nie poradził sobie z materiałem" +
                    (if (detail.isNotBlank()) " ($detail)" else "") +
                    ". Wybierz inną wersję lub ścieżkę dźwięku."
            }
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> {
                // In this branch the detail follows a colon instead of parentheses.
                val detail = playbackFormatDetail(error)
                "To urządzenie nie obsługuje formatu" +
                    (if (detail.isNotBlank()) ": $detail" else "") +
                    ". Wybierz inną wersję tego materiału."
            }
            else -> "Odtwarzanie nie powiodło się (${error.errorCodeName}). Spróbuj ponownie lub wybierz inną wersję kanału."
        }
    }
}
