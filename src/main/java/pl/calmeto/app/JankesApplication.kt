/*
 * Holds app-wide services as lazy singletons, each built from this Application on first access,
 * and gives Coil one shared image loader. The recording store keeps its job cache under filesDir
 * and receives the vault's seal and open functions for its catalog.
 */
package pl.calmeto.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

class JankesApplication : Application(), ImageLoaderFactory {
    internal val updates: AppUpdates by lazy { AppUpdates(this) }
    internal val backgroundPlayback: BackgroundPlayback by lazy { BackgroundPlayback(this) }
    internal val managedApi: ManagedApi by lazy { ManagedApi() }
    internal val deviceReports: DeviceReports by lazy { DeviceReports(this, managedApi) }
    internal val recordingStore: RecordingStore by lazy {
        val vault = Vault(this)
        RecordingStore(File(filesDir, "recordings-v1/jobs.cache"), vault::sealCatalog, vault::openCatalog)
    }
    internal val recordingRuntime: RecordingRuntime by lazy { RecordingRuntime(this) }
    internal val liveTransport: LiveTransportManager by lazy { LiveTransportManager(this) }

    /**
     * The memory cache is capped at 12% of available app memory and the disk cache at 96 MiB. The
     * HTTP client allows 6 concurrent requests, 4 per host. Disk entries are kept regardless of
     * server cache headers, and images appear without a crossfade.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.12).build() }
        .diskCache {
            DiskCache.Builder()
                .directory(cacheDir.resolve("image_cache"))
                .maxSizeBytes(96L * 1024 * 1024)
                .build()
        }
        .okHttpClient {
            val dispatcher = Dispatcher().apply {
                maxRequests = 6
                maxRequestsPerHost = 4
            }
            OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .build()
        }
        .respectCacheHeaders(false)
        .crossfade(false)
        .build()
}
