/*
 * Fetches text snippets from remote JSON sources, stores them as cache rows, and schedules that
 * work in the background. fetchTextOrigin checks each source against its own refresh interval in
 * hours and a cap of five cached entries, downloads JSON through ApiClient, and passes it to
 * collectTextFields. That walk fills a TextResult with the first strings found under the source's
 * content and author keys. A cache row is saved, and lastLoadTime moved forward, only when content
 * was found. scheduleLoad limits itself to once an hour through a stored timestamp, then starts
 * the loader job, or a service on older platforms.
 */
package app.util

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import app.entity.TextOrigin
import app.entity.TextOriginCache
import app.io.SdkCheck
import app.net.ApiClient
import app.prefs.getLong
import app.prefs.putLong2
import app.widget3.TextOriginDao
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import me.sysavan.widgetx.service.jobs.TextOriginLoaderJobService
import me.sysavan.widgetx.service.service.TextOriginLoaderService

object TextOriginLoader {

    fun fetchTextOrigin(
        textOriginLogic: TextOriginDao,
        textOrigin: TextOrigin
    ) {

        // 判断该 textOrigin 是否达到了刷新时间
        val lastLoadTime = textOrigin.lastLoadTime ?: 0L
        // interval is in hours. For example, interval 6 gives 21,600,000 ms, so a source loaded 5
        // hours ago is skipped. A null lastLoadTime counts as 0, so a source that was never loaded
        // passes. The 60L keeps the product in Long.
        if (System.currentTimeMillis() - lastLoadTime < textOrigin.interval * 60L * 60 * 1000) {
            return
        }

        // 判断缓存的条数是否达到五条
        val cacheCount = textOriginLogic.getCacheCount(textOrigin.id)
        // With five or more cached entries nothing is fetched and lastLoadTime stays as it was, so
        // this check repeats on every later call.
        if (cacheCount >= 5) {
            return
        }

        // 开始加载文本
        val client = ApiClient()
        // A missing url or a failed fetch returns quietly without touching lastLoadTime.
        val url = textOrigin.url ?: return
        val data = client.fetchText(url) ?: return

        val result = TextResult()
        // result is filled in place by the recursive walk.
        collectTextFields(data, result, textOrigin.content, textOrigin.author)

        val content = result.content
        if (content != null) {
            val now = System.currentTimeMillis()
            val cache =
                TextOriginCache(content = content, author = result.author, originId = textOrigin.id ?: -1L)
            cache.createTime = now
            cache.modifyTime = now
            // 插入文本数据
            textOriginLogic.insertTextOriginCache(cache)
            // 更新 textOrigin 的最后加载时间
            textOrigin.lastLoadTime = now
            // Saved only after the insert. When no content is found, lastLoadTime does not move,
            // so the next call tries again.
            textOriginLogic.saveTextOrigin(textOrigin)
        }
    }

    fun scheduleLoad(context: Context, force: Boolean = false) {
        val lastLoadTime = getLong("last_text_load_time", 0L)
        val currentTime = System.currentTimeMillis()

        // Unless forced, calls less than an hour apart do nothing. For example, with a last run at
        // 10:00, a call at 10:30 returns here.
        if (!force && currentTime - lastLoadTime < 60 * 60 * 1000) {
            return
        }
        // The time is stored before scheduling, so a failed schedule still blocks unforced calls
        // for the next hour.
        putLong2("last_text_load_time", currentTime)

        if (SdkCheck.isAtLeastLollipop()) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // The job id is whole hours since the epoch, so for example 7,200,000 ms gives id 2,
            // and every call within one hour reuses the same id. setOverrideDeadline(1000) lets
            // the job run after about a second even if its constraints are not met.
            val builder = JobInfo.Builder(
                (currentTime / (60 * 60 * 1000)).toInt(),
                ComponentName(context, TextOriginLoaderJobService::class.java)
            )
                .setExtras(PersistableBundle())
                .setOverrideDeadline(1000)
            // setRequiresBatteryNotLow exists only from Android O.
            if (SdkCheck.isOreoOrLater()) {
                builder.setRequiresBatteryNotLow(true)
            }
            try {
                // A scheduling failure is logged and not rethrown.
                jobScheduler.schedule(builder.build())
            } catch (e: Exception) {
                Logger.error(TextOriginLoader::class.java, e.message, e)
            }
        } else {
            context.startService(Intent(context, TextOriginLoaderService::class.java))
        }
    }

    /**
     * A mutable holder shared across the recursion, so a match found at any depth reaches the
     * caller.
     */
    data class TextResult(var content: String? = null, var author: String? = null)

    /** 在 JSON 中递归查找 contentKey 与 authorKey 对应的字符串值 */
    fun collectTextFields(
        obj: JsonElement,
        result: TextResult,
        contentKey: String?,
        authorKey: String?
    ) {


        /**
         * Depth-first walk in which the first match wins. Content is checked before author. A key
         * equal to contentKey whose value is not a string is neither taken nor descended into.
         * Once content is set, a later contentKey key is descended into like any other key. For
         * example, with keys "text" and "by", {"d":{"text":"hi","by":"x"}} gives content "hi" and
         * author "x". Primitives and null keys match nothing.
         */
        if (obj is JsonObject) {
            for (key in obj.keySet()) {
                val value = obj.get(key)

                // isNullOrBlank lets a blank string found earlier be replaced by a later match.
                if (result.content.isNullOrBlank() && (contentKey == key)) {
                    if (value is JsonPrimitive && value.isString) {
                        result.content = value.asString
                    }
                } else if (result.author.isNullOrBlank() && (authorKey == key)) {
                    if (value is JsonPrimitive && value.isString) {
                        result.author = value.asString
                    }
                } else {
                    // A JSON null value is skipped; the scan goes on with the next key.
                    when (value) {
                        is JsonNull -> {}
                        else -> collectTextFields(value, result, contentKey, authorKey)
                    }
                }
            }
        } else if (obj is JsonArray) {
            // Elements are visited in order, so matches in earlier elements take priority.
            for (i in 0..<obj.size()) {
                collectTextFields(obj.get(i), result, contentKey, authorKey)
            }
        }
    }

}
