package com.talravio.school.core.http;

/**
 * 把请求结果交给请求.
 */
public interface Delivery {
	<T> void post(Request<T> request, Result<T> result);
}
