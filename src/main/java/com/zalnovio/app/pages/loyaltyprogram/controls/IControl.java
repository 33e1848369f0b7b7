package com.zalnovio.app.pages.loyaltyprogram.controls;

import android.view.LayoutInflater;

import org.json.JSONObject;

/**
 * A form control placed in a layout; the screen configures it and then calls createControl, which
 * builds its child views.
 */
public interface IControl {

	enum SubType {
		TEXT,
		NUMBER_DECIMAL
	}

	void setSubType(SubType subType);

	void setMandatory(boolean mandatory);

	void setCaption(String caption);

	/**
	 * Feed translations tried before the app texts for the control's LMS keys.
	 */
	void setOverrideTranslation(JSONObject overrideTranslation);

	/**
	 * Rebuilds the child views from the values the setters gave, so call it after them; rtl
	 * mirrors the alignment.
	 */
	void createControl(LayoutInflater inflater, boolean rtl);

	/**
	 * @param showError true to also show the reason on screen when the value is not valid
	 */
	boolean isValid(boolean showError);
}
