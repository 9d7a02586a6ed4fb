package app.model

import android.content.Context

/**
 * 显示枚举，通常是用来展示到前台的
 */
interface DisplayValue {

    /**
     * 枚举名称
     */
    fun displayName(context: Context): CharSequence

    /**
     * 枚举值
     */
    fun value(context: Context): String

    /**
     * 添加前缀和后缀后的枚举值
     */
    fun symbol(prefix: String = "", suffix: String = ""): String

}
