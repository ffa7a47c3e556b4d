/*
 * Maps an inflated layout to its binding class in two steps. First, the static table turns a
 * resource layout id into a small private constant. Then getDataBinder switches on that constant
 * and compares the root view's tag with the expected strings. Layouts with a landscape variant
 * accept either the default or the layout-land tag and get a separate class for each; the rest
 * accept only the default tag. An id outside the table yields null, while a known layout with a
 * missing or unexpected tag throws.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.taptap.payment.R;

/**
 * Picks the binding of a layout by its id and, where a layout has a landscape variant, by the root's tag.
 */
public class DataBinderMapperImpl {
  /**
   * The constants start at 1 because SparseIntArray.get returns 0 for an absent key, so 0 can
   * stand for an unregistered layout.
   */
  private static final int LAYOUT_ACTIVITYPAYMENT = 1;
  private static final int LAYOUT_ACTIVITYRESULT = 2;
  private static final int LAYOUT_ACTIVITYWEB = 3;
  private static final int LAYOUT_ITEMINDEX = 4;
  private static final int LAYOUT_ITEMPAYMENTCARD = 5;
  private static final int LAYOUT_ITEMPAYMENTMETHOD = 6;
  private static final int LAYOUT_ITEMREGIONSUBTITLE = 7;
  private static final int LAYOUT_ITEMREGIONTITLE = 8;
  private static final int LAYOUT_PAGEPURCHASE = 9;
  private static final int LAYOUT_PAGEREGION = 10;
  private static final int LAYOUT_PAYMENTMETHODCONTENT = 11;

  /**
   * The capacity matches the eleven layouts registered below; SparseIntArray grows if more are
   * added.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(11);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_payment, LAYOUT_ACTIVITYPAYMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_result, LAYOUT_ACTIVITYRESULT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_web, LAYOUT_ACTIVITYWEB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_index, LAYOUT_ITEMINDEX);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_payment_card, LAYOUT_ITEMPAYMENTCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_payment_method, LAYOUT_ITEMPAYMENTMETHOD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_region_subtitle, LAYOUT_ITEMREGIONSUBTITLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_region_title, LAYOUT_ITEMREGIONTITLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.page_purchase, LAYOUT_PAGEPURCHASE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.page_region, LAYOUT_PAGEREGION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.payment_method_content, LAYOUT_PAYMENTMETHODCONTENT);
  }

  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, R.layout.item_index gives 4, while an unregistered id gives the default 0 and
    // falls through to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only for registered layouts, so an unknown layout returns null even if its
      // root has no tag.
      final Object tag = view.getTag();
      if(tag == null) {
        // A registered layout whose root lacks a tag fails here, so a null tag never reaches the
        // comparisons below.
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYPAYMENT: {
          // The constant string is the receiver of equals, so a tag that is not a string simply
          // fails to match and ends in the invalid-tag error.
          if ("layout/activity_payment_0".equals(tag)) {
            return new FragmentStatusBinding(component, view);
          }
          // The layout-land tag selects a separate class, so each orientation's root gets a
          // binding built for its own view set.
          if ("layout-land/activity_payment_0".equals(tag)) {
            return new FragmentStatusBindingLand(component, view);
          }
          // Any other tag, such as one belonging to a different layout, is rejected rather than
          // bound with the wrong class.
          throw new IllegalArgumentException("The tag for activity_payment is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYRESULT: {
          if ("layout/activity_result_0".equals(tag)) {
            return new ResultStatusBinding(component, view);
          }
          if ("layout-land/activity_result_0".equals(tag)) {
            return new ResultStatusBindingLand(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_result is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYWEB: {
          if ("layout/activity_web_0".equals(tag)) {
            return new WebStatusBinding(component, view);
          }
          if ("layout-land/activity_web_0".equals(tag)) {
            return new WebStatusBindingLand(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_web is invalid. Received: " + tag);
        }
        // The layouts from here on have no landscape variant, so only the default tag is accepted.
        case  LAYOUT_ITEMINDEX: {
          if ("layout/item_index_0".equals(tag)) {
            return new TextLabelBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_index is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPAYMENTCARD: {
          if ("layout/item_payment_card_0".equals(tag)) {
            return new PaymentCardBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_payment_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPAYMENTMETHOD: {
          if ("layout/item_payment_method_0".equals(tag)) {
            return new PaymentMethodBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_payment_method is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMREGIONSUBTITLE: {
          if ("layout/item_region_subtitle_0".equals(tag)) {
            return new SubtitleBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_region_subtitle is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMREGIONTITLE: {
          if ("layout/item_region_title_0".equals(tag)) {
            return new TitleBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_region_title is invalid. Received: " + tag);
        }
        case  LAYOUT_PAGEPURCHASE: {
          if ("layout/page_purchase_0".equals(tag)) {
            return new SummaryBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for page_purchase is invalid. Received: " + tag);
        }
        case  LAYOUT_PAGEREGION: {
          if ("layout/page_region_0".equals(tag)) {
            return new ListSearchBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for page_region is invalid. Received: " + tag);
        }
        case  LAYOUT_PAYMENTMETHODCONTENT: {
          if ("layout/payment_method_content_0".equals(tag)) {
            return new PaymentSummaryBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for payment_method_content is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for ids missing from the table, since every registered case either returns or
    // throws.
    return null;
  }
}
