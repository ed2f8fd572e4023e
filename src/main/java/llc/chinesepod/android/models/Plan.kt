/*
 * Holds a plan's rank, sku, title, duration, price, two action/message pairs and its detail rows,
 * and flattens them into a Parcel. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, because a Parcel is read by position.
 */
package llc.chinesepod.android.models

import android.os.Parcel
import android.os.Parcelable

data class Plan(val rank: Int, val sku: String, val title: String, val duration: PlanDuration, var price: String,
                var action: PlanAction = PlanAction.SUBSCRIBE, var message: String = "",
                var actionSecondary: PlanActionSecondary = PlanActionSecondary.NONE, var messageSecondary: String = "",
                val details: List<PlanDetail> = getPlanDetailList()) : Parcelable {
  /**
   * Enums come back by ordinal: for example, a stored action ordinal of 0 reads back as
   * PlanAction.values()[0], and an ordinal outside the range throws.
   */
  constructor(source: Parcel) : this(
          source.readInt(),
          source.readString().toString(),
          source.readString().toString(),
          PlanDuration.values()[source.readInt()],
          source.readString().toString(),
          PlanAction.values()[source.readInt()],
          source.readString().toString(),
          PlanActionSecondary.values()[source.readInt()],
          source.readString().toString(),
          source.createTypedArrayList(PlanDetail.CREATOR)!!
  )

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    with(dest) {
      writeInt(rank)
      writeString(sku)
      writeString(title)
      writeInt(duration.ordinal)
      writeString(price)
      writeInt(action.ordinal)
      writeString(message)
      writeInt(actionSecondary.ordinal)
      writeString(messageSecondary)
      // Details are written as a typed list and rebuilt on read through PlanDetail.CREATOR.
      writeTypedList(details)
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Plan> = object : Parcelable.Creator<Plan> {
      override fun createFromParcel(source: Parcel): Plan = Plan(source)
      override fun newArray(size: Int): Array<Plan?> = arrayOfNulls(size)
    }
  }
}
