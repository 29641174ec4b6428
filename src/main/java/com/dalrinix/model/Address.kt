/*
 * Holds an address and contact name that Gson maps to and from snake_case JSON keys. It crosses
 * activity boundaries as a Parcel of eight nullable strings.
 */
package com.dalrinix.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Address(
    @field:SerializedName("first_name") val firstName: String? = null,
    @field:SerializedName("last_name") val lastName: String? = null,
    @field:SerializedName("phone_number") val phoneNumber: String? = null,
    @field:SerializedName("line1") val addressLine1: String? = null,
    @field:SerializedName("line2") val addressLine2: String? = null,
    @field:SerializedName("country_code") val country: String? = null,
    @field:SerializedName("region") val region: String? = null,
    @field:SerializedName("city") val city: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Address> = object : Parcelable.Creator<Address> {
            override fun createFromParcel(source: Parcel): Address = Address(source)
            override fun newArray(size: Int): Array<Address?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads the eight strings in the exact order writeToParcel writes them. All eight share one
     * type, so a reordering on either side would silently shift values into the wrong fields
     * instead of failing.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(firstName)
        writeString(lastName)
        writeString(phoneNumber)
        writeString(addressLine1)
        writeString(addressLine2)
        writeString(country)
        writeString(region)
        writeString(city)
    }
}
