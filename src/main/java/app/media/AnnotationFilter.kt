/*
 * Gson exclusion strategy that skips any field annotated with FieldMarker; it never skips a whole
 * class.
 */
package app.media

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

class AnnotationFilter : ExclusionStrategy {
    override fun shouldSkipField(member: FieldAttributes?): Boolean {
        return member?.annotations?.any { it is FieldMarker } ?: false
    }

    override fun shouldSkipClass(clazz: Class<*>?): Boolean {
        return false
    }
}
