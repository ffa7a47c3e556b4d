/*
 * Exposes the purchase page's views as final fields: the header, details, list and bottom
 * sections, the pay button and the scroll container. Two variables are declared as protected
 * fields for the concrete binding. The PurchasePageViewModel arrives through setViewModel and a
 * FlowStateViewModel through setHandler. The constructor only stores the references it is given;
 * it creates no views and sets no listeners.
 */
package app.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.payment.viewmodel.FlowStateViewModel;
import app.payment.viewmodel.PurchasePageViewModel;

/**
 * Base of the purchase page (layout page_purchase).
 */
public abstract class BaseSummaryBinding extends ViewDataBinding {
    public final ConstraintLayout headerLayout;
    public final AppCompatButton payButton;
    public final AppCompatImageView headerImage;
    public final RecyclerView recyclerView;
    public final View divider;
    public final ConstraintLayout listLayout;
    public final AppCompatTextView listTitle;
    public final AppCompatTextView productNameText;
    public final ConstraintLayout detailsLayout;
    public final AppCompatTextView priceText;
    public final AppCompatTextView discountText;
    public final ConstraintLayout availableLabel;
    public final AppCompatTextView availableValue;
    public final View detailsDivider;
    public final AppCompatTextView regionText;
    public final LinearLayoutCompat bottomLayout;
    public final AppCompatTextView bottomText;
    public final NestedScrollView scrollView;
    public final AppCompatTextView quantityText;

    protected PurchasePageViewModel viewModel;
    /**
     * A second variable, named handler and typed as the flow state view model, with BR.handler as
     * its id.
     */
    protected FlowStateViewModel handler;

    /**
     * Arguments must follow the field order exactly. Eight AppCompatTextView, four
     * ConstraintLayout and two plain View arguments share types, so a swap among them compiles but
     * wires the wrong view.
     */
    protected BaseSummaryBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            ConstraintLayout headerLayout, AppCompatButton payButton, AppCompatImageView headerImage,
            RecyclerView recyclerView, View divider, ConstraintLayout listLayout, AppCompatTextView listTitle,
            AppCompatTextView productNameText, ConstraintLayout detailsLayout, AppCompatTextView priceText,
            AppCompatTextView discountText, ConstraintLayout availableLabel, AppCompatTextView availableValue,
            View detailsDivider, AppCompatTextView regionText, LinearLayoutCompat bottomLayout,
            AppCompatTextView bottomText, NestedScrollView scrollView, AppCompatTextView quantityText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.headerLayout = headerLayout;
        this.payButton = payButton;
        this.headerImage = headerImage;
        this.recyclerView = recyclerView;
        this.divider = divider;
        this.listLayout = listLayout;
        this.listTitle = listTitle;
        this.productNameText = productNameText;
        this.detailsLayout = detailsLayout;
        this.priceText = priceText;
        this.discountText = discountText;
        this.availableLabel = availableLabel;
        this.availableValue = availableValue;
        this.detailsDivider = detailsDivider;
        this.regionText = regionText;
        this.bottomLayout = bottomLayout;
        this.bottomText = bottomText;
        this.scrollView = scrollView;
        this.quantityText = quantityText;
    }

    public abstract void setViewModel(PurchasePageViewModel viewModel);

    public abstract void setHandler(FlowStateViewModel handler);
}
