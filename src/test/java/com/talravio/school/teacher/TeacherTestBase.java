package com.talravio.school.teacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.talravio.school.AppTestBase;
import com.talravio.school.R;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.UserInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Teacher screens as a teacher of the seed logs in. */
public abstract class TeacherTestBase extends AppTestBase {

	/** Logs in on the stand-in and saves the bean as LoginTeacherActivity does (user_info copied up, role "2"). */
	protected LoginBean loginTeacher(String tel) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.address() + "/v2/Teacher/login").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("telphone=" + tel).getBytes(StandardCharsets.UTF_8));
		}
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		LoginBean bean = new Gson().fromJson(JsonParser.parseString(body).getAsJsonObject().get("data"), LoginBean.class);
		UserInfo u = bean.getUser_info();
		bean.setId(u.getId());
		bean.setCg_id(u.getCg_id());
		bean.setTelphone(u.getTelphone());
		bean.setIs_foreman(u.getIs_foreman());
		bean.setRealname(u.getRealname());
		bean.setRole("2");
		saveLogin(bean);
		return bean;
	}

	/** The intent as Android hands it on: its extras go through a parcel, so the receiver gets copies. */
	protected static Intent parceled(Intent in) {
		Parcel p = Parcel.obtain();
		try {
			in.writeToParcel(p, 0);
			p.setDataPosition(0);
			Intent out = Intent.CREATOR.createFromParcel(p);
			out.setExtrasClassLoader(TeacherTestBase.class.getClassLoader());
			return out;
		} finally {
			p.recycle();
		}
	}

	/** Row pos of a list or grid, built by the screen's own adapter. */
	protected static View row(AdapterView<?> list, int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	protected static void clickItem(AdapterView<?> list, int pos) {
		list.performItemClick(row(list, pos), pos, pos);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Taps the title bar's right-hand text button. */
	protected static void clickRight(Activity a) {
		click(a, R.id.rtv);
	}

	protected static int textColor(View v, int id) {
		return ((android.widget.TextView) v.findViewById(id)).getCurrentTextColor();
	}

	protected static int color(int res) {
		return org.robolectric.RuntimeEnvironment.getApplication().getColor(res);
	}
}
