package pl.calmeto.app

/** The settings menu as top-level groups, each with its subgroups. */
object SettingsTree {
    /**
     * List order is menu order. Names double as lookup keys for subgroups(), path() and actions,
     * so a rename must be made everywhere.
     */
    val groups: List<Pair<String, List<String>>> = listOf(
        "Konto i urządzenie" to listOf("Moje konto", "To urządzenie", "Aktualizacje", "Konfiguracja początkowa"),
        "Oglądanie" to listOf("Odtwarzanie", "Dźwięk", "Napisy", "Problemy z odtwarzaniem"),
        "Wygląd" to listOf("Motyw i kolory", "Ekran startowy i układ", "Podczas oglądania"),
        "Telewizja i sterowanie" to listOf("Program TV i przypomnienia", "Sterowanie"),
        "Sieć i dane" to listOf("Transmisja komórkowa", "Zużycie danych", "Połączenie z dostawcą", "Pobieranie"),
        "Prywatność i pamięć" to listOf("Historia", "Uprawnienia aplikacji", "Pamięć i kopia ustawień", "O aplikacji"),
    )

    /** Subgroups that are treated as actions. */
    val actions: Set<String> = setOf("Konfiguracja początkowa")

    /**
     * An unknown group yields an empty list.
     */
    fun subgroups(group: String): List<String> = groups.firstOrNull { it.first == group }?.second.orEmpty()

    /** Joins the non-blank parts of `group›sub`. */
    fun path(group: String, sub: String): String = listOf(group, sub).filter { it.isNotBlank() }.joinToString("›")
}
