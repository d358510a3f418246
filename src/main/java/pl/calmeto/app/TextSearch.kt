package pl.calmeto.app

import java.text.Normalizer
import java.util.Locale

/** Postać tekstu do wyszukiwania: małe litery bez polskich (i innych) znaków diakrytycznych. */
object TextSearch {
    private val marks = Regex("\\p{Mn}+")

    /** "Łódź" i "lodz" dają to samo; ł nie rozkłada się w NFD, więc jest zamieniane osobno. */
    fun fold(text: String): String =
        marks.replace(Normalizer.normalize(text, Normalizer.Form.NFD), "")
            .replace('ł', 'l').replace('Ł', 'L')
            .lowercase(Locale.ROOT)

    /** Tekst wyszukiwania wpisu: surowy tytuł i tytuł wyświetlany, gdy się różnią. */
    fun titleKey(title: String, displayTitle: String): String {
        val raw = fold(title)
        val shown = fold(displayTitle)
        return if (raw == shown) raw else "$raw\n$shown"
    }
}
