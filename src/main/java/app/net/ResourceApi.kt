/*
 * Declares the resource-server endpoints that ApiClient turns into a Retrofit proxy, so relative
 * paths resolve against BASE_URL. Most calls reply with a ResultModel envelope that awaitBody
 * unwraps. getUpgradeInfo, download, fetchWeather, fetchDistrict and text return bare bodies, and
 * the four @Url methods take absolute URLs instead of paths.
 */
package app.net

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url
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
import com.google.gson.JsonElement
import okhttp3.ResponseBody
import retrofit2.Call

interface ResourceApi {
    /**
     * The page size of 20 is fixed in the path; sortType defaults to 0 and goes out as a query
     * parameter.
     */
    @GET("api/res/wpg/list/20/{page}")
    fun loadWpgs(@Path("page") page: Int, @Query("sortType") sortType: Int = 0): Call<ResultModel<Page<DownloadModel>>>

    @GET("api/res/font/list/{page}")
    fun listFonts(@Path("page") page: Int): Call<ResultModel<Page<FontData>>>

    @GET("api/res/gif/list/20/{page}")
    fun loadGifs(@Path("page") page: Int, @Query("sortType") sortType: Int = 0): Call<ResultModel<Page<DownloadModel>>>

    /**
     * Served under api/res/, unlike UserApi.getQnToken at api/qn/token.
     */
    @GET("api/res/qn/token/{filename}")
    fun getQnToken(@Path("filename") filename: String): Call<ResultModel<String>>

    @POST("api/res/wpg/upload/{publisherId}")
    fun uploadWpg(@Body wpg: ResourceFile, @Path("publisherId") publisherId: String): Call<ResultModel<ResourceFile>>

    @POST("api/res/gif/upload/{publisherId}")
    fun uploadGif(@Body gif: ResourceFile, @Path("publisherId") publisherId: String): Call<ResultModel<ResourceFile>>

    @GET("api/res/picture/list/20/{page}")
    fun loadPictures(
        @Path("page") page: Int,
        @Query("sortType") sortType: Int = 0
    ): Call<ResultModel<Page<DownloadModel>>>

    @Streaming
    @GET
    fun download(@Url url: String): Call<ResponseBody>

    /**
     * Bare UpgradeModel, with no ResultModel envelope.
     */
    @GET("api/res/upgrade/check/widgetx")
    fun getUpgradeInfo(): Call<UpgradeModel>

    @GET("api/res/wpg/download/{wid}")
    fun downloadWpg(@Path("wid") wid: String): Call<ResultModel<Boolean>>

    @GET("api/res/gif/download/{gid}")
    fun downloadGif(@Path("gid") gid: String): Call<ResultModel<Boolean>>

    @GET("api/res/picture/download/{pid}")
    fun downloadPicture(@Path("pid") pid: String): Call<ResultModel<Boolean>>

    @POST("api/res/picture/upload/{publisherId}")
    fun uploadPicture(
        @Body picture: ResourceFile,
        @Path("publisherId") publisherId: String
    ): Call<ResultModel<ResourceFile>>

    @GET
    fun fetchWeather(@Url url: String): Call<WeatherInfo.Result>

    @GET
    fun fetchDistrict(@Url url: String): Call<DistrictResult>

    @GET("api/res/origin/version")
    fun getOriginVersion(): Call<ResultModel<Int>>

    /**
     * Placeholders bind by name, so the parameter order here differs from the order in the URL.
     */
    @GET("api/res/origin/list/{version}/{page}")
    fun listOrigins(@Path("page") page: Int, @Path("version") version: Int): Call<ResultModel<Page<WatchedSite>>>

    /**
     * A null uniqueId makes Retrofit throw IllegalArgumentException when the request is built, and
     * fetchPublisher does not catch it.
     */
    @GET("api/res/publisher/get/{externalId}")
    fun getPublisher(@Path("externalId") uniqueId: String?): Call<ResultModel<UserProfile>>

    @POST("api/res/publisher/update")
    fun updatePublisher(@Body publisher: UserProfile): Call<ResultModel<Boolean>>


    /**
     * Full URL and an unwrapped body, deserialized straight into a JsonElement.
     */
    @GET
    fun text(@Url url: String): Call<JsonElement>

}
