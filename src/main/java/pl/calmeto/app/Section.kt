package pl.calmeto.app

/**
 * Declaration order fixes ordinals; label is the Polish text shown to users.
 */
enum class Section(val label: String) {
    LIVE("Telewizja"), MOVIES("Filmy"), SERIES("Seriale");
}
