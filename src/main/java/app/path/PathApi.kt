/*
 * Opt-in marker: using any declaration annotated with PathApi is a compile error unless the caller
 * explicitly opts in.
 */
package app.path

@Target(
	AnnotationTarget.CLASS, AnnotationTarget.ANNOTATION_CLASS,
	AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.FUNCTION,
	AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.TYPEALIAS
)
/**
 * Kept in class files for other modules, but not visible to reflection.
 */
@Retention(AnnotationRetention.BINARY)
@MustBeDocumented
@RequiresOptIn(level = RequiresOptIn.Level.ERROR)
@SinceKotlin("1.4")
annotation class PathApi
