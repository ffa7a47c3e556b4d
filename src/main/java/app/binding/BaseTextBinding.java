/*
 * Base binding for one letter of the region index. It fixes a single label view in the constructor
 * and declares an abstract setViewModel for the TextModels.TextItem held in viewModel.
 * IndexAdapter supplies that item through setVariable with BR.viewModel.
 */
package app.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.payment.model.TextModels;

/**
 * Base of a letter of the region index (layout item_index).
 */
public abstract class BaseTextBinding extends ViewDataBinding {
    public final AppCompatTextView label;

    protected TextModels.TextItem viewModel;

    protected BaseTextBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            AppCompatTextView label) {
        super(_bindingComponent, _root, _localFieldCount);
        this.label = label;
    }

    public abstract void setViewModel(TextModels.TextItem viewModel);
}
