/*
 * Holds one plan detail row's title, info and inclusion flag, written to a Parcel in the same
 * order the Parcel constructor reads them back.
 */
package llc.chinesepod.android.models

import android.os.Parcel
import android.os.Parcelable

data class PlanDetail(val title: String, val info: String, var included: Boolean = false) : Parcelable {
  constructor(source: Parcel) : this(
          source.readString().toString(),
          source.readString().toString(),
          1 == source.readInt()
  )

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    with(dest) {
      writeString(title)
      writeString(info)
      // The Boolean is stored as an Int, 1 for true and 0 for false, and on read only 1 counts as
      // true.
      writeInt((if (included) 1 else 0))
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<PlanDetail> = object : Parcelable.Creator<PlanDetail> {
      override fun createFromParcel(source: Parcel): PlanDetail = PlanDetail(source)
      override fun newArray(size: Int): Array<PlanDetail?> = arrayOfNulls(size)
    }
  }
}
