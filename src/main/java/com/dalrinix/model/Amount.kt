/*
 * Holds a sum and its currency code, which Gson parses from JSON and which is parcelled as a
 * double and then a nullable string.
 */
package com.dalrinix.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Amount(
    @field:SerializedName("amount") val amount: Double = 0.0,
    @field:SerializedName("currency") val currency: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Amount> = object : Parcelable.Creator<Amount> {
            override fun createFromParcel(source: Parcel): Amount = Amount(source)
            override fun newArray(size: Int): Array<Amount?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads the double before the currency, matching the order that writeToParcel uses.
     */
    private constructor(source: Parcel) : this(source.readDouble(), source.readString())

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeDouble(amount)
        writeString(currency)
    }
}
