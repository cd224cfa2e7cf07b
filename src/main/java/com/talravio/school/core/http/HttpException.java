package com.talravio.school.core.http;

/**
 * HTTP请求错误.
 */
public class HttpException extends Exception {

	/**
	 * 构造一个新的异常.
	 */
	public HttpException() {
		response = null;
	}

	/**
	 * Null unless a constructor taking a Response was used, so callers must check it before
	 * reading the status code or data.
	 */
	public final Response response;

	/**
	 * 使用指定的响应构造一个新的异常
	 * @param response 错误的响应，如果存在.
	 */
	public HttpException(Response response) {
		this.response = response;
	}

	/**
	 * 使用指定的详细信息构造一个新的异常
	 * @param detailMessage 详细的信息.
	 */
	public HttpException(String detailMessage) {
		super(detailMessage);
		response = null;
	}

	/**
	 * 使用指定的详细信息构造一个新的异常
	 * @param detailMessage 详细的信息.
	 * @param response 错误的响应，如果存在.
	 */
	public HttpException(String detailMessage, Response response) {
		super(detailMessage);
		this.response = response;
	}

	/**
	 * 使用指定的详细信息构造一个新的异常
	 * @param detailMessage 详细的信息.
	 * @param throwable 这段错误的根本原因.
	 */
	public HttpException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		response = null;
	}

	/**
	 * 使用指定的内部异常构造一个新的异常
	 * @param throwable 这段错误的根本原因.
	 */
	public HttpException(Throwable throwable) {
		// The cause's message becomes this exception's message.
		super(throwable);
		response = null;
	}
}
