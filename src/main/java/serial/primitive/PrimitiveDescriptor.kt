/*
 * Describes a primitive type by its serial name and kind only. It reports zero elements, is never
 * nullable or inline, and has no annotations. Every element query throws IllegalStateException, so
 * callers must check elementsCount first. Two descriptors are equal when both name and kind match.
 */
package serial.primitive

import app.iterators.PrimitiveKind
import app.iterators.SerialDescriptor

/**
 * Descriptor for primitive serializer
 */
internal class PrimitiveDescriptor(override val serialName: String, override val kind: PrimitiveKind) : SerialDescriptor {

    override val isNullable: Boolean get() = false

    /**
     * Throws even for a name that could never match, rather than returning an unknown-index value.
     */
    override fun getElementIndex(name: String): Int =
        throw IllegalStateException("Primitive descriptor does not have elements")

    /**
     * Zero elements means loops bounded by this count never reach the throwing accessors.
     */
    override val elementsCount: Int get() = 0

    override fun getElementName(index: Int): String =
        throw IllegalStateException("Primitive descriptor does not have elements")

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrimitiveDescriptor) return false
        return serialName == other.serialName && kind == other.kind
    }

    /**
     * Combines the same two fields that equals compares, so equal descriptors hash alike.
     */
    override fun hashCode(): Int = serialName.hashCode() + 31 * kind.hashCode()
    override fun toString(): String = "PrimitiveDescriptor($serialName)"

    override val isInline: Boolean get() = false

    override fun getElementAnnotations(index: Int): List<Annotation> {
        error("Primitive descriptor does not have elements")
    }

    override fun getElementDescriptor(index: Int): SerialDescriptor {
        error("Primitive descriptor does not have elements")
    }

    override fun isElementOptional(index: Int): Boolean {
        error("Primitive descriptor does not have elements")
    }

    override val annotations: List<Annotation>
        get() = emptyList()
}
