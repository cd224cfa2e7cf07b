/*
 * Reads single response headers and answers two questions from them: whether the server supports
 * byte-range requests and whether the body is gzip-encoded.
 */
package com.talravio.school.core.http;

import android.text.TextUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HeaderUtils {
  // Extracts a response header.
  public static String getHeader(HttpResponse response, String header) {
    Header h = response.getFirstHeader(header);
    return h == null ? null : h.getValue();
  }

  public static boolean acceptsRanges(HttpResponse response) {
    String ranges = getHeader(response, "Accept-Ranges");
    if(TextUtils.equals(ranges, "bytes")) {
      return true;
    }
    // Fallback: a Content-Range such as "bytes 0-99/200" also counts, even when Accept-Ranges is
    // absent or has another value.
    String contentRange = getHeader(response, "Content-Range");
    return contentRange != null && contentRange.startsWith("bytes");
  }

  public static boolean isGzipEncoded(HttpResponse response) {
    return TextUtils.equals(getHeader(response, "Content-Encoding"), "gzip");
  }
}
