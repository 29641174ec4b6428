/*
 * Holds the reply to updating an order reference: the order id, the reference id and a status.
 * Gson maps it from JSON, and it is parcelled as three nullable strings.
 */
package com.dalrinix.model.response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class OrderReferenceResponse(
    @field:SerializedName("order_id") val orderId: String? = null,
    @field:SerializedName("order_reference_id") val orderReferenceId: String? = null,
    @field:SerializedName("status") val status: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderReferenceResponse> = object : Parcelable.Creator<OrderReferenceResponse> {
            override fun createFromParcel(source: Parcel): OrderReferenceResponse = OrderReferenceResponse(source)
            override fun newArray(size: Int): Array<OrderReferenceResponse?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads orderId, orderReferenceId and status in the order writeToParcel writes them. All three
     * are strings, so a mismatch would not fail but would mix them up.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(orderId)
        writeString(orderReferenceId)
        writeString(status)
    }
}
