/*
 * Holds the reply to a refund request: the refund and order ids, a status, a comment and the
 * refunded amount. Gson maps it from JSON, and it is parcelled so InformationActivity can return
 * it under RESPONSE.
 */
package com.dalrinix.model.response

import android.os.Parcel
import android.os.Parcelable

import com.dalrinix.model.Amount

import com.google.gson.annotations.SerializedName

data class RefundsResponse(
    @field:SerializedName("refund_id") val refundId: String? = null,
    @field:SerializedName("order_id") val orderId: String? = null,
    @field:SerializedName("status") val status: String? = null,
    @field:SerializedName("comment") val comment: String? = null,
    @field:SerializedName("refunded_amount") val refundedAmount: Amount? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RefundsResponse> = object : Parcelable.Creator<RefundsResponse> {
            override fun createFromParcel(source: Parcel): RefundsResponse = RefundsResponse(source)
            override fun newArray(size: Int): Array<RefundsResponse?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads four strings in writeToParcel's order, refundId first and comment last, then the
     * nullable Amount. Reordering any string on one side would mix up the values without an error.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readParcelable(Amount::class.java.classLoader)
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(refundId)
        writeString(orderId)
        writeString(status)
        writeString(comment)
        writeParcelable(refundedAmount, flags)
    }
}
