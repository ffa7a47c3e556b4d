/*
 * Binds one payment-method row to a PaymentModels.PaymentMethodItem: the item is handed to an
 * included payment_method_content binding, and its getHintVisible() value sets the visibility of a
 * hint text. setViewModel and invalidateAll mark bits in mDirtyFlags and request a rebind.
 * executeBindings applies the bits and then immediately runs the included binding's pending work.
 * The included binding follows this one's lifecycle owner, invalidation and pending state.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import app.models.PaymentModels;
import app.BR;
import com.taptap.payment.R;

public class PaymentMethodBinding extends BasePaymentMethodBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Four view slots; the view in slot 1 hosts the included payment_method_content layout,
        // and that layout's binding lands in slot 3.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(1, new String[]{"payment_method_content"}, new int[]{3}, new int[]{R.layout.payment_method_content});
        sViewsWithIds = null;
    }

    /**
     * Bits: 0x1 the included binding changed, 0x2 a view model was set, 0x4 invalidateAll.
     * Starting at -1 keeps hasPendingBindings true until the constructor's invalidateAll.
     */
    private long mDirtyFlags = -1;

    private final LinearLayoutCompat linearContainer;
    private final FrameLayout frameContainer;

public PaymentMethodBinding(DataBindingComponent bindings, View root) {
        this(bindings, root, ViewDataBinding.mapBindings(bindings, root, 4, sIncludes, sViewsWithIds));
    }

    private PaymentMethodBinding(DataBindingComponent bindings, View root, Object[] views) {
        super(bindings, root, 1
        , (PaymentMethodContentBinding) views[3], (AppCompatTextView) views[2]
        );
        // Links the included binding to this one, so its rebind requests are routed through this
        // binding.
        setContainedBinding(paymentMethodContent);
        this.linearContainer = (LinearLayoutCompat) views[0];
        this.linearContainer.setTag(null);
        this.frameContainer = (FrameLayout) views[1];
        this.frameContainer.setTag(null);
        this.hintText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    private boolean onChangeContent(PaymentMethodContentBinding observable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner owner) {
        super.setLifecycleOwner(owner);
        // Passed on so the included binding observes its LiveData with the same owner.
        paymentMethodContent.setLifecycleOwner(owner);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        boolean handled;
        if (BR.viewModel == variableId) {
            setViewModel((PaymentModels.PaymentMethodItem) value);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    public void setViewModel(PaymentModels.PaymentMethodItem viewModel) {
        // Stores the item and marks bit 0x2; the hint and the included binding are updated in
        // executeBindings.
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        PaymentModels.PaymentMethodItem viewModel = this.viewModel;

        int hintVisibility = 0;
        boolean hintVisible = false;
        Boolean hasHint = null;
        // 0x6 means a view model was set or invalidateAll ran; a 0x1 change alone skips this block
        // and only runs the included binding at the end.
        if ((dirtyFlags & 0x6L) != 0) {
            if (viewModel != null) {
                hasHint = viewModel.getHintVisible();
            }
            // hintVisible only records that a value exists, while hintShowing below also needs
            // that value to be TRUE. Example: null gives GONE, FALSE gives GONE through safeUnbox,
            // and TRUE gives VISIBLE.
            hintVisible = hasHint != null;
            if ((dirtyFlags & 0x6L) != 0) {
                if (hintVisible) {
                    dirtyFlags |= 0x40L;
                } else {
                    dirtyFlags |= 0x20L;
                }
            }
        }
        boolean hintShowing = false;
        // Bit 0x40 is set just above only when a value is present, so this unboxing never sees
        // null.
        if ((dirtyFlags & 0x40L) != 0) {
            hintShowing = hasHint != null ? ViewDataBinding.safeUnbox(hasHint) : false;
        }
            if ((dirtyFlags & 0x6L) != 0) {
                if (!hintVisible) {
                    hintShowing = false;
                }
                dirtyFlags |= hintShowing ? 0x10L : 0x8L;

        hintVisibility = hintShowing ? View.VISIBLE : View.GONE;
            }

        if ((dirtyFlags & 0x6L) != 0) {
            this.paymentMethodContent.setPaymentItem(viewModel);
            this.hintText.setVisibility(hintVisibility);
        }
        // Sits outside the flag test, so pending work in the included binding is applied on every
        // pass, including passes caused by its own changes.
        ViewDataBinding.executeBindingsOn(paymentMethodContent);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The row also counts as pending while the included binding has unapplied changes.
        if (paymentMethodContent.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
        }
        // Invalidating the included binding as well makes the next pass rebind both bindings.
        paymentMethodContent.invalidateAll();
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int index, Object observable, int fieldId) {
        switch (index) {
            case 0 :
                return onChangeContent((PaymentMethodContentBinding) observable, fieldId);
        }
        return false;
    }
}
