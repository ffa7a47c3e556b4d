/*
 * Holds the views of a payment method row: the included payment content binding and a hint text,
 * both set once in the constructor. The concrete binding implements setViewModel for the
 * PaymentMethodItem in viewModel; PaymentMethodAdapter reaches it through setVariable with
 * BR.viewModel.
 */
package app.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.models.PaymentModels;

/**
 * Base of a payment method row (layout item_payment_method).
 */
public abstract class BasePaymentMethodBinding extends ViewDataBinding {
    public final PaymentMethodContentBinding paymentMethodContent;
    public final AppCompatTextView hintText;

    protected PaymentModels.PaymentMethodItem viewModel;

    protected BasePaymentMethodBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            PaymentMethodContentBinding paymentMethodContent, AppCompatTextView hintText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.paymentMethodContent = paymentMethodContent;
        this.hintText = hintText;
    }

    public abstract void setViewModel(PaymentModels.PaymentMethodItem viewModel);
}
