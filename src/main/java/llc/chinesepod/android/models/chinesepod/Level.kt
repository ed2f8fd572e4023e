/*
 * Lists the library difficulty filters. Each entry supplies its own API string, API integer,
 * display title, database string and string resource. Callers pick whichever form their
 * destination needs, so one Level value names the same filter in requests, storage and the UI.
 */
package llc.chinesepod.android.models.chinesepod

import llc.chinesepod.android.R

enum class Level {
    ALL {
        // A null API string and an id of 0 mean no level restriction, while the database form for
        // this case is "Any".
        override fun getApiString() = null
        override fun getApiInt() = 0
        override fun getTitleString() = "All"
        override fun getDbString() = "Any"

        override val titleRes: Int = R.string.library_all
    },
    NEWBIE {
        override fun getApiString() = "Newbie"
        override fun getApiInt() = 34
        override fun getTitleString() = "Newbie"
        override fun getDbString() = "Newbie"

        override val titleRes: Int = R.string.library_newbie
    },
    ELEMENTARY {
        override fun getApiString() = "Elementary"
        override fun getApiInt() = 35
        override fun getTitleString() = "Elementary"
        override fun getDbString() = "Elementary"

        override val titleRes: Int = R.string.library_elementary
    },
    PRE_INTERMEDIATE {
        // Lowercase with a plus in place of the space, unlike UPPER_INTERMEDIATE, whose API string
        // keeps a plain space.
        override fun getApiString() = "pre+intermediate"
        // Breaks the 34 to 39 run that the other levels use, so ids cannot be worked out from
        // declaration order.
        override fun getApiInt() = 180
        override fun getTitleString() = "Pre Intermediate"
        override fun getDbString() = "Pre Intermediate"

        override val titleRes: Int = R.string.library_pre_intermediate
    },
    INTERMEDIATE {
        override fun getApiString() = "Intermediate"
        override fun getApiInt() = 36
        override fun getTitleString() = "Intermediate"
        override fun getDbString() = "Intermediate"

        override val titleRes: Int = R.string.library_intermediate
    },
    UPPER_INTERMEDIATE {
        override fun getApiString() = "Upper Intermediate"
        override fun getApiInt() = 37
        override fun getTitleString() = "Upper Intermediate"
        override fun getDbString() = "Upper Intermediate"

        override val titleRes: Int = R.string.library_upper_intermediate
    },
    ADVANCED {
        override fun getApiString() = "Advanced"
        override fun getApiInt() = 38
        override fun getTitleString() = "Advanced"
        override fun getDbString() = "Advanced"

        override val titleRes: Int = R.string.library_advanced
    },
    MEDIA {
        override fun getApiString() = "Media"
        // Its own id: 38 is ADVANCED's, so a Media filter asked for Advanced courses.
        override fun getApiInt() = 39
        override fun getTitleString() = "Media"
        override fun getDbString() = "Media"

        override val titleRes: Int = R.string.library_media
    };

    /**
     * Plain English title; titleRes points to the localizable resource for the same level.
     */
    abstract fun getTitleString(): String

    /**
     * Only ALL returns null here, so callers must handle null as "send no level".
     */
    abstract fun getApiString(): String?

    abstract fun getApiInt(): Int

    abstract fun getDbString(): String

    /**
     * String resource id that the UI uses for this level's label.
     */
    abstract val titleRes: Int
}
