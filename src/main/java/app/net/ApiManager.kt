/*
 * Wraps the Retrofit UserApi service in blocking calls that return each response's data or throw
 * ApiException. Every request passes through an OkHttp client that adds the stored user token and
 * the app and system version headers, then the optional extraInterceptor at network level.
 * execute3 unwraps the ResultModel envelope and, for some error messages, writes login-state flags
 * into preferences. init must run before the first request, and extraInterceptor must be set
 * before it too, because the client is built once, lazily. Some payloads arrive as encrypted JSON
 * strings that fromJson decrypts and parses.
 */
package app.net

import android.content.Context
import app.entity.Promotion
import app.entity.UserInfo
import app.io.DeviceInfo
import app.io.HashUtils
import app.io.SdkCheck
import app.model.FeedbackChannel
import app.model.Order
import app.model.Premium
import app.model.ResultModel
import app.prefs.getString
import app.prefs.putBoolean2
import app.prefs.remove2
import app.util.AesCipher
import app.util.error
import app.util.selectIfTrue
import java.lang.reflect.Type
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * RESTful API 管理类，请求出错时抛出运行时异常 ApiException
 */
object ApiManager {
    /**
     * The system property named by SERVER_URL_PROPERTY replaces the published address (e.g. with
     * a local stand-in of the server); retrofit below reads it once, at the first request.
     */
    val BASE_URL: String get() = System.getProperty(SERVER_URL_PROPERTY) ?: "https://api.example/"
    /**
     * Key looked up by BASE_URL; its value must end in a slash, since Retrofit's baseUrl rejects a
     * path that does not and the URL getters below append relative paths to it.
     */
    const val SERVER_URL_PROPERTY = "widgetx.server.url"
    /**
     * Added as a network interceptor, so it sees each request after the token and version headers
     * are set; it is read only when a client is built, here once and in each new PurchaseClient.
     */
    var extraInterceptor: Interceptor? = null;

    const val APP_VERSION_HEADER = "x-app-version"
    const val SYSTEM_VERSION_HEADER = "x-system-version"
    var appVersionCode: Long = 0;
    /**
     * Assigned by init; the version interceptor reads it on every request, so a request made
     * before init throws UninitializedPropertyAccessException.
     */
    lateinit var systemVersion: String;
    const val AUTH_HEADER = "Authentication"

