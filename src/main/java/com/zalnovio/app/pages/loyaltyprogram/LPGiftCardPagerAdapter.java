package com.zalnovio.app.pages.loyaltyprogram;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per gift card. An open card shows the program's card image and flips to its number
 * and expiry when tapped; a locked card shows the locked placeholder. Each page is tagged with
 * its Integer position.
 */
public class LPGiftCardPagerAdapter extends PagerAdapter {

	public interface OnCardClickListener {
		void onCardItemSelected(ILPPageData.ILoyaltyProgramCardItemData feedItemData, int position);
	}

	private final ILPController mController;
	private final OnCardClickListener mOnCardClickListener;

	private List<ILPPageData.ILoyaltyProgramFeedItemData> mFeedItemsList = new ArrayList<ILPPageData.ILoyaltyProgramFeedItemData>();

	/** The pages currently held by the pager, by position. */
	private final SparseArray<View> mPages = new SparseArray<View>();

	private View mCurrentViewTouched;
	private GestureDetector mTapGestureDetector;

	public LPGiftCardPagerAdapter(ILPController controller, OnCardClickListener onCardClickListener) {
		mController = controller;
		mOnCardClickListener = onCardClickListener;
	}

	/**
	 * The list is kept, not copied: the main screen adds the locked placeholder to it after this
	 * call.
	 */
	public void setFeedItemsList(List<ILPPageData.ILoyaltyProgramFeedItemData> feedItemsList) {
		if (feedItemsList == null) {
			feedItemsList = new ArrayList<ILPPageData.ILoyaltyProgramFeedItemData>();
		}
		mFeedItemsList = feedItemsList;
	}

	public void addFeedItemsList(List<ILPPageData.ILoyaltyProgramFeedItemData> feedItemsList) {
		if (feedItemsList != null) {
			List<ILPPageData.ILoyaltyProgramFeedItemData> newList = new ArrayList<ILPPageData.ILoyaltyProgramFeedItemData>(mFeedItemsList);
			newList.addAll(feedItemsList);
			mFeedItemsList = newList;
		}
	}

	/**
	 * Turns every page back to its front side.
	 */
	public void flipCardToFront() {
		for (int i = 0; i < mPages.size(); i++) {
			showFront(mPages.valueAt(i), getCardItem(mPages.keyAt(i)));
		}
	}

	/**
	 * The view the next tap belongs to: the pager itself (its current page is used) or a page.
	 */
	public void setCurrentViewTouched(View view) {
		mCurrentViewTouched = view;
	}

