/*
 * Binds a card-entry state to a layout that holds a card input widget and an included
 * payment-method content layout, whose binding is kept as a child. Setting the item through
 * setVariable or setCardItem marks a dirty bit and requests a rebind. executeBindings then shows
 * or hides the card widget, passes the same item to the child binding, and asks the child to
 * execute its own pending bindings on every pass. mDirtyFlags is guarded by the instance lock: bit
 * 1 means the child reported a change, bit 2 a new item, and bit 4 a full invalidation.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.stripe.android.view.CardMultilineWidget;

import app.models.PaymentModels;
import app.BR;
import com.taptap.payment.R;

public class PaymentCardBinding extends CardFormBinding {
    /**
     * Four view slots. Slot 1, the inner layout, hosts the included content layout, and that
     * layout's binding lands in slot 3.
     */
    private static final IncludedLayouts sIncludes = new IncludedLayouts(4);
    private static final SparseIntArray sViewsWithIds;
    private final FrameLayout mRootFrame;
    private final LinearLayoutCompat mInnerLayout;
    private long mDirtyFlags;

    static {
        sIncludes.setIncludes(1, new String[]{"payment_method_content"}, new int[]{3}, new int[]{R.layout.payment_method_content});
        sViewsWithIds = null;
    }

    public PaymentCardBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private PaymentCardBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is one observed local field, the child binding, which setContainedBinding
        // registers as field 0 so its changes arrive in onFieldChange. Slot 2 must be the card
        // widget and slot 3 the included binding, or these casts fail.
        super(bindingComponent, root, 1, (CardMultilineWidget) bindings[2], (PaymentMethodContentBinding) bindings[3]);
        // Overwritten right away by invalidateAll, which sets the flags to 4.
        this.mDirtyFlags = -1;
        this.cardWidget.setTag(null);
        setContainedBinding(this.contentBinding);
        this.mRootFrame = (FrameLayout) bindings[0];
        this.mRootFrame.setTag(null);
        this.mInnerLayout = (LinearLayoutCompat) bindings[1];
        this.mInnerLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    private boolean onChangeContent(PaymentMethodContentBinding contentBinding, int fieldId) {
        // Only a whole-object change of the child sets bit 1. Any other field id is ignored and
        // returns false.
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwarded so the included layout observes with the same owner as this one.
        this.contentBinding.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any id other than BR.item returns false. A value that is not a CardEntryState throws
        // ClassCastException.
        if (BR.item != variableId) {
            return false;
        } else {
            setCardItem((PaymentModels.CardEntryState) variable);
            return true;
        }
    }

    public void setCardItem(PaymentModels.CardEntryState cardItem) {
        this.cardItem = cardItem;
        synchronized (this) {
            // Bit 2 marks the item as changed, so the next executeBindings recomputes the widget's
            // visibility and the child's item.
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Flags are read and cleared together under the lock, so a change that arrives during
            // the bind sets fresh bits for the next pass instead of being lost.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        PaymentModels.CardEntryState cardItem = this.cardItem;
        int cardIsFullFormVISIBLEorGONE = 0;

        boolean cardIsFullForm = false;
        // Mask 6 covers a new item (2) and a full invalidation (4). A child-only change (bit 1)
        // skips this block.
        if ((dirtyFlags & 6) != 0) {
            // A null item counts as not full form, so the card widget is hidden.
            if (cardItem != null) {
                cardIsFullForm = cardItem.isFullForm();
            }

            if ((dirtyFlags & 6) != 0) {
                if (cardIsFullForm) {
                    dirtyFlags |= 16;
                } else {
                    dirtyFlags |= 8;
                }
            }

            // 0 is View.VISIBLE and 8 is View.GONE. For example, isFullForm true shows the widget,
            // while false removes it from the layout.
            if (cardIsFullForm) {
                cardIsFullFormVISIBLEorGONE = 0;
            } else {
                cardIsFullFormVISIBLEorGONE = 8;
            }
        }

        if ((dirtyFlags & 6) != 0) {
            this.cardWidget.setVisibility(cardIsFullFormVISIBLEorGONE);
            // The card state is passed on as the child's payment item, so the content layout
            // renders the same object.
            this.contentBinding.setPaymentItem(cardItem);
        }
        // Runs on every pass, so the child flushes its own pending changes even when only bit 1
        // was set.
        ViewDataBinding.executeBindingsOn(this.contentBinding);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included layout also counts, since this binding drives its
        // execution.
        if (this.contentBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This is an assignment, not an OR, so bits already set are replaced by 4. Bit 4 still
            // falls under mask 6 and so rebinds the item block.
            this.mDirtyFlags = 4;
        }
        // The child is invalidated too, so both layouts are fully rebound on the next pass.
        this.contentBinding.invalidateAll();
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Field 0 is the only observed field: the contained content binding.
        if (localFieldId != 0) {
            return false;
        }
        return onChangeContent((PaymentMethodContentBinding) object, fieldId);
    }
}
