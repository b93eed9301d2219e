package com.mitedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File root;
	AndroidFileBrowser list;

	/** Reaches the list as a user does: Scan, then the grid's list menu item. */
	@Before
	public void open() throws Exception {
		root = Driver.storage(tmp.newFolder("sd"));
		Driver.write(root, "notes.txt", 5000);
		Driver.write(root, "Pictures/p.png", 3000);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Driver.scan(main);
		shadowOf(main).clickMenuItem(R.id.text);
		list = Driver.next(main);
	}

	/** Each row's text, with the id of its icon; the header row holds the ad. */
	List<String> rows() {
		ListView view = list.getListView();
		assertTrue(view.getChildAt(0) instanceof AdView);
		List<String> rows = new ArrayList<String>();
		for (int i = 1; i < view.getChildCount(); i++) {
			TextView row = (TextView) view.getChildAt(i);
			rows.add(row.getText() + " " + list.getResources().getResourceEntryName(
					shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId()));
		}
		return rows;
	}

	@Test
	public void listShowsTheFolderWithItsShareAndTheEntriesLargestFirst() {
		List<String> expected = new ArrayList<String>();
		expected.add("Current folder: " + root.getPath() + " {0.1%} folder");
		expected.add("{62.5%} notes.txt text");
		expected.add("{37.5%} [Pictures] folder");
		assertEquals(expected, rows());
	}
}
