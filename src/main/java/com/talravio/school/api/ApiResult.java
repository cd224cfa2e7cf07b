/*
 * Holds one server response's status, untyped data, request code and message; Serializable with a
 * fixed serialVersionUID.
 */
package com.talravio.school.api;

import java.io.Serializable;

/**
 * 网络返回的通用结果类
 *
 */
public class ApiResult implements Serializable{

	private static final long serialVersionUID = -8804920579944104675L;
	public String status; // 服务器返回状态
	public Object data;
	public int requestCode; // 请求编码
	public String message; // 服务器返回信息
}
