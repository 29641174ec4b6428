/*
 * Holds the result of authorising an order: the order id, a status string, the payment type and
 * the total amount. Gson parses it, and InformationActivity returns it under
 * InformationResultParser's RESPONSE key as a parcel.
 */
package com.dalrinix.model.response

import android.os.Parcel
import android.os.Parcelable

import com.dalrinix.model.Amount

import com.google.gson.annotations.SerializedName

data class AuthoriseOrder(
    @field:SerializedName("order_id") val orderId: String? = null,
    @field:SerializedName("status") val status: String? = null,
    @field:SerializedName("payment_type") val paymentType: String? = null,
    @field:SerializedName("total_amount") val totalAmount: Amount? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AuthoriseOrder> = object : Parcelable.Creator<AuthoriseOrder> {
            override fun createFromParcel(source: Parcel): AuthoriseOrder = AuthoriseOrder(source)
            override fun newArray(size: Int): Array<AuthoriseOrder?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads three strings and then a nullable Amount in writeToParcel's order, so a null
     * totalAmount round-trips as null.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readParcelable(Amount::class.java.classLoader)
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(orderId)
        writeString(status)
        writeString(paymentType)
        writeParcelable(totalAmount, flags)
    }
}
