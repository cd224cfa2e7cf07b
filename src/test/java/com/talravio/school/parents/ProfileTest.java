/*
 * Tests for a parent's profile: changing the avatar and relation, and editing the name, each
 * checked against the server's "parents" row for id 11. changeAvatar walks the album, crop and
 * upload steps in order. It writes real PNG files where the screen expects them and hands each
 * result back through a ResultSink, so other tests can reuse it with their own way of delivering
 * results.
 */
package com.talravio.school.parents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.talravio.school.R;
import com.talravio.school.activity.parents.ModifyInfoActivity;
import com.talravio.school.activity.parents.PersonInfoActivity;
import com.talravio.school.utils.PhotoUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends ParentsTestBase {

	/** Writes a small image and returns its file Uri (what the album or the crop hands back). */
	static Uri image(String path) throws Exception {
		// Parent directories are created first, because the crop path may lie in a folder that
		// does not exist yet.
		File f = new File(path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// An 8x8 PNG is enough for the screen to decode and upload it.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(f);
	}

	/** Album → crop → upload → the profile's image on the server is the uploaded file. */
	static void changeAvatar(Activity a, Runnable openPopup, ResultSink sink) throws Exception {
		openPopup.run();
		// The avatar choice is shown in a popup window, not a dialog, so it is found through the
		// application's latest popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pup_photo).performClick();
		ShadowActivity.IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
		// Request code 100 is the album pick. The crop that follows must use 102.
		assertEquals(100, album.requestCode);
		sink.result(album, new Intent().setData(image(a.getFilesDir() + "/picked.png")));
		ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(102, crop.requestCode);
		// The crop's output file is written at the path PhotoUtils gives before the result
		// arrives, since the screen reads that file and not the returned intent.
		image(PhotoUtils.getCropUri().getPath());
		sink.result(crop, null); // the crop wrote its output file and returns no intent
	}

	/**
	 * Delivers a started activity's result back to whatever started it. The caller chooses the
	 * receiver.
	 */
	interface ResultSink {
		void result(ShadowActivity.IntentForResult started, Intent data) throws Exception;
	}

	@Test
	public void profileChangesAvatarAndRelationOnTheServer() throws Exception {
		loginParent("13000000001");
		PersonInfoActivity a = open(PersonInfoActivity.class);
		assertEquals("13000000001", text(a, R.id.person_info_phone_tv));
		assertEquals("父亲", text(a, R.id.person_info_relation_tv));

		changeAvatar(a, () -> click(a, R.id.person_info_head_ll),
				(started, data) -> shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data));
		// The seed already holds two uploads, so this one is stored as upload3.png and the
		// parent's image ends with that name.
		waitUntil(() -> row("parents", "id", "11").get("image").getAsString().endsWith("/uploads/upload3.png"));
		assertEquals(3, server.uploads.size()); // the seed's two pictures and this one
		// The screen takes the avatar's reply before the relation changes.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		click(a, R.id.person_info_relation_ll);
		// Row 1 of the relation picker is 母亲. The server row must change along with the text.
		pick(1);
		waitUntil(() -> "母亲".equals(text(a, R.id.person_info_relation_tv)));
		assertEquals("母亲", row("parents", "id", "11").get("relation").getAsString());
	}

	@Test
	public void nameIsEditedAndSaved() throws Exception {
		loginParent("13000000001");
		// Flag 1 opens the editor on the parent's real name, which is prefilled from the login.
		ModifyInfoActivity a = launch(new Intent(RuntimeEnvironment.getApplication(), ModifyInfoActivity.class).putExtra("flag", 1));
		EditText name = a.findViewById(R.id.modify_info_et);
		assertEquals("陈刚", name.getText().toString());
		// An empty name must be refused with a toast before anything is sent.
		name.setText("");
		click(a, R.id.rtv);
		waitForToast(a.getString(R.string.toast_input_user_name));
		name.setText("陈大刚");
		click(a, R.id.rtv);
		// On a successful save the screen finishes with RESULT_OK, and the new name is in the
		// server row.
		waitUntil(a::isFinishing);
		assertEquals("陈大刚", row("parents", "id", "11").get("realname").getAsString());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}
}
