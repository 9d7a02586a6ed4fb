/*
 * Declares a Retrofit POST that acknowledges a purchase token, with package name, product ID and
 * token filled into the path.
 */
package app.net

import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Path

interface PurchaseApi {

    @POST("androidpublisher/v3/applications/{packageName}/purchases/products/{productId}/tokens/{token}:acknowledge")
    fun acknowledgePurchase(
        @Path("packageName") packageName: String,
        @Path("productId") productId: String,
        @Path("token") token: String
    ): Call<String>
}
