package app.net

import u7.b0_2
import u7.w_2
import y8.u_2
import z8.a_2

class PurchaseClient(val baseUrl: String) {

    private val okHttpClient: b0_2 by lazy {
        b0_2.a_2().apply {
            if (ApiManager.extraInterceptor != null) {
                d(ApiManager.extraInterceptor as w_2)
            }
        }.f()
    }

    /**
     * Built eagerly from okHttpClient, so ApiManager.extraInterceptor must be set before this
     * object is constructed to be included.
     */
    private val retrofit: u_2 = u_2.b_2().c(baseUrl).j(okHttpClient).b(a_2.f()).f()

    private val api: PurchaseApi = retrofit.g(PurchaseApi::class.java)

    fun acknowledgePurchase(productId: String, token: String): String {
        return api.acknowledgePurchase("com.example.app", productId = productId, token = token)
            .execute().h()
    }
}
