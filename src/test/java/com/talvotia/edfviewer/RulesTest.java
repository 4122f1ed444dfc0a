/*
 * Checks the helpers that loading and the file list rely on. Each is called directly, either on an
 * activity that Robolectric only constructs or on a Signal, so no file or user step is needed.
 */
package com.talvotia.edfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The rules that loading and listing rest on, where no job test reaches them.
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void byte2intReadsFirstByteLowestAndSignsTheTopByte() {
		// From offset 1, bytes 1 and 2 give 0x0201 when the first byte is lowest and 0x0102
		// otherwise; the two 0xFF bytes at offset 3 give -1 signed and 65535 unsigned.
		byte[] b = {9, 1, 2, -1, -1};
		assertEquals(0x0201, MainActivity.byte2int(b, 1, 2, true, false));
		assertEquals(0x0102, MainActivity.byte2int(b, 1, 2, false, false));
		assertEquals(-1, MainActivity.byte2int(b, 3, 2, true, true));
		assertEquals(0xFFFF, MainActivity.byte2int(b, 3, 2, true, false));
	}

	@Test
	public void bytes2strStopsAtControlBytesAndTrimsSpaces() {
		// get() without setup only constructs the activity, which is enough for these helpers.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
		// Reads 7 bytes from offset 1 and trims the spaces; in both helpers, a NUL byte ends the
		// text early.
		assertEquals("Jane", main.bytes2str("xJane   y".getBytes(), 1, 7));
		assertEquals("ab", main.bytes2str("ab\0cd".getBytes(), 0, 5));
		assertEquals("ab", main.bytes2zeroString("ab\0cd".getBytes(), 0, 5));
	}

	@Test
	public void checkExtensionsMatchesAnyListedEntryCaseInsensitively() {
		TinyFileSelector selector = Robolectric.buildActivity(TinyFileSelector.class).get();
		assertTrue(selector.checkExtensions("rec.EDF", "edf,bdf,gdf"));
		assertTrue(selector.checkExtensions("rec.bdf", "edf,bdf,gdf"));
		assertTrue(selector.checkExtensions("rec.gdf", "edf,bdf,gdf"));
		assertFalse(selector.checkExtensions("notes.txt", "edf,bdf,gdf"));
		// "*" accepts any name.
		assertTrue(selector.checkExtensions("notes.txt", "*"));
	}

	@Test
	public void addListSortedIgnoresCaseAndPutsEqualItemsAfter() {
		TinyFileSelector selector = Robolectric.buildActivity(TinyFileSelector.class).get();
		List<String> list = new ArrayList<String>();
		// Inserted one at a time, " [ ]z" goes first because a space sorts before letters, and
		// "a.EDF", equal to "A.edf" ignoring case, lands after it.
		for (String item : new String[] {"B.edf", "A.edf", " [ ]z", "a.EDF"}) selector.addListSorted(list, item);
		assertEquals(Arrays.asList(" [ ]z", "A.edf", "a.EDF", "B.edf"), list);
	}

	@Test
	public void fitBoundsFollowTheSamplesReadUnlessConstant() {
		AppState.appState = null;
		// fit is read from the shared AppState, so the test sets it on a fresh one.
		AppState.getInstance().edfData.fit = true;
		Signal signal = new Signal("x", "", "uV", -100, 100, -32768, 32767, "", 2, -1);
		// The four bytes are two little-endian 16-bit samples, -16384 and 16383. With fit, the
		// digital bounds follow them, and on the -100 to 100 uV range the physical bounds scale to
		// about -50 and 50.
		signal.loadData(new DataInputStream(new ByteArrayInputStream(new byte[] {0, -64, -1, 63})));
		assertEquals(-16384, signal.getdmin());
		assertEquals(16383, signal.getdmax());
		assertEquals(-50, signal.getpmin(), 0.01);
		assertEquals(50, signal.getpmax(), 0.01);
		// When the read range is a single value, the bounds fall back to the full declared ranges.
		signal.readmax = signal.readmin;
		assertEquals(-100, signal.getpmin(), 0.01);
		assertEquals(-32768, signal.getdmin());
	}
}
