/*
 * Routes fingerprint image operations to IDFprService. Each wrapper returns -1 in capture-only
 * mode instead of calling it. init has no Context from its caller, so it gets the application
 * Context through reflection and passes it on, possibly null. imageMatch2 matches two images by
 * extracting a template from each and then comparing the two templates.
 */
package com.quanetia.zkfinger;

import android.app.Application;
import android.content.Context;

import com.quanetia.biometric.IDFprService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ZKIDFprService {
	
	public static Context getApplicationContext() {
		// 通过反射 ActivityThread.currentApplication() 获取上下文
		try {
			Class<?> activityThread = Class.forName("android.app.ActivityThread");
			final Method method = activityThread.getMethod("currentApplication");
			// currentApplication is static, so invoke gets a null target; a null Application makes
			// this method return null.
			Application app = (Application)method.invoke(null, (Object[]) null);
			if (app == null) {
					return null;
			}
			
			return app.getApplicationContext();
		} catch (ClassNotFoundException 
				| NoSuchMethodException 
				| IllegalArgumentException 
				| IllegalAccessException
				| InvocationTargetException e) {
		
		}
		
		// Reached when one of the caught reflection exceptions is thrown; those failures are
		// swallowed here.
		return null;
	}

	public static int init() {
		if (ZKFingerConfig.isOnlyCapture())
			return -1;
		
		// getApplicationContext may yield null, and that value is passed to begin unchanged.
		return IDFprService.begin(getApplicationContext());
	}

	public static int free() {
		if (ZKFingerConfig.isOnlyCapture())
			return -1;
		
		return IDFprService.end();
	}

	public static int imageMatch(byte[] captureImage1, byte[] captureImage2, float[] score) {
		if (ZKFingerConfig.isOnlyCapture())
			return -1;
		
		return IDFprService.imageMatch(captureImage1, captureImage2, score);
	}

	public static int gtQualityScore(byte[] captureImage, byte[] score) {
		if (ZKFingerConfig.isOnlyCapture())
			return -1;
		
		return IDFprService.getQualityScore(captureImage, score);
	}
	
	public static int getVersion(byte[] ver) {
		if (ZKFingerConfig.isOnlyCapture())
			return -1;
		
		return IDFprService.getVersion(ver);
	}

	public static int imageMatch2(byte[] captureImage1, byte[] captureImage2,float[] score) {
		if (ZKFingerConfig.isOnlyCapture())
			return -1;

		final int DEFAULT_IMG_SIZE = 2048;
		// Each image gets its own 2048-byte template buffer, which featureExtract fills.
		byte[] template1 = new byte[DEFAULT_IMG_SIZE];
		byte[] template2 = new byte[DEFAULT_IMG_SIZE];

		// The score is zeroed first, so it reads 0 when an extraction fails and the method returns
		// early.
		score[0] = 0f;

		int result = IDFprService.featureExtract((byte) -1, (byte) 11, captureImage1, template1);
		// Extraction reports success as 1. Any other value ends the match with 0, which differs
		// from the -1 returned in capture-only mode.
		if (result != 1)
			return 0;

		result = IDFprService.featureExtract((byte) -1, (byte) 11, captureImage2, template2);
		if (result != 1)
			return 0;

		// The return code and score come straight from featureMatch.
		result = IDFprService.featureMatch(template1, template2, score);
		return result;
	}

	public static int featureExtract(byte userid, byte fingerid, byte[] captureImage, byte[] template) {
		if (ZKFingerConfig.isOnlyCapture())
			return -1;

		return IDFprService.featureExtract(userid, fingerid, captureImage, template);
	}

	public static int featureMatch(byte[] template1, byte[] template2, float[] score) {
		if (ZKFingerConfig.isOnlyCapture())
			return -1;

		return IDFprService.featureMatch(template1, template2, score);
	}
}
