package com.zalnovio.app.pages;

import android.support.v4.app.Fragment;

/**
 * Base fragment of every page. When the hosting activity is an IPageEnvironment, the page's
 * actions are rebuilt each time the page resumes.
 */
public class ConduitFragment extends Fragment {

	public ConduitFragment() {
		super();
	}

	/**
	 * Runs on every resume, so the actions come back whenever the page returns to the front.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Pages hosted by other activities build no actions.
		if (getActivity() instanceof IPageEnvironment) {
			IPageEnvironment pageEnvironment = (IPageEnvironment) getActivity();
			// The previous page's actions are dropped before this page adds its own.
			pageEnvironment.clearActions();
			buildActions(pageEnvironment);
		}
	}

	/**
	 * Subclasses add their actions here; the base page has none.
	 */
	protected void buildActions(IPageEnvironment pageEnvironment) {
	}
}
