/*
 * Holds a private batch size of 2048, visible only within this file.
 */
package pl.calmeto.app

private const val BATCH = 2048
