/*
 * Declares the payment activity binding's views: the included toolbar binding, a loading image, a
 * header view, the fragment container and an error text, all fixed at construction. A concrete
 * subclass implements setViewModel for the FlowStateViewModel in viewModel.
 * FragmentStatusBindingLand, for one, switches the loading, content and error views according to
 * its state.
 */
package app.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import app.payment.viewmodel.FlowStateViewModel;

/**
 * Base of the payment activity (layout activity_payment, and its landscape variant).
 */
public abstract class FlowBinding extends ViewDataBinding {
    public final ToolbarBinding toolbar;
    public final AppCompatImageView loadingLayout;
    public final View headerView;
    public final FragmentContainerView contentView;
    public final AppCompatTextView errorView;

    protected FlowStateViewModel viewModel;

    /**
     * toolbar may be null; FragmentStatusBindingLand passes null when no toolbar view was found.
     */
    protected FlowBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            ToolbarBinding toolbar, AppCompatImageView loadingLayout, View headerView,
            FragmentContainerView contentView, AppCompatTextView errorView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.toolbar = toolbar;
        this.loadingLayout = loadingLayout;
        this.headerView = headerView;
        this.contentView = contentView;
        this.errorView = errorView;
    }

    public abstract void setViewModel(FlowStateViewModel viewModel);
}
