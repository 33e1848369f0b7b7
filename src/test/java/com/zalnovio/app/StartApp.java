package com.zalnovio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalnovio.stubs.LoyaltyServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn test -Pstart): starts the server stand-in and the launcher
 * activity in Robolectric, prints the first screen's texts and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The default port, where the manifest points Mixpanel too.
		final AppRun run = new AppRun(LoyaltyServer.DEFAULT_PORT);
		try {
			// Boolean.getBoolean reads a system property, so -Dregistered=true starts on a seeded
			// customer with 420 points.
			if (Boolean.getBoolean("registered")) {
				run.saveRegisteredCustomer("Dana", 420);
			}
			final MainActivity activity = run.launch();
			run.waitFor(new AppRun.Condition() {
				public boolean met() {
					return run.page(activity) != null && run.page(activity).getView() != null;
				}
			});
			run.settle(6000);
			View root = activity.getWindow().getDecorView();
			System.out.println("Screen: " + run.page(activity).getClass().getSimpleName());
			printTexts(root);
			// The bitmap takes the decor view's laid-out size; the NATIVE graphics mode on the
			// class is what draws real pixels into it.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/start-screen.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Picture: target/start-screen.png");
		} finally {
			run.stop();
		}
	}

	/**
	 * Walks depth-first. An invisible or gone view is skipped along with its whole subtree, and
	 * text views with empty text print nothing.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof WebView) {
			// The HTML comes from the shadow's last loadDataWithBaseURL call. Style blocks are
			// removed first so their CSS is not printed, then tags become spaces and runs of
			// whitespace collapse to one.
			String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
			System.out.println("  " + html.replaceAll("(?s)<style.*?</style>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
