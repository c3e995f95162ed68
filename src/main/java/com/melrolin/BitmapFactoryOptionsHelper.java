package com.melrolin;

import android.graphics.BitmapFactory;

import java.lang.reflect.Field;

/*
 * BitmapFactory.Options.inNativeAlloc is hidden and only some releases have it: set it through
 * reflection, and do nothing where it is missing.
 */
public final class BitmapFactoryOptionsHelper {
	private static Field inNativeAlloc;

	static {
		try {
			inNativeAlloc = BitmapFactory.Options.class.getField("inNativeAlloc");
		} catch (Exception e) {
			inNativeAlloc = null;
		}
	}

	public static void setNativeAlloc(BitmapFactory.Options opts, boolean nativeAlloc) {
		if (inNativeAlloc != null) {
			try {
				inNativeAlloc.setBoolean(opts, nativeAlloc);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
