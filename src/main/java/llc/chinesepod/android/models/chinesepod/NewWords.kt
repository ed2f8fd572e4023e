/*
 * Describes one word entry read from JSON. Gson sets each property from the key named in its
 * @SerializedName annotation. The three nested classes hold the objects inside the definition,
 * idioms and related arrays.
 */
package llc.chinesepod.android.models.chinesepod

import com.google.gson.annotations.SerializedName

data class NewWords(
    @SerializedName("audioUrl")
    val audioUrl: String,
    @SerializedName("compounds")
    val compounds: List<Any>,
    @SerializedName("definition")
    val definition: List<Definition>,
    @SerializedName("idioms")
    val idioms: List<Idiom>,
    @SerializedName("lessons")
    val lessons: List<Any>,
    @SerializedName("related")
    val related: List<Related>
) {
    /**
     * Gson fills fields by reflection, so a key missing from the JSON can leave null here even
     * though the types are non-null.
     */
    data class Definition(
        @SerializedName("definition")
        val definition: String,
        @SerializedName("pinyin")
        val pinyin: String,
        @SerializedName("simplified")
        val simplified: String,
        @SerializedName("traditional")
        val traditional: String
    )

    data class Idiom(
        @SerializedName("definition")
        val definition: String,
        @SerializedName("pinyin")
        val pinyin: String,
        @SerializedName("simplified")
        val simplified: String,
        @SerializedName("traditional")
        val traditional: String
    )

    data class Related(
        @SerializedName("definition")
        val definition: String,
        @SerializedName("pinyin")
        val pinyin: String,
        @SerializedName("simplified")
        val simplified: String,
        @SerializedName("traditional")
        val traditional: String
    )
}
