/*
 * Holds a mutable pair of license name and agreement text.
 */
package llc.chinesepod.android.models.chinesepod

class License(var name: String, var agreement : String) {}
