package app.net

import a9.o_2
import a9.s_2
import y8.b_2

interface PurchaseApi {

    /**
     * Each braced segment in the path is filled from the parameter annotated with the same name.
     */
    @o_2("androidpublisher/v3/applications/{packageName}/purchases/products/{productId}/tokens/{token}:acknowledge")
    fun acknowledgePurchase(
        @s_2("packageName") packageName: String,
        @s_2("productId") productId: String,
        @s_2("token") token: String
    ): b_2<String>
}
