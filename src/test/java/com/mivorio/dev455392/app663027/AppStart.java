package com.mivorio.dev455392.app663027;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here: opens the launcher, or the screen whose class
 * name -Dscreen gives, with the services it starts and binds and the stand-in for the shipped
 * tracks' hosts (stubs/TrackHostsServer) as its HTTP proxy, prints the text its screen shows and
 * saves a PNG of it under target/.
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", Activity000.class.getName());
		// A bare class name gets the app's package: "Audio188203" becomes
		// com.mivorio.dev455392.app663027.Audio188203.
		if (!screen.contains(".")) {
			screen = "com.mivorio.dev455392.app663027." + screen;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(screen);
		// The host is served and set as the proxy before the screen starts, so the screen's first
		// requests already go through it.
		ScreenHost host = new ScreenHost().serve();
		host.proxy();
		Activity activity = Robolectric.buildActivity(screenClass).setup().get();
		// a second for the services the screen starts and binds to do their work
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			host.runServices();
		}

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getTitle() + " (" + screenClass.getSimpleName() + ")");
		print(root);

		// createBitmap rejects a zero size, so an unlaid-out root still gets a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", screenClass.getSimpleName() + ".png");
		// FileOutputStream does not create target/, so that folder must already exist.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== saved " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// A hidden view is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A TextView with empty text matches no branch and prints nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof WebView) {
			System.out.println("[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
