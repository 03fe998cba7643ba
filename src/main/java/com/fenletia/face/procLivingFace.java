/*
 * Checks whether camera frames show a live face. Licensing works as in the face engine: a key file
 * or a license session is followed by up to ten attempts to start the pose and liveness engines.
 * Livingfacedetect runs on the caller's thread, finds a face in each 640x480 frame, reports its
 * pose and pushes the frame onto mGrayDataStack, which is capped at three entries. A LivingThread
 * that starts on the first queued frame pops frames, converts them to RGB and judges liveness. It
 * reports a verdict after two consecutive matching results. registerCallBack enables frame intake,
 * releaselivingface disables it, and Livingfacestop ends the worker.
 */
package com.fenletia.face;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.gardanex.faceRec.FaceLocation;
import com.gardanex.faceRec.FacePoseCoreHelper;
import com.gardanex.faceRec.HWVisibleLive;
import com.gardanex.livingface.LivingKeyCodeManager;

import java.util.Stack;

public class procLivingFace implements LivingKeyCodeManager.OnLivingResultListener {
	private static procLivingFace livingself = null;
	private String TAG = "YWSLivingFace";
	private Context m_Context;
	public static final int YWS_LIVINGFACESTATES_NOTINIT = 0;
	public static final int YWS_LIVINGFACESTATES_INITED = 1;
	public static final int YWS_LIVINGFACESTATES_INITFAILED = 2;
	public static final int YWS_LIVINGFACESTATES_INITING = 3;
	public static final int YWS_LIVINGFACESTATES_NOFACE = 4;
	public static final int YWS_LIVINGFACESTATES_NOTOPEN = 5;
	public static final int YWS_LIVINGFACESTATES_NOTKEY = 6;
	private int livingstates = YWS_LIVINGFACESTATES_NOTINIT;
	/**
	 * Shared by the frame thread and the worker; the worker pops the newest frame first, and the
	 * oldest is discarded once three are queued.
	 */
	public Stack<FaceLocation> mGrayDataStack = new Stack<FaceLocation>();
	/**
	 * Never updated here, so each FaceLocation receives 0.0 for both values.
	 */
	private float illumiScore = 0.0f, sharpness = 0.0f;
	private LivingThread lth = null;
	/**
	 * Volatile because the caller's thread writes these flags while the worker loop reads them.
	 */
	private volatile boolean threadstop = false, livingenable = false;
	procLivingFaceCallBack faceCallBack = null;

	public static procLivingFace getprocLivingFace() {
		return livingself;
	}

	public int getLivingfacestatus() {
		return livingstates;
	}

	public static void setprocLivingFace(procLivingFace face) {
		livingself = face;
	}

	/**
	 * Only positive, changed values are stored; liveness results ORed with 0xff000000 or
	 * 0xfe000000 are negative ints, so they reach the callback without altering livingstates.
	 */
	private void procCallBack(int facestates) {
		if (livingstates != facestates && facestates > 0)
			livingstates = facestates;
		if (faceCallBack != null) {
			faceCallBack.onprocLivingFaceResult(facestates);
		}
	}

	public interface procLivingFaceCallBack {
		int onprocLivingFaceResult(int result);

		void onprocLivingFacePose(int yaw, int pitch, int cx, int cy);
	}

	public void registerCallBack(procLivingFaceCallBack faceback) {
		faceCallBack = faceback;
		// Frames are ignored until a callback is registered, because Livingfacedetect checks this
		// flag.
		livingenable = true;
	}

	private void teninitlivingface() {
		int count = 0;
		// A successful attempt breaks with count below 10, so count equals 10 only when all ten
		// attempts failed.
		for (count = 0; count < 10; count++) {
			if (initLivingFacekey()) {
				procCallBack(YWS_LIVINGFACESTATES_INITED);
				break;
			}
		}
		if (count == 10) {
			Log.i(TAG, " living init failed !");
			procCallBack(YWS_LIVINGFACESTATES_INITFAILED);
		} else
			Log.i(TAG, " living init ok !");
	}

	@Override
	public void onlivingfaceResult(int result) {
		// Result 11 reports NOTKEY; any other result runs the ten init attempts, then the session
		// is closed either way.
		if (result == 11) {
			// show license resultboard
			procCallBack(YWS_LIVINGFACESTATES_NOTKEY);
		} else
			teninitlivingface();
		LivingKeyCodeManager.disconnect();
	}

	public procLivingFace(Activity activity) {
		m_Context = activity.getApplicationContext();
	}

	public void startLivingFacekey() {
		procCallBack(YWS_LIVINGFACESTATES_INITING);
		// A nonzero load means no stored key, so a session is opened whose answer arrives in
		// onlivingfaceResult; -1 means it could not start.
		if (LivingKeyCodeManager.loadKeyCodeFromFile() != 0) {
			Log.i(TAG, "startLivingFacekey InitFaceClient!");
			// 向授权服务器获取授权码
			int err = LivingKeyCodeManager.startLivingSession("203.0.113.2",
					8888, this, m_Context);
			if (-1 == err)
				procCallBack(YWS_LIVINGFACESTATES_NOTKEY);
		} else
			teninitlivingface();

	}

	public void releaselivingface() {
		// Clearing the flag stops new frames being queued; the worker thread keeps running until
		// Livingfacestop.
		livingenable = false;
		FacePoseCoreHelper.HwReleaseFace();
	}

