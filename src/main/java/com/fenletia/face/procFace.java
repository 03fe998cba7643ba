/*
 * Drives a face-recognition engine from licensing through to feature matching. startFacekey
 * obtains a key code from a file or from a license session, and the session answers later through
 * onfaceResult. initFacekey then loads a model file and initializes the static native handle
 * pHandle, which every later engine call shares. detectface turns a bitmap into a feature array
 * only once the state is INITED, and compareface scores two such arrays against a threshold.
 * Callers set facestates themselves, and procCallBack only forwards each value to the registered
 * listener.
 */
package com.fenletia.face;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.common.utils.StringUtil;
import com.gardanex.faceRec.FaceCoreHelper;
import com.gardanex.livingface.LicenseKeyStore;

import java.io.File;

public class procFace implements LicenseKeyStore.OnLicenseResultListener {

	/**
	 * Process-wide instance slot, filled only through setprocFace; getprocFace returns null until
	 * then.
	 */
	private static procFace faceself = null;
	private String TAG = "YWSFace";
	private Context m_Context;
	public static final int YWS_FACESTATES_NOTINIT = 0;
	public static final int YWS_FACESTATES_INITED = 1;
	public static final int YWS_FACESTATES_INITFAILED = 2;
	public static final int YWS_FACESTATES_INITING = 3;
	public static final int YWS_FACESTATES_NOTKEY = 4;
	/**
	 * Lifecycle state, one of the YWS_FACESTATES constants; detectface does nothing unless this is
	 * INITED.
	 */
	private int facestates = YWS_FACESTATES_NOTINIT;
	procFaceCallBack faceCallBack = null;

	public static procFace getprocFace() {
		return faceself;
	}

	public static void setprocFace(procFace face) {
		faceself = face;
	}

	public int getfacestatues() {
		return facestates;
	}

	/**
	 * Only notifies the listener and does not store the state, so when no callback is registered
	 * the notification is silently dropped.
	 */
	private void procCallBack(int facestates) {
		if (faceCallBack != null) {
			Log.i(TAG, " onprocFaceResult=" + facestates);
			faceCallBack.onprocFaceResult(facestates);
		}
	}

	public void registerCallBack(procFaceCallBack faceback) {
		faceCallBack = faceback;
	}

	/**
	 * Broadcasts the state as the int extra "state" through the application context.
	 */
	private void sendStates(int states) {
		Intent intent = new Intent("com.yws.facestate");
		intent.putExtra("state", states);
		m_Context.sendBroadcast(intent);
	}

	public interface procFaceCallBack {
		int onprocFaceResult(int result);
	}

	@Override
	public void onfaceResult(int result) {

		// Result 9 reports NOTKEY; any other result retries initFacekey, which reloads the key
		// file written by the session.
		if (result == 9) {
			// show license resultboard
			procCallBack(YWS_FACESTATES_NOTKEY);
		} else
			initFacekey();
		// The license connection is closed on both branches once the result is handled.
		LicenseKeyStore.disconnect();
	}

	public procFace(Activity activity) {
		m_Context = activity.getApplicationContext();
	}

	/**
	 * Four-byte native handle filled by HwInitFace and passed to every engine call; being static,
	 * it is shared by all instances.
	 */
	public static byte[] pHandle = new byte[4];

	public void startFacekey() {
		facestates = YWS_FACESTATES_INITING;
		procCallBack(facestates);
		// A nonzero load result means no stored key code, so a license session is opened and its
		// answer arrives asynchronously in onfaceResult; -1 means the session could not start.
		if (LicenseKeyStore.loadKeyCodeFromFile() != 0) {

			// 向授权服务器获取授权码
			int err = LicenseKeyStore.startLicenseSession("203.0.113.1",
					8888, this, m_Context);
			if (-1 == err) {
				procCallBack(YWS_FACESTATES_NOTKEY);
			}

		} else {
			// 初始化人脸，加载授权码
			initFacekey();
		}

	}

	public void uninitFacekey() {

		FaceCoreHelper.HwReleaseFace(pHandle);
		LicenseKeyStore.disconnect();
	}

