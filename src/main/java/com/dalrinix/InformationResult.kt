/*
 * Holds the status and optional message that an information screen sends back, written to a Parcel
 * as an int and then a nullable string and read back in that same order.
 */
package com.dalrinix

import android.os.Parcel
import android.os.Parcelable

/**
 * Status codes: 100 success, 101 error; message says why.
 */
data class InformationResult(
    val status: Int = 0,
    val message: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InformationResult> = object : Parcelable.Creator<InformationResult> {
            override fun createFromParcel(source: Parcel): InformationResult = InformationResult(source)
            override fun newArray(size: Int): Array<InformationResult?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private constructor(source: Parcel) : this(source.readInt(), source.readString())

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(status)
        writeString(message)
    }
}
