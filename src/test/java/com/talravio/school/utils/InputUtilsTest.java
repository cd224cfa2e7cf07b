package com.talravio.school.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InputUtilsTest {

	@Test
	public void loginAcceptsOnlyElevenDigitMobileNumbers() {
		assertTrue(InputUtils.isPhoneNumber("13812345678"));
		assertFalse(InputUtils.isPhoneNumber("1381234567"));
		assertFalse(InputUtils.isPhoneNumber("23812345678"));
		assertFalse(InputUtils.isPhoneNumber(""));
	}

	@Test
	public void savedAvatarIsReadBackFromDirNamePng() {
		// The avatar upload saves the cropped image as "temp" and uploads dir + "temp.png".
		Context context = RuntimeEnvironment.getApplication();
		String dir = context.getCacheDir() + "/ImageCache/";
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		InputUtils.saveBitmap(bitmap, dir, "temp", context);
		File file = new File(dir + "temp.png");
		assertTrue(file.length() > 0);
		Bitmap read = PhotoUtils.decodeUri(Uri.fromFile(file), context);
		assertEquals(4, read.getWidth());
	}
}
