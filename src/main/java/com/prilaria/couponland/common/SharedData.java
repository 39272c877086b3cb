/*
 * Stores the app's persistent settings and identity values in one private SharedPreferences file.
 * Each public accessor pairs a fixed key with a typed private helper, and each helper opens the
 * file on every call. Writes use commit, so they reach disk before returning. Defaults differ by
 * key: the push, sound, message and first-run flags start true; the counters start at 0; event
 * type and push key start empty; the profile fields start null.
 */
package com.prilaria.couponland.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.util.UUID;

/**
 * The app's saved state, kept in SharedPreferences.
 */
public class SharedData {

	private static final String PREF_NAME = "couponland";

	/**
	 * The file is opened fresh for each read or write; the platform returns the same instance for
	 * the same name.
	 */
	private static SharedPreferences pref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private static String getString(Context context, String key, String def) {
		return pref(context).getString(key, def);
	}

	private static void setString(Context context, String key, String value) {
		pref(context).edit().putString(key, value).commit();
	}

	private static boolean getBoolean(Context context, String key, boolean def) {
		return pref(context).getBoolean(key, def);
	}

	private static void setBoolean(Context context, String key, boolean value) {
		pref(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * An absent int key reads as 0, so a counter reads 0 before its first write.
	 */
	private static int getInt(Context context, String key) {
		return pref(context).getInt(key, 0);
	}

	private static void setInt(Context context, String key, int value) {
		pref(context).edit().putInt(key, value).commit();
	}

	// 端末ごとに一度だけ作るID
	public static String getUUID(Context context) {
		// The first call generates a random UUID and saves it. Later calls return the saved value,
		// so it stays fixed until the app data is cleared.
		String uuid = getString(context, "uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			setString(context, "uuid", uuid);
		}
		return uuid;
	}

	// APIとWebViewに渡すユーザーエージェント
	public static String getUA(Context context) {
		// Read once from a throwaway WebView's settings and saved, so later calls skip building a
		// WebView.
		String ua = getString(context, "ua", null);
		if (ua == null) {
			ua = new WebView(context).getSettings().getUserAgentString();
			setString(context, "ua", ua);
		}
		return ua;
	}

	public static boolean isFirstSegment(Context context) {
		// True until set false; the tests set it false to skip the first-run account dialog.
		return getBoolean(context, "first_segment", true);
	}

	public static void setFirstSegment(Context context, boolean value) {
		setBoolean(context, "first_segment", value);
	}

	public static int getStarted(Context context) {
		return getInt(context, "started");
	}

	public static void setStarted(Context context, int value) {
		setInt(context, "started", value);
	}

	public static String getEventType(Context context) {
		return getString(context, "event_type", "");
	}

	public static void setEventType(Context context, String value) {
		// A null becomes an empty string, so the getters for event type and push key never yield
		// null.
		setString(context, "event_type", StringUtil.null2string(value));
	}

	public static void setEventId(Context context, String value) {
		setString(context, "event_id", StringUtil.null2string(value));
	}

	public static boolean getPush(Context context) {
		return getBoolean(context, "push", true);
	}

	public static void setPush(Context context, boolean value) {
		setBoolean(context, "push", value);
	}

	public static boolean getMessage(Context context) {
		return getBoolean(context, "message", true);
	}

	public static void setMessage(Context context, boolean value) {
		setBoolean(context, "message", value);
	}

	public static boolean getSound(Context context) {
		return getBoolean(context, "sound", true);
	}

	public static void setSound(Context context, boolean value) {
		setBoolean(context, "sound", value);
	}

	public static int getClickCount(Context context) {
		return getInt(context, "click_count");
	}

	public static void setClickCount(Context context, int value) {
		setInt(context, "click_count", value);
	}

	public static String getPushKey(Context context) {
		return getString(context, "push_key", "");
	}

	public static void setPushKey(Context context, String value) {
		setString(context, "push_key", StringUtil.null2string(value));
	}

	public static String getName(Context context) {
		return getString(context, "name", null);
	}

	public static void setName(Context context, String value) {
		// Stored as given. SharedPreferences treats a null value as removing the key, so the
		// getter returns null again.
		setString(context, "name", value);
	}

	public static String getTel(Context context) {
		return getString(context, "tel", null);
	}

	public static void setTel(Context context, String value) {
		setString(context, "tel", value);
	}

	public static String getMail(Context context) {
		return getString(context, "mail", null);
	}

	public static void setMail(Context context, String value) {
		setString(context, "mail", value);
	}

	public static String getBirthDay(Context context) {
		return getString(context, "birthday", null);
	}

	public static void setBirthDay(Context context, String value) {
		setString(context, "birthday", value);
	}

	public static String getGender(Context context) {
		return getString(context, "gender", null);
	}

	public static void setGender(Context context, String value) {
		setString(context, "gender", value);
	}
}