	public boolean initLivingFacekey() {
		Log.i(TAG, "initLivingFacekey!");

		if (LivingKeyCodeManager.loadKeyCodeFromFile() == 0) {

			// Both key buffers are required: bpKeyCode starts the pose engine and keyCodeCopy
			// starts the liveness engine.
			if (LivingKeyCodeManager.bpKeyCode == null
					|| LivingKeyCodeManager.keyCodeCopy == null)
				return false;

			if (FacePoseCoreHelper.HwInitFace(LivingKeyCodeManager.bpKeyCode,
					m_Context) != 0) {
				Log.e(TAG, "livecheck-->wInitFace fail...");
				return false;
			}
			Log.i(TAG,
					"initLivingFacekey HWInitial len:"
							+ LivingKeyCodeManager.keyCodeCopy.length);
			if (HWVisibleLive.HWInitial(LivingKeyCodeManager.keyCodeCopy,
					m_Context) != 0) {
				Log.e(TAG, "livecheck-->HWInitial fail...");
				return false;
			}
			
			Log.i(TAG, "initLivingFacekey! over");
			return true;
		}
		return false;
	}

	public static byte[] pHandle = new byte[4];

	class LivingThread extends Thread {
		@Override
		public void run() {
			// Polls every 20 ms; livingresult adds a 100 ms sleep whenever the stack is empty.
			while (threadstop != true) {
				livingresult();
				try {
					LivingThread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Consecutive live and non-live verdict counters; each verdict resets the opposite counter.
	 */
	private int livingSuccCount = 0;
	private int livingFailCount = 0;

	private void livingresult() {

		if (mGrayDataStack.isEmpty()) {
			SystemClock.sleep(100);
			return;
		}

		byte[] data;
		int faceRectArray[], camera_width, camera_height;

		FaceLocation faceLoc;
		faceLoc = mGrayDataStack.pop();
		data = faceLoc.data;
		faceRectArray = faceLoc.faceData;
		camera_width = faceLoc.width;
		camera_height = faceLoc.height;

		if (data != null) {
			int i = 0;
			int nFace = 1;
			int liveFlag[] = new int[1];
			float score[] = new float[1];
			long startTime, endTime;

			// 提取眼睛坐标
			int eye[] = new int[nFace * 4];
			FacePoseCoreHelper.HwGetEyes(faceRectArray, eye);

			// 活体检测
			byte[] rgbData = new byte[camera_width * camera_height * 3];
			HWVisibleLive.NV21ToRGB(camera_width, camera_height, data, rgbData);
			startTime = System.currentTimeMillis();
			i = HWVisibleLive.HWJudgeLiveness(rgbData, camera_width,
					camera_height, 3, eye, liveFlag, score);
			endTime = System.currentTimeMillis();

			// An engine error leaves both counters unchanged and skips this frame.
			if (i != 0) {
				return;
			}
			// Live needs flag 1 and a score of at least 0.95; from the second consecutive live
			// frame on, a score of 0.97 is sent as 97 | 0xff000000.
			if (liveFlag[0] == 1 && score[0] >= 0.95f) {
				livingSuccCount++;
				livingFailCount = 0;
				if (livingSuccCount >= 2) {
					procCallBack((int) (score[0] * 100f) | 0xff000000);
				}
				return;
			}
			// A non-live verdict is sent with the 0xfe000000 marker, so a score of 0.40 gives 40 |
			// 0xfe000000 once two failures occur in a row.
			if (liveFlag[0] == 0 || (liveFlag[0] == 1 && score[0] < 0.95f)) {
				livingFailCount++;
				livingSuccCount = 0;
				if (livingFailCount >= 2) {
					procCallBack((int) (score[0] * 100f) | 0xfe000000);
				}
				return;
			}
			// Reached only when the flag is neither 0 nor 1, which breaks both streaks.
			livingSuccCount = 0;
			livingFailCount = 0;
		}
	}

	public void Livingfacestop() {
		if (lth != null) {
			// The thread is joined before lth is cleared and threadstop is reset, so the next
			// Livingfacedetect starts a fresh worker.
			threadstop = true;
			try {
				lth.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			lth = null;
			threadstop = false;

		}
	}

	public void Livingfacedetect(final byte[] data) {
		// Frame size is fixed, so the data passed in must be a 640x480 frame.
		final int width = 640;
		final int height = 480;
		if (livingstates != YWS_LIVINGFACESTATES_INITED || !livingenable)
			return;
		int nFaceNum[] = new int[1];
		if (data == null)
			return;
		// 识别人脸
		nFaceNum[0] = 1;
		int[] pFaceRectArray = new int[228 * nFaceNum[0]];
		int i = 0;
		i = FacePoseCoreHelper.HwDetectMultiFaceAndEyeEx(data, width, height,
				pFaceRectArray, nFaceNum);
		// When no face is found, the listener gets zeros for pose and centre.
		if (0 != i) {
			// could not find the face
			if (faceCallBack != null)
				faceCallBack.onprocLivingFacePose(0, 0, 0, 0);
			return;
		}
		// The arguments are taken as yaw, pitch and centre from rectangle slots 2, 3, 0 and 1.
		if (faceCallBack != null)
			faceCallBack.onprocLivingFacePose(pFaceRectArray[2],
					pFaceRectArray[3], pFaceRectArray[0], pFaceRectArray[1]);
		// 将人脸数据和人脸位置结构体，亮度和清晰度放到结构体mGrayDataStack
		int size = mGrayDataStack.size();
		// Index 0 is the bottom of the stack, so the oldest frame is dropped to keep at most three
		// queued.
		if (size >= 3) {
			mGrayDataStack.remove(0);
		}
		mGrayDataStack.push(new FaceLocation(data, pFaceRectArray, width,
				height, sharpness, illumiScore));
		// The worker starts lazily on the first queued frame.
		if (lth == null) {
			lth = new LivingThread();
			lth.start();
		}
	}
}
