/*
 * Declares the data of a loyalty program page on top of IPageData. It defines feed types whose
 * items are either gift cards or credit history entries, and the status and activity enums those
 * items carry. It also gives page-level access to the program profile, the customer's registration
 * details and the points balance. Feeds can be cloned and turned into receipt feeds, and cloneData
 * builds a page around a given feed.
 */
package com.zalnovio.app.pages.loyaltyprogram.data;

import android.content.Context;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptDetails;

import org.json.JSONObject;

/**
 * A loyalty program page: its feeds (gift cards, credit history), the program profile, the
 * customer's registration and points balance.
 */
public interface ILPPageData extends IPageData {

	enum ProgramStatus {
		UNKNOWN, DRAFT, PENDING_PAYMENT, PENDING_REVIEW, REJECTED, ACTIVE, SUSPENDED
	}

	enum CreditStatus {
		APPROVED, READY_FOR_UPLOAD, FAILED, DENIED, PENDING
	}

	enum CreditActivityType {
		REGISTRATION, RECEIPT, PROMOTION, GIFT_CARD_CLAIM, REFUND
	}

	/**
	 * An item of a loyalty program feed: a gift card or a credit history entry.
	 */
	interface ILoyaltyProgramFeedItemData {
	}

	/**
	 * Typed on the marker item interface, so a feed's items can be card items and credit items
	 * alike.
	 */
	interface ILoyaltyProgramFeedData extends IPageData.IPageFeedData<Void, ILoyaltyProgramFeedItemData> {

		ILoyaltyProgramFeedData clone();

		/**
		 * Unlike the page-level createReceiptFeedData, this one is given the registration details
		 * directly instead of a feed.
		 */
		ILoyaltyProgramFeedData createReceiptFeedData(Context context, String pageId, LPRegistrationDetails registrationDetails);

		void setRegistrationDetails(LPRegistrationDetails registrationDetails);

		String getLoyaltyProgramId();
	}

	interface ILoyaltyProgramCardItemData extends ILoyaltyProgramFeedItemData {

		enum CardType {
			OPEN, LOCKED
		}

		/**
		 * The expiration date is kept as a String, not a parsed date, next to the number, token
		 * and OPEN or LOCKED type.
		 */
		void setCardNumber(String cardNumber);

		void setCardToken(String token);

		String getCardToken();

		void setCardType(CardType cardType);

		String getCardNumber();

		CardType getCardType();

		String getExpirationDate();

		void setExpirationDate(String expirationDate);
	}

	interface ILoyaltyProgramCreditItemData extends ILoyaltyProgramFeedItemData {

		void convertReceiptUploadResponse(JSONObject itemJson);

		/**
		 * Times here are in UTC seconds, while LPReceiptDetails keeps its capture time in
		 * milliseconds, so a value moved between the two must be converted.
		 */
		long getTimeInUTCSeconds();

		void setTimeInUTCSeconds(long timeInUTCSeconds);

		double getAmount();

		void setId(int id);

		void setPoints(int points);

		void setUploadTime(long uploadTime);

		void setAmount(double amount);

		CreditStatus getStatus();

		void setStatus(CreditStatus creditStatus);

		int getPoints();

		LPReceiptDetails getReceiptDetails();

		CreditActivityType getActivityType();

		void setReceiptDetails(LPReceiptDetails receiptDetails);

		int getId();
	}

	/**
	 * The feed at the given index, or null (supplied by PageDataImpl); feed 0 is the active one.
	 */
	ILoyaltyProgramFeedData getContent(int index);

	LPRegistrationDetails getRegistrationDetails();

	void setRegistrationDetails(LPRegistrationDetails details);

	ILoyaltyProgramFeedData createReceiptFeedData(ILoyaltyProgramFeedData feedData, Context context, String pageId);

	LPProfile getProgramProfile();

	void setProgramProfile(LPProfile programProfile);

	LPProfile createProgramProfile(JSONObject result);

	ILPPageData cloneData(ILoyaltyProgramFeedData feedData);

	/**
	 * A single int count of points for the customer, separate from the per-entry points of credit
	 * items.
	 */
	void setUserPointsBalance(int userPointsBalance);

	int getUserPointsBalance();
}
