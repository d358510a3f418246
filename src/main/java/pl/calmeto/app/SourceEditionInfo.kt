/*
 * Holds the labels from SourceEdition.parse and shows them joined with a middle dot.
 */
package pl.calmeto.app

data class SourceEditionInfo(
    val labels: List<String> = emptyList(),
    val subtitlesOnly: Boolean = false,
) {
    val label: String get() = labels.joinToString(" · ")
}
