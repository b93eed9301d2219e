/*
 * Boots the app in a Robolectric host and launches whatever activity the package manager reports
 * as the launcher. It then lets the main thread settle, renders the window into a bitmap and
 * writes that bitmap as a PNG. External storage and its StatFs figures come from the real folder
 * named by the storage property, so the screen shows that folder's files and space.
 */
package com.mitedex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app under Robolectric, the Android host here: the manifest's launcher activity, with
 * external storage at the folder given by -Dstorage, and saves the screen as a PNG to -Dscreen.
 * It is no test; the README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		File storage = new File(System.getProperty("storage")).getAbsoluteFile();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		// StatFs figures are given in 4096-byte blocks, the same block size Driver uses; total,
		// free and usable space are each divided down to whole blocks.
		ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096),
				(int) (storage.getFreeSpace() / 4096), (int) (storage.getUsableSpace() / 4096));
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<?> launcher = Class.forName(launch.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		android.app.Activity activity = Robolectric.buildActivity(
				(Class<android.app.Activity>) launcher, launch).setup().get();
		// Runs the work posted to the main thread during setup, so the picture shows the settled
		// screen.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screen"))) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
