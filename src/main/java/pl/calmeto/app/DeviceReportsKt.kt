/*
 * Gives any Context its application object typed as JankesApplication.
 */
package pl.calmeto.app

import android.content.Context

val Context.jankesApplication: JankesApplication get() = applicationContext as JankesApplication
