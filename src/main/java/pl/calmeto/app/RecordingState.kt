/*
 * Lifecycle states of a recording job, from planning to outcome.
 */
package pl.calmeto.app

enum class RecordingState { PLANNED, STARTING, RECORDING, DONE, PARTIAL, FAILED, CANCELLED }
