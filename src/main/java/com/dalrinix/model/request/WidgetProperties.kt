/*
 * Widget settings (language, country, public key and a Double amount), which Gson serializes under
 * their JSON keys and which are parceled as three strings followed by one double.
 */
package com.dalrinix.model.request

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class WidgetProperties(
        @field:SerializedName("language")
        val language: String = "",
        @field:SerializedName("country")
        val country: String = "",
        @field:SerializedName("publicKey")
        val publicKey: String = "",
        @field:SerializedName("amount")
        val amount: Double = 0.0
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WidgetProperties> = object : Parcelable.Creator<WidgetProperties> {
            override fun createFromParcel(source: Parcel): WidgetProperties = WidgetProperties(source)
            override fun newArray(size: Int): Array<WidgetProperties?> = arrayOfNulls(size)
        }
    }
    /**
     * The !! checks hold for parcels made by writeToParcel, because these properties can't be
     * null. The read order must match the write order in writeToParcel.
     */
    private constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readDouble()
    )
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(language)
        writeString(country)
        writeString(publicKey)
        writeDouble(amount)
    }
}
