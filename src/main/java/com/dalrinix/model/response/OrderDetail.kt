/*
 * Holds an order as the API reports it: ids, description, status, payment type and four Amounts
 * for the total, captured, refunded and canceled sums. Gson fills it from JSON, and it is
 * parcelled so an information screen can return it.
 */
package com.dalrinix.model.response

import android.os.Parcel
import android.os.Parcelable

import com.dalrinix.model.Amount

import com.google.gson.annotations.SerializedName

/**
 * Each Amount is independent, and nothing here relates the captured, refunded or canceled sums to
 * the total.
 */
data class OrderDetail(
    @field:SerializedName("order_id") val orderId: String? = null,
    @field:SerializedName("order_reference_id") val orderReferenceId: String? = null,
    @field:SerializedName("description") val description: String? = null,
    @field:SerializedName("status") val status: String? = null,
    @field:SerializedName("payment_type") val paymentType: String? = null,
    @field:SerializedName("total_amount") val totalAmount: Amount? = null,
    @field:SerializedName("captured_amount") val capturedAmount: Amount? = null,
    @field:SerializedName("refunded_amount") val refundedAmount: Amount? = null,
    @field:SerializedName("canceled_amount") val canceledAmount: Amount? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderDetail> = object : Parcelable.Creator<OrderDetail> {
            override fun createFromParcel(source: Parcel): OrderDetail = OrderDetail(source)
            override fun newArray(size: Int): Array<OrderDetail?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads five strings and then four nullable Amounts in writeToParcel's order. The four Amounts
     * share one type, so swapping two of them would silently put, for example, the refunded sum in
     * capturedAmount.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readParcelable(Amount::class.java.classLoader),
        source.readParcelable(Amount::class.java.classLoader),
        source.readParcelable(Amount::class.java.classLoader),
        source.readParcelable(Amount::class.java.classLoader)
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(orderId)
        writeString(orderReferenceId)
        writeString(description)
        writeString(status)
        writeString(paymentType)
        writeParcelable(totalAmount, flags)
        writeParcelable(capturedAmount, flags)
        writeParcelable(refundedAmount, flags)
        writeParcelable(canceledAmount, flags)
    }
}
