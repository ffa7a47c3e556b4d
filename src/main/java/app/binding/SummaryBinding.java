/*
 * Binds a purchase summary screen to a PurchasePageViewModel: product name, price line, region
 * name, discount line, a quantity/total line, two availability views, and the pay button with its
 * container. Eight LiveData of the view model are observed in slots 0 to 7, and a change in slot n
 * reaches onFieldChange, which sets that slot's bit in mDirtyFlags. executeBindings takes the
 * bits, reads only the LiveData whose masks are hit, derives texts, visibilities and the enabled
 * state, then writes only the views whose masks are hit. Bits 0x200 (setViewModel) and 0x400
 * (invalidateAll) are in every mask, so either one rebinds everything.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;

import app.payment.bean.PaymentChannel;
import app.payment.bean.Region;
import app.payment.viewmodel.FlowStateViewModel;
import app.payment.viewmodel.PurchasePageViewModel;
import app.BR;
import com.taptap.payment.R;

public class SummaryBinding extends BaseSummaryBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Views found by id fill slots 10 to 20 of the 21-slot array; slots 0 to 9 are found
        // through binding tags.
        sViewsWithIds.put(R.id.scrollView, 10);
        sViewsWithIds.put(R.id.detailsLayout, 11);
        sViewsWithIds.put(R.id.detailsDivider, 12);
        sViewsWithIds.put(R.id.bottomText, 13);
        sViewsWithIds.put(R.id.bottomLayout, 14);
        sViewsWithIds.put(R.id.listLayout, 15);
        sViewsWithIds.put(R.id.divider, 16);
        sViewsWithIds.put(R.id.listTitle, 17);
        sViewsWithIds.put(R.id.recyclerView, 18);
        sViewsWithIds.put(R.id.headerLayout, 19);
        sViewsWithIds.put(R.id.headerImage, 20);
    }

    /**
     * Bits by slot: 0x1 description, 0x2 summary region, 0x4 busy, 0x8 available, 0x10 price, 0x20
     * selected index, 0x40 product name, 0x80 total; 0x200 a view model was set, 0x400
     * invalidateAll. Starting at -1 keeps hasPendingBindings true until the constructor's
     * invalidateAll.
     */
    private long mDirtyFlags = -1;

    private final LinearLayoutCompat linearContainer;
    private final FrameLayout frameContainer;

