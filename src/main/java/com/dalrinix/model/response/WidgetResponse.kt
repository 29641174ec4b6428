package com.dalrinix.model.response

import android.os.Parcel
import android.os.Parcelable

import com.dalrinix.model.Amount

import com.google.gson.annotations.SerializedName

data class WidgetResponse(
    @field:SerializedName("language") val language: String? = null,
    @field:SerializedName("text") val text: String? = null,
    @field:SerializedName("instalments") val instalments: Int = 0,
    @field:SerializedName("instalment_amount") val instalmentAmount: Amount? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WidgetResponse> = object : Parcelable.Creator<WidgetResponse> {
            override fun createFromParcel(source: Parcel): WidgetResponse = WidgetResponse(source)
            override fun newArray(size: Int): Array<WidgetResponse?> = arrayOfNulls(size)
        }
    }

    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readInt(),
        source.readParcelable(Amount::class.java.classLoader)
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(language)
        writeString(text)
        writeInt(instalments)
        writeParcelable(instalmentAmount, flags)
    }
}
