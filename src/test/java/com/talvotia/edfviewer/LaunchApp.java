/*
 * Runs the app once and prints what a user would see: the start screen's texts, then, when the
 * recording property names a file, the load outcome, a PNG of the viewer's frame under target, and
 * the information screen's text. Without the property it stops after the start screen.
 */
package com.talvotia.edfviewer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

// Starts the app in Robolectric as the launcher does (see README):
//   mvn -q test -Dtest=LaunchApp -Drecording=FILE
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurface.class, qualifiers = "w800dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void run() throws Exception {
		MainActivity main = Host.start().get();
		System.out.println("Start screen: " + text(main.findViewById(R.id.textView3)) + " | "
				+ text(main.findViewById(R.id.button1)) + " | " + text(main.findViewById(R.id.textView2)));
		String recording = System.getProperty("recording");
		if (recording == null) return;
		File file = new File(recording);
		// The copy goes into the selector's folder under the same name, so Host.load finds it as a
		// row.
		Host.put(file, new File(Host.folder(), file.getName()));
		ActivityController<EDFActivity> viewer = Host.load(main, file.getName());
		// null means loading failed; the toast and the restored start text show the outcome.
		if (viewer == null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast() + " | " + text(main.findViewById(R.id.textView2)));
			return;
		}
		System.out.println("Loaded: " + text(main.findViewById(R.id.textView2)));
		File png = new File("target/edfviewer-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect; the image is the last frame
			// the viewer posted.
			Host.screen(viewer.get()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
		// The information screen is built from the intent the menu item started, without covering
		// the viewer first.
		viewer.get().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_edfdata, 0);
		EDFDataActivity data = Robolectric.buildActivity(EDFDataActivity.class,
				shadowOf(viewer.get()).getNextStartedActivity()).setup().get();
		System.out.println(text(data.findViewById(R.id.textView2)));
	}

	static String text(Object view) {
		return ((TextView) view).getText().toString();
	}
}
