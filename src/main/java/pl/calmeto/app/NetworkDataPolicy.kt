package pl.calmeto.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.URI

/**
 * Mobilna szacunkowa estymacja zuzycia danych. NIE oblicza realnego zuzycia we/wy; tylko
 * orientacyjny szacunek na podstawie etykiety jakosci, zeby ostrzec widza o ciezkim
 * (np. 4K/Full HD) strumieniu na sieci komorkowej.
 */
object NetworkDataPolicy {
    /**
     * Orientacyjne zuzycie na godzine strumienia Full HD przy ciaglym odtwarzaniu.
     */
    const val HEAVY_GB_PER_HOUR = 3.0

    /** Czy zuzywanie danych grozi rozliczeniami (sieci uznane za taryfowe). */
    fun isMetered(context: Context): Boolean = runCatching {
        // A missing active network gives false. Any exception also gives false.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork ?: return false
        val caps = connectivity.getNetworkCapabilities(network)
        // Siec komorkowa traktowana jest jako taryfowa niezaleznie od isActiveNetworkMetered.
        caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ||
            connectivity.isActiveNetworkMetered
    }.getOrDefault(false)

    /**
     * Czy aktywna siec ma transport komorkowy. False gdy brak aktywnej sieci; na bledzie
     * zwraca false.
     */
    fun isCellular(context: Context): Boolean = runCatching {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork ?: return false
        val caps = connectivity.getNetworkCapabilities(network)
        caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
    }.getOrDefault(false)

    /**
     * Czy aktywna siec deklaruje dostep do internetu. False gdy brak aktywnej sieci albo
     * gdy siec nie ma zdolnosci INTERNET. Na bledzie optymistycznie zwraca true.
     */
    fun isOnline(context: Context): Boolean = runCatching {
        // Unlike isMetered and isCellular, an exception here yields true, so a failed check never
        // reports offline.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork ?: return false
        val caps = connectivity.getNetworkCapabilities(network)
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }.getOrDefault(true)

    /** Orientacyjne GB/h wedlug etykiety jakosci; null gdy jakosc nieznana. */
    fun gigabytesPerHour(label: String): Double? {
        // Matching is by substring, so the order matters. "UHD" and "FULL HD" both contain "HD"
        // and must be tested before the plain HD branch. "1080" is likewise checked before "HD".
        val q = label.uppercase()
        return when {
            "4K" in q || "UHD" in q || "2160" in q -> 7.0
            "FULL HD" in q || "FHD" in q || "1080" in q -> HEAVY_GB_PER_HOUR
            "HD" in q || "720" in q -> 1.5
            "SD" in q -> 0.7
            else -> null
        }
    }

    /**
     * Czy przed odtworzeniem trzeba zapytac o zgode: tylko gdy pytanie jest wlaczone, zgody
     * jeszcze nie udzielono, siec jest taryfowa, a adres to sieciowy strumien http/https.
     */
    fun needsConsent(url: String, ask: Boolean, approved: Boolean, metered: Boolean): Boolean {
        // An unparseable URL, a missing scheme or a non-http(s) scheme such as file needs no
        // consent.
        if (!ask || approved || !metered) return false
        // Adresy loopback nie zuzywaja transferu, wiec nie wymagaja zgody.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme !in setOf("http", "https")) return false
        val host = uri.host?.lowercase()
        // A URL with no host is still treated as remote and asks for consent.
        if (host != null && host in setOf("localhost", "127.0.0.1", "[::1]", "::1")) return false
        return true
    }
}
