/*
 * The one test builds WelcomeActivity with the package's launch intent. It then walks the window's
 * decor view depth-first through print and draws the same view tree into an ARGB bitmap, so both
 * outputs show one laid-out screen.
 */
package fi.fenrotec.mobile.android.tempo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): starts the backend stand-in, has
 * Robolectric create TempoApplication and start the launcher activity, prints the texts that the
 * screen shows and saves a PNG of it as target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends TempoTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("Backend stand-in at " + backend.getBaseUrl());
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup() runs the activity to resumed, and visible() attaches its window, so the decor
		// view is laid out before its size is read for the bitmap.
		Activity activity = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().visible().get();
		System.out.println(RuntimeEnvironment.getApplication().getClass().getSimpleName() + " started "
				+ activity.getClass().getSimpleName() + "; the screen shows:");
		View root = activity.getWindow().getDecorView();
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A start.png system property replaces the default path; the parent directory must already
		// exist, or FileOutputStream throws.
		File png = new File(System.getProperty("start.png", "target/start-screen.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// The quality argument of 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// Only TextViews check visibility, and they are printed without descent; a hidden
		// ViewGroup is still walked, so its visible TextView children can print.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
