package com.example.data

import android.content.Context
import android.net.Uri
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Shorts media cache: preloadEpisodes warms the first bytes of upcoming episodes, and players from
 * createOptimizedPlayer read through the same cache, so a preloaded short starts at once.
 */
object ShortsPreloadManager {
    private const val CACHE_BYTES = 200L * 1024L * 1024L
    private const val PRELOAD_BYTES = 2L * 1024L * 1024L

    private var cache: SimpleCache? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val preloadJobs = mutableMapOf<String, Job>()

    /** One SimpleCache per process (a cache folder may be opened only once). */
    @Synchronized
    fun cache(context: Context): SimpleCache = cache ?: SimpleCache(
        File(context.applicationContext.cacheDir, "shorts_media_cache"),
        LeastRecentlyUsedCacheEvictor(CACHE_BYTES),
        StandaloneDatabaseProvider(context.applicationContext)
    ).also { cache = it }

    private fun cacheDataSourceFactory(context: Context): CacheDataSource.Factory {
        val upstream = DefaultDataSource.Factory(
            context.applicationContext,
            DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        )
        return CacheDataSource.Factory()
            .setCache(cache(context))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /** Caches the start of each url in the background; a url already loading is not started again. */
    fun preloadEpisodes(context: Context, urls: List<String>) {
        val factory = cacheDataSourceFactory(context)
        synchronized(preloadJobs) {
            urls.filter { it.isNotBlank() }.distinct().forEach { url ->
                if (preloadJobs[url]?.isActive == true) return@forEach
                preloadJobs[url] = scope.launch {
                    try {
                        val dataSpec = DataSpec.Builder()
                            .setUri(Uri.parse(url))
                            .setLength(PRELOAD_BYTES)
                            .build()
                        CacheWriter(factory.createDataSource(), dataSpec, null, null).cache()
                    } catch (e: Exception) {
                        // a failed preload only means the episode loads from the network
                    }
                }
            }
        }
    }

    /** An ExoPlayer whose media is read through the shorts cache. */
    fun createOptimizedPlayer(context: Context): ExoPlayer =
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(cacheDataSourceFactory(context)))
            .build()
}
