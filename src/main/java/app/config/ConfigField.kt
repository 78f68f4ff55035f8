/*
 * An annotation kept at runtime that tags a parameter or field with a config key.
 */
package app.config

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class ConfigField(val key: String)
