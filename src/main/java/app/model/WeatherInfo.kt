/*
 * Holds one live weather reading as nullable strings; the nested Result wraps a list of readings
 * together with status, info and infocode.
 */
package app.model

class WeatherInfo (
    val weather: String?,  //天气现象
    val temperature: String?,  //气温
    val winddirection: String?,  //风向描述
    val windpower: String?,  //风力级别
    val humidity: String? // 空气湿度
) {
    data class Result (
        val lives: List<WeatherInfo>?,
        val infocode: String?,
        val info: String?,
        val status: String?,
    )
}
