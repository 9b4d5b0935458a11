/*
 * Wraps a serial descriptor to mark it nullable: it appends "?" to the wrapped serial name,
 * reports isNullable as true and passes every other query to the wrapped descriptor. Equality and
 * hash depend only on the wrapped descriptor.
 */
package serial.primitive

import app.iterators.SerialDescriptor
import app.iterators.SerialKind

internal class NullableDescriptor(
        private val original: SerialDescriptor
) : SerialDescriptor, NamedElements {
    /**
     * For example, "kotlin.String" becomes "kotlin.String?".
     */
    override val serialName: String = original.serialName + "?"

    // 元の記述子が名前を持っていればそれを使い、なければ要素名を集める
    override val elementNames: Set<String> =
        if (original is NamedElements) {
            original.elementNames
        } else {
            // Built once at construction; duplicate element names collapse, so the set can be
            // smaller than elementsCount.
            HashSet<String>(original.elementsCount).apply {
                for (i in 0 until original.elementsCount) {
                    add(original.getElementName(i))
                }
            }
        }

    override val isNullable: Boolean = true

    override fun getElementIndex(name: String): Int = original.getElementIndex(name)

    override val kind: SerialKind get() = original.kind

    override val elementsCount: Int get() = original.elementsCount

    override fun getElementName(index: Int): String = original.getElementName(index)

    override fun getElementAnnotations(index: Int): List<Annotation> = original.getElementAnnotations(index)

    override fun getElementDescriptor(index: Int): SerialDescriptor = original.getElementDescriptor(index)

    override fun isElementOptional(index: Int): Boolean = original.isElementOptional(index)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NullableDescriptor) return false
        if (original != other.original) return false
        return true
    }

    override val isInline: Boolean
        get() = original.isInline
    override val annotations: List<Annotation>
        get() = original.annotations

    override fun hashCode(): Int {
        // Multiplying by 31 keeps the hash apart from the wrapped one's unless it is 0; a wrapped
        // hash of 7 gives 217.
        return original.hashCode() * 31
    }

    /**
     * Uses the wrapped descriptor's toString rather than its serialName.
     */
    override fun toString() = "$original?"
}
