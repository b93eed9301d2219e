/*
 * Tests AndroidFileBrowser, the list form of the browser, on the same sd storage as the grid
 * tests, reached through a real scan and the grid's list menu item. Rows are read back as their
 * text plus the name of their icon resource. Child 0 of the list is an AdView header, so positions
 * start at 1 with the current-folder row, then ".." below the root, then the entries, largest
 * first. The shares in braces are each entry's part of its folder, cut to one decimal: 400 of 1500
 * bytes gives 26.6%.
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
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
public class ListScreenTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File root;
	AndroidFileBrowser list;

	@Before
	public void storage() throws Exception {
		root = Driver.storage(tmp.newFolder("sd"));
		open(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	/** Reaches the list as a user does: Scan, then the grid's list menu item. */
	void open(MainActivity main) throws Exception {
		Driver.scan(main);
		shadowOf(main).clickMenuItem(R.id.text);
		// The list is built from the intent the grid started, as the host would build it.
		list = Driver.next(main);
	}

	/** Each row's text, with the name of its icon; the header row holds the ad. */
	List<String> rows() {
		ListView view = list.getListView();
		assertTrue(view.getChildAt(0) instanceof AdView);
		List<String> rows = new ArrayList<String>();
		for (int i = 1; i < view.getChildCount(); i++) {
			TextView row = (TextView) view.getChildAt(i);
			// The icon name comes from the resource id the left drawable was created from, such as
			// folder, text or image.
			rows.add(row.getText() + " " + list.getResources().getResourceEntryName(
					shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId()));
		}
		return rows;
	}

	void click(int position) {
		// Positions count the AdView header as 0.
		shadowOf(list.getListView()).performItemClick(position);
		Driver.waitFor(() -> true);
	}

	void longPress(int position) {
		list.getListView().getChildAt(position).performLongClick();
		Driver.waitFor(() -> true);
	}

	void menu(int position, String item) {
		longPress(position);
		Driver.choose(item);
	}

	@Test
	public void listShowsTheFolderWithItsShareAndTheEntriesLargestFirst() {
		// notes.txt is 5000 of the root's 8000 bytes, which is 62.5%, and Pictures is 3000, which
		// is 37.5%, so notes.txt comes first.
		assertEquals(Arrays.asList("Current folder: " + root.getPath() + " {0.1%} folder",
				"{62.5%} notes.txt text", "{37.5%} [Pictures] folder"), rows());
	}

	@Test
	public void eachFileEndingGetsItsIconAndItsShareOfTheFolder() throws Exception {
		Driver.write(root, "Kinds/a.png", 500);
		Driver.write(root, "Kinds/b.html", 400);
		Driver.write(root, "Kinds/c.zip", 300);
		Driver.write(root, "Kinds/d.mp3", 200);
		Driver.write(root, "Kinds/e.txt", 100);
		// Rescan from the list starts the main screen again, so a new scan and a new list are
		// needed to see the Kinds files.
		shadowOf(list).clickMenuItem(R.id.rescan);
		open(Driver.next(list));
		// Kinds, at 1500 bytes, is smaller than notes.txt and Pictures, so it is row 4.
		click(4);
		// Each file ending gets its own icon; 500 of 1500 bytes is 33.3%, and 400 of 1500 is 26.6%
		// because the figure is cut, not rounded.
		assertEquals(Arrays.asList("Current folder: " + root.getPath() + "/Kinds {0.0%} folder", ".. uponelevel",
				"{33.3%} a.png image", "{26.6%} b.html webtext", "{20.0%} c.zip packed", "{13.3%} d.mp3 audio",
				"{6.6%} e.txt text"), rows());
	}

	@Test
	public void rowClicksRefreshGoUpEnterOrAskToOpen() {
		// Row 1, the current folder, refreshes and shows the same three rows.
		click(1);
		assertEquals(3, rows().size());
		// Row 3 is Pictures; inside it, row 2 is ".." and row 3 is p.png.
		click(3);
		assertEquals(Arrays.asList("Current folder: " + root.getPath() + "/Pictures {0.0%} folder", ".. uponelevel",
				"{100.0%} p.png image"), rows());
		click(3);
		assertEquals("Do you want to open that file?\np.png", shadowOf(Driver.dialog()).getMessage().toString());
		Driver.press(AlertDialog.BUTTON_POSITIVE);
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(root, "Pictures/p.png")), view.getData());
		// Row 2, "..", goes back up to the root.
		click(2);
		assertEquals(3, rows().size());
		assertTrue(rows().get(0).startsWith("Current folder: " + root.getPath() + " "));
	}

	@Test
	public void backGoesUpThenHandsOverToTheMainScreen() throws Exception {
		click(3);
		// The first back rises to the root and keeps the list open; the second finishes the list
		// and starts the main screen with the Scan button and no grid.
		Driver.back(list);
		assertTrue(rows().get(0).startsWith("Current folder: " + root.getPath() + " "));
		assertFalse(list.isFinishing());
		Driver.back(list);
		assertTrue(list.isFinishing());
		MainActivity main = Driver.next(list);
		assertNull(main.findViewById(R.id.gridLayout));
		assertTrue(main.findViewById(R.id.button1).isShown());
	}

	@Test
	public void longPressActsOnTheRowsEntry() {
		longPress(3);
		assertEquals("[Pictures]", shadowOf(Driver.dialog()).getTitle().toString());
		assertEquals(7, Driver.dialog().getListView().getAdapter().getCount());
		Driver.choose("Rename");
		Driver.answer("Photos");
		// The renamed folder keeps its row and its 37.5% share.
		assertTrue(rows().contains("{37.5%} [Photos] folder"));
		// Row 3 enters Photos, where p.png is then row 3 as well.
		click(3);
		menu(3, "Delete");
		Driver.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(root, "Photos/p.png").exists());
		// New Folder on the current-folder row makes the folder inside Photos.
		menu(1, "New Folder");
		Driver.answer("Trips");
		assertTrue(new File(root, "Photos/Trips").isDirectory());
		assertEquals(Arrays.asList("Current folder: " + root.getPath() + "/Photos {0.0%} folder", ".. uponelevel",
				"{0.0%} [Trips] folder"), rows());
	}

	@Test
	public void longPressOnTheCurrentFolderRowOrOnUpOneLevel() {
		// At the root, row 1 names the storage, so its Delete is refused.
		longPress(1);
		assertEquals("[sd]", shadowOf(Driver.dialog()).getTitle().toString());
		Driver.choose("Delete");
		assertEquals("Sorry, we aren't going to let you try\nto delete your whole storage.", ShadowToast.getTextOfLatestToast());
		click(3);
		Dialog before = ShadowDialog.getLatestDialog();
		// Long-pressing ".." goes up without opening a menu, so the latest dialog is unchanged.
		longPress(2);
		assertTrue(rows().get(0).startsWith("Current folder: " + root.getPath() + " "));
		assertEquals(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void menuOpenViewsAFileOrEntersAFolder() {
		// Open on the current-folder row leaves the list as it was.
		menu(1, "Open");
		assertEquals("{62.5%} notes.txt text", rows().get(1));
		menu(2, "Open");
		assertEquals(Uri.fromFile(new File(root, "notes.txt")), shadowOf(list).getNextStartedActivity().getData());
		menu(3, "Open");
		assertTrue(rows().get(0).contains(root.getPath() + "/Pictures"));
	}

	@Test
	public void cutThenPasteMovesTheEntryAndTheSizesFollow() {
		menu(2, "Cut");
		menu(3, "Paste");
		assertTrue(new File(root, "Pictures/notes.txt").exists());
		assertEquals(Arrays.asList("Current folder: " + root.getPath() + "/Pictures {0.1%} folder", ".. uponelevel",
				"{62.5%} notes.txt text", "{37.5%} p.png image"), rows());
		click(2);
		// At the root, Pictures is now the only entry, hence 100%.
		assertEquals("{100.0%} [Pictures] folder", rows().get(1));
		menu(2, "Paste");
		// After a move the clipboard is empty, so a second paste has nothing to paste.
		assertEquals("Nothing to paste!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void copyOfAFolderOfTwoFilesShowsProgressAndReopensTheListOnceAtTheFolder() throws Exception {
		// A second small file makes Pictures 3010 bytes, so after the copy notes.txt has 5000 of
		// 11020 bytes, 45.3%, and each Pictures folder has 27.3%.
		Driver.write(root, "Pictures/q.png", 10);
		shadowOf(list).clickMenuItem(R.id.rescan);
		open(Driver.next(list));
		// Row 3 is Pictures and row 2 is notes.txt; pasting on a file puts the copy beside it at
		// the root.
		menu(3, "Copy");
		menu(2, "Paste");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertListReopenedOnceAfterTheCopy("{45.3%} notes.txt text", "{27.3%} [1_Pictures] folder", "{27.3%} [Pictures] folder");
		assertFalse(progress.isShowing());
		assertTrue(new File(root, "1_Pictures/q.png").exists());
	}

	@Test
	public void copyWhoseProgressIsCancelledStillReopensTheListOnceAtTheFolder() throws Exception {
		menu(3, "Copy");
		longPress(2);
		// pick, not choose, so the progress dialog is caught before the main thread runs further,
		// and back then cancels it.
		Driver.pick("Paste");
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.onBackPressed();
		assertFalse(progress.isShowing());
		// Cancelling the dialog does not stop the copy: 1_Pictures still holds p.png's 3000 bytes,
		// 27.2% of 11000.
		assertListReopenedOnceAfterTheCopy("{45.4%} notes.txt text", "{27.2%} [1_Pictures] folder", "{27.2%} [Pictures] folder");
	}

	@Test
	public void aLinkBackToTheStorageIsCopiedAndDeletedAsAnEmptyFolder() throws Exception {
		Files.createSymbolicLink(new File(root, "Pictures/back").toPath(), root.toPath());
		shadowOf(list).clickMenuItem(R.id.rescan);
		open(Driver.next(list));
		menu(3, "Copy");
		menu(2, "Paste");
		// The link adds no bytes, so the shares match a plain copy of p.png.
		assertListReopenedOnceAfterTheCopy("{45.4%} notes.txt text", "{27.2%} [1_Pictures] folder", "{27.2%} [Pictures] folder");
		assertEquals(0, new File(root, "1_Pictures/back").list().length);
		// Row 4 is Pictures, which follows the equal-sized 1_Pictures.
		menu(4, "Delete");
		Driver.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(root, "Pictures").exists());
		assertTrue(new File(root, "notes.txt").exists());
	}

	@Test
	public void copyOfAFileOfWholeKilobytesReopensTheListWithTheCopy() throws Exception {
		Driver.write(root, "song.mp3", 10240);
		shadowOf(list).clickMenuItem(R.id.rescan);
		open(Driver.next(list));
		menu(2, "Copy");
		menu(2, "Paste");
		assertListReopenedOnce();
		// The four files add up to 5000 + 3000 + 10240 + 10240 = 28480 bytes, and 10240 of them is
		// 35.9%.
		assertTrue(rows().contains("{35.9%} 1_song.mp3 audio"));
	}

	@Test
	public void copyPastedOnAnotherFoldersRowReopensTheListOnceAtThatFolder() throws Exception {
		menu(2, "Copy");
		// Paste on another folder's row copies into Pictures and reopens the list there.
		menu(3, "Paste");
		assertListReopenedOnce();
		assertEquals(Arrays.asList("Current folder: " + root.getPath() + "/Pictures {0.1%} folder", ".. uponelevel",
				"{62.5%} notes.txt text", "{37.5%} p.png image"), rows());
		click(2);
		// After going up, row 1 is the root again, and its Delete is still refused.
		menu(1, "Delete");
		assertEquals("Sorry, we aren't going to let you try\nto delete your whole storage.", ShadowToast.getTextOfLatestToast());
	}

	/** Waits for the copy of Pictures to the storage root to end; the list is then reopened once there, showing entries. */
	void assertListReopenedOnceAfterTheCopy(String... entries) throws Exception {
		// The toast names the source folder and the destination path, and its appearance marks the
		// end of the copy.
		Driver.waitFor(() -> ("Pictures was pasted to\n" + root.getPath()).equals(ShadowToast.getTextOfLatestToast()));
		assertListReopenedOnce();
		// Only the entries differ between callers; the current-folder row reads 0.2% in every case
		// checked here.
		List<String> rows = new ArrayList<String>(Arrays.asList("Current folder: " + root.getPath() + " {0.2%} folder"));
		rows.addAll(Arrays.asList(entries));
		assertEquals(rows, rows());
	}

	/** Waits for the copy to restart the list, and moves to the new list; it is started once. */
	void assertListReopenedOnce() throws Exception {
		// Waits until the old list is finishing, which shows that it has been replaced.
		Driver.waitFor(() -> list.isFinishing());
		AndroidFileBrowser copied = list;
		list = Driver.next(copied);
		// Driver.next used up the one start, so a second start would mean the list was opened
		// twice.
		assertNull(shadowOf(copied).getNextStartedActivity());
	}

	@Test
	public void optionsMenuHandsOverToTheGridAtTheSameFolderOrRescans() throws Exception {
		click(3);
		// The list menu item finishes the list and starts the grid at the same folder.
		shadowOf(list).clickMenuItem(R.id.text);
		assertTrue(list.isFinishing());
		MainActivity main = Driver.next(list);
		Grid grid = Driver.grid(main);
		assertTrue(Driver.drawn(grid).contains(root.getPath() + "/Pictures"));
		Driver.back(main);
		// Back in the grid rises to the root rather than leaving, because the grid opened at
		// Pictures.
		assertTrue(Driver.drawn(grid).contains(root.getPath()));
		shadowOf(main).clickMenuItem(R.id.text);
		list = Driver.next(main);
		// Rescan from the list starts the main screen; a new Scan there must not start the list
		// again.
		shadowOf(list).clickMenuItem(R.id.rescan);
		main = Driver.next(list);
		Driver.scan(main);
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
