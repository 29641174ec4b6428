/*
 * Holds the status and optional message of a payment flow, parcelled as an int followed by a
 * nullable string.
 */
package com.dalrinix

import android.os.Parcel
import android.os.Parcelable

/**
 * Status codes: 101 completed, 100 canceled, 102 failed; message says why.
 */
data class PaymentResult(
    val status: Int = 0,
    val message: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PaymentResult> = object : Parcelable.Creator<PaymentResult> {
            override fun createFromParcel(source: Parcel): PaymentResult = PaymentResult(source)
            override fun newArray(size: Int): Array<PaymentResult?> = arrayOfNulls(size)
        }
    }

    /**
     * Must read status and then message, matching writeToParcel; swapping the order on either side
     * would misread the parcel.
     */
    private constructor(source: Parcel) : this(source.readInt(), source.readString())

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(status)
        writeString(message)
    }
}
