/*
 * Converts between show names and integer codes in both directions, giving null for any name or
 * code that is not listed.
 */
package llc.chinesepod.android.models.chinesepod

/**
 * Matches only an already uppercased receiver, because every branch compares against an uppercased
 * name: "DEAR NORA" gives 8, but "Dear Nora" gives null.
 */
fun String.getShowInt(): Int? = when(this) {
    "Qing Wen".uppercase() -> 10
    "Movie Madness".uppercase() -> 7
    "The Pinyin Program".uppercase() -> 18
    "Shanghainese".uppercase() -> 24
    "Dear Nora".uppercase() -> 8
    "What's the Story".uppercase() -> 12
    "Poems with Theo".uppercase() -> 14
    "The Menu Stealer".uppercase() -> 17
    "The Lina Hart Show".uppercase() -> 20
    "How to Use ChinesePod".uppercase() -> 25
    "Beijing Standard Time".uppercase() -> 26
    "KTV Time".uppercase() -> 113
    "Pre-Intermediate".uppercase() -> 117
    else -> null
}

/**
 * Returns mixed-case names, so passing a result back to getShowInt needs uppercase() first to
 * recover the same code.
 */
fun getShowString(int: Int): String? = when(int) {
    7 -> "Movie Madness"
    8 -> "Dear Nora"
    10 -> "Qing Wen"
    12 -> "What's the Story"
    14 -> "Poems with Theo"
    20 -> "The Lina Hart Show"
    113 -> "KTV Time"
    117 -> "Pre-Intermediate"
    17 -> "The Menu Stealer"
    18 -> "The Pinyin Program"
    24 -> "Shanghainese"
    25 -> "How to Use ChinesePod"
    26 -> "Beijing Standard Time"
    else -> null
}
