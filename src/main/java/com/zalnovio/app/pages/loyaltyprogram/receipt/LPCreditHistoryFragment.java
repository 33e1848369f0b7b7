/*
 * Shows a loyalty program's credit history as a list with one header, binding each credit row's
 * amount, points, status icon, activity type and age, and uploads a scanned receipt from the row
 * marked ready for upload. The upload is chained: uploadReceipt collects the receipt files,
 * uploadAquery posts them as a multipart request, uploadReceiptImageUrl takes the returned image
 * address, and upload posts that address with the amount. A CallBack made by getCallback updates
 * the row when the last request answers. mPendingItem, mPendingViewHolder and mUploading, together
 * with the upload step saved in LPQueuedReceipt, carry state between these steps. While a short
 * progress animation runs, pull-to-refresh is turned off, and it is turned back on when the upload
 * finishes.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.Utils.Log;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.Utils.UI;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IPullToRefreshView;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.animation.AnimationListenerWrapper;
import com.zalnovio.app.pages.loyaltyprogram.animation.AnimatorListenerWrapper;
import com.zalnovio.app.pages.loyaltyprogram.animation.ProgressBarAnimation;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.CreditActivityType;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.CreditStatus;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ILoyaltyProgramCreditItemData;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ILoyaltyProgramFeedData;
import com.zalnovio.app.pages.loyaltyprogram.helper.MediaPlayerHandler;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPQueuedReceipt.UploadStep;
import com.zalnovio.app.views.EllipsizingTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LPCreditHistoryFragment extends
    BaseListFragment<ILoyaltyProgramFeedData, ILoyaltyProgramCreditItemData> {

    /**
     * Translation keys in "{$...}" form. Strings resolves each one against the feed override
     * translation JSON before showing it.
     */
    private final static String LMS_UPLOADED_RECEIPT_SUCCESSFULLY_TOAST = "{$LoyaltyProgramUploadReceiptSuccess}";
    public final static String LMS_UPLOADED_RECEIPT_FAILED_TOAST = "{$LoyaltyProgramUploadReceiptFailed}";

    private static final String LMS_HEADER_TITLE = "{$LoyaltyProgramCreditHistoryTitle}";
    private static final String LMS_PENDING = "{$LoyaltyProgramStatusPending}";
    private static final String LMS_FAILED = "{$LoyaltyProgramStatusFailed}";
    private static final String LMS_DENIED = "{$LoyaltyProgramStatusDenied}";
    private static final String LMS_APPROVED = "{$LoyaltyProgramStatusApproved}";
    private static final String LMS_UNREADABLE = "{$LoyaltyProgramStatusUnreadable}";
    private static final String LMS_REGISTRATION_TYPE = "{$LoyaltyProgramRegistration}";
    private static final String LMS_RECEIPT_TYPE = "{$LoyaltyProgramReceipt}";
    private static final String LMS_PROMOTION_TYPE = "{$LoyaltyProgramPromotion}";
    private static final String LMS_GIFT_CARD_CLAIM_TYPE = "{$LoyaltyProgramGiftCardClaim}";
    private static final String LMS_REFUND_TYPE = "{$LoyaltyProgramRefund}";
    private static final String LMS_POINTS_SIGN = "{$LoyaltyProgramPointsSign}";
    private static final String LMS_SENDING_RECEIPT = "{$LoyaltyProgramSendingReceipt}";

    /**
     * The only view type key, used for both the header map and the row map.
     */
    protected static final int LAYOUT_TYPE_DEFAULT = 0;

    private final ILPController mController;
    /**
     * Prefix for the analytics names sent in onResume and onDetach.
     */
    private static final String LM_CREDIT_ACTIVITY = "frequentbuyer.myrewards";

    private BackgroundAsyncTask mProgressBarAsyncTask;

    /**
     * Set when a loaded page holds a credit worth more than 999 points. Only handleData writes it,
     * and only to true, so it stays set for the life of the fragment.
     */
    private boolean mAddPointsCellWidth = false;

    //Pending received data
    private ILoyaltyProgramCreditItemData mPendingItem;
    private ItemViewHolder mPendingViewHolder;

    /**
     * True from the start of an upload until a callback ends it. On tablets it blocks a second
     * upload from starting.
     */
    private boolean mUploading = false;

    /**
     * Cached child views of one credit row, stored on the row under VIEW_HOLDER_TAG so that
     * bindRow does not search the view tree again. A row has two layouts: mItemLayout for normal
     * display and mProgressBarLayout while a receipt is being sent.
     */
    private static class ItemViewHolder {
        public TextView mAmount;
        public TextView mTimeAgo;
        public TextView mPoints;
        public TextView mPointsSign;
        public TextView mActivityType;
        public ImageView mStatusIcon;
        public View mDivider;
        public View mSmallDivider;
        public ProgressBar mProgressBar;
        public ViewGroup mPointsLayout;
        public ViewGroup mProgressBarLayout;
        public ViewGroup mItemLayout;
        public TextView mProgressBarTitle;
    }

    public LPCreditHistoryFragment(ILPController controller) {
        super(controller);
        mController = controller;
    }

    /**
     * The pair holds the header layout and its _rtl variant under the single default type.
     */
    @Override
    public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
        HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
        layouts.put(LAYOUT_TYPE_DEFAULT, new Pair<Integer, Integer>(R.layout.loyalty_program_credit_history_header,
            R.layout.loyalty_program_credit_history_header_rtl));
        return layouts;
    }

    @Override
    public boolean bindHeaderView(View headerView, ILoyaltyProgramFeedData data, int headerType) {
        // Sets the header's title to the translated credit history title. The feed data argument
        // is not read.
        final TextView headerTitle = (TextView) headerView.findViewById(R.id.title);
        Strings.setTranslatedString(headerTitle, LMS_HEADER_TITLE, mController.getFeedOverrideTranslation());
        return false;
    }

    @Override
    public AdapterController.AdapterDataSource.OnDataCompletionHandler<ILoyaltyProgramCreditItemData> getDataHandler() {
        return new AdapterController.DefaultDataHandler<ILoyaltyProgramCreditItemData>() {
            @Override
            public void handleData(ArrayAdapter<ILoyaltyProgramCreditItemData> adapter,
                                   List<ILoyaltyProgramCreditItemData> rowDataDetails, boolean wasRefresh) {

                // Stops at the first item above 999. For example, an item with 1000 points sets
                // the flag and the rest are not checked. A null or empty list leaves the flag
                // unchanged.
                if (rowDataDetails != null && rowDataDetails.size() > 0) {
                    for (ILoyaltyProgramCreditItemData data : rowDataDetails) {
                        if (data.getPoints() > 999) {
                            mAddPointsCellWidth = true;
                            break;
                        }
                    }
                }
                super.handleData(adapter, rowDataDetails, wasRefresh);
            }

        };
    }

    @Override
    public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
        // One row type, given as the item layout paired with its _rtl variant.
        Map<Integer, Pair<Integer, Integer>> resourceTypes = new HashMap<>();
        resourceTypes.put(LAYOUT_TYPE_DEFAULT,
            new Pair<>(R.layout.loyalty_program_credit_history_item, R.layout.loyalty_program_credit_history_item_rtl));
        return resourceTypes;
    }

    @Override
    public void processNewRowType(View view, int rowType) {

        ItemViewHolder itemViewHolder = new ItemViewHolder();

        itemViewHolder.mAmount = (TextView) view.findViewById(R.id.amount);
        itemViewHolder.mTimeAgo = (EllipsizingTextView) view.findViewById(R.id.time_ago);
        itemViewHolder.mActivityType = (TextView) view.findViewById(R.id.activity_type);
        itemViewHolder.mPoints = (TextView) view.findViewById(R.id.points_value);
        itemViewHolder.mPointsSign = (TextView) view.findViewById(R.id.points_sign);
        itemViewHolder.mStatusIcon = (ImageView) view.findViewById(R.id.status_icon);
        itemViewHolder.mDivider = view.findViewById(R.id.divider);
        itemViewHolder.mSmallDivider = view.findViewById(R.id.small_divider);
        itemViewHolder.mPointsLayout = (ViewGroup) view.findViewById(R.id.points_layout);
        itemViewHolder.mItemLayout = (ViewGroup) view.findViewById(R.id.item_layout);

        itemViewHolder.mProgressBarLayout = (ViewGroup) view.findViewById(R.id.progress_bar_layout);
        itemViewHolder.mProgressBarTitle = (TextView) view.findViewById(R.id.progress_title);
        Strings.setTranslatedString(itemViewHolder.mProgressBarTitle, LMS_SENDING_RECEIPT,
            mController.getFeedOverrideTranslation());
        itemViewHolder.mProgressBar = (ProgressBar) view.findViewById(R.id.receipt_send_progress_bar);

        view.setTag(VIEW_HOLDER_TAG, itemViewHolder);

        // The wider points cell only reaches rows inflated after the flag is set. Rows inflated
        // earlier keep their width.
        if (mAddPointsCellWidth) {
            itemViewHolder.mPointsLayout.setMinimumWidth(UI.convertDpToPx(116));
        }
    }

    @Override
    protected int getStubId() {
        return R.layout.loyalty_program_feed_display_list;
    }

    @Override
    public void bindRow(View rowView, int rowType, ILoyaltyProgramCreditItemData itemData, int position, ViewGroup parent) {
        rowView.setClickable(false);

        ItemViewHolder itemViewHolder = (ItemViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
        final JSONObject feedOverrideTranslation = mController.getFeedOverrideTranslation();

        displayPrice(itemData, itemViewHolder);

        // A recycled row may still show another row's upload progress.
        itemViewHolder.mProgressBarLayout.setVisibility(View.GONE);
        itemViewHolder.mItemLayout.setVisibility(View.VISIBLE);

        // A null status skips both the points and the status icon, so a recycled row keeps the
        // values it showed before.
        CreditStatus status = itemData.getStatus();
        if (status != null) {
            final int points = itemData.getPoints();
            displayPoints(itemViewHolder, feedOverrideTranslation, points);

            switch (status) {
                case APPROVED:
                    itemViewHolder.mStatusIcon.setImageResource(R.drawable.approved);
                    break;
                // Binding a READY_FOR_UPLOAD row starts its upload, and that row becomes
                // mPendingItem. Binding the pending row again sends nothing.
                case READY_FOR_UPLOAD:
                    itemViewHolder.mProgressBarLayout.setVisibility(View.VISIBLE);
                    itemViewHolder.mItemLayout.setVisibility(View.GONE);
                    // Compares by reference, so only the same item object counts as already
                    // pending. An equal copy from a refreshed list would start another upload.
                    if (mPendingItem == itemData) {
                        break;
                    }
                    mPendingItem = itemData;
                    mPendingViewHolder = itemViewHolder;
                    CallBack callback = getCallback(itemViewHolder);
                    uploadReceipt(itemViewHolder, callback);
                    break;
                case FAILED:
                    itemViewHolder.mStatusIcon.setImageResource(R.drawable.error);
                    break;
                case DENIED:
                    itemViewHolder.mStatusIcon.setImageResource(R.drawable.error);
                    break;
                case PENDING:
                    itemViewHolder.mStatusIcon.setImageResource(R.drawable.pending);
                    break;
                default:
                    break;
            }
        }

        String typeText = null;

        // Both views are shown first so that a row recycled from a REGISTRATION or unknown type
        // gets them back. The switch then hides whatever this type does not use.
        CreditActivityType type = itemData.getActivityType();
        itemViewHolder.mActivityType.setVisibility(View.VISIBLE);
        itemViewHolder.mSmallDivider.setVisibility(View.VISIBLE);

        if (type != null) {
            switch (type) {
                // A registration row shows no purchase amount, so the amount and its small divider
                // are hidden.
                case REGISTRATION:
                    typeText = LMS_REGISTRATION_TYPE;
                    itemViewHolder.mAmount.setVisibility(View.GONE);
                    itemViewHolder.mSmallDivider.setVisibility(View.GONE);
                    break;
                case RECEIPT:
                    typeText = LMS_RECEIPT_TYPE;
                    break;
                case PROMOTION:
                    typeText = LMS_PROMOTION_TYPE;
                    break;
                case GIFT_CARD_CLAIM:
                    typeText = LMS_GIFT_CARD_CLAIM_TYPE;
                    break;
                case REFUND:
                    typeText = LMS_REFUND_TYPE;
                    break;
                default:
                    itemViewHolder.mActivityType.setVisibility(View.GONE);
                    break;
            }
            if (typeText != null) {
                Strings
                    .setTranslatedString(itemViewHolder.mActivityType, typeText, feedOverrideTranslation);
            }
        } else {
            itemViewHolder.mActivityType.setVisibility(View.GONE);
        }

        // The age is set only for a positive timestamp. A zero or negative timestamp leaves the
        // recycled text in place.
        long unixDateTimeSec = itemData.getTimeInUTCSeconds();
        if (unixDateTimeSec > 0) {
            String timeAgo = Utils.DateTime.toTimeAgo(unixDateTimeSec, feedOverrideTranslation, true);
            Strings.setTextToTextView(timeAgo, itemViewHolder.mTimeAgo);
        }

    }

    /**
     * A negative points value writes nothing, so the points and sign views keep their previous
     * text. Zero is shown.
     */
    private void displayPoints(ItemViewHolder itemViewHolder, final JSONObject feedOverrideTranslation, final int points) {
        if (points >= 0) {
            ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            String sPoints = localization.formatNumber(points);
            itemViewHolder.mPoints.setText(sPoints);
            Strings.setTranslatedString(itemViewHolder.mPointsSign, LMS_POINTS_SIGN, feedOverrideTranslation);
        }
    }

    /**
     * Builds the amount as the currency sign followed by the localized number. For example, 12.5
     * with sign "$" becomes "$" plus the localized form of 12.5. The amount is hidden when it is
     * negative or NaN, or when the program has no currency sign. An amount of zero is still shown.
     */
    public void displayPrice(ILoyaltyProgramCreditItemData itemData, ItemViewHolder itemViewHolder) {
        // Checking if we have an amount to display
        double amount = itemData.getAmount();
        String currencySign = getCurrencySign();
        if (amount < 0 || Double.isNaN(amount) || Strings.isBlankString(currencySign)) {
            itemViewHolder.mAmount.setVisibility(View.GONE);
            return;
        }

        itemViewHolder.mAmount.setVisibility(View.VISIBLE);

        ILocalization localization = Injector.getInstance().inject(ILocalization.class);
        // The amount is narrowed to float before formatting, so very large or very precise values
        // can lose digits.
        String priceStr = currencySign + localization.formatNumber((float)amount);

        setValueIfNotEmpty(itemViewHolder.mAmount, priceStr);
    }

    /**
     * Reads the sign from the program profile of the current page data. Each call reads it again.
     */
    private String getCurrencySign() {
        return mController.getIPageData().getProgramProfile().getCurrencySign();
    }

    /**
     * Shows the error icon and returns the receipt type key, which the caller then shows as the
     * row's activity type.
     */
    private String displayFailedStatus(ItemViewHolder itemViewHolder) {
        itemViewHolder.mStatusIcon.setVisibility(View.VISIBLE);
        itemViewHolder.mStatusIcon.setImageResource(R.drawable.error);
        return LMS_RECEIPT_TYPE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // A receipt scan with RESULT_OK is the only case handled. Any other result leaves the
        // pending row unchanged.
        if (requestCode == ILPController.SCAN_RECEIPT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && mPendingViewHolder != null && mPendingItem != null) {

                mPendingViewHolder.mProgressBarLayout.setVisibility(View.VISIBLE);
                mPendingViewHolder.mItemLayout.setVisibility(View.GONE);

                // The saved receipt is looked up by the page id here, while the other lookups in
                // this class pass null. The receipt details are replaced only when a ready receipt
                // exists. Otherwise the pending item keeps the details it already had.
                final LPQueuedReceipt savedQueueReceipt = LPQueuedReceipt.get(getActivity(), mController.getIPageData()
                    .getId());
                final LPReceiptDetails receiptDetails = savedQueueReceipt.getReadyForUploadReceipt();

                if (receiptDetails != null) {
                    mPendingItem.setReceiptDetails(receiptDetails);
                }

                final CallBack callback = getCallback(mPendingViewHolder);
                uploadReceipt(mPendingViewHolder, callback);
            }
        }
    }

    /**
     * Returns the handler that ends an upload. success and fail each restore the row's normal
     * layout when a holder is given, clear mUploading and turn pull-to-refresh back on. success
     * additionally marks the pending item as PENDING and redraws the row from it.
     */
    public CallBack getCallback(final ItemViewHolder itemViewHolder) {
        return new CallBack() {
            @Override
            public void success(Object obj) {
                // The toasts use the application's context, which stays when the user leaves
                // before the upload ends.
                Toast.makeText(PreferencesWrapper.getContext(),
                    Strings.getTranslatedText(LMS_UPLOADED_RECEIPT_SUCCESSFULLY_TOAST, getFeedOverrideTranslation()),
                    Toast.LENGTH_SHORT).show();

                if (itemViewHolder != null) {
                    itemViewHolder.mProgressBarLayout.setVisibility(View.GONE);
                    itemViewHolder.mItemLayout.setVisibility(View.VISIBLE);

                    // The item is set to PENDING before the icon changes, so rebinding this row
                    // later shows the same state instead of starting a new upload.
                    if (mPendingItem != null) {
                        mPendingItem.setStatus(CreditStatus.PENDING);
                        itemViewHolder.mStatusIcon.setImageResource(R.drawable.pending);

                        Strings
                            .setTranslatedString(itemViewHolder.mActivityType, LMS_RECEIPT_TYPE,
                                mController.getFeedOverrideTranslation());

                        // Refresh price and points of the uploaded receipt
                        displayPrice(mPendingItem, itemViewHolder);

                        displayPoints(itemViewHolder, getFeedOverrideTranslation(), mPendingItem.getPoints());
                    }
                }
                mUploading = false;
                setRefreshable(true);
            }

            @Override
            public void fail(String obj) {

                if (itemViewHolder != null) {
                    itemViewHolder.mProgressBarLayout.setVisibility(View.GONE);
                    itemViewHolder.mItemLayout.setVisibility(View.VISIBLE);

                    String typeText = displayFailedStatus(itemViewHolder);
                    if (typeText != null) {
                        Strings.setTranslatedString(itemViewHolder.mActivityType, typeText,
                            mController.getFeedOverrideTranslation());
                    }
                }
                mUploading = false;
                setRefreshable(true);
            }
        };
    }

    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
    }

    /**
     * Sends the pending item's receipt files and starts the progress animation once a request is
     * out. It stops quietly when there is no pending item, no receipt details, no file list, or no
     * file left on disk. Any exception is logged and not passed on.
     */
    private void uploadReceipt(final ItemViewHolder itemViewHolder, final CallBack callback) {
        // On tablets only one upload may run at a time; the flag is cleared when an upload ends.
        if (DeviceSettings.isTablet() && mUploading)
            return;

        // The flag is set before the checks below. Only the callbacks, or the abandoned-upload
        // branch in uploadAquery, set it back to false.
        mUploading = true;

        Log.d(getClass().getName(), "upload receipt start");
        ProgressBar bar = itemViewHolder.mProgressBar;

        try {
            if (mPendingItem == null) {
                return;
            }

            final LPReceiptDetails receiptDetails = mPendingItem.getReceiptDetails();
            if (receiptDetails == null) {
                return;
            }

            ArrayList<String> fileNames = receiptDetails.getFileNames();
            if (fileNames == null) {
                return;
            }

            // A file that is missing is logged and skipped. For example, with three names and one
            // missing, the other two files are still sent.
            List<File> fileList = new ArrayList<File>();
            for (int i = 0; i < fileNames.size(); i++) {
                String sourceName = fileNames.get(i);
                File f = new File(sourceName);
                if (f.exists()) {
                    fileList.add(f);
                } else {
                    Log.e(getClass().getName(), "Failed to upload file. file: " + sourceName + " does not exist");
                }
            }

            if (fileList.size() <= 0) {
                return;
            }

            // The amount comes from the receipt details, not from the list item.
            final double amount = receiptDetails.getAmount();
            boolean requestSent = uploadAquery(bar, fileList, amount, callback);

            if (!requestSent) {
                return;
            }

            // When the animation ends, the row is switched back to its normal layout and, while the
            // upload is still under way (a reply clears the receipt details), shown as pending.
            startFakeProgressBarAnimation(bar, new OnProgressEndListener() {
                @Override
                public void onProgressEnd() {

                    if (itemViewHolder != null) {

                        itemViewHolder.mProgressBarLayout.setVisibility(View.GONE);
                        itemViewHolder.mItemLayout.setVisibility(View.VISIBLE);

                        if (mPendingItem != null && mPendingItem.getReceiptDetails() != null) {
                            mPendingItem.setStatus(CreditStatus.PENDING);
                            itemViewHolder.mStatusIcon.setImageResource(R.drawable.pending);

                            Strings.setTranslatedString(itemViewHolder.mActivityType, LMS_RECEIPT_TYPE,
                                mController.getFeedOverrideTranslation());

                            // Refresh the price of the uploaded receipt
                            displayPrice(mPendingItem, itemViewHolder);
                        }
                    }
                }
            });

        } catch (Exception e) {
            Log.e(getClass().getName(), "Failed to upload files", e);
        }
    }

    /**
     * Returns true when a request has been sent and false when nothing was sent. The saved upload
     * step decides the path. MULTIPART_START with a saved image address skips straight to the
     * receipt post. RECEIPT_URL_START clears the saved receipt and sends nothing. Any other state
     * posts the files to the multipart image uploader.
     */
    private boolean uploadAquery(View progressBar, List<File> fileList, final double amount, final CallBack callback) {

        LPQueuedReceipt savedQueueReceipt = LPQueuedReceipt.get(getActivity(), null);

        if (savedQueueReceipt != null) {
            UploadStep uploadStep = savedQueueReceipt.getUploadStep();
            String uploadImageUrl = savedQueueReceipt.getUploadImageUrl();
            if (UploadStep.MULTIPART_START.equals(uploadStep) && uploadImageUrl != null) {
                upload(amount, callback, uploadImageUrl);
                return true;
            }
            // Clearing here also removes the pending item's receipt details, and the flag and
            // refresh state are reset because no callback will run for this upload.
            if (UploadStep.RECEIPT_URL_START.equals(uploadStep)) {
                clearQueuedReceipt();
                mUploading = false;
                setRefreshable(true);
                return false;
            }
        }

        String url = Injector.getInstance().inject(IServiceMap.class)
            .getServiceEntry("IMAGE_UPLOADER_MULTI_POST").getUrl();
        Map<String, Object> paramMap = new LinkedHashMap<String, Object>();

        // Gives each file a distinct form field: "source" for the first, then "source1", "source2"
        // and so on. The LinkedHashMap keeps them in file order.
        int itemCntr = 0;
        for (final File source : fileList) {
            String uniqueNameToUpload = "source";
            if (itemCntr > 0) {
                uniqueNameToUpload += itemCntr;
            }
            itemCntr++;
            paramMap.put(uniqueNameToUpload, source);
        }

        AQuery aq = new AQuery(getActivity());
        // The step is saved before the request goes out, with no image address yet, so a later run
        // can see that the multipart stage was started.
        setQueuedReceiptUploadStep(UploadStep.MULTIPART_START, null);
        aq.progress(progressBar).ajax(url, paramMap, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // A null reply counts as failure. Failure shows the failed toast, clears the saved
                // receipt and calls fail. A reply is passed on to read the image address.
                if (json != null) {
                    uploadReceiptImageUrl(amount, json, callback);
                } else {
                    Toast.makeText(PreferencesWrapper.getContext(),
                        Strings.getTranslatedText(LMS_UPLOADED_RECEIPT_FAILED_TOAST, getFeedOverrideTranslation()),
                        Toast.LENGTH_SHORT).show();
                    clearQueuedReceipt();
                    callback.fail(null);
                }
            }
        });
        return true;
    }

    /**
     * Leaving the view drops any saved receipt and the pending item's details, so a later view
     * does not resume this upload.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearQueuedReceipt();
    }

    /**
     * Resets the saved receipt and detaches the receipt details from the pending item. The
     * onProgressEnd check in uploadReceipt relies on those details being null once a reply has
     * arrived.
     */
    public void clearQueuedReceipt() {
        final LPQueuedReceipt savedQueueReceipt = LPQueuedReceipt.get(getActivity(), null);
        savedQueueReceipt.clear();

        if (mPendingItem != null) {
            mPendingItem.setReceiptDetails(null);
        }
    }


    /**
     * Saves both values together. Passing null as the address overwrites any address saved
     * earlier.
     */
    public void setQueuedReceiptUploadStep(UploadStep step, String url) {
        LPQueuedReceipt savedQueueReceipt = LPQueuedReceipt.get(getActivity(), null);
        savedQueueReceipt.setUploadStep(step);
        savedQueueReceipt.setUploadImageUrl(url);
    }

    /**
     * Only the first entry of "result" is used. A missing or empty array fails the upload, as a
     * missing reply does.
     */
    private void uploadReceiptImageUrl(final double amount, JSONObject json,
                                       final CallBack callback) {
        JSONArray jsonArr = json.optJSONArray("result");
        if (jsonArr != null && jsonArr.length() > 0) {
            // The first entry's "imageUrl" field is sent on to the receipt post.
            String imageUrl = ParseUtils.getStringValueNotNull(jsonArr.optJSONObject(0), "imageUrl");
            upload(amount, callback, imageUrl);
        } else {
            clearQueuedReceipt();
            callback.fail(null);
        }
    }

    /**
     * Posts the image address and amount as a UTF-8 JSON body, with the access token added to the
     * receipt service address by UrlGenerator. A non-null reply is parsed into the pending item
     * before success runs. A null reply shows the failed toast and calls fail.
     */
    private void upload(final double amount, final CallBack callback, String imageUrl) {
        String accessToken = mController.getRegistrationDetails().getAccessToken();
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("accessToken", accessToken);
        } catch (JSONException ignored) {

        }
        String url = Injector.getInstance().inject(IServiceMap.class).getServiceEntry("LOYALTY_PROGRAM_RECEIPT_POST").getUrl();
        url = UrlGenerator.getInstance().generateUrl(url, parameters);

        JSONObject jsonObj = new JSONObject();
        // org.json rejects a NaN or infinite double, so such an amount fails the upload before any
        // request is made.
        try {
            jsonObj.putOpt("imageUrl", imageUrl);
            jsonObj.putOpt("amount", amount);

        } catch (JSONException e) {
            clearQueuedReceipt();
            callback.fail(null);
            return;
        }

        //Send data to server
        AQuery aq = new AQuery(getActivity());

        final AjaxCallback<JSONObject> localCallBack = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject response, AjaxStatus status) {
                if (response != null) {
                    if (mPendingItem != null) {
                        mPendingItem.convertReceiptUploadResponse(response);
                    }
                    callback.success(null);
                } else {
                    Toast.makeText(PreferencesWrapper.getContext(),
                        Strings.getTranslatedText(LMS_UPLOADED_RECEIPT_FAILED_TOAST, getFeedOverrideTranslation()),
                        Toast.LENGTH_SHORT).show();
                    callback.fail(null);
                }
                // Runs after success or fail, so the callbacks still see the receipt details. They
                // are cleared only afterwards.
                clearQueuedReceipt();
            }
        };

        localCallBack.header("Content-Type", "application/json");

        // The image address is saved along with the step before the post, for the resume check in
        // uploadAquery.
        setQueuedReceiptUploadStep(UploadStep.RECEIPT_URL_START, imageUrl);
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put(AQuery.POST_ENTITY, new StringEntity(jsonObj.toString(), "UTF-8"));
        aq.ajax(url, postParams, JSONObject.class, localCallBack);
    }

    /**
     * Turns pull-to-refresh off, then fills the bar from 0 to 1000 over 500 ms after a 500 ms
     * delay, so the bar is full about one second after the start. The send sound plays when the
     * animation starts. Refresh is turned back on by the upload callbacks, not by this animation.
     */
    private void startFakeProgressBarAnimation(final ProgressBar progressBar, final OnProgressEndListener onProgressEndListener) {

        setRefreshable(false);

        progressBar.setMax(1000);

        // animation with local duration
        ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, 0, 1000);
        anim.setDuration(500);

        // set waiting time before the progress starts
        anim.setStartOffset(500);
        anim.setAnimationListener(new AnimationListenerWrapper() {
            @Override
            public void onAnimationStart(Animation animation) {
                MediaPlayerHandler.getInstance().playSound(getActivity(), R.raw.send_receipt);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (onProgressEndListener != null) {
                    onProgressEndListener.onProgressEnd();
                }
            }
        });

        progressBar.startAnimation(anim);
    }

    /**
     * Does nothing once the fragment has no view, e.g. when an upload ends after the user left.
     */
    private void setRefreshable(boolean isRefreshable) {
        if (getView() == null) {
            return;
        }
        // Only a container that implements IPullToRefreshView is changed. Any other view is left
        // alone.
        ViewGroup adapterView = (ViewGroup) getView().findViewById(R.id.adapter_view);

        // Toggle pull-to-refresh, e.g. while a receipt is uploading
        if (adapterView instanceof IPullToRefreshView) {
            ((IPullToRefreshView) adapterView).setRefreshable(isRefreshable);
        }
    }

    /**
     * Sends the screen event "frequentbuyer.myrewards_screen" each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utils.Usages.sendScreenAnalytics(LM_CREDIT_ACTIVITY + "_screen");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Sends "frequentbuyer.myrewards.back_click" when the fragment is detached.
        Utils.Usages.sendAnalytics(LM_CREDIT_ACTIVITY + ".back_click", LM_CREDIT_ACTIVITY, null, false);
    }

    /**
     * Task that sets up a 2500 ms accelerating animation of the bar's progress from 1 to 100. The
     * animation plays the send sound when it starts, and when it ends it calls the end listener
     * and turns pull-to-refresh back on.
     */
    public class BackgroundAsyncTask extends AsyncTask<Void, Integer, Void> {
        int myProgress = 0;
        ProgressBar pb;
        private int mSleepTime = 1;
        private OnProgressEndListener mOnProgressEndListener;

        public BackgroundAsyncTask(ProgressBar progressBar) {
            this.pb = progressBar;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Resets the bar to 0 before the animator is built.
            pb.setProgress(0);
            ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", 1, 100);
            animation.setDuration(2500);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.addListener(new AnimatorListenerWrapper() {
                @Override
                public void onAnimationStart(Animator animation) {
                    MediaPlayerHandler.getInstance().playSound(getActivity(), R.raw.send_receipt);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mOnProgressEndListener != null) {
                        mOnProgressEndListener.onProgressEnd();
                    }
                    setRefreshable(true);
                }
            });

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first value of each update is applied to the bar.
            pb.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        /**
         * Stores the sleep time in mSleepTime. No other member of the task reads it.
         */
        public void setSleepTime(int sleepTime) {
            mSleepTime = sleepTime;
        }

        public void setOnProgressEndListener(OnProgressEndListener onProgressEndListener) {
            mOnProgressEndListener = onProgressEndListener;
        }
    }

    /**
     * Called once when a progress animation finishes, to switch the row back from its sending
     * layout.
     */
    private interface OnProgressEndListener {
        void onProgressEnd();
    }
}
