/*
 * Keeps an order in mutable properties so it can be filled in step by step before it is sent. Gson
 * maps it to snake_case JSON. It is parcelled with nested Amount, Discount, Consumer, Address and
 * MerchantUrl values and a typed list of Items. Parcel reads and writes follow the same
 * thirteen-field order.
 */
package com.dalrinix.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * The order that CheckoutSdk builds call by call and sends to create a checkout session; the
 * amounts are recalculated by the SDK whenever an item, the shipping, the discount or the currency
 * changes.
 */
data class Order(
    @field:SerializedName("order_reference_id") var orderReferenceId: String? = null,
    @field:SerializedName("description") var description: String? = null,
    @field:SerializedName("country_code") var countryCode: String? = null,
    @field:SerializedName("payment_type") var paymentType: String? = null,
    @field:SerializedName("total_amount") var totalAmount: Amount? = null,
    @field:SerializedName("shipping_amount") var shippingAmount: Amount? = null,
    @field:SerializedName("tax_amount") var taxAmount: Amount? = null,
    @field:SerializedName("discount") var discount: Discount? = null,
    @field:SerializedName("items") var items: List<Item> = emptyList(),
    @field:SerializedName("consumer") var consumer: Consumer? = null,
    @field:SerializedName("billing_address") var billingAddress: Address? = null,
    @field:SerializedName("shipping_address") var shippingAddress: Address? = null,
    @field:SerializedName("merchant_url") var merchantUrl: MerchantUrl? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Order> = object : Parcelable.Creator<Order> {
            override fun createFromParcel(source: Parcel): Order = Order(source)
            override fun newArray(size: Int): Array<Order?> = arrayOfNulls(size)
        }
    }

    /**
     * createTypedArrayList rebuilds each Item through Item.CREATOR. Because items is non-null,
     * writeToParcel always writes a list, so the !! holds for parcels this class produced.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readParcelable(Amount::class.java.classLoader),
        source.readParcelable(Amount::class.java.classLoader),
        source.readParcelable(Amount::class.java.classLoader),
        source.readParcelable(Discount::class.java.classLoader),
        source.createTypedArrayList(Item.CREATOR)!!,
        source.readParcelable(Consumer::class.java.classLoader),
        source.readParcelable(Address::class.java.classLoader),
        source.readParcelable(Address::class.java.classLoader),
        source.readParcelable(MerchantUrl::class.java.classLoader)
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(orderReferenceId)
        writeString(description)
        writeString(countryCode)
        writeString(paymentType)
        // The three Amounts are written as total, shipping and tax, and the constructor reads them
        // back into the same fields in that order.
        writeParcelable(totalAmount, flags)
        writeParcelable(shippingAmount, flags)
        writeParcelable(taxAmount, flags)
        writeParcelable(discount, flags)
        // writeTypedList stores the size and then each Item without class names, which is why the
        // read side must name Item.CREATOR. An empty list is parcelled as size 0 and comes back
        // empty.
        writeTypedList(items)
        writeParcelable(consumer, flags)
        writeParcelable(billingAddress, flags)
        writeParcelable(shippingAddress, flags)
        writeParcelable(merchantUrl, flags)
    }
}
