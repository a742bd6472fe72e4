package app.auth

import android.content.Context
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import java.io.File

/**
 * The one OkHttp client of the app: API calls, downloads, pictures, view beacons and the player all
 * go through it, so they share its connection pool and its disk cache in the app's cache folder.
 *
 * When the Java system property `rutube.api` is set (for example `http://127.0.0.1:8080`), every
 * request for rutube.ru, its subdomains and rtbcdn.ru goes to that base instead; the path and the
 * query stay as they were. The property is read on each request.
 */
object HttpClientProvider {

    private const val CACHE_SIZE = 50L * 1024 * 1024

    private var client: OkHttpClient? = null

    @JvmStatic
    @Synchronized
    fun getClient(context: Context): OkHttpClient {
        client?.let { return it }
        val cacheDir = File(context.applicationContext.cacheDir, "http")
        val built = OkHttpClient.Builder()
            .cache(Cache(cacheDir, CACHE_SIZE))
            .addInterceptor { chain ->
                val request = chain.request()
                val base = System.getProperty("rutube.api")?.toHttpUrlOrNull()
                val host = request.url.host
                if (base != null && isSiteHost(host)) {
                    val url = request.url.newBuilder()
                        .scheme(base.scheme)
                        .host(base.host)
                        .port(base.port)
                        .build()
                    chain.proceed(request.newBuilder().url(url).build())
                } else {
                    chain.proceed(request)
                }
            }
            .build()
        client = built
        return built
    }

    private fun isSiteHost(host: String): Boolean =
        host == "rutube.ru" || host.endsWith(".rutube.ru") ||
            host == "rtbcdn.ru" || host.endsWith(".rtbcdn.ru")
}
