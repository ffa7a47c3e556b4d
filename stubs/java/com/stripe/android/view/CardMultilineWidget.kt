// Stand-in for the card processor's Android library (not served): the card form of the new-card row
// (CardFormBinding.cardWidget), with card number, expiry (MM/YY) and CVC fields. cardParams is the entered
// card when every field is complete and valid, else null.
package com.stripe.android.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import com.stripe.android.R
import com.stripe.android.model.CardParams
import java.util.Calendar

class CardMultilineWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val numberInput = input(R.id.stripe_card_number, R.string.stripe_card_number_hint)
    private val expiryInput = input(R.id.stripe_card_expiry, R.string.stripe_card_expiry_hint)
    private val cvcInput = input(R.id.stripe_card_cvc, R.string.stripe_card_cvc_hint)

    val cardParams: CardParams?
        get() {
            val number = numberInput.text.toString().replace(" ", "")
            val expiry = Regex("(\\d{2})/(\\d{2})").matchEntire(expiryInput.text.toString().trim())
            val cvc = cvcInput.text.toString().trim()
            if (!number.matches(Regex("\\d{12,19}")) || !luhn(number) || expiry == null
                || !cvc.matches(Regex("\\d{3,4}"))) return null
            val month = expiry.groupValues[1].toInt()
            val year = 2000 + expiry.groupValues[2].toInt()
            val now = Calendar.getInstance()
            val thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
            if (month !in 1..12 || year * 12 + month < thisMonth) return null
            return CardParams(number, month, year, cvc)
        }

    init {
        orientation = VERTICAL
        listOf(numberInput, expiryInput, cvcInput).forEach { addView(it) }
    }

    private fun input(id: Int, hint: Int) = EditText(context).apply {
        this.id = id
        setHint(hint)
        inputType = if (id == R.id.stripe_card_expiry) InputType.TYPE_CLASS_DATETIME else InputType.TYPE_CLASS_NUMBER
        isSingleLine = true
    }

    /** Luhn checksum: every second digit from the right is doubled (less 9 past 9); the sum ends in 0. */
    private fun luhn(digits: String) = digits.reversed().withIndex().sumOf { (i, c) ->
        val d = (c - '0') * (if (i % 2 == 1) 2 else 1)
        if (d > 9) d - 9 else d
    } % 10 == 0
}
