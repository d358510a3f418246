/*
 * Loads and replaces a whole map of string keys to long stamps.
 */
package pl.calmeto.app

interface RecoveryStamps {
    fun load(): Map<String, Long>
    fun save(stamps: Map<String, Long>)
}
