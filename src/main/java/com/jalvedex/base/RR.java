/*
 * Looks up Android resource ids by name at runtime, using reflection on the app's generated R
 * inner classes. setup must be called after PapayaConfig.packageName is set. Each lookup then
 * reads a public static int field, and it returns 0 when the name or class cannot be found.
 */
package com.jalvedex.base;

public class RR {
	private static Class<?> _layout;
	private static Class<?> _id;
	private static Class<?> _drawable;	
	private static Class<?> _string;	
	private static Class<?> _anim;
	private static Class<?> _style;
	
	public static void setup() {
		// For package "com.foo" this yields "com.foo.R$" + "layout", the binary name of R.layout.
		String R = PapayaConfig.packageName + ".R$";
		try {
			_layout = Class.forName(R + "layout");
			_id = Class.forName(R + "id");
			_drawable = Class.forName(R + "drawable");
			_string = Class.forName(R + "string");
			_anim = Class.forName(R + "anim");
			_style = Class.forName(R + "style");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} 		
	}
	
	public static int layout(String t) {
		int i = 0;
		try {
			// getInt(null) reads the static field; an unknown name throws NoSuchFieldException,
			// which is caught, so 0 is returned.
			i = _layout.getField(t).getInt(null);
		} catch (Exception e) {				
			e.printStackTrace();
		}
		return i;
	}

	public static int drawable(String t) {
		int i = 0;
		try {
			i = _drawable.getField(t).getInt(null);
		} catch (Exception e) {				
			e.printStackTrace();
		}
		return i;
	}
	
	public static int id(String t) {
		int i = 0;
		try {
			i = _id.getField(t).getInt(null);
		} catch (Exception e) {				
			e.printStackTrace();
		}
		return i;
	}
	
	public static int string(String t) {
		int i = 0;
		try {
			i = _string.getField(t).getInt(null);
		} catch (Exception e) {				
			e.printStackTrace();
		}
		return i;
	}

	public static int anim(String t) {
		int i = 0;
		try {
			i = _anim.getField(t).getInt(null);
		} catch (Exception e) {				
			e.printStackTrace();
		}
		return i;
	}
	
	public static int style(String t) {
		int i = 0;
		try {
			i = _style.getField(t).getInt(null);
		} catch (Exception e) {				
			e.printStackTrace();
		}
		return i;		
	}
}
