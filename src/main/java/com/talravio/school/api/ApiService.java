/*
 * Builds form requests for login and image upload and hands each one, with a request code and the
 * entity class for the reply, to the caller's sendRequest. The two uploadFile overloads differ
 * only in taking an activity or a fragment. Both still send the request when the path is empty or
 * the file does not exist, just with no image part.
 */
package com.talravio.school.api;

import com.loopj.android.http.RequestParams;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.base.BaseFragment;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.FileUploadEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.http.ApiClient.HttpMethod;

import java.io.File;
import java.io.FileNotFoundException;

public class ApiService {
	
	public static void login(BaseActivity context,String telephone, String password) {

		RequestParams params = new RequestParams();
		params.put("telphone", telephone);
		params.put("password", password);
		// The key is sent as spelled here, and 257 is passed along so the caller can tell this
		// reply from others.
		context.sendRequest(257, HttpMethod.POST, "http://203.0.113.10:210/v2/Patriarch/login", params, LoginBean.class);
	}
	
	
	public static void uploadFile(BaseActivity context,String imagePath) throws FileNotFoundException{
		RequestParams params = new RequestParams();
		if (!StringUtils.isEmpty(imagePath)) {
			File file = new File(imagePath);
			if (file.exists()) {
				// RequestParams.put with a File throws FileNotFoundException if the file cannot be
				// opened, which is why both overloads declare it.
				params.put("image", file);

			}
		}
		context.sendRequest(2, HttpMethod.POST, "http://203.0.113.10:210/v2/Common/file_upload", params, FileUploadEntity.class);
	}
	
	public static void uploadFile(BaseFragment context,String imagePath) throws FileNotFoundException{
		RequestParams params = new RequestParams();
		if (!StringUtils.isEmpty(imagePath)) {
			File file = new File(imagePath);
			if (file.exists()) {
				params.put("image", file);

			}
		}
		context.sendRequest(2, HttpMethod.POST, "http://203.0.113.10:210/v2/Common/file_upload", params, FileUploadEntity.class);
	}
	
}
