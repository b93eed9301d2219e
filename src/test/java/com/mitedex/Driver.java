/*
 * These helpers let the screen tests stage files on disk and act on the app through Robolectric.
 * They send touches and keys, read back what a view drew, and operate the dialogs that result.
 * Most actions end with waitFor(() -> true), a single idle of the main looper, so that posted work
 * has run before the test checks anything. drawn and label need the view to keep its drawing
 * canvas in a field named _canvas, whose text history Robolectric records.
 */
package com.mitedex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowCanvas.TextHistoryEvent;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app as a user does: storage, touches, keys, menus and dialogs. */
final class Driver {
	/** StatFs figures of the test storage, in blocks of 4096 bytes: 4 MB in all, 2 MB free. */
	static final int BLOCKS = 1000, FREE = 500;

	/**
	 * Points external storage at root, registers its StatFs figures and fills it with
	 * notes.txt (5000 bytes) and Pictures/p.png (3000 bytes).
	 */
	static File storage(File root) throws IOException {
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		// Free and usable space are both set to FREE, so the app sees 500 × 4096 = 2,048,000 bytes
		// available.
		ShadowStatFs.registerStats(root, BLOCKS, FREE, FREE);
		write(root, "notes.txt", 5000);
		write(root, "Pictures/p.png", 3000);
		return root;
	}

	static File write(File dir, String path, int bytes) throws IOException {
		File file = new File(dir, path);
		// Missing parent folders are created first, as Pictures is for Pictures/p.png; the file's
		// content is all zero bytes.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[bytes]);
		return file;
	}

	/** Runs the main thread's work, and what background work posts to it, until done holds. */
	static void waitFor(BooleanSupplier done) {
		// Makes at most 500 rounds with a 10 ms sleep between them, about five seconds of
		// sleeping, before failing with "timed out"; the sleeps give background threads time to
		// post their results.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		throw new AssertionError("timed out");
	}

	/** Presses Scan and waits until the grid has drawn the storage. */
	static Grid scan(MainActivity main) {
		main.findViewById(R.id.button1).performClick();
		return scanned(main);
	}

	/** Waits until the grid that is showing has scanned and drawn the storage. */
	static Grid scanned(MainActivity main) {
		// Idles once first, so that work posted by the caller's action has run before the grid is
		// looked up.
		waitFor(() -> true);
		Grid grid = grid(main);
		// The scan counts as done once the storage's absolute path is among the text the grid
		// drew.
		waitFor(() -> drawn(grid).contains(Environment.getExternalStorageDirectory().getAbsolutePath()));
		return grid;
	}

	static Grid grid(Activity main) {
		// The grid is taken to be the second child of the gridLayout view.
		return (Grid) ((ViewGroup) main.findViewById(R.id.gridLayout)).getChildAt(1);
	}

	/** The text the view last drew into its bitmap. */
	static List<String> drawn(View view) {
		List<String> text = new ArrayList<String>();
		Canvas canvas = ReflectionHelpers.getField(view, "_canvas");
		// A view with no canvas yet gives an empty list instead of failing.
		for (int i = 0; canvas != null && i < shadowOf(canvas).getTextHistoryCount(); i++)
			text.add(shadowOf(canvas).getDrawnTextEvent(i).text);
		return text;
	}

	/** Where the label that starts with prefix is drawn. */
	static PointF label(View view, String prefix) {
		Canvas canvas = ReflectionHelpers.getField(view, "_canvas");
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			TextHistoryEvent text = shadowOf(canvas).getDrawnTextEvent(i);
			if (text.text.startsWith(prefix))
				return new PointF(text.x, text.y);
		}
		// The failure message lists all the drawn text, so a failed lookup shows what was on
		// screen instead.
		throw new AssertionError(prefix + " not drawn in " + drawn(view));
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, and the meta state is 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void tap(View view, PointF at) {
		touch(view, MotionEvent.ACTION_DOWN, at.x, at.y);
		touch(view, MotionEvent.ACTION_UP, at.x, at.y);
		// Only one idle follows the up, so a dialog the tap opens is still showing when the caller
		// inspects it.
		waitFor(() -> true);
	}

	/** Holds the finger down past the grid's long-press delay. */
	static void longPress(View view, PointF at) {
		touch(view, MotionEvent.ACTION_DOWN, at.x, at.y);
		// The dialog that was latest before the press is remembered, so the wait ends only when
		// another dialog becomes latest; if none appears, waitFor times out.
		Dialog before = ShadowDialog.getLatestDialog();
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		touch(view, MotionEvent.ACTION_UP, at.x, at.y);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Chooses an item of the context menu that is showing. */
	static void choose(String title) {
		pick(title);
		waitFor(() -> true);
	}

	/** Chooses an item of the context menu that is showing, before the main thread runs what it posted. */
	static void pick(String title) {
		// The item is matched by its text in the latest alert dialog's list and clicked through
		// the shadow, so the dialog's item listener runs.
		ListView items = dialog().getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				shadowOf(items).performItemClick(i);
				return;
			}
		throw new AssertionError(title + " not in the menu");
	}

	/** Closes the dialog that is showing without choosing. */
	static void close() {
		dialog().dismiss();
		waitFor(() -> true);
	}

	static void press(int button) {
		// Fails at once if the latest alert dialog is no longer showing, instead of clicking a
		// button on a closed dialog.
		assertTrue(dialog().isShowing());
		dialog().getButton(button).performClick();
		waitFor(() -> true);
	}

	/** Types into the dialog's text field and presses OK. */
	static void answer(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	static void back(Activity activity) {
		// Both the down and the up events are sent, as a key press on a device delivers them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitFor(() -> true);
	}

	/** Starts the activity that the given one started last, as the host would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		// Robolectric removes the intent it returns, so a later call sees only activities started
		// after this one; it never starts the activity itself, which is why the activity is built
		// here.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Only the component's class name selects the class; the whole intent is passed on, so its
		// extras reach the new activity.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
