/*
 * Holds one order line: identifiers, a quantity and four Amount values. Gson maps all of them from
 * JSON, and the item is parcelled field by field with each Amount nested as a parcelable.
 */
package com.dalrinix.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * No field is computed here, so totalAmount is taken as given and is not checked against unitPrice
 * times quantity.
 */
data class Item(
    @field:SerializedName("name") val name: String? = null,
    @field:SerializedName("reference_id") val referenceId: String? = null,
    @field:SerializedName("sku") val sku: String? = null,
    @field:SerializedName("type") val type: String? = null,
    @field:SerializedName("unit_price") val unitPrice: Amount? = null,
    @field:SerializedName("tax_amount") val taxAmount: Amount? = null,
    @field:SerializedName("discount_amount") val discountAmount: Amount? = null,
    @field:SerializedName("quantity") val quantity: Int = 0,
    @field:SerializedName("total_amount") val totalAmount: Amount? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Item> = object : Parcelable.Creator<Item> {
            override fun createFromParcel(source: Parcel): Item = Item(source)
            override fun newArray(size: Int): Array<Item?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads the four strings, three Amounts, the int quantity and the last Amount in
     * writeToParcel's order. Because quantity sits between Amounts, moving it on only one side
     * would corrupt every read that follows it.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readParcelable(Amount::class.java.classLoader),
        source.readParcelable(Amount::class.java.classLoader),
        source.readParcelable(Amount::class.java.classLoader),
        source.readInt(),
        source.readParcelable(Amount::class.java.classLoader)
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(referenceId)
        writeString(sku)
        writeString(type)
        writeParcelable(unitPrice, flags)
        writeParcelable(taxAmount, flags)
        writeParcelable(discountAmount, flags)
        writeInt(quantity)
        writeParcelable(totalAmount, flags)
    }
}
