/*
 * Names the three ways a source is supplied: an M3U URL, an M3U file, or Xtream.
 */
package pl.calmeto.app

enum class SourceType { M3U_URL, M3U_FILE, XTREAM }
