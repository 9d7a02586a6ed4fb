package app.model

/**
 * 微信支付信息
 * @param appid 微信支付appId
 * @param partnerid 微信支付商户号
 * @param prepayid 预支付交易会话id
 * @param timeStamp 时间戳
 * @param nonceStr 随机字符串
 * @param sign 签名
 */
data class WXPayInfo(
    val appid: String?,
    val partnerid: String?,
    val prepayid: String?,
    val timeStamp: String?,
    val nonceStr: String?,
    val sign: String?,
)
