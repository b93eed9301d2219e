/*
 * Robolectric tests that start the app from its launch intent over a fresh temporary storage
 * folder, then check what the main screen draws. They cover the start screen, the "Scanning..."
 * state and the treemap that follows, a symlink loop, the hand-off to the list screen, and Back.
 * Each test gets its storage root from Driver.storage in @Before and reads the drawn text through
 * Driver.drawn.
 */
package com.mitedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * TemporaryFolder makes a new folder for each test and deletes it afterwards, so no test sees
	 * another test's files.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File root;
	MainActivity main;

	@Before
	public void launch() throws Exception {
		root = Driver.storage(tmp.newFolder("sd"));
		// Resolving the launch intent from the manifest and checking its class proves that
		// MainActivity is the launcher entry, not just that it can start.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.mitedex");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its views exist before
		// any test reads them.
		main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	@Test
	public void startShowsLogoAdAndScanButton() {
		// The first child of android.R.id.content is the inflated layout's root.
		ViewGroup screen = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(Arrays.asList("Grid", " ", "Size", "Free", " "), Driver.drawn(screen.getChildAt(0)));
		assertTrue(main.findViewById(R.id.adView) instanceof AdView);
		assertEquals("Scan", ((Button) main.findViewById(R.id.button1)).getText().toString());
	}

	@Test
	public void scanShowsScanningThenTheStorageAsATreemap() throws Exception {
		// a task ahead of the scanner in AsyncTask's queue holds the scan back until released
		CountDownLatch hold = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				// An interrupt only ends the wait early; the task returns either way and releases
				// the queue.
				try { hold.await(); } catch (InterruptedException e) { }
				return null;
			}
		}.execute();
		main.findViewById(R.id.button1).performClick();
		Driver.waitFor(() -> true);
		Grid grid = Driver.grid(main);
		assertEquals(Arrays.asList("Scanning..."), Driver.drawn(grid));
		hold.countDown();
		// More than one drawn string means the scan's results have replaced the single
		// "Scanning..." line.
		Driver.waitFor(() -> Driver.drawn(grid).size() > 1);
		// largest first, the path bar, and 8000 bytes of the 4096000 byte storage
		assertEquals(Arrays.asList("notes.txt: 4.88 KB", "[Pictures]: 2.92 KB", root.getPath(), "0.1%"), Driver.drawn(grid));
	}

	@Test
	public void aGridFirstMeasuredAtNoSizeScansOnceItHasOne() {
		Grid grid = new Grid(main);
		// A zero-by-zero size must not use up the grid's scan; the test passes only if the later
		// 320 by 400 size starts one.
		grid.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
		grid.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		Driver.waitFor(() -> Driver.drawn(grid).contains(root.getPath()));
	}

	@Test
	public void scanCountsAFolderOnceWhereALinkLeadsBackToIt() throws Exception {
		// The link inside Pictures points back to root, so a walk that follows links would enter
		// root again.
		Files.createSymbolicLink(new File(root, "Pictures/back").toPath(), root.toPath());
		Grid grid = Driver.scan(main);
		// The list matches the plain scan, so the total stays at 8000 bytes, shown as 0.1%;
		// counting root a second time would raise every figure.
		assertEquals(Arrays.asList("notes.txt: 4.88 KB", "[Pictures]: 2.92 KB", root.getPath(), "0.1%"), Driver.drawn(grid));
	}

	@Test
	public void scanWhileListModeIsOnOpensTheList() throws Exception {
		Driver.scan(main);
		// Turning list mode on from the menu opens AndroidFileBrowser at once.
		shadowOf(main).clickMenuItem(R.id.text);
		AndroidFileBrowser list = Driver.next(main);
		Driver.back(list);
		MainActivity again = Driver.next(list);
		// List mode is still on in the new MainActivity, so Scan finishes this screen and starts
		// the list instead of drawing a treemap.
		again.findViewById(R.id.button1).performClick();
		assertTrue(again.isFinishing());
		assertTrue(Driver.next(again) instanceof AndroidFileBrowser);
	}

	@Test
	public void backOnTheMainScreenFinishes() {
		Driver.back(main);
		assertTrue(main.isFinishing());
	}
}
