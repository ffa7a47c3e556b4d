/*
 * Declares the five typed views of a payment method's content and the item they show, leaving the
 * binding logic to a subclass. The constructor hands the binding component, root and local field
 * count to ViewDataBinding and keeps the views.
 */
package app.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.imageview.ShapeableImageView;

import app.models.PaymentModels;

/**
 * Base of a payment method's content (layout payment_method_content), included in the payment rows.
 */
public abstract class PaymentMethodContentBinding extends ViewDataBinding {
    public final AppCompatTextView amountText;
    public final ShapeableImageView iconImage;
    public final AppCompatTextView subtitleText;
    public final AppCompatTextView dividerView;
    public final AppCompatTextView titleText;

    /**
     * Null until a subclass assigns it, since this class never writes it.
     */
    protected PaymentModels.PaymentMethodItem paymentItem;

    /**
     * The views arrive already found in the inflated root, so this constructor only stores them
     * without checking for null.
     */
    protected PaymentMethodContentBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            AppCompatTextView amountText, ShapeableImageView iconImage, AppCompatTextView subtitleText,
            AppCompatTextView dividerView, AppCompatTextView titleText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.amountText = amountText;
        this.iconImage = iconImage;
        this.subtitleText = subtitleText;
        this.dividerView = dividerView;
        this.titleText = titleText;
    }

    /**
     * Each subclass decides how the item's values reach the views.
     */
    public abstract void setPaymentItem(PaymentModels.PaymentMethodItem paymentItem);
}
