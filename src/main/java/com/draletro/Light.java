/*
 * Abstract base for switching a device flashlight on and off through one of several
 * hardware-specific subclasses. getInstance resolves a subclass either by matching the requested
 * name against each subclass's static light_name or, when no name matches, by probing a fixed
 * index list in order; it returns the first candidate whose isAvailable is true and releases every
 * rejected one. Subclasses set up their file or service handle inside isAvailable, so setEnable
 * and getEnable act only after that call succeeds. The static helpers read and write small text or
 * byte values in device files and swallow I/O errors.
 */
package com.draletro;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public abstract class Light {
	/**
	 * Each subclass declares its own static light_name, which hides this one, so the base value is
	 * returned only by a subclass that does not override getName.
	 */
	protected static String light_name = "unsupport";
	
	protected Light(){
		
	}
	
	protected Light(Context context){
		
	}
	
	public String getName(){
		return light_name;
	}
	
	abstract public boolean isAvailable();
	abstract public void release();
	abstract public void setEnable(boolean on);
	abstract public boolean getEnable();
	
	/**
	 * When the name matches a subclass but that subclass is unavailable, the result is null with
	 * no fallback to probing. Null is also returned when no probed type is available.
	 */
	static public Light getInstance(Context context, String light_name){
		Light light = getLight(context, light_name);
		if (null == light)
		{
			// try every known light type in turn
			for (int i = 0; i < 10; i++)
			{
				// Every index from 0 to 9 has a case in the int overload, so light is never null
				// here.
				light = getLight(context, i);
				if (light.isAvailable())
					return light;
				// Each shown subclass's release calls setEnable(false), which does nothing once
				// isAvailable has cleared its handle.
				light.release();
				light = null;
			}
		}
		else if (!light.isAvailable())
		{
			light.release();
			light = null;
		}
		
		return light;
	}

	/**
	 * A null or unmatched name makes every equals call false, so null is returned and the caller
	 * falls back to probing.
	 */
	private static Light getLight(Context context, String light_name){
		Light light = null;
		
		if (LightNative.light_name.equals(light_name))
			light = new LightNative();
		else if (LightLG.light_name.equals(light_name))
			light = new LightLG();
		else if (LightIS01.light_name.equals(light_name))
			light = new LightIS01();
		else if (LightSE.light_name.equals(light_name))
			light = new LightSE();
		else if (LightHTC.light_name.equals(light_name))
			light = new LightHTC();
		else if (LightMotorola.light_name.equals(light_name))
			light = new LightMotorola(context);
		else if (LightMotorolaOld.light_name.equals(light_name))
			light = new LightMotorolaOld();
		
		 return light;
	}

    /**
     * The index order sets the probe order; an index outside 0..9 leaves light null.
     */
    private static Light getLight(Context context, int light_type){
        Light light = null;

        switch (light_type){
            case 0:
                light = new LightNative();
                break;
            case 1:
                light = new LightLG();
                break;
            case 2:
                light = new LightNative();
                break;
            case 3:
                light = new LightIS01();
                break;
            case 4:
                light = new LightSE();
                break;
            case 5:
                light = new LightNative();
                break;
            case 6:
                light = new LightHTC();
                break;
            case 7:
                light = new LightMotorola(context);
                break;
            case 8:
                light = new LightNative();
                break;
            case 9:
                light = new LightMotorolaOld();
                break;
        }

        return light;
    }
	
	/**
	 * Reads SDK_INT reflectively; any failure, such as the field being absent, leaves the result
	 * at 0.
	 */
	public static int getOSVersion() {
        int os_version = 0;
        try {
            os_version = Build.VERSION.class.getDeclaredField("SDK_INT").getInt(null);
        } catch (Exception e) {
        }
        return os_version;
    }
	
	/**
	 * Only the first line is returned. The result is null when the file is null, missing or
	 * unreadable, when it is empty, or when an IOException occurs.
	 */
	public static String readValue(File file){
		String value = null;
		
		if (null != file && file.exists() && file.canRead()){
			try {
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr, 1);
				if (null != br){
					value = br.readLine();
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return value;
	}
	
	/**
	 * FileWriter truncates, so the file's content is replaced by value. Nothing is written when
	 * the file is missing or not writable, and I/O errors are only printed.
	 */
	public static void writeValue(File file, String value){
		if (null != file && file.exists() && file.canWrite()){
			try {
				FileWriter fw = new FileWriter(file);
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(value);
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Raw-byte variant with the same existence and writability checks; the whole array replaces
	 * the file's content.
	 */
	public static void writeValue(File file, byte[] value){
		if (null != file && file.exists() && file.canWrite()){
			try {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(value);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The file is read until end of stream.
	 */
	public static byte[] readValueByte(File file){
		// Content accumulates in 256-byte chunks, so a 600-byte file is read as 256, 256 and 88
		// bytes. An IOException yields null rather than a partial array.
		byte[] value = null;
		
		if (null != file && file.exists() && file.canRead()){
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[256];
				int n;
				while ((n = fis.read(buf)) != -1)
					bos.write(buf, 0, n);
				value = bos.toByteArray();
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				value = null;
			}
		}
		
		return value;
	}
}
