/*
 * Assigns each channel a display category from its playlist group and title, and sorts category
 * names for display. Regional and news groups map straight to their categories, and any group
 * outside the broad set is returned unchanged. For broad groups the title is cleaned of marks, a
 * leading prefix and extra spaces. It is then tested against the regexes in a fixed sequence where
 * the first hit wins, with GENERAL as the fallback.
 */
package pl.calmeto.app

/**
 * Presentation-time channel grouping for playlists. Concrete playlist groups are
 * kept as-is, while broad groups are mapped onto stable, audience-facing
 * categories based on the channel title.
 */
object ChannelCategory {

    const val GENERAL = "Ogólne i rozrywka"
    const val NEWS = "Wiadomości"
    const val SPORT = "Sport"
    const val EVENTS = "Wydarzenia i PPV"
    const val MOVIES = "Filmy i seriale"
    const val KIDS = "Dla dzieci"
    const val DOCS = "Dokumentalne"
    const val LIFESTYLE = "Styl życia"
    const val REGIONAL = "Regionalne"
    const val MUSIC = "Muzyka i radio"
    const val SEASONAL = "Święta i kolędy"

    // Display order of the categories; PPV comes after ordinary content.
    val order: List<String> = listOf(
        GENERAL, NEWS, SPORT, EVENTS, MOVIES, KIDS, DOCS, LIFESTYLE, REGIONAL, MUSIC, SEASONAL,
    )

    // Generic group names that say nothing specific about the channel; channels
    // in these groups are classified by their title instead.
    private val broad = setOf(
        "telewizja", "tv", "ogolne", "general", "entertainment", "rozrywka", "pozostale",
        "sport", "sports", "radio / muzyka", "radio/muzyka", "muzyka", "music", "radio",
    )

    fun of(group: String, title: String): String {
        val raw = group.trim().ifBlank { "Pozostałe" }
        val g = TextSearch.fold(raw)
        // Regional and news groups map directly onto their categories.
        if (g == "regional" || g == "regionalne") return REGIONAL
        if (g == "news" || g == "informacje" || g == "wiadomosci" || g == "informacyjne") return NEWS
        if (g == "lokalne") return REGIONAL
        // Specific groups are returned in their trimmed original spelling, not the folded form, so
        // they display as the playlist wrote them.
        if (g !in broad) return raw

        // Strip superscript/subscript marks, platform prefixes and extra whitespace.
        val name = TextSearch.fold(title.replace(Regex("[\u00b2\u00b3\u00b9\u1d00-\u1dbf\u2070-\u209f]+"), ""))
            .replace(prefix, "")
            .replace(Regex("\\s+"), " ")
            .trim()
        // Seasonal titles beat every other rule, including the sport and event checks.
        if (seasonal.containsMatchIn(name)) return SEASONAL
        // All Polsat Sport variants are sport channels, even when their names
        // would otherwise match the event patterns below.
        if (name.startsWith("polsat sport")) return SPORT
        // Event patterns come before the sport-group check, so a title containing ppv in a sport
        // group lands in EVENTS rather than SPORT.
        if (events.containsMatchIn(name)) return EVENTS
        // Sport groups keep priority over title-based matches.
        if (g == "sport" || g == "sports") return SPORT
        // Documentary titles win even inside music or radio groups, since this test precedes the
        // group check below; contains covers both spellings of the combined radio/music group.
        if (docs.containsMatchIn(name)) return DOCS
        // Music and radio groups go straight to the music category.
        if (g.contains("muzyka") || g == "music" || g == "radio") return MUSIC
        if (kids.containsMatchIn(name)) return KIDS
        if (movies.containsMatchIn(name)) return MOVIES
        if (lifestyle.containsMatchIn(name)) return LIFESTYLE
        // Music title patterns are tested last, so a title such as 4fun kids matches KIDS before
        // the 4fun word here.
        if (music.containsMatchIn(name)) return MUSIC
        return GENERAL
    }

    /**
     * Blank names keep at most one entry, placed first; known categories follow in the position
     * given by order, and unknown groups come last in their input order. Example: [Sport, Kino,
     * blank, Wiadomości] gives [blank, Wiadomości, Sport, Kino].
     */
    fun ordered(names: List<String>): List<String> {
        val custom = names.filter(String::isBlank).take(1)
        val known = names.filter(String::isNotBlank)
        return custom + known.filter(order::contains).sortedBy(order::indexOf) +
            known.filterNot(order::contains)
    }

