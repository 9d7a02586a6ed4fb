/*
 * Declares account, login, premium and order endpoints as a Retrofit interface, and every call
 * except updateDevice replies with a ResultModel envelope. Credentials, phone numbers and codes go
 * as @Query parameters in the URL query string. Identifiers such as order IDs, flags and amounts
 * sit in path segments, and only updateUserInfo sends a JSON body.
 */
package app.net

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Body
import retrofit2.http.Path
import retrofit2.http.Query
import app.entity.UserInfo
import app.model.Order
import app.model.Premium
import app.model.ResultModel
import retrofit2.Call

interface UserApi {
    @GET("api/p/discount")
    fun getDiscount(): Call<ResultModel<Int>>

    @GET("api/pub/info/promotion")
    fun getPromotionInfo(): Call<ResultModel<String>>

    /**
     * The activation code is a path segment, so Retrofit percent-encodes it into the URL.
     */
    @POST("api/activation/use/{code}")
    fun useActivationCode(@Path("code") code: String): Call<ResultModel<Premium>>

    @GET("api/p/pr")
    fun getPurchaseRules(): Call<ResultModel<Premium>>

    @GET("api/pub/info/feedback")
    fun getFeedbackInfo(): Call<ResultModel<String>>

    @GET("api/user/userInfo")
    fun getUserInfo(): Call<ResultModel<UserInfo>>

    @POST("api/user/updateInfo")
    fun updateUserInfo(@Body userInfo: UserInfo): Call<ResultModel<Long>>

    @POST("api/user/update/password")
    fun updatePassword(
        @Query("password") password: String,
        @Query("originPassword") originPassword: String
    ): Call<ResultModel<Long>>

    @POST("api/user/update/phoneNumber")
    fun updatePhoneNumber(
        @Query("phoneNumber") phoneNumber: String,
        @Query("code") code: String
    ): Call<ResultModel<Long>>

    @POST("api/user/update/nickname")
    fun updateNickname(@Query("nickname") nickname: String): Call<ResultModel<Long>>

    @POST("api/user/bind/wechat")
    fun bindWechat(@Query("code") code: String): Call<ResultModel<Boolean>>

    @POST("api/user/unbind/wechat")
    fun unbindWechat(): Call<ResultModel<Boolean>>

    /**
     * Shares its path with getUserFlag; only the HTTP method decides whether the flag is written
     * or read.
     */
    @POST("api/user/flag/{flag}")
    fun updateFlag(@Path("flag") flag: Int): Call<ResultModel<Boolean>>

    @GET("api/user/flag/{flag}")
    fun getUserFlag(@Path("flag") flag: Int): Call<ResultModel<Boolean>>

    /**
     * Same flag path as getAutomaticFlag with a trailing check segment.
     */
    @GET("api/p/automatic/{flag}/check")
    fun checkAutomaticFlag(@Path("flag") flag: Int): Call<ResultModel<Boolean>>

    @GET("api/p/automatic/{flag}")
    fun getAutomaticFlag(@Path("flag") flag: Int): Call<ResultModel<Boolean>>

    /**
     * A null password drops the query parameter from the request.
     */
    @POST("api/user/delete")
    fun deleteAccount(@Query("password") password: String?): Call<ResultModel<Boolean>>

    @POST("api/login/normal")
    fun loginNormal(
        @Query("username") username: String,
        @Query("password") password: String
    ): Call<ResultModel<String>>

    @POST("api/login/wechat")
    fun loginWithWechat(@Query("code") code: String): Call<ResultModel<String>>

    @POST("api/login/sms")
    fun loginWithSms(
        @Query("phoneNumber") phoneNumber: String,
        @Query("code") code: String
    ): Call<ResultModel<String>>

    @POST("api/login/register")
    fun register(
        @Query("nickname") nickname: String,
        @Query("password") password: String
    ): Call<ResultModel<String>>

    @GET("api/user/isNewPhoneNumber")
    fun isNewPhoneNumber(@Query("phoneNumber") phoneNumber: String): Call<ResultModel<Boolean>>

    @POST("api/login/requestSmsCode")
    fun requestSmsCode(@Query("phoneNumber") phoneNumber: String): Call<ResultModel<String>>

    @PUT("api/o/cancel/{orderId}")
    fun cancelOrder(@Path("orderId") orderId: String): Call<ResultModel<Boolean>>

    /**
     * Path values are turned into strings, so amount 12f appears as 12.0 and 9.9f as 9.9 in the
     * URL.
     */
    @GET("api/o/p/{amount}/{payType}/{duration}/{v3Forever}")
    fun getOrderPrice(
        @Path("amount") amount: Float,
        @Path("payType") payType: String,
        @Path("duration") duration: Int,
        @Path("v3Forever") v3Forever: Int
    ): Call<ResultModel<Order>>

    @POST("api/o/n/{amount}/{payType}")
    fun createOrder(
        @Path("amount") amount: Float,
        @Path("payType") payType: String,
    ): Call<ResultModel<String>>

    @GET("api/o/paid/{orderId}")
    fun isOrderPaid(@Path("orderId") orderId: String): Call<ResultModel<Boolean>>

    @GET("api/qn/url/{filename}")
    fun getQnUrl(@Path("filename") filename: String): Call<ResultModel<String>>

    /**
     * Same name as ResourceApi.getQnToken but served under api/qn/, not api/res/qn/.
     */
    @GET("api/qn/token/{filename}")
    fun getQnToken(@Path("filename") filename: String): Call<ResultModel<String>>

    /**
     * Retrofit percent-encodes the path value, so a slash in deviceInfo becomes %2F instead of
     * starting a new segment; the reply is typed as Unit, not ResultModel.
     */
    @PUT("api/user/device/{deviceInfo}")
    fun updateDevice(@Path("deviceInfo") deviceInfo: String): Call<Unit>
}
