/*
 * Drives the loyalty program main screen: a pager of gift cards, a points progress bar, and a gift
 * button that claims a card. onCreateView builds the card pager with displayGiftCards and then
 * calls loadPointsBalance. That method compares the balance in the page data with the last balance
 * stored in preferences under a per-page key. A rise plays the additional-points animation;
 * otherwise displayActionButton runs. Both paths end in either the progress animation (balance
 * below the card cost) or the rippling gift button (cost reached). A successful claim unlocks the
 * current card, subtracts the cost from mPointsBalance and stores the reduced balance, so the
 * balance fields and that stored value are shared by every step.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.loyaltyprogram.animation.AnimationListenerWrapper;
import com.zalnovio.app.pages.loyaltyprogram.animation.AnimatorListenerWrapper;
import com.zalnovio.app.pages.loyaltyprogram.animation.FixedSpeedScroller;
import com.zalnovio.app.pages.loyaltyprogram.animation.MotionLayout;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;
import com.zalnovio.app.pages.loyaltyprogram.helper.MediaPlayerHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LPMainFragment extends ConduitFragment implements LPGiftCardPagerAdapter.OnCardClickListener{
    /**
     * Tablets get 236 dp, other devices 228 dp. The value is used only as MINIMUM_MARGIN_TOP_DP
     * when the navigation type is not 0.
     */
    public static final int TOP_DP = DeviceSettings.isTablet() ? 236 : 228;
    /**
     * Duration in milliseconds given to the pager's fixed-speed scroller on every scroll frame, so
     * it also resets the slower 500 ms set after a claim.
     */
    public static final int PAGER_SCROLL_DURATION = 200;

    /**
     * Evaluated once, when the class is loaded, through the injector: navigation type 0 gives 195
     * dp and any other type gives TOP_DP. It is the pocket layout's top margin when cards are
     * shown open, and startPocketLayoutMarginAnimation animates toward it.
     */
    public static final int MINIMUM_MARGIN_TOP_DP = Injector.getInstance().inject(INavigationProvider.class).getNavigationType() == 0 ? 195 : TOP_DP;
    /**
     * Top margin used when the pager shows only a locked card; every place that sets it also calls
     * setMotionEnabled(true, true).
     */
    public static final int LOCKED_CARD_MARGIN_TOP_DP = 110;
    
    /**
     * Localization keys, resolved by Utils.Strings together with the feed's override translation
     * object.
     */
    private static final String LMS_FAILED_TO_CLAIM_CARD = "{$LoyaltyProgramMainFailedToClaimCard}";
    private static final String LMS_FIRST_TIME_TITLE = "{$LoyaltyProgramMainTitle}";
    private static final String LMS_FIRST_TIME_SUB_TITLE = "{$LoyaltyProgramMainSubTitle}";
    private static final String LMS_MISSING_POINTS_TITLE = "{$LoyaltyProgramMainMissingPointsTitle}";
    private static final String LMS_MISSING_POINTS_SUB_TITLE = "{$LoyaltyProgramMainMissingPointsSubTitle}";
    private static final String LMS_LOW_BALANCE_TITLE = "{$LoyaltyProgramMainLowBalanceTitle}";
    private static final String LMS_LOW_BALANCE_SUB_TITLE = "{$LoyaltyProgramMainLowBalanceSubTitle}";
    private static final String LMS_GET_GIFT_CARD_TITLE = "{$LoyaltyProgramMainGetGiftCardTitle}";
    private static final String LMS_GET_GIFT_CARD_SUB_TITLE = "{$LoyaltyProgramMainGetGiftCardSubTitle}";
    private static final String LMS_POINTS_SIGN = "{$LoyaltyProgramPointsSign}";
    private static final String LMS_TOTAL_POINTS = "{$LoyaltyProgramMainTotalPoints}";
	private static final String LMS_CLAIMING_GIFT_CARD = "{$LoyaltyProgramValidatingCode}";

    /**
     * Key of the object inside a claim response that holds the card's token and expirationDate.
     */
    private static final String DATA_KEY = "data";

    /**
     * Fetched once in onCreateView and passed to every translated text set on a view. The
     * claim-failure toast and the progress dialog read the overrides from the controller again
     * instead.
     */
    private JSONObject mFeedOverrideTranslation;

    /**
     * Source of the page data, active feed and registration details, and the channel for claims,
     * customer refreshes, receipt scans and navigation.
     */
    private final ILPController mController;

    private ViewPager mCardsViewPager;
    private LPGiftCardPagerAdapter mCardPagerAdapter;

    private ImageView mPocketView;
    private MotionLayout mPocketLayout;

    private TextView mAdditionalPointsView;

    private TextView mTotalPointsValue;
    private TextView mTitleView;
    private TextView mPointsValue;
    private TextView mSubTitleView;

    private View mPointsLayout;
    private View mCenterLayout;
    private View mEmptyCircleView;
    private ImageView mGiftCircleView;
    private ImageView mGiftButtonView;
    private ProgressBar mProgressBar;

    /**
     * Installed into the pager by reflection in displayGiftCards. It stays null if that fails, and
     * then setPagerScrollDuration does nothing.
     */
    private FixedSpeedScroller mFixedSpeedScroller;
    private RecyclerView mRecyclerView;

    private LPFooterLayout mFooterLayout;

    /**
     * The user's current points from the page data. It is reduced by the card cost after each
     * successful claim.
     */
    private int mPointsBalance;
    /**
     * The profile's points value, used as the cost of one gift card and as the progress bar's
     * maximum. It stays 0 when there is no profile, and then both createProgressAnimation and
     * startGiftAnimation do nothing.
     */
    private int mTotalPointsBalance;
    /**
     * The field outlives the view, so the first onCreateView passes false to loadPointsBalance and
     * every later recreation of the view passes true, which adds a customer refresh after the
     * animation.
     */
    private boolean mReloadBalance = false;

    private int mVisibleItemCount;
    private int mTotalItemCount;
    private int mPastVisibleItems;
    private float mPocketLayoutTop;

    private AsyncTask<Void, Integer, Void> mProgressBarAsyncTask;

    /**
     * Filled into the "name" parameter of the title messages; stays null when there are no
     * registration details.
     */
    private String mUsername;

    /**
     * Set back to null on dismiss, so a second dismissProgressDialog call does nothing.
     */
    private ProgressDialog mProgressDlg = null;

    private View mGiftButtonLayout;

    private boolean mLoadingCardItems = true;

    /**
     * Keeps the controller that every data, claim and navigation call of this fragment goes
     * through.
     */
    public LPMainFragment(ILPController controller) {
        super();
        mController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
        // Right-to-left locales get a separate, mirrored layout resource.
        View root = inflater.inflate(rtl ? R.layout.loyalty_program_main_rtl : R.layout.loyalty_program_main, container, false);

        mFeedOverrideTranslation = mController.getFeedOverrideTranslation();
        ILPPageData pageData = mController.getIPageData();
        LPProfile programProfile = pageData.getProgramProfile();
        LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();

        // The name is kept only when registration details exist.
        if (registrationDetails != null) {
            mUsername = registrationDetails.getName();
        }

        mPocketLayout = (MotionLayout) root.findViewById(R.id.pocket_layout);
        mCenterLayout = root.findViewById(R.id.center_layout);

        View contentLayout = root.findViewById(R.id.content_layout);
        mPocketLayout.setContentLayout(contentLayout);

        mTitleView = (TextView) root.findViewById(R.id.title);
        mSubTitleView = (TextView) root.findViewById(R.id.sub_title);
        mPointsLayout = root.findViewById(R.id.points_layout);
        mPointsValue = (TextView) root.findViewById(R.id.points_value);
        mAdditionalPointsView = (TextView) root.findViewById(R.id.additional_points);
        TextView pointsSignView = (TextView) root.findViewById(R.id.points_sign);
        mTotalPointsValue = (TextView) root.findViewById(R.id.total_points_value);
        TextView totalPointsSignView = (TextView) root.findViewById(R.id.total_points_sign);
        mProgressBar = (ProgressBar) root.findViewById(R.id.card_points_progress_bar);
        mGiftButtonLayout = root.findViewById(R.id.gift_button_layout);
        mEmptyCircleView = root.findViewById(R.id.empty_circle);
        mGiftCircleView = (ImageView)root.findViewById(R.id.gift_circle);
        mGiftButtonView = (ImageView) root.findViewById(R.id.gift_button);
        mFooterLayout = (LPFooterLayout) root.findViewById(R.id.loyalty_program_footer_layout);

        // Must run after mPocketLayout is found, because it sets the pocket layout's top margin
        // and motion mode from the number and type of cards.
        displayGiftCards(root);

        // Neutral start state: the bar and points show, while the gift circle and button stay
        // hidden and disabled until one of the animation paths decides what to show.
        mProgressBar.setVisibility(View.VISIBLE);
        mPointsLayout.setVisibility(View.VISIBLE);
        mGiftCircleView.setVisibility(View.INVISIBLE);
        mGiftButtonLayout.setVisibility(View.INVISIBLE);
        mGiftButtonView.setVisibility(View.INVISIBLE);
		enableClaimCardButton(false);

        Utils.Strings.setTranslatedString(pointsSignView, LMS_POINTS_SIGN, mFeedOverrideTranslation);

        // Without a profile the cost stays 0. The bar's maximum then becomes 0, and the progress
        // and gift animations are skipped.
        if (programProfile != null) {
            mTotalPointsBalance = programProfile.getPointsValue();
            Utils.Strings.setFormattedNumberToTextView(mTotalPointsValue, mTotalPointsBalance);
        }

        Utils.Strings.setTranslatedString(totalPointsSignView, LMS_TOTAL_POINTS, mFeedOverrideTranslation);
        // With the cost as maximum, a full bar means enough points for one card. ProgressBar
        // clamps progress to this maximum, so a larger balance just shows a full bar.
        mProgressBar.setMax(mTotalPointsBalance);
        int colorForProgressTag = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_hdlIcn", "default");
        // Tints from layout color tags are multiplied over the drawables' own colors.
        mProgressBar.getProgressDrawable().setColorFilter(colorForProgressTag, PorterDuff.Mode.MULTIPLY);

        int colorForCircleTag = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_contentSession_bg", "default");
        mGiftCircleView.setColorFilter(colorForCircleTag, PorterDuff.Mode.MULTIPLY);

        mGiftButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // claimGiftCard disables the button first, so taps during the request start no
                // second claim.
                claimGiftCard();
            }
        });

        // Runs after the cost is known, because both branches of loadPointsBalance compare the
        // balance against it.
        loadPointsBalance(mReloadBalance);

        //footer layout
        mFooterLayout.setFragmentType(ILPController.FragmentType.MAIN);
        // The footer starts a receipt scan; onActivityResult handles results whose request code is
        // SCAN_RECEIPT_REQUEST_CODE.
        mFooterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.Usages.sendAnalytics("frequentbuyer.main.scanreciept_click", "frequentbuyer.main", null, false);
                mController.startReceiptScan(LPMainFragment.this, -1);
            }
        });

        mReloadBalance = true;

        // Applied last so the color tags reach every view inflated above.
        LayoutApplier.getInstance().applyColors(root);

        return root;
    }

    /**
     * Reads the balance from the page data and compares it with the last balance stored for this
     * page, defaulting to 0. For example, stored 40 and current 90 plays the additional-points
     * animation with "+50", while stored 90 and current 90 goes to displayActionButton. On the
     * first run the stored value is 0, so any positive balance is shown as a gain.
     */
    private void loadPointsBalance(boolean reloadBalance) {
        ILPPageData pageData = mController.getIPageData();
        mPointsBalance = pageData.getUserPointsBalance();

        String balanceKeyName = getPointsBalanceKeyName();

        int localBalance = PreferencesWrapper.getIntValue(balanceKeyName, 0);
        // Stored before branching, so the refresh in displayActionButton and any later load
        // compare against the balance just shown. A repeat call with unchanged data takes the else
        // branch.
        PreferencesWrapper.saveInt(balanceKeyName, mPointsBalance, true);

        if (localBalance < mPointsBalance) {
            startAdditionalPointsAnimation(localBalance);
        } else {
            displayActionButton(reloadBalance);
        }

        // This text is replaced frame by frame once a progress animation counts up from 0.
        Utils.Strings.setFormattedNumberToTextView(mPointsValue, mPointsBalance);
    }

    /**
     * On success with a data object, reads the token and expiration date as non-null strings, runs
     * the claimed-card animation and asks the controller to refresh the customer, ignoring that
     * result. When the response or its data object is null, no branch runs and the button stays
     * disabled.
     */
    protected void claimGiftCard() {

        mGiftButtonView.setEnabled(false);
        mGiftCircleView.clearAnimation();
        sendClickUsage(18);
        Utils.Usages.sendAnalytics("frequentbuyer.main.getagiftcard_click", "frequentbuyer.main", null, false);

        mController.claimGiftCard(new CallBack<JSONObject>() {
            @Override
            public void success(JSONObject dataJson) {
                if (dataJson != null) {

                    JSONObject resultJson = dataJson.optJSONObject(DATA_KEY);
                    if (resultJson != null) {
                        String cardToken = ParseUtils.getStringValueNotNull(resultJson, "token");
                        String expirationDate = ParseUtils.getStringValueNotNull(resultJson, "expirationDate");
                        startClaimedCardAnimation(cardToken, expirationDate);

                        mController.getCustomer(new CallBack<JSONObject>() {
                            @Override
                            public void success(JSONObject dataJson) {
                            }

                            @Override
                            public void fail(String errorMsg) {
                            }
                        });
                    }
                }
            }

            @Override
            public void fail(String errorMsg) {
                // The toast shows only when the key has non-blank text. The ripple then restarts,
                // and startRippleAnimation re-enables the button.
                String translatedText = Utils.Strings.getTranslatedText(LMS_FAILED_TO_CLAIM_CARD, mController.getFeedOverrideTranslation());
                if(!Utils.Strings.isBlankString(translatedText)) {
                    Toast toast = Utils.Toasts.makeCenterToast(getActivity(), translatedText, Toast.LENGTH_LONG);
                    toast.show();
                }

                startRippleAnimation();
            }
        });
    }

    /**
     * Lowers the pocket layout over 1500 ms, then has the adapter unlock the card at the current
     * page and jumps one page ahead without animation. When the adapter reports an unlocked
     * position after the current one, the scroller is slowed to 500 ms and the pager scrolls back
     * to the first page. The cost is then subtracted: a balance of 250 with a cost of 100 leaves
     * 150, so the button stays enabled and rippling. A balance of 150 leaves 50, which fades the
     * gift out.
     */
    private void startClaimedCardAnimation(String cardToken, String expirationDate) {
        startPocketLayoutMarginAnimation(1500);

        int currentItemPosition = mCardsViewPager.getCurrentItem();
        // The lookup finds a page only if its tag equals the position as an Integer.
        View currentPage = mCardsViewPager.findViewWithTag(currentItemPosition);

        int unlockedItemPosition = mCardPagerAdapter.unlockCard(currentPage, cardToken, expirationDate, currentItemPosition);
        mCardsViewPager.setCurrentItem(currentItemPosition + 1, false);
        if (unlockedItemPosition > currentItemPosition) {

            setPagerScrollDuration(500);
            mCardsViewPager.setCurrentItem(0, true);
        }
        mPointsBalance -= mTotalPointsBalance;

        // Keeps the stored balance equal to the reduced balance, so the next loadPointsBalance
        // compares against it rather than the pre-claim value.
        PreferencesWrapper.saveInt(getPointsBalanceKeyName(), mPointsBalance, true);

        if (mPointsBalance < mTotalPointsBalance) {
            // stopGiftRippleAnimation fades the gift out and then calls
            // displayActionButton(false), which shows the progress toward the next card.
            stopGiftRippleAnimation();
        } else {
            mGiftButtonView.setEnabled(true);
            startRippleAnimation();
        }

        MediaPlayerHandler.getInstance().playSound(getActivity(), R.raw.claim_gift_card);
    }

    private void setPagerScrollDuration(int duration) {

        // Without the reflected scroller the pager keeps its default scroll speed.
        if (mFixedSpeedScroller != null) {
            mFixedSpeedScroller.setDuration(duration);
        }
    }

    /**
     * Animates the pocket layout's top margin from its current value to the minimum margin, for
     * example from 110 dp to 195 dp when the navigation type is 0. Nothing happens when the margin
     * is already there.
     */
    protected void startPocketLayoutMarginAnimation(int duration) {

        int newTopMargin = Utils.UI.convertDpToPx(MINIMUM_MARGIN_TOP_DP);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();

        if (layoutParams.topMargin != Utils.UI.convertDpToPx(MINIMUM_MARGIN_TOP_DP)) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParams.topMargin, newTopMargin);
            valueAnimator.setDuration(duration);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
                    // Assigning the params back through setLayoutParams triggers a new layout
                    // pass; changing the field alone would not move the view.
                    lp.topMargin = (Integer) animation.getAnimatedValue();
                    mPocketLayout.setLayoutParams(lp);
                }
            });
            valueAnimator.start();
        }
    }

    private String getPointsBalanceKeyName() {
        // One key per page id, so each loyalty page keeps its own stored balance.
        return "loyaltyProgramUserPointsBalance_" + mController.getIPageData().getId();
    }

    /**
     * Shows "+N" on the gift button layout. After 400 ms a scale-in plays the receipt sound and
     * chains the additional_points animation. That animation's end starts the progress bar
     * counting up to the new balance, and the progress end calls startGiftAnimation(null, true).
     * With no progress animator (cost 0) it goes straight to startGiftAnimation, which then does
     * nothing.
     */
    private void startAdditionalPointsAnimation(int localBalance) {

        populateMessagesText(localBalance);

        // For a stored 40 and a current 90 this is 50, shown through the localization's number
        // format as "+50".
        int additionalPoints = mPointsBalance - localBalance;

        ILocalization localization = Injector.getInstance().inject(ILocalization.class);
        String formattedNumber = localization.formatNumber(additionalPoints);
        String additionalPointsString = "+" + formattedNumber;

        mAdditionalPointsView.setVisibility(View.VISIBLE);
        mAdditionalPointsView.setText(additionalPointsString);

        // Shared delay so the scale-in and the empty circle start together.
        int startOffset = 400;

        final Animation additionalPointsAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.additional_points);
        additionalPointsAnimation.setAnimationListener(new AnimationListenerWrapper() {
            @Override
            public void onAnimationEnd(Animation animation) {

                AnimationListenerWrapper giftCardAnimationListener = new AnimationListenerWrapper() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startGiftAnimation(null, true);
                    }
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The longer sound plays when the new balance reaches the card cost, which
                        // is when the gift reveal follows.
                        if (mPointsBalance >= mTotalPointsBalance) {
                            MediaPlayerHandler.getInstance().playSound(getActivity(), R.raw.additional_points_long);
                        } else {
                            MediaPlayerHandler.getInstance().playSound(getActivity(), R.raw.additional_points);
                        }
                    }
                };

                ObjectAnimator progressAnimation = createProgressAnimation(giftCardAnimationListener);
                if (progressAnimation != null) {
                    progressAnimation.start();
                } else {
                    startGiftAnimation(null, true);
                }
            }
        });

        Animation additionalPointsScaleInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.additional_points_scale_in);
        additionalPointsScaleInAnimation.setAnimationListener(new AnimationListenerWrapper() {
            @Override
            public void onAnimationEnd(Animation animation) {
                MediaPlayerHandler.getInstance().playSound(getActivity(), R.raw.lp_receipt_accepted);
                mGiftButtonLayout.startAnimation(additionalPointsAnimation);
            }
        });

        additionalPointsScaleInAnimation.setStartOffset(startOffset);
        mGiftButtonLayout.startAnimation(additionalPointsScaleInAnimation);

        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in_from_center);
        fadeInAnimation.setStartOffset(startOffset);
        fadeInAnimation.setDuration(700);

        mEmptyCircleView.startAnimation(fadeInAnimation);

        // During this path only the gift button layout with "+N" and the empty circle show;
        // createProgressAnimation brings the bar and points back.
        mProgressBar.setVisibility(View.INVISIBLE);
        mPointsLayout.setVisibility(View.INVISIBLE);
        mGiftCircleView.setVisibility(View.INVISIBLE);
        mGiftButtonLayout.setVisibility(View.VISIBLE);
        mGiftButtonView.setVisibility(View.INVISIBLE);
		enableClaimCardButton(false);
    }

	/**
	 * Enabling also stops any animation on the button and makes it visible. Disabling changes only
	 * the enabled state and leaves visibility to the caller.
	 */
	private void enableClaimCardButton(boolean enabled) {
		mGiftButtonView.setEnabled(enabled);
		if(enabled) {
			mGiftButtonView.clearAnimation();
			mGiftButtonView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Picks the title and subtitle keys and their parameters. A new user gets the first-time
     * message with name and balance. Otherwise the ratio of balance to cost picks the
     * missing-points or low-balance message, and a balance at or above the cost picks the
     * get-a-gift-card message.
     */
    private void populateMessagesText(int localBalance) {

        String lmsKey = null;
        String subTitleLmsKey = null;
        HashMap<String, String> translationParams = new HashMap<String, String>();

        LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();

        //new user
        if (registrationDetails != null && registrationDetails.isNewUser()) {
            // The flag is cleared and saved, so the first-time message appears only once.
            registrationDetails.setNewUser(false);
            mController.saveRegistrationDetails();

            translationParams.put("name", mUsername);
            translationParams.put("number", String.valueOf(mPointsBalance));
            lmsKey = LMS_FIRST_TIME_TITLE;
            subTitleLmsKey = LMS_FIRST_TIME_SUB_TITLE;
        } else {
            //points balance below the gift card price
            if (mPointsBalance < mTotalPointsBalance) {

                // A balance of 70 against a price of 100 gives 0.7, which shows the missing-points
                // message with "30". A balance of 60 gives 0.6, which shows the low-balance message.
                boolean greaterThanTwoThirds = ((float) mPointsBalance / (float) mTotalPointsBalance) > (float) 2/3;

                if (greaterThanTwoThirds) {
                    // The "number" parameter is the shortfall, for example 100 - 70 = 30.
                    translationParams.put("number", String.valueOf(mTotalPointsBalance-mPointsBalance));
                    lmsKey = LMS_MISSING_POINTS_TITLE;
                    subTitleLmsKey = LMS_MISSING_POINTS_SUB_TITLE;
                } else {
                    translationParams.put("name", mUsername);
                    lmsKey = LMS_LOW_BALANCE_TITLE;
                    subTitleLmsKey = LMS_LOW_BALANCE_SUB_TITLE;
                }
            } else {
                if (mPointsBalance >= mTotalPointsBalance) {
                    lmsKey = LMS_GET_GIFT_CARD_TITLE;
                    subTitleLmsKey = LMS_GET_GIFT_CARD_SUB_TITLE;
                }
            }
        }

        Utils.Strings.setTranslatedString(mTitleView, lmsKey, mFeedOverrideTranslation, translationParams);
        Utils.Strings.setTranslatedString(mSubTitleView, subTitleLmsKey, mFeedOverrideTranslation, translationParams);
    }

    /**
     * Builds the adapter and pager, swaps in the fixed-speed scroller, and wires paging and taps.
     * It then fills the adapter from the items the active feed already holds, sets the pocket
     * layout's margin and motion mode from their count and type, and styles the pager.
     */
    private void displayGiftCards(View root) {

        mCardPagerAdapter = new LPGiftCardPagerAdapter(mController, this);
        mCardsViewPager = (ViewPager) root.findViewById(R.id.cards_list_pager);
        mCardsViewPager.setAdapter(mCardPagerAdapter);
        try {
            // The pager's Scroller sits in its private field mScroller. Replacing it with a
            // FixedSpeedScroller lets setPagerScrollDuration set how long page scrolls take. Any
            // exception is logged and the default scroller stays in place.
            java.lang.reflect.Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            mFixedSpeedScroller = new FixedSpeedScroller(mCardsViewPager.getContext());
            scrollerField.set(mCardsViewPager, mFixedSpeedScroller);
        } catch (Exception e) {
            Utils.Log.e(getClass().getName(), "Failed to set the cards pager scroller", e);
        }

        mCardsViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            // True while a request for next items is pending, so later selections start no second
            // request. It is cleared in the callback whether or not the request succeeded.
            private boolean paging = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // On each scroll frame, any flipped card is turned to the front and the scroll
                // duration goes back to the normal 200 ms.
                mCardPagerAdapter.flipCardToFront();
                setPagerScrollDuration(LPMainFragment.PAGER_SCROLL_DURATION);
            }

            @Override
            public void onPageSelected(int position) {

                ILPPageData.ILoyaltyProgramFeedData activeFeed = (ILPPageData.ILoyaltyProgramFeedData)mController.getActiveFeed();

                //load the next items when one of the last three cards is selected
                if (position >= (mCardPagerAdapter.getCount() - 3) && !paging) {
                    // With 10 cards, selecting position 7, 8 or 9 qualifies, and the request is
                    // made only while the feed reports more items.
                    if (activeFeed.hasMoreItems()) {
                        paging = true;

                        activeFeed.getFeedNextItems(new IPageData.IPageFeedData.IPageFeedCallback<Void, ILPPageData.ILoyaltyProgramFeedItemData>() {
                            @Override
                            public void getFeedItemsResult(Void pageFeedHeaderData, List<ILPPageData.ILoyaltyProgramFeedItemData> feedItemsList, boolean hasMore, boolean success) {

                                if (success) {
                                    // On failure the card list stays as it was, and the cleared
                                    // flag lets the next selection near the end try again.
                                    mCardPagerAdapter.addFeedItemsList(feedItemsList);
                                    mCardPagerAdapter.notifyDataSetChanged();
                                }
                                paging = false;
                            }
                        });
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mCardsViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records the touched view and feeds the adapter's tap detector. Returning false
                // leaves the event to the pager, so swipes still page.
                mCardPagerAdapter.setCurrentViewTouched(v);
                mCardPagerAdapter.getTapGestureDetector().onTouchEvent(event);

                return  false;
            }
        });

        // Uses only items the feed already holds; loadGiftCards asks the feed for its initial
        // items separately.
        ILPPageData.ILoyaltyProgramFeedData activeFeed = (ILPPageData.ILoyaltyProgramFeedData)mController.getActiveFeed();
        if (activeFeed != null) {

            List<ILPPageData.ILoyaltyProgramFeedItemData> feedItemsList = new ArrayList<ILPPageData.ILoyaltyProgramFeedItemData>();

            int feedItemsCount = activeFeed.getFeedItemsCount();
            for (int i = 0; i < feedItemsCount; i++) {

                ILPPageData.ILoyaltyProgramFeedItemData feedItem = (ILPPageData.ILoyaltyProgramFeedItemData) activeFeed.getFeedItem(i);
                feedItemsList.add(feedItem);
            }
            mCardPagerAdapter.setFeedItemsList(feedItemsList);

            // An empty feed gets one placeholder LOCKED card, with the pocket layout at the locked
            // margin.
            if (feedItemsList.size() == 0) {
                ILPPageData.ILoyaltyProgramCardItemData cardItemData = new LPPageData.LoyaltyProgramCardItemData(null);
                cardItemData.setCardType(ILPPageData.ILoyaltyProgramCardItemData.CardType.LOCKED);
                feedItemsList.add(cardItemData);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
                layoutParams.topMargin = Utils.UI.convertDpToPx(LOCKED_CARD_MARGIN_TOP_DP);

                mPocketLayout.setMotionEnabled(true, true);
            } else {
                // A single OPEN card, or two or more cards, put the pocket layout at the minimum
                // margin. A single card of another type uses the locked margin.
                if (feedItemsList.size() == 1) {
                    ILPPageData.ILoyaltyProgramCardItemData feedItemData = (ILPPageData.ILoyaltyProgramCardItemData) feedItemsList.get(0);

                    if (ILPPageData.ILoyaltyProgramCardItemData.CardType.OPEN.equals(feedItemData.getCardType())) {
                        lowerThePocketLayout();
                    } else {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
                        layoutParams.topMargin = Utils.UI.convertDpToPx(LOCKED_CARD_MARGIN_TOP_DP);
                        mPocketLayout.setMotionEnabled(true, true);
                    }

                } else {
                    lowerThePocketLayout();
                }

            }
        }

        mCardPagerAdapter.notifyDataSetChanged();
        // A 15 dp side padding with a -5 dp page margin lets the neighbouring cards show at the
        // edges, slightly overlapped. Turning off clipToPadding draws them inside the padding.
        int padding = Utils.UI.convertDpToPx(15);
        int margin = -Utils.UI.convertDpToPx(5);
        mCardsViewPager.setPadding(padding, 0, padding, 0);
        mCardsViewPager.setPageMargin(margin);
        mCardsViewPager.setClipToPadding(false);

        int colorForViewPager = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_subBg", "default");
        mCardsViewPager.setBackgroundColor(colorForViewPager);

        // The pocket layout gets the pager only after the adapter, listeners and styling are in
        // place.
        mPocketLayout.setViewPager(mCardsViewPager);
    }

    /**
     * Sets the minimum margin at once, without animation; loadGiftCards animates to the same
     * margin instead. The second motion flag is false here but true for the locked placements.
     */
    private void lowerThePocketLayout() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
        layoutParams.topMargin = Utils.UI.convertDpToPx(MINIMUM_MARGIN_TOP_DP);

        mPocketLayout.setMotionEnabled(true, false);
    }

    /**
     * Refreshes the messages, then shows the gift when the balance covers a non-zero cost and the
     * progress bar otherwise. With reloadBalance, a listener runs after that animation: it
     * refreshes the customer and compares the page data's balance with the stored one. If they
     * differ it calls loadPointsBalance(false), and the false keeps that reload from starting
     * another refresh.
     */
    private void displayActionButton(boolean reloadBalance) {
        populateMessagesText(mPointsBalance);

        AnimationListenerWrapper animationListener = null;
        if (reloadBalance) {

            animationListener = new AnimationListenerWrapper() {
                @Override
                public void onAnimationEnd(Animation animation) {

                    //refresh the customer and reload the balance if it changed
                    mController.getCustomer(new CallBack<JSONObject>() {
                        @Override
                        public void success(JSONObject result) {
                            ILPPageData pageData = mController.getIPageData();
                            final int newBalance = pageData.getUserPointsBalance();
                            final int localBalance = PreferencesWrapper.getIntValue(getPointsBalanceKeyName(), 0);

                            if (localBalance != newBalance) {
                                loadPointsBalance(false);
                            }
                        }
                        @Override
                        public void fail(String errorMsg) {
                        }
                    });
                }
            };
        }

        // For example, with a cost of 100 a balance of 120 shows the gift and 30 fills the bar to
        // 30 of 100. With a cost of 0 no animator is created, so the refresh listener never fires.
        if (mPointsBalance >= mTotalPointsBalance && mTotalPointsBalance > 0) {
            startGiftAnimation(animationListener, false);
        } else {
            startProgressAnimation(animationListener);
        }
    }

    private void startGiftAnimation(AnimationListenerWrapper animationListener, boolean justGotAGift) {
        // Nothing happens when the balance is below the price, or when the price is 0 because there
        // is no profile. In that case the passed listener is never called.
        if (mPointsBalance >= mTotalPointsBalance && mTotalPointsBalance > 0) {

            populateMessagesText(mPointsBalance);

            // Stops the scale-in or additional_points animation that may still be attached to the
            // layout.
            mGiftButtonLayout.clearAnimation();//stop any previous animation

            // After the additional-points sequence, the "+N" text hides and the gift layout fades
            // in while the points fade out, both 500 ms after a 500 ms delay. The fade-in's end
            // hides the bar, starts the ripple and passes the end on. Otherwise the switch is
            // immediate.
            if (justGotAGift) {
                mAdditionalPointsView.setVisibility(View.INVISIBLE);

                mGiftButtonLayout.setVisibility(View.VISIBLE);
                mGiftButtonView.setVisibility(View.VISIBLE);

                Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                fadeInAnimation.setDuration(500);
                fadeInAnimation.setStartOffset(500);
                fadeInAnimation.setAnimationListener(new AnimationListenerWrapper() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        startRippleAnimation();

                        if (animationListener != null) {
                            // The listener gets a null Animation; the listeners built in this
                            // class do not read it.
                            animationListener.onAnimationEnd(null);
                        }
                    }
                });
                mGiftButtonLayout.startAnimation(fadeInAnimation);

                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                fadeOutAnimation.setDuration(500);
                fadeOutAnimation.setStartOffset(500);
                mPointsLayout.startAnimation(fadeOutAnimation);
            } else {
                mProgressBar.setVisibility(View.INVISIBLE);
                mPointsLayout.setVisibility(View.INVISIBLE);
                mAdditionalPointsView.setVisibility(View.INVISIBLE);

                mGiftButtonLayout.setVisibility(View.VISIBLE);
                mGiftButtonView.setVisibility(View.VISIBLE);

                startRippleAnimation();

                if (animationListener != null) {
                    animationListener.onAnimationEnd(null);
                }
            }
        }
    }

    /**
     * Also the path that re-enables the claim button after a failed claim, through
     * enableClaimCardButton(true).
     */
    private void startRippleAnimation() {
        mGiftCircleView.setVisibility(View.VISIBLE);
		enableClaimCardButton(true);
        Animation rippleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.ripple_big);
        mGiftCircleView.startAnimation(rippleAnimation);
    }

    /**
     * Used when a claim leaves the balance below the cost. The gift layout fades out over 400 ms,
     * and then displayActionButton(false) shows the progress toward the next card without a
     * customer refresh.
     */
    private void stopGiftRippleAnimation() {

        mGiftCircleView.clearAnimation();

        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeOutAnimation.setDuration(400);

        fadeOutAnimation.setAnimationListener(new AnimationListenerWrapper() {
            @Override
            public void onAnimationEnd(Animation animation) {
                displayActionButton(false);
            }
        });

        mGiftButtonLayout.startAnimation(fadeOutAnimation);
    }

    private void startProgressAnimation(AnimationListenerWrapper animationListener) {
        ObjectAnimator progressAnimation = createProgressAnimation(animationListener);

        if (progressAnimation != null) {
            progressAnimation.start();
        }
    }

    /**
     * Returns null when the cost is 0 or less. Otherwise it resets to the gift-hidden state with
     * text "0" and progress 0, and returns an unstarted animator. That animator drives the bar's
     * progress to the balance over one second after a 300 ms delay, speeding up as it goes. The
     * text follows the bar's clamped progress, so a balance of 150 against a cost of 100 counts
     * only to 100.
     */
    private ObjectAnimator createProgressAnimation(AnimationListenerWrapper animationListener) {

        ObjectAnimator progressAnimation = null;

        if (mTotalPointsBalance > 0) {
            mProgressBar.setVisibility(View.VISIBLE);

            mPointsLayout.setVisibility(View.VISIBLE);
            mPointsLayout.clearAnimation();

            mGiftCircleView.setVisibility(View.INVISIBLE);
            mGiftButtonLayout.setVisibility(View.INVISIBLE);
            mGiftButtonLayout.clearAnimation();
            mGiftButtonView.setVisibility(View.INVISIBLE);
			enableClaimCardButton(false);

            mPointsValue.setText("0");
            mProgressBar.setProgress(0);

            // With a single target value, ObjectAnimator starts from the property's current value,
            // which is the 0 just set.
            progressAnimation = ObjectAnimator.ofInt(mProgressBar, "progress", mPointsBalance);
            progressAnimation.setDuration(1000);
            progressAnimation.setStartDelay(300);
            progressAnimation.setInterpolator(new AccelerateInterpolator());
            progressAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {//updates the displayed points on every animation frame

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int progress = mProgressBar.getProgress();
                    Utils.Log.d(getClass().getName(), "progress:" + progress);

                    Utils.Strings.setFormattedNumberToTextView(mPointsValue, progress);
                }
            });

            progressAnimation.addListener(new AnimatorListenerWrapper() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    int progress = mProgressBar.getProgress();
                    Utils.Log.d(getClass().getName(), "progress:" + progress);

                    Utils.Strings.setFormattedNumberToTextView(mPointsValue, progress);

                    // The start and end of this Animator are passed on to the view-animation
                    // listener with a null argument.
                    if (animationListener != null) {
                        animationListener.onAnimationEnd(null);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {

                    if (animationListener != null) {
                        animationListener.onAnimationStart(null);
                    }
                }
            });
        }

        return progressAnimation;
    }

    /**
     * Asks the active feed for its initial items asynchronously and treats a null list as empty,
     * without checking the success flag. Placement follows the rules of displayGiftCards, except
     * that the minimum margin is animated over 200 ms. The adapter's list is replaced at the end.
     */
    public void loadGiftCards() {

        ILPPageData.ILoyaltyProgramFeedData activeFeed = (ILPPageData.ILoyaltyProgramFeedData)mController.getActiveFeed();
        if (activeFeed != null) {

            activeFeed.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<Void, ILPPageData.ILoyaltyProgramFeedItemData>() {
                @Override
                public void getFeedItemsResult(Void pageFeedHeaderData,  List<ILPPageData.ILoyaltyProgramFeedItemData> feedItemsList, boolean hasMore, boolean success) {

                    if (feedItemsList == null) {
                        feedItemsList = new ArrayList<ILPPageData.ILoyaltyProgramFeedItemData>();
                    }

                    if (feedItemsList.size() == 0) {
                        ILPPageData.ILoyaltyProgramCardItemData cardItemData = new LPPageData.LoyaltyProgramCardItemData(null);
                        cardItemData.setCardType(ILPPageData.ILoyaltyProgramCardItemData.CardType.LOCKED);
                        feedItemsList.add(cardItemData);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
                        layoutParams.topMargin = Utils.UI.convertDpToPx(LOCKED_CARD_MARGIN_TOP_DP);

                        mPocketLayout.setMotionEnabled(true, true);
                    } else {

                        if (feedItemsList.size() == 1) {

                            ILPPageData.ILoyaltyProgramCardItemData feedItemData = (ILPPageData.ILoyaltyProgramCardItemData) feedItemsList.get(0);

                            if (ILPPageData.ILoyaltyProgramCardItemData.CardType.OPEN.equals(feedItemData.getCardType())) {
                                startPocketLayoutMarginAnimation(LPMainFragment.PAGER_SCROLL_DURATION);
                            } else {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
                                layoutParams.topMargin = Utils.UI.convertDpToPx(LOCKED_CARD_MARGIN_TOP_DP);
                                mPocketLayout.setMotionEnabled(true, true);
                            }

                        } else {
                            startPocketLayoutMarginAnimation(LPMainFragment.PAGER_SCROLL_DURATION);
                        }
                    }

                    mCardPagerAdapter.setFeedItemsList(feedItemsList);
                    mCardPagerAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onCardItemSelected(ILPPageData.ILoyaltyProgramCardItemData feedItemData, int position) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A receipt scan with RESULT_OK opens the credit history. Other results are ignored.
        if (requestCode == ILPController.SCAN_RECEIPT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                Utils.Usages.sendAnalytics("frequentbuyer.main.myrewards_click", "frequentbuyer.main", null, false);
                // Both this result and the credit-history action below open the same screen with
                // the same flags.
                mController.openNextFragment(getActivity(), ILPController.FragmentType.CREDIT_HISTORY, false, true);
            }
        }
    }

    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
        super.buildActions(pageEnvironment);

        // Adds a header action that opens the credit history.
        pageEnvironment.addAction(new IPageEnvironment.Action.Builder()
            .setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                @Override
                public void onActionPressed(IPageEnvironment.Action action) {
                    mController.openNextFragment(getActivity(), ILPController.FragmentType.CREDIT_HISTORY, false, true);
                }
            })
            .setActionId(15)
            .setActionIcon(R.drawable.credithistory)
            .setActionPriority(1).build());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The adapter is null when no view was ever created; otherwise any flipped card is turned
        // back to its front.
        if (mCardPagerAdapter != null) {
            mCardPagerAdapter.flipCardToFront();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Turns any flipped card to the front when the screen is paused.
        if (mCardPagerAdapter != null) {
            mCardPagerAdapter.flipCardToFront();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen is shown again with every card facing front, and the screen view is reported
        // on each resume.
        if (mCardPagerAdapter != null) {
            mCardPagerAdapter.flipCardToFront();
        }

        Utils.Usages.sendScreenAnalytics("frequentbuyer.main_screen");
    }


    /**
     * Shows a cancelable dialog whose message comes from the claiming key and the current
     * overrides.
     */
    private void startProgressDialog() {

        mProgressDlg = new ProgressDialog(getActivity());
        String translatedText = Utils.Strings.getTranslatedText(LMS_CLAIMING_GIFT_CARD, mController.getFeedOverrideTranslation(), null);
        mProgressDlg.setMessage(translatedText);
        mProgressDlg.setCancelable(true);
        mProgressDlg.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }

    /**
     * Records a global analytics entry whose scheme type is the click type as text.
     */
    private void sendClickUsage(int clickType) {
		IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
		AnalyticsBuilderObject analyticsObj = new AnalyticsBuilderObject.Builder()
				.category(0)
				.action(21)
				.schemeType(String.valueOf(clickType))
				.build();
		analytics.addGlobalAnalyticsRecord(analyticsObj);
    }
}
