/*
 * Helpers that the tests and the launcher call in a fixed order. put copies recordings into
 * folder(), start launches MainActivity, and load chains pressLoad, tap and choose to return the
 * selector's result before waiting for the loading thread. Activities are built by Robolectric
 * from the intents the app records, so each helper takes the next recorded intent; pressLoad only
 * peeks at it so that choose can take the same one afterwards. cover and uncover drive
 * ShadowDisplaySurface by hiding and showing the window, and screen reads that shadow's last
 * posted frame.
 */
package com.talvotia.edfviewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

// Plays the Android host's and the user's part for the launcher and the tests: it starts each
// activity from the intent that the app sent, hands results back, taps rows, and hides and shows
// a covered activity's window as a device does.
final class Host {

	/**
	 * Creates the folder on every call if it is absent, so callers can copy into it straight away.
	 * The same path, with a trailing slash, is what MainActivity passes to the selector as
	 * pathName.
	 */
	static File folder() {
		File folder = new File(Environment.getExternalStorageDirectory(), "external_sd");
		folder.mkdirs();
		return folder;
	}

	// Copies a recording, or a folder of them, into the folder that MainActivity points the selector at.
	static void put(File source, File target) throws IOException {
		// Recurses into folders and keeps each name; files replace an existing copy, so copying
		// the same tree twice does not fail.
		if (source.isDirectory()) {
			target.mkdirs();
			for (File file : source.listFiles()) put(file, new File(target, file.getName()));
		} else Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static ActivityController<MainActivity> start() {
		Context context = RuntimeEnvironment.getApplication();
		// Uses the package manager's launch intent, so the manifest's launcher entry is what
		// starts; setup() runs create, start and resume and makes the activity visible.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	static TinyFileSelector pressLoad(MainActivity main) {
		main.findViewById(R.id.button1).performClick();
		// peek leaves the intent queued, so choose can take it afterwards with getNext and deliver
		// the selector's result against it.
		return Robolectric.buildActivity(TinyFileSelector.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
	}

	static void tap(TinyFileSelector selector, String row) {
		ListView list = selector.findViewById(R.id.listView1);
		// Clicks every row equal to the text, with position and id both i; if no row matches,
		// nothing is clicked.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).equals(row)) list.performItemClick(null, i, i);
	}

	// Load, the file's row, and the selector's result back to MainActivity, which starts loading.
	static void choose(MainActivity main, String row) {
		TinyFileSelector selector = pressLoad(main);
		tap(selector, row);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
	}

	// Loads a recording as a user does, waits for the loading thread and opens the EDFActivity
	// asked for, or gives null.
	static ActivityController<EDFActivity> load(MainActivity main, String row) throws InterruptedException {
		choose(main, row);
		// join waits for the thread that MainActivity started from the result. idle then runs what
		// that thread posted to the main looper, after which the viewer's start request exists, or
		// none if loading failed.
		AppState.getInstance().loadingThread.join();
		idle();
		IntentForResult viewer = shadowOf(main).getNextStartedActivityForResult();
		return viewer == null ? null : Robolectric.buildActivity(EDFActivity.class, viewer.intent).setup();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Another activity covers this one: the device stops it and hides its window.
	static void cover(ActivityController<?> controller) {
		// Hiding the decor view means the surface view is no longer shown, so ShadowDisplaySurface
		// drops its bitmap and reports the surface destroyed; idle runs whatever that posts.
		controller.pause().stop();
		controller.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
		idle();
	}

	static void uncover(ActivityController<?> controller) {
		// visible() shows the window again, so the shadow makes a new bitmap and calls
		// surfaceCreated and surfaceChanged; idle then runs the posted work.
		controller.restart().start().resume().visible();
		idle();
	}

	static Bitmap screen(EDFActivity viewer) {
		// The last frame posted, which stays null until the view has drawn once.
		return ((ShadowDisplaySurface) Shadow.extract(viewer.edfView)).frame;
	}
}
