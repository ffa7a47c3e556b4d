/*
 * Renders a payment-method item into a row with an icon, a title, a subtitle, an amount text and a
 * divider, deriving each view's text and visibility from the item's fields. setPaymentItem or
 * setVariable stores the item and sets dirty bit 1, and invalidateAll sets bit 2. executeBindings
 * reads and clears these bits under the instance lock. When either bit is set, it recomputes every
 * value and writes all the views in one block. Nothing inside the item is observed, so later
 * changes to it show only after the item is set again or the binding is invalidated.
 */
package app.binding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.material.imageview.ShapeableImageView;

import java.math.BigDecimal;

import app.models.PaymentModels;
import app.BR;
import com.taptap.payment.R;

public class PaymentSummaryBinding extends PaymentMethodContentBinding {
    /**
     * No included layouts and no id-only views. All six mapped views come straight from the
     * layout.
     */
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private final FrameLayout mRootFrame;
    private long mDirtyFlags;

    public PaymentSummaryBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private PaymentSummaryBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observed fields. The five widgets come from fixed slots of the mapped array, and
        // slot 0 is the root frame.
        super(bindingComponent, root, 0, (AppCompatTextView) bindings[4], (ShapeableImageView) bindings[1],
                (AppCompatTextView) bindings[2], (AppCompatTextView) bindings[5], (AppCompatTextView) bindings[3]);
        // Replaced immediately by invalidateAll's value of 2.
        this.mDirtyFlags = -1;
        this.amountText.setTag(null);
        this.iconImage.setTag(null);
        this.mRootFrame = (FrameLayout) bindings[0];
        this.mRootFrame.setTag(null);
        this.subtitleText.setTag(null);
        this.dividerView.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only BR.item is accepted. Returning false tells the caller the id names no
        // variable here. A value that is not a PaymentMethodItem throws ClassCastException.
        if (BR.item != variableId) {
            return false;
        } else {
            setPaymentItem((PaymentModels.PaymentMethodItem) variable);
            return true;
        }
    }

    @Override
    public void setPaymentItem(PaymentModels.PaymentMethodItem paymentItem) {
        this.paymentItem = paymentItem;
        synchronized (this) {
            // Bit 1 means a new item. Mask 3 in executeBindings reacts to it and to
            // invalidateAll's bit 2.
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The flags are read and cleared under the lock, so bits set by another thread during
            // binding wait for the next pass.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        PaymentModels.PaymentMethodItem paymentItem = this.paymentItem;
        Boolean paymentItemShowDivider = null;
        String paymentItemTitle;
        String paymentItemSubtitle;
        boolean titleIsNull;
        boolean showDividerIsNull;
        boolean subtitleIsNull;
        // visibility values: 0 = VISIBLE, 4 = INVISIBLE, 8 = GONE
        int amountTextVisibility;
        String amountTextValue;
        Drawable paymentItemIcon;
        // Work happens only if the item changed or everything was invalidated. Otherwise the views
        // keep what they already show.
        if ((dirtyFlags & 3) != 0) {
            String paymentItemCurrency;
            BigDecimal paymentItemAmount;
            // A null item makes every field null. Below, that yields an invisible amount, a
            // visible divider, and a gone title and subtitle.
            if (paymentItem != null) {
                paymentItemCurrency = paymentItem.getCurrency();
                paymentItemTitle = paymentItem.getTitle();
                paymentItemShowDivider = paymentItem.getShowDivider();
                paymentItemAmount = paymentItem.getAmount();
                paymentItemIcon = paymentItem.getIcon();
                paymentItemSubtitle = paymentItem.getSubtitle();
            } else {
                paymentItemSubtitle = null;
                paymentItemCurrency = null;
                paymentItemTitle = null;
                paymentItemAmount = null;
                paymentItemShowDivider = null;
                paymentItemIcon = null;
            }
            // The amount line is the prefix string resource, then the currency, two spaces and the
            // plain amount. For example, currency USD and amount 1E+3 give the prefix, USD, two
            // spaces and 1000, since toPlainString avoids exponent notation.
            String amountPrefix = this.amountText.getResources().getString(R.string.amount_prefix) + paymentItemCurrency;
            titleIsNull = paymentItemTitle == null;
            showDividerIsNull = paymentItemShowDivider == null;
            subtitleIsNull = paymentItemSubtitle == null;
            if ((dirtyFlags & 3) != 0) {
                if (titleIsNull) {
                    dirtyFlags |= 32768;
                } else {
                    dirtyFlags |= 16384;
                }
            }
            if ((dirtyFlags & 3) != 0) {
                if (showDividerIsNull) {
                    dirtyFlags |= 32;
                } else {
                    dirtyFlags |= 16;
                }
            }
            if ((dirtyFlags & 3) != 0) {
                if (subtitleIsNull) {
                    dirtyFlags |= 512;
                } else {
                    dirtyFlags |= 256;
                }
            }
            int amountComparison;
            String amountPlainString;
            // A null amount is treated as a comparison result of 0, so it counts as not positive.
            if (paymentItemAmount != null) {
                amountComparison = paymentItemAmount.compareTo(BigDecimal.ZERO);
                amountPlainString = paymentItemAmount.toPlainString();
            } else {
                amountPlainString = null;
                amountComparison = 0;
            }
            String amountPrefixWithSpace = amountPrefix + "  ";
            // BigDecimal.compareTo returns only -1, 0 or 1, so this is true exactly when the
            // amount is above zero. Both 0.00 and negative amounts give false.
            boolean amountIsPositive = amountComparison == 1;
            if ((dirtyFlags & 3) != 0) {
                if (amountIsPositive) {
                    dirtyFlags |= 2048;
                } else {
                    dirtyFlags |= 1024;
                }
            }
            amountTextValue = amountPrefixWithSpace + amountPlainString;
            // Non-positive amounts are INVISIBLE rather than GONE, so the amount keeps its space
            // in the layout even though its text is still set.
            if (amountIsPositive) {
                amountTextVisibility = 0;
            } else {
                amountTextVisibility = 4;
            }
        } else {
            paymentItemSubtitle = null;
            paymentItemTitle = null;
            amountTextValue = null;
            paymentItemIcon = null;
            amountTextVisibility = 0;
            titleIsNull = false;
            showDividerIsNull = false;
            subtitleIsNull = false;
        }

        // Starts true, so a null title ends up hidden. Only a non-null title replaces this value
        // with the empty check below.
        boolean titleIsNullOrEmpty = true;
        boolean showDivider;
        // Bit 16 was set above only when showDivider is non-null, so unboxing runs only on a real
        // value.
        if ((dirtyFlags & 16) != 0) {
            showDivider = ViewDataBinding.safeUnbox(paymentItemShowDivider);
        } else {
            showDivider = false;
        }
        // Bit 16384 marks a non-null title, so this is true only for an actual empty string. For
        // example, "" gives true and "Visa" gives false.
        boolean titleIsEmpty = (dirtyFlags & 16384) != 0
                && (paymentItemTitle != null ? paymentItemTitle.length() : 0) == 0;
        boolean subtitleIsNullOrEmpty;
        // Bit 256 marks a non-null subtitle, and its length check decides emptiness in the same
        // way.
        if ((dirtyFlags & 256) != 0) {
            subtitleIsNullOrEmpty = (paymentItemSubtitle != null ? paymentItemSubtitle.length() : 0) == 0;
        } else {
            subtitleIsNullOrEmpty = false;
        }

        int subtitleTextVisibility;
        int dividerViewVisibility;
        int titleTextVisibility;
        if ((dirtyFlags & 3) != 0) {
            // A missing showDivider means the divider is shown, so only an explicit false hides
            // it.
            if (showDividerIsNull) {
                showDivider = true;
            }
            if (subtitleIsNull) {
                subtitleIsNullOrEmpty = true;
            }
            if (!titleIsNull) {
                titleIsNullOrEmpty = titleIsEmpty;
            }
            if ((dirtyFlags & 3) != 0) {
                if (showDivider) {
                    dirtyFlags |= 8;
                } else {
                    dirtyFlags |= 4;
                }
            }
            if ((dirtyFlags & 3) != 0) {
                if (subtitleIsNullOrEmpty) {
                    dirtyFlags |= 8192;
                } else {
                    dirtyFlags |= 4096;
                }
            }
            if ((dirtyFlags & 3) != 0) {
                if (titleIsNullOrEmpty) {
                    dirtyFlags |= 128;
                } else {
                    dirtyFlags |= 64;
                }
            }
            // A null or empty subtitle is GONE, which collapses its space. A non-empty subtitle is
            // VISIBLE.
            if (subtitleIsNullOrEmpty) {
                subtitleTextVisibility = 8;
            } else {
                subtitleTextVisibility = 0;
            }
            // The divider is VISIBLE or INVISIBLE, never GONE, so the row keeps the divider's
            // space either way.
            if (showDivider) {
                dividerViewVisibility = 0;
            } else {
                dividerViewVisibility = 4;
            }
            // The title follows the subtitle rule: null or "" is GONE, and anything else is
            // VISIBLE.
            if (titleIsNullOrEmpty) {
                titleTextVisibility = 8;
            } else {
                titleTextVisibility = 0;
            }
        } else {
            dividerViewVisibility = 0;
            titleTextVisibility = 0;
            subtitleTextVisibility = 0;
        }
        // All five views are written under the same mask, so a new item or an invalidation
        // refreshes every view. When the item is null, this passes null text and a null drawable.
        if ((dirtyFlags & 3) != 0) {
            TextViewBindingAdapter.setText(this.amountText, amountTextValue);
            this.amountText.setVisibility(amountTextVisibility);
            ImageViewBindingAdapter.setImageDrawable(this.iconImage, paymentItemIcon);
            TextViewBindingAdapter.setText(this.subtitleText, paymentItemSubtitle);
            this.subtitleText.setVisibility(subtitleTextVisibility);
            this.dividerView.setVisibility(dividerViewVisibility);
            TextViewBindingAdapter.setText(this.titleText, paymentItemTitle);
            this.titleText.setVisibility(titleTextVisibility);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Only this binding's own bits matter, since it has no child bindings.
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 2 forces a full rebind on the next pass. It replaces any pending bits rather
            // than adding to them.
            this.mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observed fields, no field change can require a rebind.
        return  false;
    }
}
