/*
 * Holds the reply to a capture call: the capture and order ids, a status and the captured amount.
 * Gson parses it, and it is parcelled so it can travel back in an activity result.
 */
package com.dalrinix.model.response

import android.os.Parcel
import android.os.Parcelable

import com.dalrinix.model.Amount

import com.google.gson.annotations.SerializedName

data class CapturePayment(
    @field:SerializedName("capture_id") val captureId: String? = null,
    @field:SerializedName("order_id") val orderId: String? = null,
    @field:SerializedName("status") val status: String? = null,
    @field:SerializedName("captured_amount") val capturedAmount: Amount? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CapturePayment> = object : Parcelable.Creator<CapturePayment> {
            override fun createFromParcel(source: Parcel): CapturePayment = CapturePayment(source)
            override fun newArray(size: Int): Array<CapturePayment?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads captureId, orderId and status in that order, then the nullable Amount, mirroring
     * writeToParcel exactly.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readParcelable(Amount::class.java.classLoader)
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(captureId)
        writeString(orderId)
        writeString(status)
        writeParcelable(capturedAmount, flags)
    }
}
