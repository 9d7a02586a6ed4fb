package app.media

import app.filter.MemberFilter
import app.filter.MemberInfo

class AnnotationFilter : MemberFilter {
    override fun matches(member: MemberInfo?): Boolean {
        // A null member or a null annotation list counts as no match.
        return member?.annotations?.any { it is FieldMarker } ?: false
    }

    override fun matchesClass(clazz: Class<*>?): Boolean {
        return false
    }
}
