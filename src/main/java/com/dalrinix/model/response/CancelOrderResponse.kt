/*
 * Holds the reply to a cancel request: the cancel and order ids, a status and the canceled amount.
 * Gson maps it from JSON, and it is parcelled so InformationActivity can return it under RESPONSE.
 */
package com.dalrinix.model.response

import android.os.Parcel
import android.os.Parcelable

import com.dalrinix.model.Amount

import com.google.gson.annotations.SerializedName

data class CancelOrderResponse(
    @field:SerializedName("cancel_id") val cancelId: String? = null,
    @field:SerializedName("order_id") val orderId: String? = null,
    @field:SerializedName("status") val status: String? = null,
    @field:SerializedName("canceled_amount") val canceledAmount: Amount? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CancelOrderResponse> = object : Parcelable.Creator<CancelOrderResponse> {
            override fun createFromParcel(source: Parcel): CancelOrderResponse = CancelOrderResponse(source)
            override fun newArray(size: Int): Array<CancelOrderResponse?> = arrayOfNulls(size)
        }
    }

    /**
     * The three strings come back in writeToParcel's order, with cancelId first. canceledAmount is
     * read through Amount's class loader and may be null.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readParcelable(Amount::class.java.classLoader)
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(cancelId)
        writeString(orderId)
        writeString(status)
        writeParcelable(canceledAmount, flags)
    }
}
