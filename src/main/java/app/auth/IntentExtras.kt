/*
 * Provides a property delegate that reads a string extra from the owning Activity's intent.
 */
package app.auth

import android.app.Activity
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun intentExtra(key: String): ReadOnlyProperty<Activity, String> =
    object : ReadOnlyProperty<Activity, String> {
        private var value: String? = null
        override fun getValue(thisRef: Activity, property: KProperty<*>): String {
            // The extra is cached once found, but a missing extra leaves value null, so the lookup
            // repeats on each access.
            if (value == null) value = thisRef.intent.getStringExtra(key)
            // A missing extra yields an empty string.
            return value ?: ""
        }
    }
