/*
 * Describes one variable by its symbol and a function that reads its current value from a Context.
 * value formats that reading with formatter. displayName puts the formatted reading into
 * displayNameTemp and colours it with the highlight colour. Each call runs valueGetter again, so
 * every call reads a fresh value.
 */
package app.model

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import java.util.Arrays
import me.sysavan.widgetx.R

data class SimpleVariableModel(
    val displayNameTemp: String,
    val symbol: String,
    val updateAction: Array<String>,
    val type: Int,
    val formatter: String,
    val valueGetter: (Context) -> Any,
) : DisplayValue {

    /**
     * For symbol "cpu" with prefix "{" and suffix "}", this returns "{cpu}".
     */
    override fun symbol(prefix: String, suffix: String): String {
        return prefix + symbol + suffix
    }

    override fun displayName(context: Context): CharSequence {
        val value = String.format(formatter, valueGetter(context))
        val name = String.format(displayNameTemp, value)
        val spannableString = SpannableStringBuilder(name)
        // This finds the first occurrence of the formatted value. For formatter "%d%%", a reading
        // of 42 and template "Battery %s", name is "Battery 42%", start is 8 and end is 11. The
        // template's output must contain value; otherwise start is -1 and setSpan throws.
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

    override fun value(context: Context): String {
        return String.format(formatter, valueGetter(context))
    }

    // Compares updateAction by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SimpleVariableModel
        if (displayNameTemp != other.displayNameTemp) return false
        if (symbol != other.symbol) return false
        if (!Arrays.equals(updateAction, other.updateAction)) return false
        if (type != other.type) return false
        if (formatter != other.formatter) return false
        // Function values are compared with their own equals, which for ordinary lambdas is
        // identity. Two models built with separate lambdas are therefore unequal, even if the
        // lambdas have the same body.
        if (valueGetter != other.valueGetter) return false
        return true
    }

    /**
     * Uses the same fields as equals, hashing the array by content, so equal models hash alike.
     */
    override fun hashCode(): Int {
        var result = displayNameTemp.hashCode()
        result = 31 * result + symbol.hashCode()
        result = 31 * result + Arrays.hashCode(updateAction)
        result = 31 * result + type
        result = 31 * result + formatter.hashCode()
        result = 31 * result + valueGetter.hashCode()
        return result
    }
}