	public GestureDetector getTapGestureDetector() {
		if (mTapGestureDetector == null) {
			Context context = mCurrentViewTouched != null ? mCurrentViewTouched.getContext() : null;
			mTapGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return onCardTapped();
				}
			});
			mTapGestureDetector.setIsLongpressEnabled(false);
		}
		return mTapGestureDetector;
	}

	/**
	 * Opens the locked card at the given position with the claimed token and expiry. When the card
	 * there is not locked, the claimed card is added after it.
	 *
	 * @return the position of the unlocked card
	 */
	public int unlockCard(View page, String token, String expirationDate, int position) {
		ILPPageData.ILoyaltyProgramCardItemData cardItem = getCardItem(position);

		if (cardItem != null && ILPPageData.ILoyaltyProgramCardItemData.CardType.LOCKED.equals(cardItem.getCardType())) {
			fillOpenCard(cardItem, token, expirationDate);

			// The given page may not be the one at this position, so the page is checked by its tag.
			View pageView = page != null && Integer.valueOf(position).equals(page.getTag()) ? page : mPages.get(position);
			if (pageView != null) {
				bindPage(pageView, cardItem);
			}
			return position;
		}

		ILPPageData.ILoyaltyProgramCardItemData newCardItem = new LPPageData.LoyaltyProgramCardItemData(null);
		fillOpenCard(newCardItem, token, expirationDate);

		int newPosition = Math.min(position + 1, mFeedItemsList.size());
		List<ILPPageData.ILoyaltyProgramFeedItemData> newList = new ArrayList<ILPPageData.ILoyaltyProgramFeedItemData>(mFeedItemsList);
		newList.add(newPosition, newCardItem);
		mFeedItemsList = newList;
		notifyDataSetChanged();

		return newPosition;
	}

	@Override
	public int getCount() {
		return mFeedItemsList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = LayoutInflater.from(container.getContext()).inflate(R.layout.loyalty_program_gift_card_page, container, false);
		page.setTag(Integer.valueOf(position));

		bindPage(page, getCardItem(position));

		container.addView(page);
		mPages.put(position, page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		if (mPages.get(position) == object) {
			mPages.remove(position);
		}
	}

	/**
	 * Every page is rebuilt on notifyDataSetChanged, so pages always match the list.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	private boolean onCardTapped() {
		View page = null;
		if (mCurrentViewTouched instanceof ViewPager) {
			ViewPager viewPager = (ViewPager) mCurrentViewTouched;
			page = viewPager.findViewWithTag(viewPager.getCurrentItem());
		} else if (mCurrentViewTouched != null && mCurrentViewTouched.getTag() instanceof Integer) {
			page = mCurrentViewTouched;
		}

		if (page == null) {
			return false;
		}

		int position = (Integer) page.getTag();
		ILPPageData.ILoyaltyProgramCardItemData cardItem = getCardItem(position);
		if (cardItem == null) {
			return false;
		}

		// Only an open card has a back side.
		if (ILPPageData.ILoyaltyProgramCardItemData.CardType.OPEN.equals(cardItem.getCardType())) {
			View frontView = page.findViewById(R.id.loyalty_program_gift_card_front);
			View backView = page.findViewById(R.id.loyalty_program_gift_card_back);
			boolean showBack = backView.getVisibility() != View.VISIBLE;
			backView.setVisibility(showBack ? View.VISIBLE : View.GONE);
			frontView.setVisibility(showBack ? View.GONE : View.VISIBLE);
		}

		if (mOnCardClickListener != null) {
			mOnCardClickListener.onCardItemSelected(cardItem, position);
		}
		return true;
	}

	private ILPPageData.ILoyaltyProgramCardItemData getCardItem(int position) {
		if (position < 0 || position >= mFeedItemsList.size()) {
			return null;
		}
		return (ILPPageData.ILoyaltyProgramCardItemData) mFeedItemsList.get(position);
	}

	private void fillOpenCard(ILPPageData.ILoyaltyProgramCardItemData cardItem, String token, String expirationDate) {
		cardItem.setCardType(ILPPageData.ILoyaltyProgramCardItemData.CardType.OPEN);
		cardItem.setCardToken(token);
		cardItem.setExpirationDate(expirationDate);
		if (Utils.Strings.isBlankString(cardItem.getCardNumber())) {
			cardItem.setCardNumber(token);
		}
	}

	private void bindPage(View page, ILPPageData.ILoyaltyProgramCardItemData cardItem) {
		boolean locked = cardItem == null || ILPPageData.ILoyaltyProgramCardItemData.CardType.LOCKED.equals(cardItem.getCardType());
		page.findViewById(R.id.loyalty_program_gift_card_locked).setVisibility(locked ? View.VISIBLE : View.GONE);

		if (!locked) {
			ImageView frontView = (ImageView) page.findViewById(R.id.loyalty_program_gift_card_front);
			LPProfile programProfile = mController.getIPageData().getProgramProfile();
			String cardImageUrl = programProfile != null ? programProfile.getCardImageUrl() : null;
			if (!Utils.Strings.isBlankString(cardImageUrl)) {
				// The placeholder stays while the image loads and when loading fails.
				Drawable placeholder = page.getResources().getDrawable(R.drawable.card_placeholder);
				Bitmap preset = placeholder instanceof BitmapDrawable ? ((BitmapDrawable) placeholder).getBitmap() : null;
				new AQuery(frontView).image(cardImageUrl, true, true, 0, R.drawable.card_placeholder, preset, AQuery.FADE_IN_NETWORK);
			} else {
				frontView.setImageResource(R.drawable.card_placeholder);
			}

			TextView numberView = (TextView) page.findViewById(R.id.loyalty_program_gift_card_number);
			numberView.setText(cardItem.getCardNumber());

			TextView expirationView = (TextView) page.findViewById(R.id.loyalty_program_gift_card_expiration);
			String expirationDate = cardItem.getExpirationDate();
			expirationView.setText(Utils.Strings.isBlankString(expirationDate) ? ""
					: page.getResources().getString(R.string.lp_card_expiration_format, expirationDate));
		}

		showFront(page, cardItem);
	}

	private void showFront(View page, ILPPageData.ILoyaltyProgramCardItemData cardItem) {
		boolean locked = cardItem == null || ILPPageData.ILoyaltyProgramCardItemData.CardType.LOCKED.equals(cardItem.getCardType());
		page.findViewById(R.id.loyalty_program_gift_card_front).setVisibility(locked ? View.GONE : View.VISIBLE);
		page.findViewById(R.id.loyalty_program_gift_card_back).setVisibility(View.GONE);
	}
}
