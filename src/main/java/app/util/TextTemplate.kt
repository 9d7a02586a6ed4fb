/*
 * Scans text for {key} placeholders whose key exists in WidgetInfoItems.itemsBySymbol. The resolve
 * functions turn the first known placeholder into a number. findPlaceholders collects every known
 * key, and render swaps known keys for their values. An unknown key does not end a scan; it
 * restarts just after that key's opening brace.
 */
package app.util

import android.content.Context
import app.widget.config.WidgetInfoItems

/**
 * 替换文字模板中的数据
 */
object TextTemplate {

    fun resolveFloat(context: Context, text: String): Float {
        val items = WidgetInfoItems.getInstance(context).itemsBySymbol
        var startIndex = 0
        // Each pass moves past a {, so the loop ends once no { or no later } remains.
        while (startIndex >= 0) {
            startIndex = text.indexOf("{", startIndex)
            if (startIndex < 0)
                break
            startIndex += 1
            val endIndex = text.indexOf("}", startIndex)
            // The search for } starts at 1 or later, so endIndex is either -1 for a missing
            // closing brace or a real position.
            if (endIndex <= 0)
                break
            val key = text.subSequence(startIndex, endIndex).toString()
            if (items.containsKey(key)) {
                val info = items[key]
                return when (info?.type) {
                    // Only types 0, 1 and 4 give a number. A known key of any other type returns
                    // 0f at once, without trying later placeholders; an unparsable value also
                    // gives 0f.
                    1, 0, 4 -> {
                        val value = info!!.valueGetter(context).toString()
                        value.toFloatOrNull() ?: 0f
                    }
                    else -> 0f
                }
            }
        }
        return 0f
    }

    fun resolveInt(context: Context, text: String): Int {
        val items = WidgetInfoItems.getInstance(context).itemsBySymbol
        var startIndex = 0
        while (startIndex >= 0) {
            startIndex = text.indexOf("{", startIndex)
            if (startIndex < 0)
                break
            startIndex += 1
            val endIndex = text.indexOf("}", startIndex)
            if (endIndex <= 0)
                break
            val key = text.subSequence(startIndex, endIndex).toString()
            if (items.containsKey(key)) {
                val info = items[key]
                return when (info?.type) {
                    // Unlike resolveFloat, type 5 is accepted here too.
                    1, 0, 4, 5 -> {
                        val value = info!!.valueGetter(context).toString()
                        value.toIntOrNull() ?: 0
                    }
                    else -> 0
                }
            }
        }
        return 0
    }

    fun findPlaceholders(context: Context, text: String?): HashSet<String> {
        val hashSet = hashSetOf<String>()
        if (text == null)
            return hashSet
        val items = WidgetInfoItems.getInstance(context).itemsBySymbol
        var startIndex = 0
        while (startIndex >= 0) {
            startIndex = text.indexOf("{", startIndex)
            if (startIndex < 0)
                break
            startIndex += 1
            val endIndex = text.indexOf("}", startIndex)
            if (endIndex <= 0)
                break
            val key = text.subSequence(startIndex, endIndex).toString()
            // An unknown key leaves startIndex just after its {, so a brace nested inside is still
            // tried; "{a{b}" collects b.
            if (items.containsKey(key)) {
                hashSet.add(key)
                startIndex = endIndex + 1
            }
        }
        return hashSet
    }

    fun render(context: Context, text: String): String {
        val stringBuilder = StringBuilder()
        val items = WidgetInfoItems.getInstance(context).itemsBySymbol
        // lastStatus marks the first character not yet copied to the output.
        var lastStatus = 0
        var startIndex = 0
        while (startIndex >= 0) {
            startIndex = text.indexOf("{", lastStatus)
            if (startIndex < 0)
                break
            if (lastStatus < startIndex) {
                stringBuilder.append(text.subSequence(lastStatus, startIndex))
            }
            startIndex += 1
            val endIndex = text.indexOf("}", startIndex)
            if (endIndex <= 0) {
                // 没有闭合的括号，剩余文本从 "{" 开始原样输出
                lastStatus = startIndex - 1
                break
            }
            val key = text.subSequence(startIndex, endIndex).toString()
            if (items.containsKey(key)) {
                lastStatus = endIndex + 1
                val item = items[key]
                stringBuilder.append(item?.value(context))
            }
            else {
                // For an unknown key, only its { is emitted and copying resumes after it. With b
                // known, "{a{b}" renders "{a" followed by b's value.
                stringBuilder.append(text.subSequence(startIndex - 1, startIndex))
                lastStatus = startIndex
            }
        }
        // Appends the text after the last placeholder, or from an unclosed { onward.
        if (lastStatus < text.length)
            stringBuilder.append(text.subSequence(lastStatus, text.length))
        return stringBuilder.toString()
    }

}
