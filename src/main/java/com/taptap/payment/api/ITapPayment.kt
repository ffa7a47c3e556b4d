/*
 * Declares the payment API shared with the host, together with the Parcelable Error that its
 * callbacks report.
 */
package com.taptap.payment.api

import android.os.Parcel
import android.os.Parcelable

/**
 * The public payment API shared with the host.
 */
interface ITapPayment {

    /**
     * An error reported to the host; it crosses the binder, so it is Parcelable.
     */
    class Error(val code: Code, val message: String?) : Parcelable {

        /**
         * Codes travel in the parcel by name. Renaming or removing one breaks reading parcels
         * written with it, while reordering has no effect.
         */
        enum class Code {
            UNKNOWN,
            ILLEGAL_ARGUMENT,
            NETWORK_ERROR,
            INTERNAL_SERVER_ERROR,
            TOO_MANY_REQUEST,
            TIME_NOT_SYNC,
            SANDBOX_NOT_SUPPORT,
            PAYMENT_FAILED,
            PAYMENT_CANCEL,
            NOT_SUPPORT_PAYMENT,
            NOT_LOGIN
        }

        /**
         * Writes the code, then the message. createFromParcel reads them back in that same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(code.name)
            dest.writeString(message)
        }

        override fun describeContents(): Int = 0

        override fun toString(): String = "Error(code=$code, message=$message)"

        companion object CREATOR : Parcelable.Creator<Error> {
            /**
             * valueOf throws on a code name this side does not know, and !! throws if the code
             * string is null. The message may be null.
             */
            override fun createFromParcel(source: Parcel): Error = Error(Code.valueOf(source.readString()!!), source.readString())
            override fun newArray(size: Int): Array<Error?> = arrayOfNulls(size)
        }
    }
}
