package llc.chinesepod.android.models.chinesepod

/**
 * Matches only upper-case input: "DEAR NORA" gives 8, but "Dear Nora" gives null. Keep the entries
 * in step with getShowString.
 */
fun String.getShowInt(): Int? = when(this) {
    "Qing Wen".toUpperCase() -> 10
    "Movie Madness".toUpperCase() -> 7
    "The Pinyin Program".toUpperCase() -> 18
    "Shanghainese".toUpperCase() -> 24
    "Dear Nora".toUpperCase() -> 8
    "What's the Story".toUpperCase() -> 12
    "Poems with Theo".toUpperCase() -> 14
    "The Menu Stealer".toUpperCase() -> 17
    "The Lina Hart Show".toUpperCase() -> 20
    "How to Use ChinesePod".toUpperCase() -> 25
    "Beijing Standard Time".toUpperCase() -> 26
    "KTV Time".toUpperCase() -> 113
    "Pre-Intermediate".toUpperCase() -> 117
    else -> null
}

/**
 * Inverse of getShowInt. It returns the mixed-case title, and unknown ids give null.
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
