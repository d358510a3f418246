/*
 * Pairs a list of entries with an epgUrl string.
 */
package pl.calmeto.app

data class Playlist(val entries: List<Entry>, val epgUrl: String = "")
