/*
 * Small string helpers that treat null as empty before encoding or quoting.
 */
package com.prilaria.couponland.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtil {

	public static String null2string(String value) {
		return value == null ? "" : value;
	}

	// クエリの値をUTF-8でURLエンコードする
	public static String url2encode(String value) {
		try {
			return URLEncoder.encode(null2string(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	// SQLの文字列リテラルにする
	public static String singlequote(String value) {
		// For O'Brien this yields 'O''Brien', with each inner quote doubled.
		return "'" + null2string(value).replace("'", "''") + "'";
	}
}
