/*
 * Shipping details (shipped-at value, shipping company, tracking number and tracking URL), which
 * Gson serializes under their JSON keys and which Android components can pass around as a
 * Parcelable of four strings, written and read in one fixed order.
 */
package com.dalrinix.model.request

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ShippingInfo(
    @field:SerializedName("shipped_at") private val shippedAt: String? = "",
    @field:SerializedName("shipping_company") private val shippingCompany: String? = "",
    @field:SerializedName("tracking_number") private val trackingNumber: String? = "",
    @field:SerializedName("tracking_url") private val trackingUrl: String? = "") : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShippingInfo> = object : Parcelable.Creator<ShippingInfo> {
            override fun createFromParcel(source: Parcel): ShippingInfo = ShippingInfo(source)
            override fun newArray(size: Int): Array<ShippingInfo?> = arrayOfNulls(size)
        }
    }

    /**
     * Passes each string straight through, so a null written by writeToParcel comes back as null,
     * not the empty default.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(shippedAt)
        writeString(shippingCompany)
        writeString(trackingNumber)
        writeString(trackingUrl)
    }
}
