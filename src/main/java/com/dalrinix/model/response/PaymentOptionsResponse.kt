/*
 * Holds the reply to a payment options request: a flag and a list of PaymentLabel entries. Gson
 * parses it, and it is parcelled as an int followed by a typed list.
 */
package com.dalrinix.model.response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PaymentOptionsResponse(
    @field:SerializedName("has_available_payment_options") val hasAvailablePaymentOptions: Boolean = false,
    @field:SerializedName("available_payment_labels") val availablePaymentLabels: List<PaymentLabel> = emptyList()
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PaymentOptionsResponse> = object : Parcelable.Creator<PaymentOptionsResponse> {
            override fun createFromParcel(source: Parcel): PaymentOptionsResponse = PaymentOptionsResponse(source)
            override fun newArray(size: Int): Array<PaymentOptionsResponse?> = arrayOfNulls(size)
        }
    }

    /**
     * Any non-zero int reads as true. The label list is rebuilt through PaymentLabel.CREATOR, and
     * because writeTypedList always receives the non-null list, the !! holds.
     */
    private constructor(source: Parcel) : this(
        source.readInt() != 0,
        source.createTypedArrayList(PaymentLabel.CREATOR)!!
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(if (hasAvailablePaymentOptions) 1 else 0)
        writeTypedList(availablePaymentLabels)
    }
}
