package enums

/**
 * Returns an [EnumEntries] list backed by the given enum constants.
 */
public fun <E : Enum<E>> enumEntriesOf(entries: Array<E>): EnumEntries<E> {
    // The array is wrapped without copying, so it must not be modified afterwards.
    return EnumEntriesList(entries)
}
