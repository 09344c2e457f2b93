package app.normetor.data.remote

import app.normetor.cache.CachePolicy
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * One shared OkHttpClient with a disk cache, used when [cacheDir] is set
 * before the client is first accessed.
 */
object HttpClientFactory {
    const val USER_AGENT = "NormeTor/1.0 (Android)"

    @Volatile var cacheDir: File? = null

    val client: OkHttpClient by lazy {
        val b = OkHttpClient.Builder()
        // cacheDir is read only once, on first access of client; setting it later has no effect.
        cacheDir?.let { b.cache(Cache(it, CachePolicy.HTTP_CACHE_LIMIT_BYTES)) }
        b.connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .addInterceptor { chain ->
                val req = chain.request().newBuilder()
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "*/*")
                    .build()
                // header() replaces any User-Agent or Accept the caller set.
                chain.proceed(req)
            }
            .build()
    }
}
