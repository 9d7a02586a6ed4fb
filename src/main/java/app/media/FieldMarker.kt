/*
 * Field annotation, kept at runtime so AnnotationFilter can detect it during Gson processing.
 */
package app.media

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class FieldMarker
