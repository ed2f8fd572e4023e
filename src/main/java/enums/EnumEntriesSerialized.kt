/*
 * Serializes an enum entries list as just its element class, then rebuilds the list from that
 * class's constants when read.
 */
package enums

import java.io.Serializable

class EnumEntriesSerialized<E : Enum<E>>(entries: Array<out E>) : Serializable {
    @Suppress("UNCHECKED_CAST")
    private val c: Class<E> = entries.javaClass.componentType!! as Class<E>

    private fun readResolve(): Any {
        return enumEntriesOf(c.enumConstants)
    }

    companion object {
        private const val serialVersionUID: Long = 0
    }
}
