/*
 * Tests each user job end to end under Robolectric on an 800 by 480 dp screen with native
 * graphics, so drawing lands in real bitmaps that ShadowDisplaySurface keeps. Every test starts
 * from a fresh AppState and fresh copies of the recordings. It drives MainActivity,
 * TinyFileSelector, EDFActivity, SettingsActivity and EDFDataActivity through Host, then checks
 * either the shared EDFData fields or pixel counts on the viewer's last frame. The pixel checks
 * count colour classes in horizontal bands, because anti-aliasing rules out exact pixels.
 */
package com.talvotia.edfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

// One test a job of ../shared/JOBS.md, driven through the app's activities as a user would.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurface.class, qualifiers = "w800dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {

	/**
	 * The text that textView2 on the start screen shows whenever no recording is loaded, including
	 * after returning from the viewer.
	 */
	static final String COPYRIGHT = "(c)2013 Jane Doe";
	/**
	 * EDFData of the current AppState; a test that replaces AppState must fetch it again.
	 */
	AppState.EDFData edf;

	@Before
	public void setUp() throws Exception {
		// Clearing the singleton makes getInstance build a new AppState, so no loaded data or
		// display option carries over between tests.
		AppState.appState = null;
		edf = AppState.getInstance().edfData;
		Host.put(new File("src/test/resources/recordings"), Host.folder());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static List<String> rows(TinyFileSelector selector) {
		ListView list = selector.findViewById(R.id.listView1);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) rows.add((String) list.getItemAtPosition(i));
		return rows;
	}

	/**
	 * Picks an options item on the viewer and covers the viewer, as the new activity would. It
	 * then checks that the next started activity has the expected class before building it.
	 */
	static <T extends Activity> ActivityController<T> menu(ActivityController<EDFActivity> viewer, int item, Class<T> type) {
		viewer.get().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
		Host.cover(viewer);
		Intent intent = shadowOf(viewer.get()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	// The screen is drawn anti-aliased, so pixels are told apart by their hue: waves, labels and
	// separators are grey, the zero axis bright green, the second signal of "all in one" red.
	static final IntPredicate GREY = p -> Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p) && Color.red(p) >= 0x30;
	/**
	 * GREY needs equal channels of at least 0x30, so darker greys are not counted. AXIS and RED
	 * need their channel at 0x60 or more and the other channel under half of it, so the edges of
	 * grey lines never pass them.
	 */
	static final IntPredicate AXIS = p -> Color.green(p) >= 0x60 && Color.red(p) < Color.green(p) / 2;
	static final IntPredicate RED = p -> Color.red(p) >= 0x60 && Color.green(p) < Color.red(p) / 2;

	/**
	 * Counts matching pixels across all columns, in rows from fromY inclusive to toY exclusive; on
	 * the 800-pixel-wide screen, a full line along one row gives 800.
	 */
	static int count(Bitmap screen, IntPredicate kind, int fromY, int toY) {
		int n = 0;
		for (int y = fromY; y < toY; y++)
			for (int x = 0; x < screen.getWidth(); x++) if (kind.test(screen.getPixel(x, y))) n++;
		return n;
	}

	@Test
	public void startScreenLoadOpensSelector() {
		MainActivity main = Host.start().get();
		assertEquals(COPYRIGHT, text(main, R.id.textView2));
		main.findViewById(R.id.button1).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(TinyFileSelector.class.getName(), pick.intent.getComponent().getClassName());
		// The selector gets the folder with a trailing slash and the three accepted extensions
		// separated by commas.
		assertEquals(Host.folder() + "/", pick.intent.getStringExtra("pathName"));
		assertEquals("edf,bdf,gdf", pick.intent.getStringExtra("extensions"));
	}

	@Test
	public void selectorListsFoldersThenRecordingsAndReturnsFile() {
		TinyFileSelector selector = Host.pressLoad(Host.start().get());
		// Folders come first with a " [ ]" prefix and ".." on top, then matching files sorted
		// ignoring case, which puts "BIOSEMI_run.BDF" before "broken.edf".
		assertEquals(Arrays.asList(" [ ]..", " [ ]Night 2", "BIOSEMI_run.BDF", "broken.edf", "resp_v2.gdf",
				"single.edf", "sleep_eeg.edf", "wide_int32.gdf"), rows(selector));
		// In open mode the name field and its button stay hidden.
		assertEquals(View.GONE, selector.findViewById(R.id.button1).getVisibility());
		assertEquals(View.GONE, selector.findViewById(R.id.editText1).getVisibility());
		// Tapping a folder lists its content and shows its path in textView2; ".." goes back up.
		Host.tap(selector, " [ ]Night 2");
		assertEquals(Arrays.asList(" [ ]..", "resp_v1.gdf"), rows(selector));
		assertEquals(Host.folder() + "/Night 2/", text(selector, R.id.textView2));
		Host.tap(selector, " [ ]..");
		assertEquals(Host.folder() + "/", text(selector, R.id.textView2));
		// Tapping a file ends the selector with RESULT_OK and returns the folder and the name as
		// separate extras.
		Host.tap(selector, "sleep_eeg.edf");
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		assertEquals(Host.folder() + "/", shadowOf(selector).getResultIntent().getStringExtra("pathName"));
		assertEquals("sleep_eeg.edf", shadowOf(selector).getResultIntent().getStringExtra("fileName"));
	}

	@Test
	public void saveModeReturnsTypedName() {
		// Passing fileName switches the selector to save mode. The name is shown lower-cased, and
		// the button returns whatever was typed.
		Intent intent = new Intent().putExtra("pathName", Host.folder() + "/").putExtra("fileName", "Night.EDF");
		TinyFileSelector selector = Robolectric.buildActivity(TinyFileSelector.class, intent).setup().get();
		EditText name = selector.findViewById(R.id.editText1);
		assertEquals("night.edf", name.getText().toString());
		assertEquals(View.VISIBLE, selector.findViewById(R.id.textView3).getVisibility());
		name.setText("copy.edf");
		selector.findViewById(R.id.button1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		assertEquals(Host.folder() + "/", shadowOf(selector).getResultIntent().getStringExtra("pathName"));
		assertEquals("copy.edf", shadowOf(selector).getResultIntent().getStringExtra("fileName"));
	}

	@Test
	public void loadsEdfBdfGdf1Gdf2AndRejectsBrokenFile() throws Exception {
		// wide_int64.gdf: wide_int32.gdf's samples as 64-bit integers (datatype 7), shifted to their top 32 bits.
		ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(new File(Host.folder(), "wide_int32.gdf").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The first 768 bytes are copied as they are, and each following 4-byte sample becomes 8
		// bytes, hence 768 plus twice the rest. The two putInt calls write 7 at offsets 696 and
		// 700 of the copied bytes.
		ByteBuffer out = ByteBuffer.allocate(768 + (in.capacity() - 768) * 2).order(ByteOrder.LITTLE_ENDIAN);
		out.put(in.array(), 0, 768).putInt(256 + 2 * 220, 7).putInt(256 + 2 * 220 + 4, 7);
		// Each sample moves to the top 32 bits of a little-endian long, and the table expects the
		// same counts, time and scale from both files.
		for (in.position(768); in.hasRemaining(); ) out.putLong((long) in.getInt() << 32);
		Files.write(new File(Host.folder(), "wide_int64.gdf").toPath(), out.array());
		MainActivity main = Host.start().get();
		// row, type, samples of signal 0, total time, top of signal 0's wave as a share of digmax
		Object[][] cases = {{"sleep_eeg.edf", 0, 1000, 10f, 0.5}, {"BIOSEMI_run.BDF", 1, 500, 5f, 0.5},
				{"wide_int32.gdf", 2, 512, 8f, 0.6}, {"wide_int64.gdf", 2, 512, 8f, 0.6}, {"resp_v2.gdf", 3, 512, 4f, 0.6}};
		// Each case loads through the selector as a user would, and MainActivity stays open
		// between cases, so every load must replace the fields the previous one set.
		for (Object[] c : cases) {
			assertNotNull(c[0].toString(), Host.load(main, (String) c[0]));
			assertTrue(text(main, R.id.textView2).startsWith("Loadding ("));
			assertEquals(((Integer) c[1]).byteValue(), edf.type);
			assertEquals(2, edf.numofsignals);
			assertEquals(c[2], edf.sigs[0].data.size());
			assertEquals((Float) c[3], edf.totalTime, 0.001);
			// Every format is expected to report digmin and digmax at the 16-bit range, with
			// readmax as the given share of 32767; for example, 0.5 means about 16383.
			assertEquals(-32768, edf.sigs[0].digmin);
			assertEquals(32767, edf.sigs[0].digmax);
			assertEquals((Double) c[4], edf.sigs[0].readmax / 32767.0, 0.01);
		}
		// A broken file opens no viewer, shows a toast and puts the start screen's text back.
		assertNull(Host.load(main, "broken.edf"));
		assertEquals("Failed to load file", ShadowToast.getTextOfLatestToast());
		assertEquals(COPYRIGHT, text(main, R.id.textView2));
	}

	@Test
	public void viewerDrawsBandsWavesAllInOneAndFit() throws Exception {
		EDFActivity viewer = Host.load(Host.start().get(), "sleep_eeg.edf").get();
		Bitmap screen = Host.screen(viewer);
		// The rows around half hold the line where the two signal bands meet. The checks also read
		// the axis in the upper band, a wave in each band, and a strip near the top that stays
		// empty.
		int half = screen.getHeight() / 2;
		assertEquals(800, screen.getWidth());
		assertTrue(count(screen, GREY, half - 1, half + 1) > 700);
		assertTrue(count(screen, AXIS, 0, half) > 700);
		assertTrue(count(screen, GREY, 20, half - 2) > 800);
		assertTrue(count(screen, GREY, half + 2, 2 * half - 20) > 800);
		// Without fit the first wave stays clear of rows 20 to half/5; with fit it is scaled until
		// it reaches them.
		assertEquals(0, count(screen, GREY, 20, half / 5));

		edf.fit = true;
		viewer.edfView.repaint();
		assertTrue(count(Host.screen(viewer), GREY, 20, half / 5) > 0);

		edf.fit = false;
		// In all-in-one mode the second signal is drawn red over the first and the separator goes,
		// leaving fewer than 100 grey pixels on those rows.
		edf.allinone = true;
		viewer.edfView.repaint();
		screen = Host.screen(viewer);
		assertTrue(count(screen, RED, half + 2, 2 * half - 20) > 400);
		assertTrue(count(screen, GREY, half - 1, half + 1) < 100);
	}

	/**
	 * Sends down, move and up at row 200 with one time stamp, so only the horizontal distance
	 * matters.
	 */
	static void drag(Activity activity, int fromX, int toX) {
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void dragScrollsWithinRecording() throws Exception {
		EDFActivity viewer = Host.load(Host.start().get(), "sleep_eeg.edf").get();
		Bitmap before = Host.screen(viewer);
		// A 400-pixel drag to the left moves the start 0.5 s later and changes the frame. Dragging
		// right from the start clamps at 0, and from 8.8 the same leftward drag stops at 9 instead
		// of 9.3.
		drag(viewer, 600, 200);
		assertEquals(0.5f, edf.startTime, 0.01);
		assertFalse(before.sameAs(Host.screen(viewer)));
		drag(viewer, 0, 790);
		assertEquals(0f, edf.startTime, 0.001);
		edf.startTime = 8.8f;
		drag(viewer, 600, 200);
		assertEquals(9f, edf.startTime, 0.001);
	}

	@Test
	public void displayParametersReachViewerOnBack() throws Exception {
		MainActivity main = Host.start().get();
		ActivityController<EDFActivity> viewer = Host.load(main, "sleep_eeg.edf");
		ActivityController<SettingsActivity> controller = menu(viewer, R.id.menu_params, SettingsActivity.class);
		SettingsActivity settings = controller.get();
		// Each signal's check box sits in its own parent view.
		assertTrue(settings.cbs[0].getParent() != settings.cbs[1].getParent());
		assertTrue(((CheckBox) settings.findViewById(R.id.checkBox2)).isChecked());
		// Picking item 6 of the spinner fills et2 with 5 once the main looper has run the
		// selection listener.
		settings.sp.setSelection(6);
		Host.idle();
		assertEquals("5", settings.et2.getText().toString());
		settings.et1.setText("2");
		settings.cbs[1].setChecked(false);
		((CheckBox) settings.findViewById(R.id.checkBox3)).setChecked(false);
		// Back applies start time 2, screen time 5, signal 1 hidden and checkBox3 cleared, which
		// shows up as drawaxis false; uncovering makes the viewer draw a new frame.
		settings.onBackPressed();
		controller.destroy();
		Host.uncover(viewer);
		assertEquals(2f, edf.startTime, 0.001);
		assertEquals(5f, edf.screenTime, 0.001);
		assertFalse(edf.sigs[1].visible || edf.drawaxis);
		Bitmap screen = Host.screen(viewer.get());
		assertEquals(0, count(screen, AXIS, 0, screen.getHeight()));
		// With signal 1 hidden, the separator rows hold fewer than 100 grey pixels.
		assertTrue(count(screen, GREY, screen.getHeight() / 2 - 1, screen.getHeight() / 2 + 1) < 100);

		settings = menu(viewer, R.id.menu_params, SettingsActivity.class).get();
		// Unreadable or zero values leave the start and screen time as they were, while hiding
		// signal 0 as well leaves no grey above the bottom 20 rows.
		settings.et1.setText("abc");
		settings.et2.setText("0");
		settings.cbs[0].setChecked(false);
		settings.onBackPressed();
		assertEquals(2f, edf.startTime, 0.001);
		assertEquals(5f, edf.screenTime, 0.001);
		Host.uncover(viewer);
		screen = Host.screen(viewer.get());
		assertEquals(0, count(screen, GREY, 0, screen.getHeight() - 20));

		// After a single-signal file is loaded, a SettingsActivity built without an intent has no
		// check box for signal 0 and hides tv4.
		Host.load(main, "single.edf");
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNull(settings.cbs[0]);
		assertEquals(View.GONE, settings.tv4.getVisibility());
	}

	@Test
	public void informationListsHeaderAndSignals() throws Exception {
		MainActivity main = Host.start().get();
		// The information screen lists the file, the header fields and the total time, then each
		// signal after a dashed line. For the GDF file, the recording date and time lines and the
		// min and max lines are absent.
		String info = text(menu(Host.load(main, "sleep_eeg.edf"), R.id.menu_edfdata, EDFDataActivity.class).get(), R.id.textView2);
		assertTrue(info, info.startsWith("File:sleep_eeg.edf\nPatient name:Jane Roe F 01-JAN-1980\n"
				+ "Recording ID:Startdate 16-DEC-2026 EEG-7 lab\nRecording Date:16.12.26\nRecording Time:06.30.00\n"
				+ "Total time: 0:0:10\nNum of signals:2\n----------\nEEG Fp1\nTransducer type:AgAgCl electrode\n"
				+ "Min:-100 uV , Max:100 uV\nPrefiltering:HP:0.1Hz LP:75Hz\nSamples per sec: 100.0\n----------\nECG\n"));
		info = text(menu(Host.load(main, "resp_v2.gdf"), R.id.menu_edfdata, EDFDataActivity.class).get(), R.id.textView2);
		assertTrue(info, info.startsWith("File:resp_v2.gdf\nPatient name:P-0042 Test Subject\nRecording ID:Sleep lab night 3\n"
				+ "Total time: 0:0:4\nNum of signals:2\n----------\nC3-A2\nTransducer type:electrode\nSamples per sec: 128.0\n"));
	}

	@Test
	public void backOnViewerRestoresStartScreen() throws Exception {
		MainActivity main = Host.start().get();
		EDFActivity viewer = Host.load(main, "sleep_eeg.edf").get();
		viewer.onBackPressed();
		assertTrue(viewer.isFinishing());
		shadowOf(main).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals(COPYRIGHT, text(main, R.id.textView2));
	}

	@Test
	public void displayOptionsKeptAcrossRestartNotConfigurationChange() throws Exception {
		// recreate keeps the same AppState, so options survive it. Yet a fresh AppState after the
		// recreate shows allinone back at false, while options set before pause, stop and destroy
		// come back in the next fresh AppState.
		ActivityController<MainActivity> main = Host.start();
		edf.allinone = true;
		edf.drawgrid = false;
		main.recreate();
		assertTrue(edf.allinone);
		AppState.appState = null;
		main = Host.start();
		edf = AppState.getInstance().edfData;
		assertFalse(edf.allinone);
		edf.allinone = true;
		edf.drawgrid = false;
		edf.drawaxis = false;
		edf.fit = true;
		main.pause().stop().destroy();
		AppState.appState = null;
		Host.start();
		edf = AppState.getInstance().edfData;
		assertTrue(edf.allinone && edf.fit);
		assertFalse(edf.drawgrid || edf.drawaxis);
	}

	@Test
	public void closingWhileLoadingStopsTheLoadingThread() throws Exception {
		// long.edf copies sleep_eeg.edf but writes 20000 into the eight-byte field at offset 236,
		// the EDF count of data records, and repeats the data part 2000 times.
		byte[] eeg = Files.readAllBytes(new File(Host.folder(), "sleep_eeg.edf").toPath());
		try (FileOutputStream out = new FileOutputStream(new File(Host.folder(), "long.edf"))) {
			out.write(eeg, 0, 236);
			out.write("20000   ".getBytes());
			out.write(eeg, 244, 768 - 244);
			for (int i = 0; i < 2000; i++) out.write(eeg, 768, eeg.length - 768);
		}
		ActivityController<MainActivity> main = Host.start();
		// choose starts loading without joining, so the thread is still running when MainActivity
		// is destroyed; destroy has to stop it before it reaches the last record.
		Host.choose(main.get(), "long.edf");
		main.pause().stop().destroy();
		assertFalse(AppState.getInstance().loadingThread.isAlive());
		assertTrue(AppState.getInstance().loadednumofdatarec < 19999);
	}
}
