/*
 * Describes a sales time with a name, commission and multiplier, and can pass between Android
 * components as a Parcelable.
 */
package com.synerel.two_d_admin

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * id defaults to a new random UUID for each constructed instance, while a copy read from a parcel
 * keeps the id it was written with.
 */
data class SalesTime(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val commission: Double,
    val multiplier: Int
): Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them: id, name, commission,
     * multiplier. Changing one side without the other mixes up the values.
     */
    class Creator : Parcelable.Creator<SalesTime> {
        override fun createFromParcel(parcel: Parcel) = SalesTime(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readDouble(),
            parcel.readInt()
        )

        override fun newArray(size: Int): Array<SalesTime?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SalesTime> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeDouble(commission)
        parcel.writeInt(multiplier)
    }

}
