/*
 * Declares the web activity binding's views: a loading icon, an error container, a completed-state
 * text and the WebView. Each is fixed at construction. A concrete subclass implements setViewModel
 * for the LoadStateViewModel held in the protected field. The constructor passes only the
 * component, the root and the observed-field count on to ViewDataBinding.
 */
package app.binding;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import web.LoadStateViewModel;

/**
 * Base of the web activity (layout activity_web, and its landscape variant).
 */
public abstract class BaseBinding extends ViewDataBinding {
    public final AppCompatImageView loadingIcon;
    public final FrameLayout errorContainer;
    public final AppCompatTextView completedText;
    public final WebView webView;

    protected LoadStateViewModel viewModel;

    protected BaseBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            AppCompatImageView loadingIcon, FrameLayout errorContainer, AppCompatTextView completedText,
            WebView webView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.loadingIcon = loadingIcon;
        this.errorContainer = errorContainer;
        this.completedText = completedText;
        this.webView = webView;
    }

    public abstract void setViewModel(LoadStateViewModel viewModel);
}
