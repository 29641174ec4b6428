/*
 * Request body with country, order value, phone number and VIP flag, which Gson serializes under
 * their JSON keys and which Android components can pass around as a Parcelable. writeToParcel and
 * the private Parcel constructor must handle the fields in the same order. An int marker comes
 * before each nullable value that is not a string.
 */
package com.dalrinix.model.request

import android.os.Parcel
import android.os.Parcelable

import com.dalrinix.model.Amount

import com.google.gson.annotations.SerializedName

data class PaymentOptionsRequest(
        @field:SerializedName("country")
        val country: String? = null,
        @field:SerializedName("order_value")
        val orderValue: Amount? = null,
        @field:SerializedName("phone_number")
        private val phoneNumber: String? = null,
        @field:SerializedName("is_vip")
        private val isVip: Boolean? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PaymentOptionsRequest> = object : Parcelable.Creator<PaymentOptionsRequest> {
            override fun createFromParcel(source: Parcel): PaymentOptionsRequest = PaymentOptionsRequest(source)
            override fun newArray(size: Int): Array<PaymentOptionsRequest?> = arrayOfNulls(size)
        }
    }

    /**
     * A marker of 0 means null, and any other marker means a value follows: the Amount is read
     * through its own CREATOR, and isVip is read as an int where nonzero means true.
     */
    private constructor(source: Parcel) : this(
            source.readString(),
            source.readInt().takeIf { it != 0 }?.run { Amount.CREATOR.createFromParcel(source) },
            source.readString(),
            source.readInt().takeIf { it != 0 }?.let { source.readInt() != 0 }
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(country)
        if (orderValue == null) {
            writeInt(0)
        } else {
            writeInt(1)
            orderValue.writeToParcel(this, flags)
        }
        writeString(phoneNumber)
        if (isVip == null) {
            writeInt(0)
        } else {
            writeInt(1)
            // The second int holds the flag itself, so isVip = false writes 1 then 0, and null
            // writes only 0.
            writeInt(if (isVip) 1 else 0)
        }
    }
}
