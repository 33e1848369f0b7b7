package com.zalnovio.app.pages.loyaltyprogram.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zalnovio.app.Utils;

import org.json.JSONObject;

/**
 * What every control keeps: its sub type, whether it is mandatory, its caption and the override
 * translation of its texts.
 */
public abstract class BaseControl extends LinearLayout implements IControl {

	protected static final String LMS_REQUIRED_ERROR = "{$LoyaltyProgramFieldRequired}";

	protected SubType mSubType = SubType.TEXT;
	protected boolean mMandatory;
	protected String mCaption;
	protected JSONObject mOverrideTranslation;

	public BaseControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSubType(SubType subType) {
		mSubType = subType;
	}

	@Override
	public void setMandatory(boolean mandatory) {
		mMandatory = mandatory;
	}

	@Override
	public void setOverrideTranslation(JSONObject overrideTranslation) {
		mOverrideTranslation = overrideTranslation;
	}

	protected String getTranslatedText(String lmsKey) {
		return Utils.Strings.getTranslatedText(lmsKey, mOverrideTranslation);
	}
}
