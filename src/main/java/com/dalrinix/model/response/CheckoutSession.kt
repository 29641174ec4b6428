/*
 * Holds the reply to creating a checkout session: the order and checkout ids, a checkout URL and a
 * status. Gson maps it from JSON, and it is parcelled as four nullable strings.
 */
package com.dalrinix.model.response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CheckoutSession(
    @field:SerializedName("order_id") val orderId: String? = null,
    @field:SerializedName("checkout_id") val checkoutId: String? = null,
    @field:SerializedName("checkout_url") val checkoutUrl: String? = null,
    @field:SerializedName("status") val status: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CheckoutSession> = object : Parcelable.Creator<CheckoutSession> {
            override fun createFromParcel(source: Parcel): CheckoutSession = CheckoutSession(source)
            override fun newArray(size: Int): Array<CheckoutSession?> = arrayOfNulls(size)
        }
    }

    /**
     * All four values are strings, so only a matching read and write order keeps checkoutUrl from
     * being swapped with another field without any error.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(orderId)
        writeString(checkoutId)
        writeString(checkoutUrl)
        writeString(status)
    }
}
