/*
 * Exposes the new-card row's Stripe CardMultilineWidget and its included payment content binding.
 * Its item is a CardEntryState set through setCardItem, not setViewModel. PaymentMethodAdapter
 * checks that a row's binding is of this type before pointing the Stripe channel's cardParams at
 * cardWidget.
 */
package app.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.stripe.android.view.CardMultilineWidget;

import app.models.PaymentModels;

/**
 * Base of the new-card row (layout item_payment_card).
 */
public abstract class CardFormBinding extends ViewDataBinding {
    public final CardMultilineWidget cardWidget;
    public final PaymentMethodContentBinding contentBinding;

    protected PaymentModels.CardEntryState cardItem;

    protected CardFormBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            CardMultilineWidget cardWidget, PaymentMethodContentBinding contentBinding) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cardWidget = cardWidget;
        this.contentBinding = contentBinding;
    }

    public abstract void setCardItem(PaymentModels.CardEntryState cardItem);
}
