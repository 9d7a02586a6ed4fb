/*
 * Returns the cached text record for an element. It first fetches a new one when the cache has no
 * entry, the entry is marked used, or it is over a day old. A null id gives null.
 */
package me.sysavan.widgetx.widget.element.fragments

import app.util.TextOriginLoader
import app.util.isOne

import app.entity.TextOrigin
import app.entity.TextOriginCache

import app.widget3.TextOriginDao

class LoadRecordFunction(
    private val element: TextOrigin
) : () -> TextOriginCache? {
    override fun invoke(): TextOriginCache? {
        val textOriginDao = TextOriginDao()
        val elementId = element.id ?: return null
        var current = textOriginDao.getTextOriginCachePage(
            elementId,
            1,
            1
        ).firstOrNull()
        if (current == null || current.used.isOne()) {
            //如果是已经用过或者没有，那么，去访问
            TextOriginLoader.fetchTextOrigin(textOriginDao, element)
        } else {
            // 提取last
            val last = current
            // 1000*60*60*24 is 86,400,000 ms, one day. A null createTime counts as 0, so it always
            // triggers a fetch.
            if ((last.createTime ?: 0L) < System.currentTimeMillis() - 1000 * 60 * 60 * 24) {
                //如果是一天之前才去抓取
                TextOriginLoader.fetchTextOrigin(textOriginDao, element)
            }
        }
        // Only an empty cache is read again. A used or stale entry read before the fetch is what
        // gets returned.
        if (current == null) {
            val elementId1 = element.id ?: return null
            current = textOriginDao.getTextOriginCachePage(
                elementId1
            ).firstOrNull()
        }
        return current
    }
}
