/*
 * Lists five badge kinds: LIVE, ALERT, SPEC, LOCALE and ACCENT.
 */
package pl.calmeto.app

enum class BadgeKind { LIVE, ALERT, SPEC, LOCALE, ACCENT }
