/*
 * Holds one payment label: its payment type, an instalment int and an instalmentAmount. Gson
 * parses it, and it is parcelled as an element of PaymentOptionsResponse's typed list.
 */
package com.dalrinix.model.response

import android.os.Parcel
import android.os.Parcelable

import com.dalrinix.model.Amount

import com.google.gson.annotations.SerializedName

data class PaymentLabel(
    @field:SerializedName("payment_type") val paymentType: String? = null,
    @field:SerializedName("instalment") val instalment: Int = 0,
    @field:SerializedName("instalment_amount") val instalmentAmount: Amount? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PaymentLabel> = object : Parcelable.Creator<PaymentLabel> {
            override fun createFromParcel(source: Parcel): PaymentLabel = PaymentLabel(source)
            override fun newArray(size: Int): Array<PaymentLabel?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads the string, the int instalment and the nullable Amount in writeToParcel's order;
     * instalment is a plain int whose default is 0.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readInt(),
        source.readParcelable(Amount::class.java.classLoader)
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(paymentType)
        writeInt(instalment)
        writeParcelable(instalmentAmount, flags)
    }
}