    private val gson by lazy {
        GsonBuilder().create()
    }

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .apply {
                // Runs first: user_token is read from preferences on each request and put in
                // AUTH_HEADER; with no token the request goes out unchanged. Since the read
                // happens per request, execute3 removing user_token takes effect on the next call.
                addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val token = getString("user_token", null)
                        return if (token != null) {
                            val authReq = chain.request().newBuilder()
                                .header(AUTH_HEADER, token)
                                .build()
                            chain.proceed(authReq)
                        } else {
                            chain.proceed(chain.request())
                        }
                    }
                })
                addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val request =
                            chain.request().newBuilder()
                                .header(APP_VERSION_HEADER, appVersionCode.toString())
                                .header(SYSTEM_VERSION_HEADER, systemVersion)
                                .build()
                        return chain.proceed(request)
                    }
                })
                if (extraInterceptor != null) {
                    addNetworkInterceptor(extraInterceptor as Interceptor)
                }
            }.build()
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder().baseUrl(BASE_URL).client(okHttpClient).addConverterFactory(GsonConverterFactory.create()).build()
    }

    private val apiService: UserApi by lazy {
        retrofit.create(UserApi::class.java);
    }

    /**
     * 用方法包装 Retrofit 的原始接口
     */
    fun <R, T : ResultModel<R>> Call<T>.execute3(): R? {
        // Blocks the calling thread; network failures surface as IOException from execute, not as
        // ApiException.
        val result = execute()
        if (!result.isSuccessful()) {
            // A non-2xx HTTP status becomes ApiException carrying that status and the raw error
            // body text, e.g. a 500 with body "oops" gives code 500 and message "oops".
            throw ApiException(result.code(), result.errorBody()?.string())
        } else {
            // A 2xx response with an empty body is reported with code -1.
            val body = result.body() ?: throw ApiException(-1, "no body")
            if (body.resultCode == 200) {
                // Success may still yield null when the envelope has no data; callers turn that
                // into false, an empty list or a default.
                return body.data
            } else {
                // token_error, user_not_found, need_login and permission_denied set need_login;
                // token_expired deletes user_token, so the token interceptor stops sending it. Any
                // other message only throws. Example: resultCode 401 with errorMessage
                // token_expired removes user_token, sets token_expired true, then throws
                // ApiException(401, "token_expired").
                when (body.errorMessage) {
                    "token_error" -> {
                        putBoolean2("need_login", true)
                    }
                    "user_not_found" -> {
                        putBoolean2("need_login", true)
                    }
                    "need_login" -> {
                        putBoolean2("need_login", true)
                    }
                    "token_expired" -> {
                        remove2("user_token")
                        putBoolean2("token_expired", true)
                    }
                    "permission_denied" -> {
                        putBoolean2("need_login", true)
                    }
                }
                throw ApiException(body.resultCode, body.errorMessage)
            }
        }
    }

    /**
     * 直接处理接口返回数据的方法
     */
    fun isNewPhoneNumber(phoneNumber: String): Boolean {
        return apiService.isNewPhoneNumber(phoneNumber).execute3() ?: false
    }

    fun loginByPhone(phoneNumber: String, code: String): String? {
        return apiService.loginWithSms(phoneNumber, code).execute3()
    }

    fun loginByPassword(username: String, password: String): String? {
        // The password goes through HashUtils.sha256 here, as in register, changePassword and
        // deleteAccount.
        return apiService.loginNormal(username, HashUtils.sha256(password)).execute3()
    }

    fun loginByWechat(code: String): String? {
        return apiService.loginWithWechat(code).execute3()
    }

    fun getCurrentUser(): Premium? {
        return apiService.getPurchaseRules().execute3()
    }

    fun updateDevice() {
        val device = DeviceInfo.getDeviceDescription()
        // Uses plain execute, so a non-2xx status or a non-200 resultCode is ignored and no flags
        // are set; only IO failures throw.
        apiService.updateDevice(device).execute()
    }

    fun register(nickname: String, password: String): String? {
        return apiService.register(nickname, HashUtils.sha256(password)).execute3()
    }

    fun getFileToken(filename: String = ""): String? {
        return apiService.getQnToken(filename).execute3()
    }

    fun getFileUrl(filename: String = ""): String? {
        return apiService.getQnUrl(filename).execute3()
    }

    fun createOrder(amount: Float, payType: String): String? {
        return apiService.createOrder(amount, payType).execute3()
    }

    fun createVipOrder(amount: Float, payType: String, duration: Int, v3Forever: Int = 0): Order? {
        return apiService.getOrderPrice(amount, payType, duration, v3Forever).execute3()
    }

    fun sendPhoneCode(phoneNumber: String): Boolean {
        // The data is discarded: true only means execute3 did not throw.
        apiService.requestSmsCode(phoneNumber).execute3()
        return true
    }

    fun getUserProfile(): UserInfo? {
        return apiService.getUserInfo().execute3()
    }

    fun unbindWechat(): Boolean {
        // Comparing with true maps a null data to false.
        return apiService.unbindWechat().execute3() == true
    }

    fun updateNickname(nickname: String): Long? {
        return apiService.updateNickname(nickname).execute3()
    }

    fun changePassword(password: String, originPassword: String): Long? {
        return apiService.updatePassword(
            HashUtils.sha256(password),
            originPassword.isBlank()
                .selectIfTrue("", HashUtils.sha256(originPassword))
        ).execute3()
    }

    fun updatePhoneNumber(phoneNumber: String, code: String): Long? {
        return apiService.updatePhoneNumber(phoneNumber, code).execute3()
    }

    fun saveUserInfo(userInfo: UserInfo): Long? {
        return apiService.updateUserInfo(userInfo).execute3()
    }

    fun getPromotionByCode(code: String): Premium? {
        return apiService.useActivationCode(code).execute3()
    }

    fun hasFlag(flag: Int): Boolean {
        return apiService.updateFlag(flag).execute3() ?: false
    }

    fun addFeature(flag: Int): Boolean = hasFlag(flag)

    fun hasFeature(flag: Int): Boolean {
        return apiService.getAutomaticFlag(flag).execute3() ?: false
    }

    fun bindWechat(code: String): Boolean {
        return apiService.bindWechat(code).execute3() == true
    }

    fun isOrderPaid(orderId: String): Boolean {
        return apiService.isOrderPaid(orderId).execute3() ?: false
    }

    fun hasLegacyFlag(flag: Int): Boolean {
        return apiService.checkAutomaticFlag(flag).execute3() ?: false
    }

    fun checkOrderExists(orderId: String): Boolean {
        return apiService.isOrderPaid(orderId).execute3() ?: false
    }

    /**
     * The value goes through AesCipher.decrypt, then Gson with the given type. A null input gives
     * null without decrypting; any exception from decryption or parsing is handed to error with
     * the raw value and also yields null.
     */
    private fun <T> fromJson(value: String?, type: Type): T? {
        if (value == null) return null
        try {
            return gson.fromJson<T>(AesCipher.decrypt(value), type)
        } catch (e: Exception) {
            error(value, e.message, e)
        }
        return null
    }

    fun deleteAccount(password: String?): Boolean {
        // A null password is sent as null rather than hashed; a null data result counts as false.
        return apiService.deleteAccount(
            password?.let { HashUtils.sha256(it) }
        ).execute3() ?: false
    }

    /**
     * 请求失败时使用默认值 10
     */
    fun getPageSize(): Int {
        var pageSize = 10
        try {
            // Any exception, ApiException included, is swallowed, and a null data keeps 10 as
            // well.
            pageSize = apiService.getDiscount().execute3() ?: pageSize
        } catch (e: Exception) {
        }
        return pageSize
    }

    fun getFeedbackChannels(): List<FeedbackChannel> {
        // The endpoint returns its list as an encrypted string; the TypeToken names ArrayList so
        // Gson builds a concrete list, and a null or unreadable payload gives an empty list.
        return fromJson<List<FeedbackChannel>>(
            apiService.getFeedbackInfo().execute3(),
            object : TypeToken<ArrayList<FeedbackChannel>>() {}.type
        ) ?: emptyList()
    }

    fun getPromotions(): List<Promotion> {
        // Same decrypt-and-parse path as getFeedbackChannels, here for promotions.
        return fromJson<List<Promotion>>(
            apiService.getPromotionInfo().execute3(),
            object : TypeToken<ArrayList<Promotion>>() {}.type
        ) ?: emptyList()
    }

    /**
     * These builders read BASE_URL on every call, so they follow the system property even after
     * retrofit has fixed its own base URL.
     */
    fun getPolicyUrl(): String {
        return "${BASE_URL}api/pub/info/policy"
    }

    fun getAgreementUrl(): String {
        return "${BASE_URL}api/pub/info/agreement"
    }

    fun getNewbieArticleUrl(): String {
        return "${BASE_URL}api/pub/info/newbieArticle/v1"
    }

    fun getNewbieVideoUrl(): String {
        return "${BASE_URL}api/pub/info/newbieVideo/v1"
    }

    fun checkFeature(flag: Int): Boolean {
        return apiService.getUserFlag(flag).execute3() ?: false
    }

    /**
     * Call before the first request: it fills both version headers, and an unknown OS version is
     * sent as an empty string.
     */
    fun init(context: Context) {
        appVersionCode = SdkCheck.getVersionCode(context)
        systemVersion = DeviceInfo.getOsVersion() ?: ""
    }
}
