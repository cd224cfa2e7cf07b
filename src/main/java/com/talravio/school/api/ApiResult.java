package com.talravio.school.api;

import java.io.Serializable;

/**
 * 网络返回的通用结果类
 *
 */
public class ApiResult implements Serializable{

	private static final long serialVersionUID = -8804920579944104675L;
	public String message; // 服务器返回信息
	public Object data;
	public int code; // 返回编码
	public String timestamp; // 服务器时间戳
}
