/*
 * Declares the one text view of the region letter header row and its item, leaving a subclass to
 * bind the item.
 */
package app.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.models.HeaderModels;

/**
 * Base of the region letter header row (layout item_region_subtitle).
 */
public abstract class SubtitleLabelBinding extends ViewDataBinding {
    public final AppCompatTextView subtitleLabel;

    /**
     * Null until a subclass assigns it, since this class never writes it.
     */
    protected HeaderModels.SubtitleItem subtitleItem;

    protected SubtitleLabelBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            AppCompatTextView subtitleLabel) {
        super(_bindingComponent, _root, _localFieldCount);
        this.subtitleLabel = subtitleLabel;
    }

    /**
     * A subclass decides how the item reaches subtitleLabel.
     */
    public abstract void setSubtitleItem(HeaderModels.SubtitleItem subtitleItem);
}
