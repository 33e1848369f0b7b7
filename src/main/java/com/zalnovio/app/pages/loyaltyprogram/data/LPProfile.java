/*
 * Parses a loyalty program profile from a response whose fields sit under a data object. It reads
 * the program status, the display settings of the first card, the branch list with locations, the
 * geolocation flag and the currency sign. All parsing happens in the constructor; the getters only
 * return what it stored, or the field defaults when a part is absent. Branch is a plain holder
 * filled by that constructor.
 */
package com.zalnovio.app.pages.loyaltyprogram.data;

import com.zalnovio.app.ParseUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LPProfile {
	public static final String STYLE_KEY = "style";
	public static final String TYPE_KEY = "type";
	public static final String LOGO_URL_KEY = "logoUrl";
	public static final String BACKGROUND_COLOR_KEY = "backgroundColor";
	public static final String TEXT_COLOR_KEY = "textColor";
	
	/**
	 * Initial colours, kept only when the response has no cards.
	 */
	public static final String DEFAULT_BG_COLOR = "#ff888888";
	public static final String DEFAULT_TEXT_COLOR = "#FFFFFF";
	
	public static final String CARD_IMAGE_URL_KEY = "cardImageUrl";
	public static final String CARD_ID_KEY = "id";
	public static final String CASH_VALUE_KEY = "cashValue";
	public static final String POINTS_VALUE_KEY = "pointsValue";
	private static final String CARDS_KEY = "cards";
	public static final String BRANCHES_KEY = "branches";
	public static final String NAME_KEY = "name";
	public static final String ADDRESS_KEY = "address";
	public static final String TEXT_KEY = "text";
	public static final String LOCATION_KEY = "location";
	public static final String LNG_KEY = "lng";
	public static final String LAT_KEY = "lat";
	public static final String DATA_KEY = "data";
	public static final String META_KEY = "meta";
	public static final String CURRENCY_SIGN_KEY = "currencySign";
	public static final String USE_BRANCHES_GEOLOCATION_KEY = "useBranchesGeolocation";
	public static final String RADIUS_KEY = "radius";
	
	private static final String STATUS_KEY = "status";
	
	
	/**
	 * Inner rather than static, so each Branch holds a reference to the LPProfile that created it.
	 */
	public class Branch {
		private int mId;
		private String mName;
		private String mAddress;
		private double mLat;
		private double mLon;
		private double mRadius;

		public double getRadius() {
			return mRadius;
		}

		public void setRadius(double radius) {
			mRadius = radius;
		}

		public void setId(int id) {
			mId = id;
		}

		public int getId() {
			return mId;
		}

		public void setName(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		public void setAddress(String address) {
			mAddress = address;
		}

		public String getAddress() {
			return mAddress;
		}

		public void setLat(double lat) {
			mLat = lat;
		}

		public double getLat() {
			return mLat;
		}

		public void setLon(double lon) {
			mLon = lon;
		}

		public double getLon() {
			return mLon;
		}
	}
	
	
	private int mCardId;
	private String mCardImageUrl;
	/**
	 * 10 stays only when the response has no cards; a card without cashValue sets -1 instead.
	 */
	private int mCashValue = 10;
	private int mPointsValue;
	private int mStyleType;
	private String mLogoUrl;
	
	private String mCurrencySign = "$";
	
	private String mBackgroundColor = DEFAULT_BG_COLOR;
	private String mTextColor = DEFAULT_TEXT_COLOR;
	
	private ArrayList<Branch> mBranches;
	private boolean mUseBranchesGeolocation;
	
	public ArrayList<Branch> getBranches() {
		return mBranches;
	}

	public String getBackgroundColor() {
		return mBackgroundColor;
	}
	

	public String getTextColor() {
		return mTextColor;
	}
	

	public String getLogoUrl() {
		return mLogoUrl;
	}

	public int getStyleType() {
		return mStyleType;
	}

	public String getCardImageUrl() {
		return mCardImageUrl;
	}
	
	/**
	 * Null when the response has no data object, or when its status code is outside 0 to 6.
	 */
	private ILPPageData.ProgramStatus mStatus;
	
	public ILPPageData.ProgramStatus getStatus() {
		return mStatus;
	}

	public int getPointsValue() {
		return mPointsValue;
	}

	public int getCashValue() {
		return mCashValue;
	}

	public int getCardId() {
		return mCardId;
	}

	public String getCurrencySign() {
		return mCurrencySign;
	}

	public boolean isUseBranchesGeolocation() {
		return mUseBranchesGeolocation;
	}
	
	
	
	public LPProfile(JSONObject dataJson) {
		// A null argument or a missing data object leaves every field at its default.
		if (dataJson != null) {
			
			JSONObject resultJson = dataJson.optJSONObject(DATA_KEY);
			if (resultJson != null) {
				
				// A missing status reads as 0 and maps to UNKNOWN. An unrecognised code, by
				// contrast, leaves the status null.
				int status = resultJson.optInt(STATUS_KEY, 0);
				
				switch (status) {
					case 0: mStatus = ILPPageData.ProgramStatus.UNKNOWN;		break;
					case 1: mStatus = ILPPageData.ProgramStatus.DRAFT;			break;
					case 2: mStatus = ILPPageData.ProgramStatus.PENDING_PAYMENT;break;
					case 3: mStatus = ILPPageData.ProgramStatus.PENDING_REVIEW;	break;
					case 4: mStatus = ILPPageData.ProgramStatus.REJECTED;		break;
					case 5: mStatus = ILPPageData.ProgramStatus.ACTIVE;			break;
					case 6: mStatus = ILPPageData.ProgramStatus.SUSPENDED;		break;
					default:
							break;
				}
				
				
				JSONArray cardsArray = resultJson.optJSONArray(CARDS_KEY);
				// Only the first card is used and any further cards are ignored; an empty array
				// keeps the defaults.
				if (cardsArray != null && cardsArray.length() > 0) {
					JSONObject cardObject = cardsArray.optJSONObject(0);
					
					mCashValue = cardObject.optInt(CASH_VALUE_KEY, -1);
					mCardId = cardObject.optInt(CARD_ID_KEY, -1);
					mPointsValue = cardObject.optInt(POINTS_VALUE_KEY, -1);
					mCardImageUrl = ParseUtils.getStringValueNotNull(cardObject, CARD_IMAGE_URL_KEY);
					
					JSONObject styleObject = cardObject.optJSONObject(STYLE_KEY);
					
					mStyleType = styleObject.optInt(TYPE_KEY, -1);
					mLogoUrl = ParseUtils.getStringValueNotNull(styleObject, LOGO_URL_KEY);
					mBackgroundColor = ParseUtils.getStringValueNotNull(styleObject, BACKGROUND_COLOR_KEY);
					mTextColor = ParseUtils.getStringValueNotNull(styleObject, TEXT_COLOR_KEY);
				}
				
				// mBranches stays null when there is no branches array but becomes an empty list
				// for an empty one, so callers must handle both.
				JSONArray branchesArray = resultJson.optJSONArray(BRANCHES_KEY);
				
				if (branchesArray != null ) {
					int branchesArrLen = branchesArray.length();
					
					mBranches = new ArrayList<LPProfile.Branch>();
					for (int i=0; i < branchesArrLen; ++i) {
						Branch branch = new Branch();
						JSONObject branchObject = branchesArray.optJSONObject(i);					
						
						// Branch ids come from the same id key as the card id.
						branch.setId(branchObject.optInt(CARD_ID_KEY, -1));
						branch.setName(ParseUtils.getStringValueNotNull(branchObject, NAME_KEY));
						
						JSONObject addressObject = branchObject.optJSONObject(ADDRESS_KEY);
						
						if (addressObject != null) {
							branch.setAddress(ParseUtils.getStringValueNotNull(addressObject,TEXT_KEY));
						}
						
						JSONObject locationObject = branchObject.optJSONObject(LOCATION_KEY);
						// A location without lat, lng or radius gives -1 for that value. A branch
						// with no location keeps 0 for all three.
						if (locationObject != null) {
							branch.setLat(locationObject.optDouble(LAT_KEY, -1));
							branch.setLon(locationObject.optDouble(LNG_KEY, -1));
							branch.setRadius(locationObject.optDouble(RADIUS_KEY, -1));
							
						}
						mBranches.add(branch);
					}
				
				}
				
				// Geolocation defaults to true when the key is absent.
				mUseBranchesGeolocation = resultJson.optBoolean(USE_BRANCHES_GEOLOCATION_KEY, true); 
					
				JSONObject metaObject = resultJson.optJSONObject(META_KEY);
				if (metaObject != null) {
					// The currency sign falls back to $ when meta lacks it; without a meta object
					// the initial $ stays as well.
					mCurrencySign = ParseUtils.getStringValueNotNull(metaObject, CURRENCY_SIGN_KEY, "$");
				}
				
			}
			
		}
	}
}
