// Stand-in for the card processor's Android library (not served): what confirms a payment intent, either
// with a new card or with a saved payment method id. Parcelable, as it travels to StripeActivity in the
// "params" extra.
package com.stripe.android.model

import android.os.Parcel
import android.os.Parcelable

class ConfirmPaymentIntentParams private constructor(
    val clientSecret: String,
    val paymentMethodId: String?,
    val paymentMethodCreateParams: PaymentMethodCreateParams?
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Only the client secret, the payment method id and the card's number, expiry and CVC are
     * written to the parcel. The library's class and its create params carry more, such as a
     * return URL and billing details, and this stub neither holds nor parcels them.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(clientSecret)
        dest.writeString(paymentMethodId)
        val card = paymentMethodCreateParams?.card
        dest.writeInt(if (card == null) 0 else 1)
        if (card != null) {
            dest.writeString(card.number)
            dest.writeInt(card.expMonth)
            dest.writeInt(card.expYear)
            dest.writeString(card.cvc)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ConfirmPaymentIntentParams> {
            override fun createFromParcel(source: Parcel): ConfirmPaymentIntentParams {
                val clientSecret = source.readString()!!
                val paymentMethodId = source.readString()
                val card = if (source.readInt() == 0) null else CardParams(
                    source.readString()!!, source.readInt(), source.readInt(), source.readString()!!)
                return ConfirmPaymentIntentParams(clientSecret, paymentMethodId,
                    card?.let { PaymentMethodCreateParams.createCard(it) })
            }

            override fun newArray(size: Int) = arrayOfNulls<ConfirmPaymentIntentParams>(size)
        }

        @JvmStatic
        fun createWithPaymentMethodCreateParams(
            paymentMethodCreateParams: PaymentMethodCreateParams,
            clientSecret: String
        ) = ConfirmPaymentIntentParams(clientSecret, null, paymentMethodCreateParams)

        @JvmStatic
        fun createWithPaymentMethodId(paymentMethodId: String, clientSecret: String) =
            ConfirmPaymentIntentParams(clientSecret, paymentMethodId, null)
    }
}