public SummaryBinding(DataBindingComponent bindings, View root) {
        this(bindings, root, ViewDataBinding.mapBindings(bindings, root, 21, sIncludes, sViewsWithIds));
    }

    private SummaryBinding(DataBindingComponent bindings, View root, Object[] views) {
        // The 8 observer slots match the slot numbers passed to updateLiveDataRegistration and the
        // cases in onFieldChange.
        super(bindings, root, 8
        , (ConstraintLayout) views[19], (AppCompatButton) views[8], (AppCompatImageView) views[20], (RecyclerView) views[18]
        , (View) views[16], (ConstraintLayout) views[15], (AppCompatTextView) views[17], (AppCompatTextView) views[1]
        , (ConstraintLayout) views[11], (AppCompatTextView) views[2], (AppCompatTextView) views[3], (ConstraintLayout) views[4]
        , (AppCompatTextView) views[6], (View) views[12], (AppCompatTextView) views[5], (LinearLayoutCompat) views[14]
        , (AppCompatTextView) views[13], (NestedScrollView) views[10], (AppCompatTextView) views[7]
        );
        this.linearContainer = (LinearLayoutCompat) views[0];
        this.linearContainer.setTag(null);
        this.frameContainer = (FrameLayout) views[9];
        this.frameContainer.setTag(null);
        this.payButton.setTag(null);
        this.productNameText.setTag(null);
        this.priceText.setTag(null);
        this.discountText.setTag(null);
        this.availableLabel.setTag(null);
        this.availableValue.setTag(null);
        this.regionText.setTag(null);
        this.quantityText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Slot 4, registered with getPrice(); bit 0x10 refreshes the price line and the quantity/total
     * line.
     */
    private boolean onChangeTotalAmount(MutableLiveData<BigDecimal> observable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    /**
     * Slot 0, registered with getDescription(); bit 0x1 refreshes the price line and the
     * quantity/total line, which both start with this text.
     */
    private boolean onChangeTitle(MutableLiveData<String> observable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    /**
     * Slot 5, registered with getSelectedIndex(); bit 0x20 refreshes the quantity/total line and
     * the pay button's enabled state.
     */
    private boolean onChangeCount(MutableLiveData<Integer> observable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    /**
     * Slot 2, registered with getBusy(); bit 0x4 refreshes the pay text, the container visibility
     * and the enabled state.
     */
    private boolean onChangeEnabled(MutableLiveData<Boolean> observable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    /**
     * Slot 6, registered with getProductName(); bit 0x40 refreshes only the product name.
     */
    private boolean onChangeProductName(MutableLiveData<String> observable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    /**
     * Slot 1, registered with getSummary(); bit 0x2 refreshes only the region text.
     */
    private boolean onChangeDetail(MutableLiveData<Region> observable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    /**
     * Slot 3, registered with getAvailable(); bit 0x8 refreshes both availability views.
     */
    private boolean onChangeVisible(MutableLiveData<Boolean> observable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    /**
     * Slot 7, registered with getTotal(); bit 0x80 refreshes the discount line and the
     * quantity/total line.
     */
    private boolean onChangeDiscount(MutableLiveData<BigDecimal> observable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returns true for BR.handler and BR.viewModel and false for any other id; a value of the
        // wrong type throws ClassCastException.
        if (BR.handler == variableId) {
            setHandler((FlowStateViewModel) value);
        }
        else if (BR.viewModel == variableId) {
            setViewModel((PurchasePageViewModel) value);
        }
        else {
            return false;
        }
        return true;
    }

    public void setHandler(FlowStateViewModel handler) {
        // Only stores the handler: no bit is set and no rebind is requested, so this call changes
        // no view.
        this.handler = handler;
    }

    public void setViewModel(PurchasePageViewModel viewModel) {
        // Bit 0x200 is in every mask, so the next pass re-reads every LiveData of the new model
        // and moves all eight observers to it.
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Copying and clearing under the lock means a change during the pass sets fresh bits
            // and schedules another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        PurchasePageViewModel viewModel = this.viewModel;
        String quantityDisplay = null;
        boolean isMissingCount = false;
        String titlePrefix = null;
        String detailName = null;
        Integer count = null;
        int payVisibility = 0;
        String totalDisplay = null;
        MutableLiveData<BigDecimal> totalAmountLiveData = null;
        boolean isBusy = false;
        int discountVisibility = 0;
        String productName = null;
        MutableLiveData<Integer> countLiveData = null;
        int availableVisibility = 0;
        boolean isAvailable = false;
        MutableLiveData<Region> detailLiveData = null;
        MutableLiveData<String> titleLiveData = null;
        MutableLiveData<Boolean> busyLiveData = null;
        MutableLiveData<Boolean> availableLiveData = null;
        MutableLiveData<String> productNameLiveData = null;
        boolean payDisabled = false;
        BigDecimal amount = null;
        String priceDisplay = null;
        String payText = null;
        boolean payEnabled = false;
        String discountLabel = null;
        BigDecimal discountAmount = null;
        MutableLiveData<BigDecimal> amountLiveData = null;
        boolean discountPositive = false;

        // Groups all LiveData reads; each inner block tests its own mask, so an unrelated change
        // does not re-read other values.
        if ((0x6ffL & dirtyFlags) != 0) {

            // 0x6b1 includes the price and total bits, so the description and selected index are
            // also read when only the price or total changed; the price line and the quantity line
            // both need them.
            if ((dirtyFlags & 0x6b1L) != 0) {

                    if (viewModel != null) {
                        titleLiveData = viewModel.getDescription();
                    countLiveData = viewModel.getSelectedIndex();
                }
                updateLiveDataRegistration(0, titleLiveData);
                updateLiveDataRegistration(5, countLiveData);


                        if (titleLiveData != null) {
                            titlePrefix = titleLiveData.getValue();
                }
                if (countLiveData != null) {
                    count = countLiveData.getValue();
                }

                String separator = " ";

                // Appends one space, so a description "Price" becomes the prefix "Price ".
                titlePrefix = titlePrefix + separator;


                // A missing selected index later shows "0" in place of the total and disables the
                // pay button; bit 0x8000, set when the index is present, gates the total
                // calculation.
                isMissingCount = (count == null);
                if ((dirtyFlags & 0x6b1L) != 0) {
                    if (isMissingCount) {
                        dirtyFlags |= 0x10000;
                    } else {
                        dirtyFlags |= 0x8000;
                    }
                }
            }

            if ((dirtyFlags & 0x602L) != 0) {

                    if (viewModel != null) {
                        detailLiveData = viewModel.getSummary();
                    }
                updateLiveDataRegistration(1, detailLiveData);

                Region detail = null;
                        if (detailLiveData != null) {
                            detail = detailLiveData.getValue();
                }
                // The region text stays null when the model, its LiveData or the value is null.
                if (detail != null) {
                    detailName = detail.getName();
                }
            }
            if ((dirtyFlags & 0x624L) != 0) {

                    if (viewModel != null) {
                        busyLiveData = viewModel.getBusy();
                    }
                updateLiveDataRegistration(2, busyLiveData);

                Boolean busyValue = null;
                        if (busyLiveData != null) {
                            busyValue = busyLiveData.getValue();
                }
                // safeUnbox turns a null value into false, so a missing busy flag counts as idle.
                isBusy = ViewDataBinding.safeUnbox(busyValue);
                if ((dirtyFlags & 0x604L) != 0) {
                    if (isBusy) {
                        dirtyFlags |= 0x40000;
                        dirtyFlags |= 0x100000;
                    } else {
                        dirtyFlags |= 0x20000;
                        dirtyFlags |= 0x80000;
                    }
                }
                if ((dirtyFlags & 0x624L) != 0) {
                    if (isBusy) {
                        dirtyFlags |= 0x400000;
                    } else {
                        // Bit 0x200000 marks the idle case, and the block after this group
                        // re-reads the selected index from it so the enabled state can be
                        // computed.
                        dirtyFlags |= 0x200000;
                    }
                }

                if ((dirtyFlags & 0x604L) != 0) {
                        // While busy, the container is VISIBLE and the button text is empty; when
                        // idle, the container is INVISIBLE and the button shows the payButtonLabel
                        // string.
                        payVisibility = isBusy ? View.VISIBLE : View.INVISIBLE;

                        payText = isBusy ? "" : payButton.getResources().getString(R.string.payButtonLabel);
                }
                }
            if ((dirtyFlags & 0x608L) != 0) {

                    if (viewModel != null) {
                        availableLiveData = viewModel.getAvailable();
                }
                updateLiveDataRegistration(3, availableLiveData);

                Boolean availableValue = null;
                        if (availableLiveData != null) {
                            availableValue = availableLiveData.getValue();
                }
                // null counts as not available; the label and value views are shown only for TRUE,
                // otherwise both are GONE.
                isAvailable = ViewDataBinding.safeUnbox(availableValue);
                if ((dirtyFlags & 0x608L) != 0) {
                    if (isAvailable) {
                        dirtyFlags |= 0x1000000;
                    } else {
                        dirtyFlags |= 0x800000;
                    }
                }


                        availableVisibility = isAvailable ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlags & 0x611L) != 0) {

                    if (viewModel != null) {
                        amountLiveData = viewModel.getPrice();
                }
                updateLiveDataRegistration(4, amountLiveData);


                        if (amountLiveData != null) {
                            amount = amountLiveData.getValue();
                        }

                String amountText = null;
                        if (amount != null) {
                            amountText = amount.toPlainString();

                }
                // Example: description "Price" and amount 10.50 give "Price 10.50"; toPlainString
                // keeps values such as 1000 out of exponent notation.
                priceDisplay = titlePrefix + amountText;
            }
            if ((dirtyFlags & 0x640L) != 0) {

                    if (viewModel != null) {
                        productNameLiveData = viewModel.getProductName();
                }
                updateLiveDataRegistration(6, productNameLiveData);


                        if (productNameLiveData != null) {
                            productName = productNameLiveData.getValue();
                }
            }
            if ((dirtyFlags & 0x680L) != 0) {

                    if (viewModel != null) {
                        totalAmountLiveData = viewModel.getTotal();
                }
                updateLiveDataRegistration(7, totalAmountLiveData);


                        if (totalAmountLiveData != null) {
                            discountAmount = totalAmountLiveData.getValue();
                }

                String discountAmountText = null;
                        if (discountAmount != null) {
                            discountAmountText = discountAmount.toPlainString();

                    // compareTo returns 1 only for values above zero, so a zero or negative total
                    // hides the discount line.
                    discountPositive = discountAmount.compareTo(BigDecimal.ZERO) == 1;

                }
                // Example: a total of 2 gives "+", the discountLabel string, a space and "2", and
                // the line is shown because 2 is above zero.
                discountLabel = "+" + discountText.getResources().getString(R.string.discountLabel) + " " + discountAmountText;
                if ((dirtyFlags & 0x680L) != 0) {
                    if (discountPositive) {
                        dirtyFlags |= 0x1000;
                    } else {
                        dirtyFlags |= 0x800;
                    }
                }


                        discountVisibility = discountPositive ? View.VISIBLE : View.GONE;
            }
        }
        // Reached only when idle: a busy change alone does not hit the 0x6b1 block, so the
        // selected index is read here because the enabled state depends on it.
        if ((dirtyFlags & 0x200000L) != 0) {

                if (viewModel != null) {
                    countLiveData = viewModel.getSelectedIndex();
            }
            updateLiveDataRegistration(5, countLiveData);


                    if (countLiveData != null) {
                        count = countLiveData.getValue();
            }
            isMissingCount = (count == null);
            if ((dirtyFlags & 0x6b1L) != 0) {
                if (isMissingCount) {
                    dirtyFlags |= 0x10000;
                } else {
                    dirtyFlags |= 0x8000;
                }
            }
        }
        if ((dirtyFlags & 0x624L) != 0) {

                // The button is disabled while busy or while no index is selected. Example: idle
                // with index 2 enables it, and busy disables it whatever the index.
                payDisabled = isBusy ?
                        true
                        : isMissingCount;
                    if ((dirtyFlags & 0x624L) != 0) {
                        if (payDisabled) {
                            dirtyFlags |= 0x4000;
                        } else {
                            dirtyFlags |= 0x2000;
                        }
                    }
            payEnabled = !payDisabled;
        }
        // Bit 0x8000 is set when the selected index is present and a 0x6b1 bit is dirty; only then
        // is the total below computed.
        if ((dirtyFlags & 0x8000L) != 0) {

                    int selectedIndex = ViewDataBinding.safeUnbox(count);
                // read count != null ? count : 0

                PaymentChannel[] channels = null;
                if (viewModel != null) {
                    // A change in the selected index alone (bit 0x20) skips the price and total
                    // blocks, so both are read and registered again here.
                    amountLiveData = viewModel.getPrice();
                    channels = viewModel.getChannels();
                    totalAmountLiveData = viewModel.getTotal();
                }
                updateLiveDataRegistration(4, amountLiveData);
                updateLiveDataRegistration(7, totalAmountLiveData);

                    if (amountLiveData != null) {
                        amount = amountLiveData.getValue();
            }
            PaymentChannel selectedChannel = null;
                    if (channels != null) {
                        // getFromArray yields null for a null array or an index outside it, so an
                        // out-of-range count leaves channelFee null and no fee is added.
                        selectedChannel = ViewDataBinding.getFromArray(channels, selectedIndex);
                }
                    if (totalAmountLiveData != null) {
                        discountAmount = totalAmountLiveData.getValue();
            }

                BigDecimal channelFee = null;
                    if (selectedChannel != null) {
                        channelFee = selectedChannel.getAmount();
                }

                BigDecimal priceSum = null;
                        if (amount != null) {
                            // A missing price leaves priceSum, totalSum and totalDisplay null; a
                            // missing getTotal() value is simply left out of the sum.
                            priceSum = discountAmount == null ? amount : amount.add(discountAmount);
                }
                // This is the sum of the price, the getTotal() value and the channel fee, a missing
                // one left out. Example: 10 + 2 + 1.5 = 13.5, shown as "13.5".
                BigDecimal totalSum = null;
                    if (priceSum != null) {
                        totalSum = channelFee == null ? priceSum : priceSum.add(channelFee);
                }

                    if (totalSum != null) {
                        totalDisplay = totalSum.toPlainString();
                }
        }

            if ((dirtyFlags & 0x6b1L) != 0) {
                // Example: description "Total", an index present and a sum of 13.5 give "Total
                // 13.5"; a missing index gives "Total 0".
                quantityDisplay = titlePrefix + (isMissingCount ? "0" : totalDisplay);
            }
        if ((dirtyFlags & 0x604L) != 0) {
            // frameContainer is the view in slot 9 and takes the busy-dependent visibility.
            this.frameContainer.setVisibility(payVisibility);
            TextViewBindingAdapter.setText(this.payButton, payText);
        }
        if ((dirtyFlags & 0x624L) != 0) {
            // Uses 0x624 rather than 0x604 because the enabled state also depends on the selected
            // index.
            this.payButton.setEnabled(payEnabled);
        }
        if ((dirtyFlags & 0x640L) != 0) {
            TextViewBindingAdapter.setText(this.productNameText, productName);
        }
        if ((dirtyFlags & 0x611L) != 0) {
            TextViewBindingAdapter.setText(this.priceText, priceDisplay);
        }
        if ((dirtyFlags & 0x680L) != 0) {
            TextViewBindingAdapter.setText(this.discountText, discountLabel);
            this.discountText.setVisibility(discountVisibility);
        }
        if ((dirtyFlags & 0x608L) != 0) {
            this.availableLabel.setVisibility(availableVisibility);
            this.availableValue.setVisibility(availableVisibility);
        }
        if ((dirtyFlags & 0x602L) != 0) {
            TextViewBindingAdapter.setText(this.regionText, detailName);
        }
        if ((dirtyFlags & 0x6b1L) != 0) {
            TextViewBindingAdapter.setText(this.quantityText, quantityDisplay);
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
            // 0x400 alone satisfies every mask, so the next pass reads all values and writes all
            // views.
            mDirtyFlags = 0x400L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int index, Object observable, int fieldId) {
        // The case numbers match the slots passed to updateLiveDataRegistration, and each handler
        // sets only its own bit.
        switch (index) {
            case 0 :
                return onChangeTitle((MutableLiveData<String>) observable, fieldId);
            case 1 :
                return onChangeDetail((MutableLiveData<Region>) observable, fieldId);
            case 2 :
                return onChangeEnabled((MutableLiveData<Boolean>) observable, fieldId);
            case 3 :
                return onChangeVisible((MutableLiveData<Boolean>) observable, fieldId);
            case 4 :
                return onChangeTotalAmount((MutableLiveData<BigDecimal>) observable, fieldId);
            case 5 :
                return onChangeCount((MutableLiveData<Integer>) observable, fieldId);
            case 6 :
                return onChangeProductName((MutableLiveData<String>) observable, fieldId);
            case 7 :
                return onChangeDiscount((MutableLiveData<BigDecimal>) observable, fieldId);
        }
        return false;
    }
}
