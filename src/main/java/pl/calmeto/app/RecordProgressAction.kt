/*
 * Adapts the service's progress handler to a (Long) -> Unit callback, forwarding each written
 * count with shared mutable refs for bytes, job and the last persist and notice times.
 */
package pl.calmeto.app

import kotlin.jvm.internal.Ref

internal class RecordProgressAction(
    private val bytes: Ref.LongRef,
    private val job: Ref.ObjectRef<RecordingJob>,
    private val service: RecordingService,
    private val lastPersist: Ref.LongRef,
    private val lastNotice: Ref.LongRef,
    private val id: String,
): (Long) -> Unit {
    override fun invoke(written: Long) = service.progress(bytes, job, lastPersist, lastNotice, id, written)
}
