package llc.chinesepod.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Holds the string resource ids of a help tip's title and body and the drawable id of its screenshot
 */
data class HelpItem(val title: Int, val body: Int, val screenshot: Int) : Parcelable {

  /**
   * Reads title, body and screenshot in the order writeToParcel writes them.
   */
  constructor(parcel: Parcel) : this(
      parcel.readInt(),
      parcel.readInt(),
      parcel.readInt()) {
  }

  /**
   * Field order must match the Parcel constructor, or values land in the wrong fields.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(title)
    parcel.writeInt(body)
    parcel.writeInt(screenshot)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<HelpItem> = object : Parcelable.Creator<HelpItem> {
      override fun createFromParcel(parcel: Parcel): HelpItem {
        return HelpItem(parcel)
      }

      override fun newArray(size: Int): Array<HelpItem?> {
        return arrayOfNulls(size)
      }
    }
  }
}
