/*
 * Declares the one text view of the region title row and its item, leaving a subclass to bind the
 * item.
 */
package app.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.models.HeaderModels;

/**
 * Base of the region title row (layout item_region_title).
 */
public abstract class TitleLabelBinding extends ViewDataBinding {
    public final AppCompatTextView titleLabel;

    /**
     * Null until a subclass assigns it, since this class never writes it.
     */
    protected HeaderModels.TitleItem titleItem;

    protected TitleLabelBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            AppCompatTextView titleLabel) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleLabel = titleLabel;
    }

    /**
     * A subclass decides how the item reaches titleLabel.
     */
    public abstract void setTitleItem(HeaderModels.TitleItem titleItem);
}
