package enums

import java.io.Serializable

import kotlin.collections.AbstractList

internal class EnumEntriesList<T : Enum<T>>(private val entries: Array<out T>) : AbstractList<T>(),
    EnumEntries<T>, Serializable {

    // An entry is contained only if it sits at its own ordinal
    override fun contains(element: T): Boolean {
        return entries.getOrNull(element.ordinal) == element
    }

    override fun get(index: Int): T {
        // Checked explicitly so the message reports both index and size.
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        // A constant of another enum with the same ordinal does not match and gives -1.
        return if (entries.getOrNull(ordinal) != element) -1 else ordinal
    }

    /**
     * Ordinals are unique, so first and last index coincide.
     */
    override fun lastIndexOf(element: T): Int {
        return indexOf(element)
    }

    override val size: Int get() = entries.size

    // Serialized through the enum class instead of the constants themselves
    private fun writeReplace(): Any = EnumEntriesSerialized(entries)
}
