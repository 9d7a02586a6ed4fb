package app.net

/**
 * 异常表示请求失败或返回的 resultCode 不等于 200
 * @param code RESTful 返回码
 * @param message 业务信息
 */
class ApiException(val code: Int, message: String?) : RuntimeException(message)
