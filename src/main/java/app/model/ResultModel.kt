/*
 * A generic result wrapper: resultCode starts at 200, and data and errorMessage start as null.
 */
package app.model

data class ResultModel<T>(
    var resultCode: Int = 200, var data: T? = null, var errorMessage: String? = null
)
