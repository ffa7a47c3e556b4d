/*
 * Declares the result activity binding's views. The field names match those of the payment
 * activity's base, but the header is a LinearLayout and contentView is a WebView. A concrete
 * subclass implements setViewModel for the LiveStateViewModel kept in viewModel. The constructor
 * only stores the view references passed to it.
 */
package app.binding;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.payment.viewmodel.LiveStateViewModel;

/**
 * Base of the result activity (layout activity_result, and its landscape variant).
 */
public abstract class LiveDataBinding extends ViewDataBinding {
    public final ToolbarBinding toolbar;
    public final AppCompatImageView loadingLayout;
    public final LinearLayout headerView;
    public final AppCompatTextView errorView;
    public final WebView contentView;

    protected LiveStateViewModel viewModel;

    /**
     * The argument order differs from FlowBinding: here errorView comes before contentView.
     */
    protected LiveDataBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            ToolbarBinding toolbar, AppCompatImageView loadingLayout, LinearLayout headerView,
            AppCompatTextView errorView, WebView contentView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.toolbar = toolbar;
        this.loadingLayout = loadingLayout;
        this.headerView = headerView;
        this.errorView = errorView;
        this.contentView = contentView;
    }

    public abstract void setViewModel(LiveStateViewModel viewModel);
}
