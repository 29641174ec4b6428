/*
 * Request body holding one optional order reference id, which Gson serializes under the key
 * order_reference_id and which Android components can pass around as a Parcelable made of that
 * single nullable string.
 */
package com.dalrinix.model.request

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class OrderReference(
    @field:SerializedName("order_reference_id")
    private val orderReferenceId: String? = null,
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderReference> = object : Parcelable.Creator<OrderReference> {
            override fun createFromParcel(source: Parcel) = OrderReference(source)
            override fun newArray(size: Int) = arrayOfNulls<OrderReference?>(size)
        }
    }
    /**
     * Reads back the one string that writeToParcel wrote, so a null id survives the round trip as
     * null.
     */
    private constructor(source: Parcel) : this(source.readString())
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(orderReferenceId)
    }
}
