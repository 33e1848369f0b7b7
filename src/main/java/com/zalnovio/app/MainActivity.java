/*
 * Starts the app. onCreate registers the shared services in the Injector, builds the
 * loyalty-program controller from the raw page definition and loads the program profile. It then
 * opens the first screen: WELCOME for an unregistered user, MAIN otherwise. Screens add and clear
 * action-bar actions through the IPageEnvironment methods, and each change rebuilds the options
 * menu. A tap on a menu item is routed to the matching action's responder.
 */
package com.zalnovio.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.ServiceMap;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.LPController;
import com.zalnovio.app.pages.loyaltyprogram.data.LPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;
import com.zalnovio.appx.analytics.AnalyticsManager;
import com.zalnovio.appx.analytics.IAnalyticsManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The launcher: registers the app's services, builds the loyalty page from its definition and
 * hosts its screens; it is the page environment whose actions show in the action bar.
 */
public class MainActivity extends FragmentActivity implements IPageEnvironment {
	private static final String ANALYTICS_SETTINGS_GET = "ANALYTICS_SETTINGS_GET";

	/**
	 * The current action-bar actions in insertion order. onCreateOptionsMenu adds one item per
	 * action, and onOptionsItemSelected finds the action by its id.
	 */
	private final ArrayList<Action> mActions = new ArrayList<Action>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screens get their controller from this activity, so none is restored from saved
		// state; a recreated activity opens its first screen again.
		super.onCreate(null);
		setContentView(R.layout.activity_main);

		Context context = getApplicationContext();
		// Must come first: saveString below, ServiceMap's URLs and the text lookup all read
		// through PreferencesWrapper.
		PreferencesWrapper.init(context);
		AppEngine.init(context);
		Injector injector = Injector.getInstance();
		AppData appData = new AppData(context);
		injector.register(IAppData.class, appData);
		injector.register(INavigationProvider.class, appData);
		injector.register(ILocalization.class, new Localization(context));
		IServiceMap serviceMap = new ServiceMap(context);
		injector.register(IServiceMap.class, serviceMap);
		injector.register(Analytics.IAnalytics.class, new Analytics.AnalyticsRecorder());
		// The analytics settings live on the app's server, so the manager is pointed there.
		PreferencesWrapper.saveString(ANALYTICS_SETTINGS_GET, serviceMap.getServiceEntry(ANALYTICS_SETTINGS_GET).getUrl());
		injector.register(IAnalyticsManager.class, new AnalyticsManager(context));

		// readRawJson yields an empty object for a malformed file. The controller is then built
		// from an empty definition, and optJSONObject gives a null override.
		JSONObject pageJson = Utils.FileManager.readRawJson(this, R.raw.loyalty_page);
		final LPController controller = new LPController(this, new LPPageData(pageJson), pageJson.optJSONObject("overrideTranslation"));
		LPRegistrationDetails details = controller.getRegistrationDetails();
		// A user counts as registered only when the stored details are loaded and hold a non-blank
		// token. For example, loaded details with the token "  " count as unregistered.
		final boolean registered = details.isLoaded() && !Utils.Strings.isBlankString(details.getAccessToken());

		controller.loadProgramProfile(new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject result) {
				// Unregistered users go straight to WELCOME without fetching the customer.
				if (!registered) {
					openFirstScreen(controller, ILPController.FragmentType.WELCOME);
					return;
				}
				controller.getCustomer(new CallBack<JSONObject>() {
					@Override
					public void success(JSONObject customer) {
						openFirstScreen(controller, ILPController.FragmentType.MAIN);
					}

					@Override
					public void fail(String errorMsg) {
						Utils.Log.e("MainActivity", "Customer not loaded: " + errorMsg);
						// A failed customer load still opens MAIN; the error is only logged.
						openFirstScreen(controller, ILPController.FragmentType.MAIN);
					}
				});
			}

			@Override
			public void fail(String errorMsg) {
				Utils.Log.e("MainActivity", "Program profile not loaded: " + errorMsg);
				// Without a profile, the choice rests on registration alone.
				openFirstScreen(controller, registered ? ILPController.FragmentType.MAIN : ILPController.FragmentType.WELCOME);
			}
		});
	}

	private void openFirstScreen(ILPController controller, ILPController.FragmentType type) {
		// The callbacks may arrive after the activity has started finishing; in that case no
		// fragment is opened.
		if (!isFinishing()) {
			controller.openNextFragment(this, type, false, false);
		}
	}

	@Override
	public void addAction(Action action) {
		mActions.add(action);
		invalidateOptionsMenu();
	}

	@Override
	public void clearActions() {
		mActions.clear();
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (Action action : mActions) {
			// The item id is the action id and its order is the action's priority. The title is
			// empty, so only the icon shows.
			menu.add(Menu.NONE, action.getActionId(), action.getActionPriority(), "")
				.setIcon(action.getActionIcon())
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The first action with a matching id handles the tap; any other id goes to the default
		// handling.
		for (Action action : mActions) {
			if (action.getActionId() == item.getItemId()) {
				action.getActionResponder().onActionPressed(action);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
