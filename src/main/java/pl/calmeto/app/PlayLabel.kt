package pl.calmeto.app

/**
 * Tresc przycisku odtwarzania na detalu tytulu.
 */
object PlayLabel {
    /**
     * Film. Bez pozycji wznowienia "Odtwórz". Z postepem pokazuje, ile zostalo, a gdy
     * czas trwania nie jest od niej dluzszy - pozycje wznowienia.
     */
    fun movie(resumeMs: Long, durationMs: Long): String = when {
        resumeMs <= 0L -> "Odtwórz"
        // With resume at 30 min and duration at 90 min, the label shows 60 min left. An unknown
        // duration of 0 falls to the position branch.
        durationMs > resumeMs -> "Wznów · zostało ${durationLabel(durationMs - resumeMs)}"
        else -> "Wznów od ${elapsed(resumeMs)}"
    }

    /**
     * Serial: wznowienie odcinka (z pozostalym czasem, gdy znany), kontynuacja po
     * obejrzanym odcinku albo zwykle odtworzenie.
     */
    fun series(season: Int, number: Int, watched: Boolean, resumeMs: Long, durationMs: Long): String = when {
        // A resume position takes precedence over watched. The remaining time is added only when
        // the duration exceeds it.
        resumeMs > 0L -> "Wznów S$season:E$number" +
            if (durationMs > resumeMs) " · ${durationLabel(durationMs - resumeMs)}" else ""
        watched -> "Kontynuuj · S$season:E$number"
        else -> "Odtwórz · S$season:E$number"
    }
}
