/*
 * Holds a named discount with its Amount. The Amount is nested as a parcelable, so its own
 * writeToParcel and CREATOR handle the inner fields.
 */
package com.dalrinix.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Discount(
    @field:SerializedName("name") val name: String? = null,
    @field:SerializedName("amount") val amount: Amount? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Discount> = object : Parcelable.Creator<Discount> {
            override fun createFromParcel(source: Parcel): Discount = Discount(source)
            override fun newArray(size: Int): Array<Discount?> = arrayOfNulls(size)
        }
    }

    /**
     * readParcelable uses Amount's class loader to find its CREATOR. It returns null when
     * writeParcelable wrote a null amount.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readParcelable(Amount::class.java.classLoader)
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeParcelable(amount, flags)
    }
}
