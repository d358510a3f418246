/*
 * Pairs a playlist Entry with its season and episode number.
 */
package pl.calmeto.app

data class Episode(val season: Int, val number: Int, val entry: Entry)
