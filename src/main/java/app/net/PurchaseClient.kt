/*
 * Builds a Retrofit client over baseUrl that calls acknowledgePurchase synchronously with a fixed
 * package name and returns the HTTP status message, not the body. retrofit is built eagerly, which
 * forces the lazy client, so ApiManager.extraInterceptor is read once, at construction.
 */
package app.net

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PurchaseClient(val baseUrl: String) {

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().apply {
            if (ApiManager.extraInterceptor != null) {
                addNetworkInterceptor(ApiManager.extraInterceptor as Interceptor)
            }
        }.build()
    }

    private val retrofit: Retrofit = Retrofit.Builder().baseUrl(baseUrl).client(okHttpClient).addConverterFactory(GsonConverterFactory.create()).build()

    private val api: PurchaseApi = retrofit.create(PurchaseApi::class.java)

    fun acknowledgePurchase(productId: String, token: String): String {
        return api.acknowledgePurchase("com.example.app", productId = productId, token = token)
            .execute().message()
    }
}
