/*
 * Wraps a shared job reference as a no-argument callback running the service's policy.
 */
package pl.calmeto.app

import kotlin.jvm.internal.Ref

internal class RecordPolicyAction(private val job: Ref.ObjectRef<RecordingJob>, private val service: RecordingService): () -> Unit {
    override fun invoke() = service.policy(job)
}
