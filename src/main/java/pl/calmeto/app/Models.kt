/*
 * Small helpers: a source's fallback display name, a Polish watch-count label, and a short SHA-256
 * hex identifier.
 */
package pl.calmeto.app

import java.security.MessageDigest

val Source.displayName: String get() = name.ifBlank { if (type == SourceType.XTREAM) username.ifBlank { "Konto Xtream" } else "Lista M3U" }

fun watchCountLabel(count: Int) = if (count == 0) "Jeszcze nie obejrzano" else "Obejrzano: $count ${if (count == 1) "raz" else "razy"}"

/**
 * Each byte becomes two hex digits, so 24 characters keep 12 bytes.
 */
fun stableId(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }.take(24)
