/*
 * Shows the first registration step: a translated title, an optional HTML privacy policy whose
 * link taps open the internal browser, and a footer button. The click runs openNextFragment, which
 * fades out the text views and resizes the gift icons and gift card. Once the icons' resize
 * animation ends, the controller opens the phone registration step.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.LPFooterLayout;
import com.zalnovio.app.pages.loyaltyprogram.animation.ResizeAnimation;

import java.util.HashMap;

/**
 * Loyalty program welcome fragment will present the title, privacy policy and footer.
 */
public class LPWelcomeFragment extends LPBaseFragment{
	
	private static final String LMS_WELCOME_TITLE = "{$LoyaltyProgramWelcomeTitle}";
	private static final String LMS_STRIPE_PRIVACY_POLICY = "{$LoyaltyProgramPrivacyPolicy}";
	private TextView mTitleView;
	private WebView mPrivacyPolicyWebView;
	private LPFooterLayout mFooterLayout;
	
	public LPWelcomeFragment(ILPController controller) {
		super(controller);
	}

	@Override
	protected int getLayoutId(boolean rtl) {
		return rtl ? R.layout.loyalty_program_welcome_rtl : R.layout.loyalty_program_welcome;
	}

	@Override
	protected void displayViews(View root, LayoutInflater inflater, boolean rtl) {
		//Set title text
		mTitleView = (TextView) root.findViewById(R.id.title);
		// The page data label goes in as the "templateName" parameter for the translated title.
		HashMap<String, String> params = new HashMap<String, String>();
		String templateName = mController.getIPageData().getLabel();
		params.put("templateName", templateName);	
		Utils.Strings.setTranslatedString(mTitleView, LMS_WELCOME_TITLE, mController.getFeedOverrideTranslation(), params);
		
		//Set privacy policy
		String privacyPolicyText = Utils.Strings.getTranslatedText(LMS_STRIPE_PRIVACY_POLICY, mController.getFeedOverrideTranslation(), null);
		mPrivacyPolicyWebView = (WebView)root.findViewById(R.id.privacy_policy_webview);
		// A blank policy text leaves the web view unloaded and without this client, so link
		// handling exists only when a policy is shown.
		if(!Utils.Strings.isBlankString(privacyPolicyText)) {
			String textSizeResourceId = getActivity().getString(R.dimen.text_size_0);
			Utils.UI.loadHtmlInWebView(getActivity(), mPrivacyPolicyWebView, privacyPolicyText, false, "body{text-align:center;}", "clr_contTypeA_subTxt", null, null, textSizeResourceId, null);
			mPrivacyPolicyWebView.setWebViewClient(new WebViewClient() {
		        @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) { 
		        	// A non-blank URL opens in the internal browser and true stops the web view
		        	// from loading it; a null or blank URL returns false, leaving loading to the
		        	// web view.
		        	boolean result = true;
		        	if (url != null && url.trim().length() > 0) {
		        		Utils.Navigation.openInternalBrowser(getActivity(), url, true, null, null);
		        		Utils.Usages.sendAnalytics("frequentbuyer.join.terms_url_click", "frequentbuyer.join", url.trim(), false);
					} else {
						result = false;
					}        	
		        	
		            return result;
		        }
		    });
		}
		
		//Set footer
		mFooterLayout = (LPFooterLayout) root.findViewById(R.id.loyalty_program_footer_layout);
		mFooterLayout.setFragmentType(ILPController.FragmentType.WELCOME);
		mFooterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFooterLayout.sendUsage();
				openNextFragment();
			}
		});
	}
	
	

	/**
	 * Open the next registration fragment but first run animations for the
	 * title, privacy policy, gift icons and gift card.
	 */
	public void openNextFragment() {
		// The 400 ms applies to both resize animations; the fade takes its duration from the
		// animation resource.
		int duration = 400;

		// One Animation object is shared by the title, policy and gift card title, so all three
		// fade in step.
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		mTitleView.startAnimation(fadeOutAnimation);
		mPrivacyPolicyWebView.startAnimation(fadeOutAnimation);
		mGiftCardTitleView.startAnimation(fadeOutAnimation);

		float scaleHeight = getResources().getDimension(R.dimen.loyalty_program_registration_header_bg_height);
		// The icons keep their current width; only the height changes, to the header background
		// height.
		ResizeAnimation resizeGiftsIconsAnimation = new ResizeAnimation(mGiftIconsView, mGiftIconsView.getWidth(), scaleHeight);
		resizeGiftsIconsAnimation.setDuration(duration);
		
		resizeGiftsIconsAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Navigation hangs only on the icons' animation. The gift card's resize has the
				// same 400 ms, so it finishes at about the same moment.
				mController.openNextFragment(getActivity() ,ILPController.FragmentType.PHONE_REGISTRATION, false, false);
			}
		});
		mGiftIconsView.startAnimation(resizeGiftsIconsAnimation);

		scaleHeight = getResources().getDimension(R.dimen.loyalty_program_registration_gift_card_height);
		float scaleWidth = getResources().getDimension(R.dimen.loyalty_program_registration_gift_card_width);
		ResizeAnimation resizeGiftCardAnimation = new ResizeAnimation(mGiftCardView, scaleWidth, scaleHeight);
		// getDimension returns pixels as a float; the cast truncates, e.g. 12.75 becomes 12.
		int toMarginTop = (int)getResources().getDimension(R.dimen.loyalty_program_registration_gift_card_margin_top);
		resizeGiftCardAnimation.setToLayoutMarginTop(toMarginTop);
		resizeGiftCardAnimation.setDuration(duration);
		mGiftCardView.startAnimation(resizeGiftCardAnimation);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Sent on every resume, including a return to this step.
		Utils.Usages.sendScreenAnalytics("frequentbuyer.join_screen");
	}
}