	public void initFacekey() {

		// The key file is loaded again because this method is also reached from onfaceResult after
		// a session.
		if (LicenseKeyStore.loadKeyCodeFromFile() == 0) {
			if (LicenseKeyStore.bpKeyCode == null) {
				Log.i(TAG, "facekey init failed! facekey null");
				facestates = YWS_FACESTATES_INITFAILED;
				procCallBack(facestates);
				return;
			}
			String m_ConfigFileName = "/sdcard/FaceKeyCode/HWData_fast_E.bin";
			File file = new File(m_ConfigFileName);
			// The model file must exist and be longer than 10 bytes before the engine is asked to
			// load it.
			if (file.exists() != true || file.length() <= 10) {
				facestates = YWS_FACESTATES_INITFAILED;
				procCallBack(facestates);
				Log.i(TAG, "get facekey bin failed");
				return;
			}
			int result = FaceCoreHelper.HwLoadBin(m_ConfigFileName);
			if (result != 0) {
				Log.i(TAG, "get loadkey bin failed");
				facestates = YWS_FACESTATES_INITFAILED;
				procCallBack(facestates);
				return;
			}

			result = FaceCoreHelper.HwInitFace(pHandle,
					LicenseKeyStore.bpKeyCode, m_Context);
			if (result != 0) {
				Log.i(TAG, "facekey init failed!");
				facestates = YWS_FACESTATES_INITFAILED;
				procCallBack(facestates);
				return;
			}
			// The engine is set to use two worker threads.
			int nThreadNum = 2;
			FaceCoreHelper.HwSetThreadNum(pHandle, nThreadNum);
			Log.i(TAG, "facekey init ok!");
			facestates = YWS_FACESTATES_INITED;
			procCallBack(facestates);
		} else {
			Log.i(TAG, "facekey init get facekey failed! ");
			facestates = YWS_FACESTATES_INITFAILED;
			procCallBack(facestates);
		}

	}

	/*
	 * detect the face from bmp! 如果检测不到人脸，返回null！如果检测到人脸，返回人脸的feature数据
	 */
	public byte[] detectface(Bitmap bmp) {
		// Null is returned for a null bitmap, an uninitialized engine, failed detection or failed
		// feature extraction.
		byte[] pFeature = null;

		if (bmp == null)
			return null;

		if (facestates != YWS_FACESTATES_INITED)
			return null;

		int width = bmp.getWidth();
		int height = bmp.getHeight();
		Log.i(TAG, "detectface bmp width =" + width);
		// One gray byte per pixel; a 640x480 bitmap needs 307200 bytes here and as many ints for
		// the ARGB pixels.
		byte[] pGray = new byte[width * height];
		int[] pix = new int[width * height];
		bmp.getPixels(pix, 0, width, 0, 0, width, height);
		StringUtil.getGrayDataFromRgb32(pix, width, height, pGray);

		// The face count is an in/out array; asking for one face sizes the rectangle buffer at 228
		// ints.
		int nFaceNum[] = new int[1];
		nFaceNum[0] = 1;
		Log.i(TAG,
				"detectface start time=" + System.currentTimeMillis() / 1000);
		int[] pFaceRectArray = new int[228 * nFaceNum[0]];
		int ret = FaceCoreHelper.HwDetectMultiFaceAndEyeEx(pHandle, pGray, // 指向内存块。
				width, // 图片宽度
				height, // 图片高度
				pFaceRectArray, // 指向人脸位置缓存
				nFaceNum // 指向人脸数
		);
		Log.i(TAG, "detectface end time=" + System.currentTimeMillis() / 1000);
		if (ret == 0) {
			int[] pLen = new int[1];
			// The feature length comes from the engine, so the buffer always matches what
			// HwGetFaceFeatureEx writes.
			FaceCoreHelper.HwGetFeatureSize(pHandle, pLen);
			pFeature = new byte[pLen[0]];
			// Extraction uses bytes of the original bitmap, not the gray buffer, together with the
			// rectangles found by detection.
			ret = FaceCoreHelper.HwGetFaceFeatureEx(pHandle,
					LicenseKeyStore.bitmapToBytes(bmp), width, height,
					pFaceRectArray, pFeature);
			Log.i(TAG,
					"detectface getfeature time="
							+ System.currentTimeMillis() / 1000);
			if (ret == 0) {
				Log.i(TAG, "HwGetFaceFeatureEx suc");
			} else {
				Log.i(TAG, "HwGetFaceFeatureEx failed");
				pFeature = null;
			}
		} else {
			Log.i(TAG, "HwDetectMultiFaceAndEyeEx failed");
		}
		return pFeature;

	}

	/*
	 * 比较两个人脸特征的相似度
	 */
	public String compareface(byte[] pFeature1, byte[] pFeature2, int setcore) {
		float[] pScore = new float[1];

		if (pFeature1 == null || pFeature2 == null)
			return "0-0";

		int ret = FaceCoreHelper.HwCompareFeature(pHandle, pFeature1, pFeature2,
				pScore);
		Log.i(TAG, "compareface ret: " + ret);
		// The similarity is scaled by 100 and truncated; for example 0.876 gives 87, so with
		// setcore 80 the result is "1-87", and with setcore 90 it is "0-87".
		int core = (int) (pScore[0] * 100);
		Log.i(TAG, "compareface core: " + core + ",setcore :" + setcore);
		if (core >= setcore) {
			return "1-" + String.valueOf(core);
		}
		return "0-" + String.valueOf(core);
	}
}
