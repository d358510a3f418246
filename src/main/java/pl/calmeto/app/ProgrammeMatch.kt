/*
 * Pairs a channel Entry with a Programme as one result.
 */
package pl.calmeto.app

data class ProgrammeMatch(val channel: Entry, val programme: Programme)
