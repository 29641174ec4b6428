/*
 * Holds four nullable strings named success, failure, cancel and notification. Gson maps them from
 * JSON keys of the same names, and they are parcelled as four strings.
 */
package com.dalrinix.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MerchantUrl(
    @field:SerializedName("success") val success: String? = null,
    @field:SerializedName("failure") val failure: String? = null,
    @field:SerializedName("cancel") val cancel: String? = null,
    @field:SerializedName("notification") val notification: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MerchantUrl> = object : Parcelable.Creator<MerchantUrl> {
            override fun createFromParcel(source: Parcel): MerchantUrl = MerchantUrl(source)
            override fun newArray(size: Int): Array<MerchantUrl?> = arrayOfNulls(size)
        }
    }

    /**
     * All four values are strings, so the reads must follow writeToParcel's order exactly; a swap
     * would exchange values without raising any error.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(success)
        writeString(failure)
        writeString(cancel)
        writeString(notification)
    }
}
