/*
 * Tests the parent's list of children and the bind search. Unbinding is reached by a swipe that
 * reveals the row's unbind button. Binding is reached by searching, with the fake server and the
 * login saved in the application both checked afterwards. rows counts only data rows, and saved
 * reads back the stored login.
 */
package com.talravio.school.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.activity.parents.BindChildActivity;
import com.talravio.school.activity.parents.MyKidsActivity;
import com.talravio.school.base.BaseApplication;
import com.talravio.school.entity.LoginBean;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class KidsTest extends ParentsTestBase {

	static int rows(ListView lv) {
		// Header and footer views are counted by ListView.getCount, so they are taken out. A list
		// with one header and two children gives 3 - 1 - 0 = 2.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static LoginBean saved() {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		// The stored login sits under "APP_USER_KEY". MineTest expects it to read null after
		// logging out.
		return (LoginBean) app.getUserInfo(app).getSerializable("APP_USER_KEY");
	}

	static void swipeLeft(View row) {
		// A down near the right edge, a move to the middle and an up near the left edge, 50 ms
		// apart, at the row's vertical centre. The row must be laid out for getTop and getHeight
		// to mean anything.
		long t = SystemClock.uptimeMillis();
		float y = row.getTop() + row.getHeight() / 2f;
		ListView lv = (ListView) row.getParent();
		int w = lv.getWidth();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
		// The events go to the list, not the row, so the list's own touch handling sees the whole
		// gesture.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w / 2, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y, 0));
	}

	@Test
	public void swipingAKidUnbindsIt() throws Exception {
		loginParent("13000000001");
		MyKidsActivity a = open(MyKidsActivity.class);
		ListView lv = a.findViewById(R.id.leave_list_listview);
		// Waiting for more than two child views as well makes sure the rows exist as laid-out
		// views that can be swiped.
		waitUntil(() -> rows(lv) == 2 && lv.getChildCount() > 2);

		// The first data row comes right after any header views.
		swipeLeft(lv.getChildAt(lv.getHeaderViewsCount()));
		ArrayList<View> found = new ArrayList<>();
		// The unbind button is found by its label, since the swipe reveals it inside the row.
		lv.findViewsWithText(found, a.getString(R.string.unbind_kids), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		waitForToast(a.getString(R.string.toast_unbind_success));
		// The link row between this parent and the first child is gone from the server.
		assertNull(row("stu_patr", "sp_id", "501"));
		assertEquals(1, rows(lv));
		// The saved login is updated too, and it now starts with the remaining child, 107.
		assertEquals("107", saved().getBind_chidren().get(0).getId());
	}

	@Test
	public void searchingAndBindingAChild() throws Exception {
		LoginBean parent = loginParent("13000000003");
		parent.setBind_chidren(null); // a login reply without the list
		saveLogin(parent);
		BindChildActivity a = open(BindChildActivity.class);
		// Searching with an empty field only shows the tip toast.
		click(a, R.id.bind_child_search_tv);
		waitForToast(a.getString(R.string.search_student_tip));
		((TextView) a.findViewById(R.id.bind_child_search_et)).setText("2017002");
		click(a, R.id.bind_child_search_tv);
		ListView lv = a.findViewById(R.id.bind_child_listview);
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		assertEquals("共找到1名学生", text(a, R.id.bind_child_search_result));

		lv.getAdapter().getView(0, null, lv).findViewById(R.id.search_item_bind_tv).performClick();
		waitForToast(a.getString(R.string.toast_bind_student_succeed));
		// Parent 13 is now linked to student 102.
		assertEquals("102", server.where("stu_patr", "p_id", "13").get(0).get("stu_id").getAsString());
		assertEquals(1, saved().getBind_chidren().size());
		// A freshly bound row shows the "bound" label instead of the bind action.
		TextView bindButton = lv.getAdapter().getView(0, null, lv).findViewById(R.id.search_item_bind_tv);
		assertEquals(a.getString(R.string.search_binded), bindButton.getText().toString());
		click(a, R.id.layout_back);
		// Leaving after a bind reports RESULT_OK to whoever opened the screen.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		MyKidsActivity kids = open(MyKidsActivity.class);
		ListView kidsList = kids.findViewById(R.id.leave_list_listview);
		waitUntil(() -> rows(kidsList) == 1);
	}
}
