/*
 * Tests MainActivity's grid as a user would, on a storage folder named sd that holds notes.txt
 * (5000 bytes) and Pictures/p.png (3000 bytes). Each test starts from a fresh scan, then taps,
 * long-presses and chooses menu items through Driver. It checks the disk, the text the grid drew,
 * toasts, dialogs and the intents that were started. Sizes are drawn as bytes over 1024, cut to
 * two decimals, so 3000 bytes shows as 2.92 KB, not 2.93.
 */
package com.mitedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GridScreenTest {
	/**
	 * Each test gets its own empty folder, removed afterwards, so file changes never carry over
	 * between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File root;
	MainActivity main;
	Grid grid;

	/**
	 * The scan must finish before each test, because label and tap read the grid's last drawing.
	 */
	@Before
	public void scan() throws Exception {
		root = Driver.storage(tmp.newFolder("sd"));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		grid = Driver.scan(main);
	}

	void tap(String label) {
		Driver.tap(grid, Driver.label(grid, label));
	}

	/** Long presses the entry with that label, or the path bar for null, and chooses the item. */
	void menu(String label, String item) {
		// For null the finger lands 5 pixels from the grid's left edge and 10 above its bottom;
		// the chosen item then gets one idle.
		Driver.longPress(grid, label == null ? new PointF(5, grid.getHeight() - 10) : Driver.label(grid, label));
		Driver.choose(item);
	}

	@Test
	public void tapOnAFolderEntersIt() {
		tap("[Pictures]");
		// The drawn text holds the entries' labels, then the folder path, then a percentage that
		// reads 0.0% for this small folder.
		assertEquals(Arrays.asList("p.png: 2.92 KB", root.getPath() + "/Pictures", "0.0%"), Driver.drawn(grid));
	}

	@Test
	public void tapOnAFileAsksThenViewsIt() {
		tap("notes.txt");
		// The file's name follows the question on a second line.
		assertEquals("Do you want to open that file?\nnotes.txt", shadowOf(Driver.dialog()).getMessage().toString());
		Driver.press(AlertDialog.BUTTON_POSITIVE);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(root, "notes.txt")), view.getData());
		// The .txt ending gives the view intent the text/plain type.
		assertEquals("text/plain", view.getType());
	}

	@Test
	public void backGoesUpOneFolderThenToTheMainScreen() {
		tap("[Pictures]");
		Driver.back(main);
		// The first back rises from Pictures to the root; the second leaves the grid for the Scan
		// screen without finishing the activity.
		assertTrue(Driver.drawn(grid).contains(root.getPath()));
		Driver.back(main);
		assertNull(main.findViewById(R.id.gridLayout));
		assertEquals("Scan", main.<android.widget.Button>findViewById(R.id.button1).getText().toString());
		assertFalse(main.isFinishing());
	}

	/**
	 * Builds one event with several pointers from x,y pairs; pointer ids run 0, 1, … in pair
	 * order, and x and y precision are 1.
	 */
	static MotionEvent fingers(int action, float... xy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsAndDragPans() {
		grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 100, 100));
		// The pointer index shifted into the action marks the second finger, index 1, as the one
		// going down.
		grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
		// The fingers go from about 141 pixels apart to about 283, doubling their spread while the
		// midpoint stays at (150, 150).
		grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 50, 50, 250, 250));
		grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 50, 250, 250));
		grid.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 50, 50));
		// twice the size about the fingers' midpoint (150, 150): the first box starts at -149
		assertEquals(-139, Driver.label(grid, "notes.txt").x, 0.5);
		// A one-finger drag of 50 right and 20 down moves the label by the same 50, from -139 to
		// -89, with no change of scale.
		Driver.touch(grid, MotionEvent.ACTION_DOWN, 100, 100);
		Driver.touch(grid, MotionEvent.ACTION_MOVE, 150, 120);
		Driver.touch(grid, MotionEvent.ACTION_UP, 150, 120);
		assertEquals(-89, Driver.label(grid, "notes.txt").x, 0.5);
		// One more idle shows that none of these touches opened a long-press menu.
		Driver.waitFor(() -> true);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void longPressShowsTheMenuOfTheEntryUnderTheFinger() {
		Driver.longPress(grid, Driver.label(grid, "[Pictures]"));
		assertEquals("[Pictures]", shadowOf(Driver.dialog()).getTitle().toString());
		// There are seven items: Open, Rename, New Folder, Delete, Cut, Copy and Paste, which are
		// the ones these tests choose.
		assertEquals(7, Driver.dialog().getListView().getAdapter().getCount());
		Driver.close();
		// The path bar's menu is titled with the current folder in brackets, and here the storage
		// folder is sd.
		Driver.longPress(grid, new PointF(5, grid.getHeight() - 10));
		assertEquals("[sd]", shadowOf(Driver.dialog()).getTitle().toString());
	}

	@Test
	public void menuOpenEntersAFolderAndViewsAFile() {
		menu("notes.txt", "Open");
		assertEquals(Uri.fromFile(new File(root, "notes.txt")), shadowOf(main).getNextStartedActivity().getData());
		menu("[Pictures]", "Open");
		assertTrue(Driver.drawn(grid).contains(root.getPath() + "/Pictures"));
		// Open on the path bar adds no level, so two backs from Pictures still reach the main
		// screen.
		menu(null, "Open");
		Driver.back(main);
		Driver.back(main);
		assertNull(main.findViewById(R.id.gridLayout));
	}

	@Test
	public void renameRenamesOnDiskAndInTheGridAndKeepsTheFolderUsable() {
		menu("[Pictures]", "Rename");
		// The grid must show the new name at once, or the tap below cannot find it.
		Driver.answer("Photos");
		assertTrue(new File(root, "Photos/p.png").exists());
		tap("[Photos]");
		assertTrue(Driver.drawn(grid).contains(root.getPath() + "/Photos"));
		menu("p.png", "Delete");
		Driver.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(root, "Photos/p.png").exists());
		// With its only file gone, the folder is drawn at 0.00 KB.
		assertTrue(Driver.drawn(grid).contains("[Photos]: 0.00 KB"));
	}

	@Test
	public void renameRefusesTheStorageAndIgnoresAnEmptyName() {
		menu(null, "Rename");
		// The path bar at the top level names the storage root, which cannot be renamed.
		assertEquals("You can't rename the storage", ShadowToast.getTextOfLatestToast());
		menu("notes.txt", "Rename");
		// An empty name changes nothing: the file stays on disk and is still drawn at 4.88 KB,
		// which is 5000 / 1024 cut to two places.
		Driver.answer("");
		assertTrue(new File(root, "notes.txt").exists());
		assertTrue(Driver.drawn(grid).contains("notes.txt: 4.88 KB"));
	}

	@Test
	public void newFolderGoesInsideAFolderOrBesideAFile() {
		menu("[Pictures]", "New Folder");
		Driver.answer("Trips");
		assertTrue(new File(root, "Pictures/Trips").isDirectory());
		// an empty folder has no area, so it is in the listing without a box
		assertTrue(Driver.drawn(grid).contains(root.getPath() + "/Pictures"));
		// Entries are ordered largest first, so the empty Trips comes after p.png, at index 1.
		assertEquals("[Trips]", grid.getCurDir().subs()[1].name());
		Driver.back(main);
		// On a file, the new folder is made in the folder that holds the file, here the root;
		// Work, at 0 bytes, lands after notes.txt and Pictures.
		menu("notes.txt", "New Folder");
		Driver.answer("Work");
		assertTrue(new File(root, "Work").isDirectory());
		assertTrue(Driver.drawn(grid).contains(root.getPath()));
		assertEquals("[Work]", grid.getCurDir().subs()[2].name());
	}

	@Test
	public void newFolderThatCannotBeMadeSaysSo() {
		menu("notes.txt", "New Folder");
		// Pictures already exists, so the folder cannot be made.
		Driver.answer("Pictures");
		assertEquals("Unable to create!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAsksThenDeletesTheEntryWithAllBelowIt() {
		menu("[Pictures]", "Delete");
		assertEquals("Are you sure you want to delete this?\n[Pictures]", shadowOf(Driver.dialog()).getMessage().toString());
		Driver.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(root, "Pictures").exists());
		// Only notes.txt remains, at 4.88 KB, and the folder's percentage reads 0.1%.
		assertEquals(Arrays.asList("notes.txt: 4.88 KB", root.getPath(), "0.1%"), Driver.drawn(grid));
	}

	@Test
	public void deletingTheCurrentFolderStepsBackAndTheStorageIsRefused() {
		// At the top level, Delete on the path bar targets the storage itself and is refused with
		// a toast, with no confirmation asked.
		menu(null, "Delete");
		assertEquals("Sorry, we aren't going to let you try\nto delete your whole storage.", ShadowToast.getTextOfLatestToast());
		tap("[Pictures]");
		// Inside Pictures, Delete on the path bar removes Pictures itself, and the grid steps back
		// to the root.
		menu(null, "Delete");
		Driver.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(root, "Pictures").exists());
		assertEquals(Arrays.asList("notes.txt: 4.88 KB", root.getPath(), "0.1%"), Driver.drawn(grid));
	}

	@Test
	public void deleteThatFailsSaysWhere() {
		File notes = new File(root, "notes.txt");
		// The file is removed outside the app, so the app's delete fails and its toast shows the
		// full path.
		notes.delete();
		menu("notes.txt", "Delete");
		Driver.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Unable to delete!\n" + notes.getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cutThenPasteMovesTheEntryAndBothFoldersFollow() {
		menu("notes.txt", "Cut");
		// Paste on a folder entry moves the entry into that folder and the grid then shows that
		// folder; 4.88 KB notes.txt comes before the smaller p.png.
		menu("[Pictures]", "Paste");
		assertTrue(new File(root, "Pictures/notes.txt").exists());
		assertEquals(Arrays.asList("notes.txt: 4.88 KB", "p.png: 2.92 KB"), Driver.drawn(grid).subList(0, 2));
		Driver.back(main);
		// Back at the root, Pictures now adds up both files: 8000 bytes, shown as 7.81 KB.
		assertEquals("[Pictures]: 7.81 KB", Driver.drawn(grid).get(0));
	}

	@Test
	public void pasteIntoAFolderWithThatNameAlreadyPrefixesACount() throws Exception {
		// Both notes.txt and 1_notes.txt are taken, so the counter reaches 2.
		Driver.write(root, "Pictures/notes.txt", 10);
		Driver.write(root, "Pictures/1_notes.txt", 10);
		menu("notes.txt", "Cut");
		tap("[Pictures]");
		// Paste on a file puts the entry in that file's folder, here Pictures.
		menu("p.png", "Paste");
		assertTrue(new File(root, "Pictures/2_notes.txt").exists());
		assertTrue(Driver.drawn(grid).contains("2_notes.txt: 4.88 KB"));
	}

	@Test
	public void copyThenPasteShowsProgressThenTheCopy() {
		menu("[Pictures]", "Copy");
		menu("notes.txt", "Paste");
		// The copy runs behind a progress dialog, and the test waits for that dialog to close
		// before checking the disk.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		Driver.waitFor(() -> !progress.isShowing());
		assertTrue(new File(root, "1_Pictures/p.png").exists());
		assertEquals(Arrays.asList("notes.txt: 4.88 KB", "[1_Pictures]: 2.92 KB", "[Pictures]: 2.92 KB"), Driver.drawn(grid).subList(0, 3));
		assertEquals("Pictures was pasted to\n" + root.getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void copyOfAFileOfWholeKilobytesClosesItsProgressAndShowsTheCopy() throws Exception {
		Driver.write(root, "song.mp3", 10240);
		// Rescan picks up the file written after the first scan, and the grid is looked up again
		// afterwards.
		shadowOf(main).clickMenuItem(R.id.rescan);
		grid = Driver.scanned(main);
		menu("song.mp3", "Copy");
		menu("song.mp3", "Paste");
		Dialog progress = ShadowDialog.getLatestDialog();
		Driver.waitFor(() -> !progress.isShowing());
		assertTrue(Driver.drawn(grid).contains("1_song.mp3: 10.00 KB"));
	}

	@Test
	public void aLinkBackToTheStorageIsCopiedAndDeletedAsAnEmptyFolder() throws Exception {
		// A symbolic link inside Pictures points back at the root, which forms a cycle if
		// followed.
		Files.createSymbolicLink(new File(root, "Pictures/back").toPath(), root.toPath());
		shadowOf(main).clickMenuItem(R.id.rescan);
		grid = Driver.scanned(main);
		menu("[Pictures]", "Copy");
		menu("notes.txt", "Paste");
		Dialog progress = ShadowDialog.getLatestDialog();
		Driver.waitFor(() -> !progress.isShowing());
		// The link is copied as an empty folder, so the copy never descended into the root.
		assertEquals(0, new File(root, "1_Pictures/back").list().length);
		menu("[Pictures]", "Delete");
		Driver.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(root, "Pictures").exists());
		// Deleting Pictures did not follow the link, so the root's files remain.
		assertTrue(new File(root, "notes.txt").exists());
	}

	@Test
	public void copyLargerThanTheFreeSpaceIsRefused() throws Exception {
		// This is one byte more than FREE blocks of 4096, that is 2,048,001 bytes, so the copy
		// cannot fit.
		Driver.write(root, "big.bin", Driver.FREE * 4096 + 1);
		shadowOf(main).clickMenuItem(R.id.rescan);
		grid = Driver.scanned(main);
		menu("big.bin", "Copy");
		menu("big.bin", "Paste");
		assertEquals("big.bin is too big to paste!", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(root, "1_big.bin").exists());
	}

	@Test
	public void pasteRefusals() {
		menu("[Pictures]", "Paste");
		assertEquals("Nothing to paste!", ShadowToast.getTextOfLatestToast());
		menu("[Pictures]", "Copy");
		tap("[Pictures]");
		// Pictures is copied and then pasted inside itself, which is refused.
		menu("p.png", "Paste");
		assertEquals("The destination is a subset of the source!", ShadowToast.getTextOfLatestToast());
		menu("p.png", "Cut");
		// The cut file is deleted before the paste, so the clipboard names an entry that no longer
		// exists.
		new File(root, "Pictures/p.png").delete();
		menu(null, "Paste");
		assertEquals("Clipboard does not exist anymore!", ShadowToast.getTextOfLatestToast());
		Driver.back(main);
		menu("notes.txt", "Cut");
		// With p.png gone, Pictures is empty and can be removed, which makes the paste target
		// vanish while notes.txt is cut.
		new File(root, "Pictures").delete();
		menu("[Pictures]", "Paste");
		assertEquals("Unable to paste!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenuOpensTheListAtTheSameFolderOrRescans() throws Exception {
		tap("[Pictures]");
		Driver.write(root, "Pictures/new.png", 3000);
		// After the rescan the grid starts again at the root, so the test looks up the grid anew
		// and taps back into Pictures.
		shadowOf(main).clickMenuItem(R.id.rescan);
		grid = Driver.scanned(main);
		tap("[Pictures]");
		assertTrue(Driver.drawn(grid).contains("new.png: 2.92 KB"));
		// The list menu item finishes the grid's activity and starts the list at the folder the
		// grid was showing.
		shadowOf(main).clickMenuItem(R.id.text);
		AndroidFileBrowser list = Driver.next(main);
		assertTrue(main.isFinishing());
		// Child 1 is the first row after the list's header, the current-folder row.
		assertTrue(((android.widget.TextView) list.getListView().getChildAt(1)).getText().toString().contains(root.getPath() + "/Pictures"));
	}
}