    /**
     * Joins alternatives into one regex that only matches whole tokens: the lookarounds reject a
     * letter or digit on either side, so id matches id extra but not idea.
     */
    private fun words(vararg patterns: String) =
        Regex("(?<![a-z0-9])(?:${patterns.joinToString("|")})(?![a-z0-9])")

    /**
     * Removes a leading two-letter code, optionally followed by vip or vp, or play+, up to its
     * colon; for example pl: tvn becomes tvn.
     */
    private val prefix = Regex("^(?:[a-z]{2}(?: vip| vp)?|play\\+)\\s*:\\s*")
    private val seasonal = Regex("koled|pastoral|swiateczn|\\bswieta\\b|bozonarodz|kominek|kominku|zima relaks|choink")
    /**
     * The next | and vod-with-digit alternatives only count at the start of the cleaned title; the
     * others match anywhere.
     */
    private val events = Regex("^next \\||\\bppv\\b|\\bevent \\d|canal\\+ extra \\d|^vod \\d|8k exclusive")
    private val kids = words("cbeebies", "disney channel", "disney junior", "disney xd", "nick jr", "nickelodeon",
        "nicktoons", "teennick", "minimini\\+?", "jim jam", "cartoon network", "boomerang", "teletoon\\+?",
        "duck tv(?: plus)?", "baby tv", "top kids", "4fun kids", "tvp abc(?: 2)?")
    private val docs = words("discovery(?: [a-z]+)?", "national geo(?:graphic)?", "nat geo(?: [a-z]+)?",
        "animal planet", "history(?: 2)?(?: polska)?", "h2", "planete\\+?", "viasat [a-z]+", "[a-z ]*viasat",
        "da vinci(?: [a-z]+)?", "science(?: poland)?", "canal\\+ dokument", "tvp dokument", "tvp historia(?: 2)?",
        "polsat doku", "bbc earth", "love nature(?: 4k\\+?)?", "water planet tv", "id",
        "crime and investigation", "travel channel", "adventure")
    private val movies = words("amc(?: polska)?", "axn(?: [a-z]+)?", "canal\\+ (?:1|film|premium|seriale|family)",
        "cinemax(?: 2)?", "hbo(?: \\d)?", "filmbox(?: [a-z]+)?", "fx(?: comedy)?", "fox(?: comedy)?", "kino polska",
        "kino tv", "al+e kino\\+", "alle ino\\+", "stopklatka(?: tv)?", "sky showtime \\d",
        "paramount channel(?: polska)?", "scifi(?: [a-z]+)?", "epic drama", "romance tv", "sundance tv",
        "warner tv", "13 ulica", "comedy central(?: poland)?", "polsat comedy central extra", "cbs europa",
        "novela tv", "novelas\\+", "polsat film", "polsat seriale", "tvp seriale", "tvn fabula", "bbc brit",
        "bbc first", "tvn kultowe seriale", "tvn telenowele", "tvn serial o kobietach", "tvn kryminalnie",
        "dtx", "ci polsat", "cbs reality")
    private val lifestyle = words("bbc lifestyle(?: polska)?", "domo\\+", "canal\\+ domo", "kuchnia\\+",
        "canal\\+ kuchnia", "food network", "hgtv", "tlc", "tvn style", "polsat cafe", "tvn turbo",
        "turbo xtra(?: poland)?", "tvp kobieta", "home tv", "active family", "e! entertainment",
        "red carpet tv", "studiomed tv", "tvn kulinarne podroze", "tvn czas na slub", "tvn w domu", "tvn usterka",
        "tvn rewolucje w kuchni", "tvn moto", "motowizja")
    private val music = Regex("\\bradio\\b|\\brmf\\b|\\bzet\\b|tok fm|\\bmtv\\b|\\beska\\b|\\b4fun\\b|polo tv|disco polo|\\bhits\\b|\\bjazz\\b|\\bmezzo\\b|\\btrance\\b|\\bmetal\\b|music|muzyka|przeboje|power tv|stars\\.tv|nuta tv|vox music|tunebox|mixtape|crema cafe|italo disco|alt classic")
}
