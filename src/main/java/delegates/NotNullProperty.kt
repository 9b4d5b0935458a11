/*
 * Acts as a property delegate that holds a nullable Float. Reading through it returns the stored
 * value, or throws IllegalStateException naming the property while the value is unset.
 */
package delegates

import kotlin.reflect.KProperty

class NotNullProperty {
    var value: Float? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): Float {
        return value
            ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")
    }

    override fun toString(): String =
        "NotNullProperty(${if (value != null) "value=$value" else "value not initialized yet"})"
}
