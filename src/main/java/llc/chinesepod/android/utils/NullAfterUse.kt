/*
 * Property delegate that can be read once: each read returns the stored value and resets it to
 * null.
 */
package llc.chinesepod.android.utils

import kotlin.reflect.KProperty

class NullAfterUse<T> {
    var _t: T? = null

    operator fun getValue(thisRef: Any?, prop: KProperty<*>): T? {
        val temp = _t
        _t = null
        return temp
    }

    operator fun setValue(thisRef: Any?, prop: KProperty<*>, value: T?) {
        _t = value
    }
}
