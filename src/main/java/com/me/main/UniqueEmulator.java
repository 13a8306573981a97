/*
 * Reads a 16-character id from a private preferences file, generating and storing it on the first
 * call only.
 */
package com.me.main;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives an emulator, which has no IMEI of its own, a device id: made once per install and kept in
 * preferences so the device pin stays the same across starts.
 */
public class UniqueEmulator {

	public String id(Context context) {
		SharedPreferences pref = context.getSharedPreferences("unique_emulator", 0);
		String id = pref.getString("id", null);
		if (id == null) {
			// With its four dashes removed, a random UUID leaves 32 hex digits, of which the first
			// 16 are kept.
			id = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
			pref.edit().putString("id", id).commit();
		}
		return id;
	}
}
