/*
 * Refund request body with an optional comment and total amount, which Gson serializes under their
 * JSON keys and which Android components can pass around as a Parcelable.
 */
package com.dalrinix.model.request

import android.os.Parcel
import android.os.Parcelable

import com.dalrinix.model.Amount

import com.google.gson.annotations.SerializedName

data class PaymentRefund(
        @field:SerializedName("comment")
        val comment: String? = null,
        @field:SerializedName("total_amount")
        val totalAmount: Amount? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PaymentRefund> = object : Parcelable.Creator<PaymentRefund> {
            override fun createFromParcel(source: Parcel): PaymentRefund = PaymentRefund(source)
            override fun newArray(size: Int): Array<PaymentRefund?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads in the order writeToParcel writes: first the comment string, then an int marker where
     * 0 means no amount and nonzero means the Amount's own parcel data follows.
     */
    private constructor(source: Parcel) : this(
            source.readString(),
            source.readInt().takeIf { it != 0 }?.run { Amount.CREATOR.createFromParcel(source) }
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(comment)
        if (totalAmount == null) {
            writeInt(0)
        } else {
            writeInt(1)
            totalAmount.writeToParcel(this, flags)
        }
    }
}
