/*
 * Joins several DisplayValue children into one value. symbol and value each map over the children
 * in array order and join the results with separator. displayName places the joined value into
 * displayNameTemp and highlights it. A child may itself be a splice, so joins can nest, and create
 * builds an instance from varargs.
 */
package app.model

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import java.util.Arrays
import me.sysavan.widgetx.R

data class SpliceVariableModel(
    val displayNameTemp: String,
    val separator: String,
    val children: Array<DisplayValue>,
) : DisplayValue {

    override fun symbol(prefix: String, suffix: String): String {
        // reduce needs at least one child; an empty array throws. For child symbols "{h}" and
        // "{m}" with separator ":", the result is "{h}:{m}".
        return children.map { it.symbol(prefix, suffix) }.reduce { acc, symbol ->
            acc + separator + symbol
        }
    }

    override fun value(context: Context): String {
        // This is the same join as symbol, so each part lines up with its symbol. Readings "9" and
        // "05" with ":" give "9:05".
        return children.map { it.value(context) }.reduce { acc, symbol -> acc + separator + symbol }
    }

    override fun displayName(context: Context): CharSequence {
        val value = value(context)
        val name = String.format(displayNameTemp, value)
        val spannableString = SpannableStringBuilder(name)
        // Only the first occurrence of the joined value is highlighted. If the template does not
        // contain it, start is -1 and setSpan throws.
        val start = name.indexOf(value)
        val end = start + value.length
        spannableString.setSpan(
            ForegroundColorSpan(context.resources.getColor(R.color.highlight)),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }

    // Equality only considers the separator and the children's contents
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SpliceVariableModel
        if (separator != other.separator) return false
        if (!Arrays.equals(children, other.children)) return false
        return true
    }

    /**
     * Leaves out displayNameTemp, as equals does, so equal models still get equal hashes.
     */
    override fun hashCode(): Int {
        var result = separator.hashCode()
        result = 31 * result + Arrays.hashCode(children)
        return result
    }

    companion object {
        fun create(
            displayNameTemp: String,
            separator: String,
            vararg children: DisplayValue
        ): SpliceVariableModel {
            // A vararg arrives as Array<out DisplayValue>. The cast only drops the out projection
            // so the array matches the constructor's invariant type.
            @Suppress("UNCHECKED_CAST")
            return SpliceVariableModel(displayNameTemp, separator, children as Array<DisplayValue>)
        }
    }
}
