/*
 * Wraps one private SharedPreferences file and writes each value with a synchronous commit.
 * Primitives and strings are stored directly; any other object is stored as Base64 text of its
 * Java serialization and read back the same way, with failures reported as false or null rather
 * than thrown.
 */
package com.talravio.school.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Preferences {

	private SharedPreferences prefs;

	public Preferences(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Switches this wrapper to another preference file; all later reads and writes go there.
	 */
	public void open(Context context, String prefName) {
		prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

	public void setBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void setString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key) {
		// Returns false both when the key is absent and when false was stored.
		return prefs.getBoolean(key, false);
	}

	public String getString(String key) {
		return prefs.getString(key, null);
	}

	public boolean setValue(String key, Object value) {
		// Null writes nothing and reports failure.
		if (value == null) {
			return false;
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			} else if (value instanceof Float) {
				editor.putFloat(key, (Float) value);
			} else if (value instanceof String) {
				editor.putString(key, value.toString());
			}
			// A type outside these five, such as Double, adds nothing, yet the empty commit still
			// returns its result.
			return editor.commit();
		}
	}

	/**
	 * 保存对象
	 */
	public boolean setSerializable(Object obj, String key) {
		boolean bRet = false;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// NotSerializableException is an IOException, so an object that cannot be serialized
			// lands in the catch below and the method returns false.
			oos.writeObject(obj);
			String objectVal = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
			prefs.edit().putString(key, objectVal).commit();
			bRet = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * 获取保存的Object对象
	 */
	public Object getSerializable(String key) {
		Object valObject = null;
		try {
			// An absent key gives empty text, which decodes to no bytes, so ObjectInputStream
			// cannot read its stream header and the catch returns null.
			String strObject = prefs.getString(key, "");
			byte[] byteData = Base64.decode(strObject.getBytes(), Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
			ObjectInputStream ois = new ObjectInputStream(bais);
			valObject = ois.readObject();
		} catch (Exception e) {
			return null;
		}
		return valObject;
	}
}
