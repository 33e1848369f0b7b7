/*
 * Holds a loyalty program page's data and feeds, and turns the server's JSON into list items.
 * LPPageData keeps the registration details, program profile and points balance, and builds one
 * LoyaltyProgramFeedData per feed JSON. It passes registration details to the first feed so that
 * feed's requests carry an accessToken. Each feed runs in one of two modes: gift cards, parsed
 * into LoyaltyProgramCardItemData, or credit history, parsed into LoyaltyProgramCreditItemData
 * with any receipt queued for upload placed first. Profile parsing is handed to LPProfile through
 * createProgramProfile.
 */
package com.zalnovio.app.pages.loyaltyprogram.data;

import android.content.Context;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPQueuedReceipt;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LPPageData extends PageDataImpl<ILPPageData.ILoyaltyProgramFeedData> implements ILPPageData {

	/**
	 * Feed whose request key and parsing both depend on mCreditHistoryRequest. The response
	 * handler reads that flag each time it parses, so the mode in force at parse time decides
	 * which item type is built.
	 */
	private static class LoyaltyProgramFeedData extends PageFeedImpl<Void, ILoyaltyProgramFeedItemData> implements  ILoyaltyProgramFeedData{
		
		private static final String CONTENT_KEY = "content";
		private static final String LOYALTY_PROGRAM_ID_KEY = "loyaltyProgramId";
		private static final String CLIENT_GIFT_CARDS_GET =	"LOYALTY_PROGRAM_GIFTCARDS_GET";
		private static final String LOYALTY_PROGRAM_RECEIPT_GET = "LOYALTY_PROGRAM_RECEIPT_GET";
		private static final String LOYALTY_PROGRAM_RECEIPTS_GET = "LOYALTY_PROGRAM_RECEIPTS_GET";
		
		private IResponseHandler<Void, ILoyaltyProgramFeedItemData> mResponseHandler;
		private String mLoyaltyProgramId;
		/**
		 * False requests gift cards; true requests credit history and turns on the queued-receipt
		 * lookup during parsing.
		 */
		boolean mCreditHistoryRequest = false;
		private LPRegistrationDetails mRegistrationDetails;
		/* For receipt API support */
		private Context mReceiptContext;
		/**
		 * Together with mReceiptContext, identifies which LPQueuedReceipt is read while parsing
		 * credit history; both are set only by setReceiptListRequest.
		 */
		private String mPageId;
		
		private LoyaltyProgramFeedData(ILoyaltyProgramFeedData feed) {
			super(null);
			
			mCreditHistoryRequest = false;
		}

		/**
		 * You should create gift cards feed(not receipts)
		 */
		public LoyaltyProgramFeedData(JSONObject feedJson) {
			super(feedJson);
			
			mLoyaltyProgramId = ParseUtils.getStringValueNotNull(feedJson, LOYALTY_PROGRAM_ID_KEY);						
		}
		
		@Override
		public void getFeedInitialItems(		
				IPageData.IPageFeedData.IPageFeedCallback<Void, ILoyaltyProgramFeedItemData> callback) {
			
			// The initial load always uses CacheMethod.Replace_Not_Cached, whichever mode the feed
			// is in.
			getFeedItemsInner(callback, 0, getTakeSize(), true, false,
					CacheMethod.Replace_Not_Cached);
		}		

		@Override
		protected String getServiceMapKey() {
			return mCreditHistoryRequest ? "LOYALTY_PROGRAM_CREDIT_HISTORY_GET"
									    : CLIENT_GIFT_CARDS_GET;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			// Without registration details no accessToken parameter is sent at all.
			if (mRegistrationDetails != null) {
				params.put("accessToken", mRegistrationDetails.getAccessToken());
			}
			
		}
		
		@Override
		public IResponseHandler<Void, ILoyaltyProgramFeedItemData> getResponseHandler() {
			// Built once on first use and reused by every later call.
			if (mResponseHandler == null) {
			
				mResponseHandler = new IResponseHandler<Void, ILPPageData.ILoyaltyProgramFeedItemData>() {			
			
					@Override
					 protected Pair<Void, List<ILoyaltyProgramFeedItemData>> parseResult(JSONObject resultJson, Void previousHeader) {				
						LPReceiptDetails readyForUploadReceiptDetails = null;
						List<ILoyaltyProgramFeedItemData> itemsList = new ArrayList<ILoyaltyProgramFeedItemData>();
						
						if (mCreditHistoryRequest) {
							if (mReceiptContext != null) {
								// The queued receipt is looked up only when a context was given,
								// which only setReceiptListRequest does; otherwise nothing is
								// prepended.
								LPQueuedReceipt queuedReceipt = LPQueuedReceipt.get(mReceiptContext, mPageId);
								readyForUploadReceiptDetails = queuedReceipt.getReadyForUploadReceipt();
							}
							
							JSONArray contentHistoryArray = resultJson.optJSONArray(CONTENT_KEY);
							if (contentHistoryArray != null) {
								int itemsArrLen = contentHistoryArray.length();
								for(int i = 0; i < itemsArrLen ; ++i) {
									ILoyaltyProgramCreditItemData creditItemData =
											new LoyaltyProgramCreditItemData(contentHistoryArray.optJSONObject(i));
									
									CreditStatus status = creditItemData.getStatus();
									int points = creditItemData.getPoints();
									
									// A credit entry is kept when its status maps to a known value
									// or its points are negative. For example, status 1 with
									// pointValue 20 is kept as PENDING, status 7 with pointValue
									// 20 is dropped, and status 7 with no pointValue gets -1
									// points and is kept. A non-object entry yields a null status
									// and 0 points, so it is dropped.
									if (status != null || points < 0) {
										itemsList.add(creditItemData);
									}									
								}
							}
							if (readyForUploadReceiptDetails != null) {
								ILoyaltyProgramCreditItemData receiptItemData = new LoyaltyProgramCreditItemData(readyForUploadReceiptDetails);
								// Index 0 puts the not-yet-uploaded receipt above the server's
								// history; its points stay 0 and its activity type is RECEIPT.
								itemsList.add(0, receiptItemData);
							}
						} else {
							JSONArray cardsArray = resultJson.optJSONArray(CONTENT_KEY);
							if (cardsArray != null) {
								int itemsArrLen = cardsArray.length();
								
								// Card entries are not filtered. A non-object entry still adds an
								// item whose fields are all null except the OPEN card type.
								for(int i = 0; i < itemsArrLen; ++i) {
									ILoyaltyProgramCardItemData cardItemData = new LoyaltyProgramCardItemData(cardsArray.optJSONObject(i));
									itemsList.add(cardItemData);
								}
							}
						}
						
						// No header is parsed, so the first element of the pair is always null.
						return new Pair<Void, List<ILoyaltyProgramFeedItemData>>(null, itemsList);
					}
				};
			}
			return mResponseHandler;	
		}

		@Override
		public ILoyaltyProgramFeedData clone() {
			// Only the request mode is carried over. The copy has no registration details, program
			// id, context or page id until they are set.
			LoyaltyProgramFeedData feedData = new LoyaltyProgramFeedData((JSONObject) null);
			
			feedData.mCreditHistoryRequest = mCreditHistoryRequest;
			return feedData;
		}
		
		@Override
		public ILoyaltyProgramFeedData createReceiptFeedData(Context context, String pageId, LPRegistrationDetails registrationDetails) {
			// A fresh feed in credit-history mode: the receipt lookup uses the given context and
			// page id, and the registration details supply the accessToken.
			LoyaltyProgramFeedData feedData = new LoyaltyProgramFeedData((JSONObject) null);
			
			feedData.setReceiptListRequest(true, context, pageId);
			feedData.setRegistrationDetails(registrationDetails);
			return feedData;
		}
		
		public void setReceiptListRequest(boolean receiptListRequest, Context context, String pageId) {
			mCreditHistoryRequest = receiptListRequest;
			mReceiptContext = context;
			mPageId = pageId;
		}

		@Override
		public void setRegistrationDetails(LPRegistrationDetails registrationDetails) {
			mRegistrationDetails = registrationDetails;
		}
		
		public LPRegistrationDetails getRegistrationDetails() {
			return mRegistrationDetails; 
		}

		@Override
		public String getLoyaltyProgramId() {
			return mLoyaltyProgramId;
		}

		@Override
		public boolean hasMoreItems() {
			// Paging continues while the base class reports a next URL.
			String nextUrl = getNextUrl();
			return (nextUrl != null);
		}


		
	}
	
	private LPRegistrationDetails mRegistrationDetails;
	private LPProfile mProgramProfile;
	private int mUserPointsBalance;
	
	public LPPageData(JSONObject pageDataJson) {
		super(pageDataJson);
		
	}
	
	/**
	 * Copies registration details, profile and balance from the source; the base constructor
	 * handles the rest.
	 */
	public LPPageData(ILPPageData source) {
		super(source);
		
		mRegistrationDetails = source.getRegistrationDetails();
		mProgramProfile = source.getProgramProfile();
		mUserPointsBalance = source.getUserPointsBalance();
	}
	
	@Override
	protected ILoyaltyProgramFeedData buildContentData(JSONObject feedJson) {
		ILoyaltyProgramFeedData loyaltyProgramFeedData = null;
		
		// A null feed JSON yields no feed.
		if (feedJson != null) {
			loyaltyProgramFeedData = new LoyaltyProgramFeedData(feedJson);
		}
		
		return loyaltyProgramFeedData;
	}

	@Override
	public LPRegistrationDetails getRegistrationDetails() {
		return mRegistrationDetails;
	}
	
	@Override
	public ILoyaltyProgramFeedData createReceiptFeedData(ILoyaltyProgramFeedData feedData, Context context, String pageId) {
		// Delegates to the given feed, supplying this page's current registration details.
		return feedData.createReceiptFeedData(context, pageId, getRegistrationDetails());
	}
	
	@Override
	public void setRegistrationDetails(LPRegistrationDetails details) {
		mRegistrationDetails = details;
		// Only the feed at index 0 receives the new details; any other feed keeps whatever it was
		// given.
		ILoyaltyProgramFeedData feedData = getContent(0);
		if (feedData != null) {
			feedData.setRegistrationDetails(details);
		}
	}

	@Override
	public LPProfile getProgramProfile() {
		return mProgramProfile;
	}

	@Override
	public void setProgramProfile(LPProfile programProfile) {
		mProgramProfile = programProfile;
	}



	/**
	 * Copies this page data and adds the given feed to the copy.
	 */
	@Override
	public ILPPageData cloneData(ILoyaltyProgramFeedData feedData) {
		LPPageData newDataObject = new LPPageData(this);
		
		newDataObject.addFeed(feedData);
		
		return newDataObject;
	}
	
	@Override
	public LPProfile createProgramProfile(JSONObject result) {
		// The parsed profile also replaces the one stored on this page, so later getProgramProfile
		// calls return it.
		mProgramProfile = new LPProfile(result);
		
		return mProgramProfile;
	}
	
	/**
	 * Gift card entry read from the ccNumber, token and expirationDate keys. The card type is
	 * never read from JSON and stays OPEN unless setCardType changes it.
	 */
	public static class LoyaltyProgramCardItemData implements ILoyaltyProgramCardItemData {
		
		private String mCardNumber;
		private CardType mCardType = CardType.OPEN;
		private String mExpirationDate;
		private String mCardToken;
		
		@Override
		public void setCardNumber(String cardNumber) {
			mCardNumber = cardNumber;
		}

		@Override
		public void setCardToken(String token) {
			mCardToken = token;
		}
		
		@Override
		public String getCardToken() {
			return mCardToken;
		}

		@Override
		public void setCardType(CardType cardType) {
			mCardType = cardType;
		}

		public LoyaltyProgramCardItemData(JSONObject itemJson) {
			
			if (itemJson != null) {
				mCardNumber = ParseUtils.getStringValueNotNull(itemJson, "ccNumber");
				
				mCardToken = ParseUtils.getStringValueNotNull(itemJson, "token");
				mExpirationDate = ParseUtils.getStringValueNotNull(itemJson, "expirationDate");
			}			
		}



		@Override
		public String getCardNumber() {
			
			return mCardNumber;
		}

		@Override
		public CardType getCardType() {
			return mCardType;
		}

		@Override
		public String getExpirationDate() {

			return mExpirationDate;
		}

		@Override
		public void setExpirationDate(String expirationDate) {
			mExpirationDate = expirationDate;
		}

	}
	
	/**
	 * Credit history entry, built either from a server JSON object or from a locally queued
	 * receipt.
	 */
	private static class LoyaltyProgramCreditItemData implements ILoyaltyProgramCreditItemData {

		
		private static String ID_KEY = "correlationId";
		private static final String ACTIVITY_TIME_KEY = "activityTime";
		private static final String CASH_VALUE_KEY = "cashValue";
		private static final String STATUS_KEY = "status";
		private static final String POINTS_KEY = "pointValue";
		private static final String ACTIVITY_TYPE_KEY = "activityType";
		
		private long mUploadTime;
		private double mAmount;
		private CreditStatus mStatus = null;
		private int mPoints;
		private LPReceiptDetails mReceiptDetails;
		private CreditActivityType mActivityType;
		private int mId;
		
		public LoyaltyProgramCreditItemData(LPReceiptDetails receiptDetails) {
		
			if (receiptDetails != null) {
				
				// The capture time is divided by 1000 with integer division to fill the value
				// getTimeInUTCSeconds returns, so 12,345 becomes 12. Points and id stay 0.
				mUploadTime = receiptDetails.getCapturedAt() / 1000;
				mAmount = receiptDetails.getAmount();
				
				mStatus = receiptDetails.getStatus();

				mReceiptDetails = receiptDetails;
				mActivityType = CreditActivityType.RECEIPT;
			}
		}
		

		
		public LoyaltyProgramCreditItemData(JSONObject itemJson) {
			
			if (itemJson != null) {
				mUploadTime = itemJson.optLong(ACTIVITY_TIME_KEY, 0);
				mAmount = itemJson.optDouble(CASH_VALUE_KEY, 0);
				
				// A missing status reads as -1, which falls to the default case and leaves mStatus
				// null. Only 0, 1 and 2 map, to DENIED, PENDING and APPROVED.
				int status = itemJson.optInt(STATUS_KEY, -1);
				// A missing correlationId leaves the id at -1.
				mId = itemJson.optInt(ID_KEY, -1);
				
				switch (status) {
					case 0: mStatus = CreditStatus.DENIED; 		break;
					case 1: mStatus = CreditStatus.PENDING;	 	break;
					case 2: mStatus = CreditStatus.APPROVED; 	break;
					default: 									break;
				}
				
				// A missing pointValue gives -1, which the feed filter counts as negative points.
				mPoints = itemJson.optInt(POINTS_KEY, -1);
				// Activity codes 0 to 4 map in order to REGISTRATION, RECEIPT, PROMOTION,
				// GIFT_CARD_CLAIM and REFUND; any other code leaves the type null.
				int activityType = itemJson.optInt(ACTIVITY_TYPE_KEY, -1);
				
				switch (activityType) {
					case 0: mActivityType = CreditActivityType.REGISTRATION; 	break;
					case 1: mActivityType = CreditActivityType.RECEIPT;			break;
					case 2: mActivityType = CreditActivityType.PROMOTION; 		break;
					case 3: mActivityType = CreditActivityType.GIFT_CARD_CLAIM;	break;
					case 4: mActivityType = CreditActivityType.REFUND;			break;
					default: 													break;
				}
			}
		}
		
		@Override
		public void convertReceiptUploadResponse(JSONObject itemJson) {
			if (itemJson != null) {				
				// Only points are read from the upload response; a missing points key sets -1.
				mPoints = itemJson.optInt("points", -1);								
			}
		}
		
		@Override
		public long getTimeInUTCSeconds() {
			return mUploadTime;
		}

		@Override
		public void setTimeInUTCSeconds(long timeInUTCSeconds) {
			mUploadTime = timeInUTCSeconds;
			
		}

		@Override
		public double getAmount() {
			return mAmount;
		}
		
		@Override
		public void setId(int id) {
			mId = id;
		}

		@Override
		public void setPoints(int point) {
			mPoints = point;
		}

		@Override
		public void setUploadTime(long uploadTime) {
			mUploadTime = uploadTime;
		}

		@Override
		public void setAmount(double amount) {
			mAmount = amount;
        }

		@Override
		public CreditStatus getStatus() {
			return mStatus;
		}

		@Override
		public void setStatus(CreditStatus creditStatus) {
			mStatus = creditStatus;	
			
		}

		@Override
		public int getPoints() {
			return mPoints;
		}
		
		@Override
		public LPReceiptDetails getReceiptDetails() {
			return mReceiptDetails;
		}
		
		@Override
		public CreditActivityType getActivityType() {
			return mActivityType;
		}

		@Override
		public void setReceiptDetails(LPReceiptDetails receiptDetails) {
			mReceiptDetails = receiptDetails;
			// Status, amount and time are copied only for a non-null receipt. Passing null clears
			// the receipt link but keeps the old values.
			if (receiptDetails != null) {
				mStatus = receiptDetails.getStatus();
				mAmount = receiptDetails.getAmount();
				mUploadTime = receiptDetails.getCapturedAt();
			}
		}

		@Override
		public int getId() {
			return mId;
		}
		
	}

	@Override
	public void setUserPointsBalance(int userPointsBalance) {
		mUserPointsBalance = userPointsBalance;
		
	}

	@Override
	public int getUserPointsBalance() {
		return mUserPointsBalance;
	}
	
}
