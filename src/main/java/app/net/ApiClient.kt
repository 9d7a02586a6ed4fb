/*
 * Builds one lazily created OkHttp and Retrofit stack and wraps the ResourceApi endpoints in
 * blocking helpers that run on the calling thread. Every request passes a token interceptor and a
 * version-header interceptor, then the optional network interceptor held in authInterceptor. Most
 * helpers go through awaitBody, which unwraps the ResultModel envelope, logs out on an expired
 * token and throws ApiException; the others turn errors into null or return the raw response. Set
 * authInterceptor before the first endpoint call, because the client reads it only once.
 */
package app.net

import app.account.AccountManager
import app.model.DistrictResult
import app.model.DownloadModel
import app.model.FontData
import app.model.Page
import app.model.ResourceFile
import app.model.ResultModel
import app.model.UpgradeModel
import app.model.UserProfile
import app.model.WatchedSite
import app.model.WeatherInfo
import app.prefs.getString
import com.google.gson.JsonElement
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {
    /**
     * Read once, when okHttpClient is first built; assigning it after any request has been made
     * leaves the client unchanged.
     */
    var authInterceptor: Interceptor? = null


    private val okHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .addInterceptor(object : Interceptor {
                // Attaches the stored user token when one is present
                override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                    // Looked up on every request, so a login or logout takes effect without
                    // rebuilding the client.
                    val token =
                        getString("user_token", null)
                    if (token == null) {
                        return chain.proceed(chain.request())
                    } else {
                        return chain.proceed(
                            chain.request()
                                .newBuilder()
                                .header(AUTH_HEADER, token)
                                .build()
                        )
                    }
                }
            }).addInterceptor(object : Interceptor {
                // Runs after the token interceptor and stamps each request with the app version
                // code and system version; header() replaces any value already set under these
                // names.
                override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                    return chain.proceed(
                        chain.request().newBuilder()
                            .header(APP_VERSION_HEADER, ApiManager.appVersionCode.toString())
                            .header(SYSTEM_VERSION_HEADER, ApiManager.systemVersion)
                            .build()
                    )

                }
            })
        val authInterceptor = this.authInterceptor
        if (authInterceptor != null) {
            // A network interceptor runs after the application interceptors above, so it sees
            // their headers, and OkHttp skips it for responses served from cache.
            builder.addNetworkInterceptor(authInterceptor)
        }
        builder.build()
    }

    private val retrofit by lazy {
        // BASE_URL is read only here, at first use, so changing the server property later does not
        // move relative endpoints; Retrofit requires the base URL to end with a slash.
        Retrofit.Builder().baseUrl(BASE_URL).client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create()).build()
    }

    val resourceApi: ResourceApi by lazy {
        retrofit.create(ResourceApi::class.java)
    }

    fun fetchFileToken(filename: String = ""): String? {
        return awaitBody(resourceApi.getQnToken(filename))
    }


    fun uploadGif(gif: ResourceFile, publisherId: String): ResourceFile? {
        return awaitBody(resourceApi.uploadGif(gif, publisherId))
    }

    fun uploadPicture(picture: ResourceFile, publisherId: String): ResourceFile? {
        return awaitBody(resourceApi.uploadPicture(picture, publisherId))
    }

    fun uploadWpg(wpg: ResourceFile, publisherId: String): ResourceFile? {
        return awaitBody(resourceApi.uploadWpg(wpg, publisherId))
    }

    fun checkUpgrade(): UpgradeModel? {
        return try {
            // The upgrade reply has no ResultModel envelope, so the body is read directly; a
            // non-2xx reply gives a null body, and any thrown exception also gives null.
            resourceApi.getUpgradeInfo().execute().body()
        } catch (e: Exception) {
            null
        }
    }


    fun updatePublisher(publisher: UserProfile): Boolean {
        return awaitBody(resourceApi.updatePublisher(publisher)) ?: false
    }


    /**
     * Returns the raw, unbuffered response without checking its status; the caller must close the
     * body, and I/O failures propagate.
     */
    fun downloadFile(url: String): Response<ResponseBody> {
        return resourceApi.download(url).execute()
    }

    fun downloadGif(gid: String): Boolean {
        return awaitBody(resourceApi.downloadGif(gid)) ?: false
    }

    fun downloadPicture(pid: String): Boolean {
        return awaitBody(resourceApi.downloadPicture(pid)) ?: false
    }

    fun downloadWpg(wid: String): Boolean {
        return awaitBody(resourceApi.downloadWpg(wid)) ?: false
    }

    // Executes the call and unwraps the result data; any failure is raised as ApiException
    fun <R, T : ResultModel<R>> awaitBody(call: Call<T>): R? {
        // Blocks the calling thread; a network failure propagates as IOException rather than
        // ApiException.
        val response: Response<T> = call.execute()
        if (response.isSuccessful()) {
            val respBody: T = response.body()
                ?: throw ApiException(-1, "no body")
            val resultCode: Int = respBody.resultCode
            // A 200 result code can still yield null when the envelope has no data, and callers
            // map that to false, 0 or an empty page.
            if (resultCode == 200) {
                return respBody.data
            }
            val errorMessage: String? = respBody.errorMessage
            // Example: HTTP 200 carrying resultCode 401 and errorMessage "token_expired" logs the
            // account out, then throws ApiException(401, "token_expired").
            if ("token_expired" == errorMessage) {
                AccountManager.logout()
            }
            throw ApiException(resultCode, errorMessage)
        }
        // Example: HTTP 404 throws ApiException(404, error body text), or a null message when
        // there is no error body.
        throw ApiException(response.code(), response.errorBody()?.string())
    }

    fun loadFonts(page: Int): Page<FontData> {
        return awaitBody(resourceApi.listFonts(page)) ?: Page.emptyPage()
    }

    fun fetchPublisher(uniqueId: String?): UserProfile? {
        try {
            return awaitBody(resourceApi.getPublisher(uniqueId))
        } catch (e: ApiException) {
            // Only this server message means the publisher is absent; every other ApiException is
            // rethrown.
            if (e.message == "publisher_not_found") {
                return null
            }
            throw e
        }

    }

    fun fetchDistrict(name: String): DistrictResult? {
        return try {
            // The @Url call uses this full URL instead of the Retrofit base URL, and it reads the
            // reply without a ResultModel envelope; any exception becomes null.
            resourceApi.fetchDistrict("${AMAP_URL}v3/config/district?key=YOUR_AMAP_KEY&keywords=${name}&subdistrict=2&extensions=base")
                .execute().body()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            null
        }
    }

    fun fetchOriginVersion(): Int {
        return awaitBody(resourceApi.getOriginVersion()) ?: 0
    }

    /**
     * Example: loadOrigins(2, 5) requests api/res/origin/list/5/2, because the path puts version
     * before page.
     */
    fun loadOrigins(page: Int, version: Int): Page<WatchedSite> {
        return awaitBody(resourceApi.listOrigins(page, version)) ?: Page.emptyPage()
    }

    fun fetchWeather(adcode: String): WeatherInfo? {
        return try {
            // first() throws on an empty lives list, and the catch below turns that into null, as
            // it does for a null body or lives field.
            resourceApi.fetchWeather(
                "${AMAP_URL}v3/weather/weatherInfo?key=YOUR_AMAP_KEY&city=${adcode}&extensions=base"
            ).execute().body()?.lives?.first()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            null
        }
    }

    fun loadGifs(page: Int = 1): Page<DownloadModel> {
        return awaitBody(resourceApi.loadGifs(page)) ?: Page.emptyPage()
    }

    fun loadPictures(page: Int = 1): Page<DownloadModel> {
        return awaitBody(resourceApi.loadPictures(page)) ?: Page.emptyPage()
    }

    fun loadWpgs(page: Int = 1): Page<DownloadModel> {
        return awaitBody(resourceApi.loadWpgs(page)) ?: Page.emptyPage()
    }

    fun fetchText(url: String): JsonElement? {
        val response = resourceApi.text(url).execute()
        // Any 2xx status counts as success; the body may still be null, and I/O errors propagate
        // unchanged.
        if (response.isSuccessful) {
            return response.body()
        } else {
            throw DownloadException(response.errorBody()?.string(), url)
        }
    }

    companion object {
        val BASE_URL: String get() = System.getProperty(ApiManager.SERVER_URL_PROPERTY) ?: "https://api.example/"

        /** The AMap service; the setting that replaces BASE_URL replaces it as well. */
        val AMAP_URL: String get() = System.getProperty(ApiManager.SERVER_URL_PROPERTY) ?: "https://restapi.amap.com/"

        /**
         * Where uploaded pictures and GIFs (MEDIA_URL) and widget packages (CDN_URL) are served;
         * with the setting, from the files the server stand-in stored for the resource uploads.
         */
        val MEDIA_URL: String get() = System.getProperty(ApiManager.SERVER_URL_PROPERTY)?.let { "${it}files/resources/" } ?: "https://media.example/"

        val CDN_URL: String get() = System.getProperty(ApiManager.SERVER_URL_PROPERTY)?.let { "${it}files/resources/" } ?: "https://cdn.example/"

        @JvmField
        val AUTH_HEADER: String = "Authentication"

        @JvmField
        val APP_VERSION_HEADER: String = "x-app-version"

        @JvmField
        val SYSTEM_VERSION_HEADER: String = "x-system-version"
    }
}
