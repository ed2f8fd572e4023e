package llc.chinesepod.android.utils

import kotlin.reflect.KProperty

/**
 * Holds the value of a delegate. The getter returns the value and clears it so that subsequent calls will return null.
 */
class ValueHolder<T> {
    private var value : T? = null

    operator fun getValue(thisRef: Any?, prop: KProperty<*>): T?
    {
        val result = value
        value = null
        return result
    }

    /**
     * A set overwrites any unread value, and setting null discards it.
     */
    operator fun setValue(thisRef: Any?, prop: KProperty<*>, value: T?) {
        this.value = value
    }
}
