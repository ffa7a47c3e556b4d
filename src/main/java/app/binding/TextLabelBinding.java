/*
 * Binds a single text view, which is itself the root view, to a TextModels.TextItem. setViewModel
 * stores the item and requests a rebind, and executeBindings writes the item's getText() into the
 * label. No LiveData or observable is registered, so only setViewModel and invalidateAll lead to
 * an update.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.payment.model.TextModels;
import app.BR;

public class TextLabelBinding extends BaseTextBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * Bits: 0x1 a view model was set, 0x2 invalidateAll. Starting at -1 keeps hasPendingBindings
     * true until the constructor's invalidateAll sets 2.
     */
    private long mDirtyFlags = -1;

public TextLabelBinding(DataBindingComponent bindings, View root) {
        this(bindings, root, ViewDataBinding.mapBindings(bindings, root, 1, sIncludes, sViewsWithIds));
    }

    private TextLabelBinding(DataBindingComponent bindings, View root, Object[] views) {
        // Zero observer slots: nothing is registered, which is why onFieldChange always returns
        // false.
        super(bindings, root, 0, (AppCompatTextView) views[0]);
        label.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        boolean handled;
        if (BR.viewModel == variableId) {
            setViewModel((TextModels.TextItem) value);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    public void setViewModel(TextModels.TextItem viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Copying and zeroing under the lock means a setViewModel call during the pass leaves
            // its bit for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        TextModels.TextItem viewModel = this.viewModel;

        String labelText = null;
        // Mask 3 covers both bits; with no view model, the label's text is set to null.
        long labelFlags = dirtyFlags & 3;
        if (labelFlags != 0) {
            if (viewModel != null) {
                labelText = viewModel.getText();
            }
        }
        if (labelFlags != 0) {
            TextViewBindingAdapter.setText(label, labelText);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs; bit 2 alone passes the mask 3 test in executeBindings.
            mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int index, Object observable, int fieldId) {
        return false;
    }
}
