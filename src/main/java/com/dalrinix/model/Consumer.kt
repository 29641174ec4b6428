/*
 * Holds a buyer's contact details and a subscription flag. Gson maps it to JSON, and it is
 * parcelled as four nullable strings followed by an int.
 */
package com.dalrinix.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Consumer(
    @field:SerializedName("first_name") val firstName: String? = null,
    @field:SerializedName("last_name") val lastName: String? = null,
    @field:SerializedName("phone_number") val phoneNumber: String? = null,
    @field:SerializedName("email") val email: String? = null,
    @field:SerializedName("subscribed") val subscribed: Boolean = false
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Consumer> = object : Parcelable.Creator<Consumer> {
            override fun createFromParcel(source: Parcel): Consumer = Consumer(source)
            override fun newArray(size: Int): Array<Consumer?> = arrayOfNulls(size)
        }
    }

    /**
     * The strings are read in the order they are written. The flag comes back true for any
     * non-zero int, which matches writeToParcel's encoding of 1 or 0.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readInt() != 0
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(firstName)
        writeString(lastName)
        writeString(phoneNumber)
        writeString(email)
        // The subscribed flag travels as 1 for true and 0 for false.
        writeInt(if (subscribed) 1 else 0)
    }
}
