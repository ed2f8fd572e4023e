/*
 * Holds a Gson-mapped JSON payload: each constructor property is bound to the key named in its
 * SerializedName annotation, so renaming a property leaves the JSON key unchanged.
 */
package llc.chinesepod.android.models.chinesepod.main

import com.google.gson.annotations.SerializedName

data class Upgrade(@SerializedName("allowedCount")
val allowedCount: Int,
                   @SerializedName("canDismiss")
val canDismiss: Boolean,
                   @SerializedName("needsUpgrade")
val needsUpgrade: Boolean,
                   @SerializedName("prerollAdId")
val prerollAdId: List<String>,
                   @SerializedName("prerollAds")
val prerollAds: List<PrerollAd>,
                   @SerializedName("upgradeLink")
val upgradeLink: String,
                   @SerializedName("upgradePath")
val upgradePath: Int
                   ) {
    /**
     * Nested type that Gson builds for each element of the prerollAds list, using the same
     * key-per-annotation mapping.
     */
    data class PrerollAd(@SerializedName("hls")
                         val hls: String,
                         @SerializedName("length")
    val length: Int,
                         @SerializedName("title")
    val title: String,
                         @SerializedName("vimeo")
    val vimeo: String
    )
}
