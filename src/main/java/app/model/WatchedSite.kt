/*
 * A mutable record of one watched web page: its url, website, title, rule, refresh interval,
 * timestamps and id. title starts empty and version starts at zero.
 */
package app.model

class WatchedSite {
    var url: String? = null

    var website: String? = null
    var title: String = ""
    var rule: String? = null

    /**
     * 网页刷新间隔
     */
    var interval: Int = 0

    /**
     * 创建时间
     */
    var createTime: Long? = null

    /**
     * 修改时间
     */
    var modifyTime: Long? = null

    /**
     * 唯一Id
     */
    var uniqueId: String? = null

    /**
     * 修改次数
     */
    var version: Int? = 0
}
