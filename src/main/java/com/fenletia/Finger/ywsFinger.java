/*
 * Drives a USB fingerprint sensor for enrollment and identification, and reports progress as text
 * messages and a rendered image through a FingerCallBack. The constructor starts a background
 * thread that creates the sensor, registers a USB-permission receiver, and then either requests
 * permission for a matching device or initialises right away. Initialisation initialises the
 * engine, opens the sensor, and starts capture on yet another thread. Each capture result is
 * handled on the UI thread, where it either extends a three-sample enrollment or is identified
 * against saved templates. The fields mbSvcInit, mbStart, isRegister and enrollidx carry state
 * across these threads and calls, and the mode switches require capture to be running first.
 */
package com.fenletia.Finger;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.fingerprint.FingerprintCaptureListener;
import com.quanetia.android.biometric.module.fingerprint.FingerprintFactory;
import com.quanetia.android.biometric.module.fingerprint.FingerprintSensor;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;
import com.quanetia.zkfinger.FingerprintService;

import java.util.HashMap;
import java.util.Map;

public class ywsFinger {

	/**
	 * True only after startFPDev has attached the listener, started capture and set the mode
	 * without an exception; cleared by fingerstop and closeFP.
	 */
	private boolean mbStart = false;
	/**
	 * Set only after both the engine init and the sensor open succeed; fingerstart and fingerclose
	 * do nothing further while it is false.
	 */
	private boolean mbSvcInit = false;
	private boolean isRegister = false;
	/**
	 * Number of accepted enrollment samples, from 0 to 3; it is also the row of regtemparray that
	 * receives the next template.
	 */
	private int enrollidx = 0;
	private FingerprintSensor fingerprintSensor = null;
	private final static String TAG = "Finger";
	private byte[] mBufImage;
	private Activity mContext = null;
	private UsbManager musbManager = null;
	/**
	 * The vendor and product ids are both passed to the sensor factory and used to pick which
	 * attached USB device needs permission.
	 */
	private static final int VID = 6997;
	private static int PID = 289;
	private final String ACTION_USB_PERMISSION = "com.quanetia.idfprdemo.USB_PERMISSION";
	private byte[][] regtemparray = new byte[3][2048]; // register 3 times
	FingerCallBack m_Callback = null;
	/**
	 * Suffix for the names that merged templates are saved under, giving "test1", "test2" and so
	 * on; it is kept only in memory.
	 */
	private int uid = 1; 
	/**
	 * Last image rendered in capture mode 1, returned by getFpImg; it stays null until the first
	 * such capture.
	 */
	private Bitmap m_Fpbmp = null;
	private Handler m_handler;
	Thread fingerth = null;
	/**
	 * Setup runs off the caller's thread; messages sent before setFingerCallback is called are
	 * dropped, because callMsgCallback skips a null callback.
	 */
	public ywsFinger(Activity context, Handler handler) {
		mContext = context;
		m_handler = handler;
		new Thread(new Runnable(){
			@Override
            public void run() {
				startFingerprintSensor();
			}
		}).start();
	}

	/**
	 * The receiver is unregistered first in every case; the sensor, service and factory object are
	 * torn down only if initialisation had succeeded.
	 */
	public void fingerclose() {
		mContext.unregisterReceiver(mUsbReceiver);
		if (!mbSvcInit){
			return;
		}
		try {
			fingerprintSensor.close(0);
		} catch (FingerprintSensorException e) {
			e.printStackTrace();
		}
		FingerprintService.close();
		mbSvcInit = false;
		FingerprintFactory.destroy(fingerprintSensor);
	} 

	/**
	 * Starts capture and then forces verify mode, in that order and on a new thread; setVerifyMode
	 * only acts once startFPDev has set mbStart.
	 */
	public void fingerstart() {
		if (!mbSvcInit)
			return;
		new Thread(new Runnable(){
			@Override
            public void run() {
                startFPDev();
				setVerifyMode();
            }
		}).start();
	} 

	/**
	 * Stops capture and resets enrollment progress but keeps the sensor open, unlike closeFP.
	 */
	public void fingerstop() {
		if (mbStart) {
			try {
				fingerprintSensor.stopCapture(0);
			} catch (FingerprintSensorException e) {
				e.printStackTrace();
			}
			mbStart = false;
            isRegister = false;
            enrollidx = 0;
			callMsgCallback("stop capture succ");
		} else
			callMsgCallback("already stop"); 
	} 
	
	/**
	 * Returns false, which leaves mbSvcInit false, if the engine init returns nonzero or if
	 * opening sensor 0 throws.
	 */
	private boolean fpsensoropen()
	{
		if(0 != FingerprintService.init(new int[1]))
		{ 
	    	Log.e("YTF", "init fpengine fail"); 
			return false;
		}
		try { 
			fingerprintSensor.open(0); 
		} catch (FingerprintSensorException e) { 
	        LogHelper.e(e.getMessage());
	    	Log.e("YTF", "fingerprintSensor.open failed");
	        return false;
		} 
		return true;
	}
	
	/**
	 * Reached either directly from startFingerprintSensor or from the receiver after permission is
	 * granted.
	 */
	private void FPSensorInit() { 
		if (!fpsensoropen()) return; 
		mbSvcInit = true; 
		fingerstart(); 
	} 

	private void startFingerprintSensor() {  
		Map fingerprintParams = new HashMap();
		Log.e("YTF", "init create start");
		// set vid
		fingerprintParams.put("param.key.vid", VID);
		// set pid 
		fingerprintParams.put("param.key.pid", PID);
		// Start fingerprint sensor
		fingerprintSensor = FingerprintFactory.createFingerprintSensor(mContext, TransportType.USB, fingerprintParams);
		musbManager = (UsbManager) (mContext.getSystemService(Context.USB_SERVICE));
		boolean btryget = false; 
		PendingIntent permissionIntent = null;
		IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);  
        // The receiver is registered before any permission request, so the grant broadcast can
        // reach FPSensorInit.
        mContext.registerReceiver(mUsbReceiver, filter);	 
		// Each device whose vendor and product ids match and that lacks permission gets a request,
		// and btryget records that an asynchronous grant is pending.
		for (UsbDevice device : musbManager.getDeviceList().values())   
		{   
			if ((device.getVendorId() == VID)  
					&& (device.getProductId() == PID))   
			{  
		 		Intent intent = new Intent(ACTION_USB_PERMISSION);  
				permissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
				if (!musbManager.hasPermission(device)) {
		         	musbManager.requestPermission(device, permissionIntent);  
		         	btryget = true;
					Log.i("YTF", "request ACTION_USB_PERMISSION");
				}
			}
		} 
		// When no request was made, because the device already had permission or none matched,
		// initialisation is attempted at once; otherwise the receiver starts it.
		if (!btryget) {
			Log.e("YTF", "startFingerprintSensor");
			FPSensorInit(); 
		}
	} 

	public void startFPDev() {
		if (mbStart) {
			callMsgCallback("finger device is opened already!");
			return;
		}

		// Start fingerprint capture
		try {
			// The sensor invokes captureOK, which posts its work to the UI thread, so the
			// enrollment fields are read and changed there.
			FingerprintCaptureListener listener = new FingerprintCaptureListener() {

				@Override
				public void captureOK(final int captureMode, final byte[] fpImage, final int[] fpResult, final byte[] fpTemplate) {  
					mContext.runOnUiThread(new Runnable(){
						@Override
						public void run() {
				            int ret = 0; 
							// In mode 1, which startFPDev selects, fpResult[0] is the width and
							// fpResult[1] the height of the raw image, which is rendered before
							// the result callback fires.
							if (captureMode == 1)
							{ 
				            	int width = fpResult[0];
				            	int height = fpResult[1];
								m_Fpbmp = ToolUtils.renderCroppedGreyScaleBitmap(fpImage, width, height);
								returnResultCallback();
							} 
				            if (isRegister) {
								byte[] fpMergeTemp = new byte[2048];
								byte[] bufids = new byte[256]; 
								// A positive result means the finger matches a saved template;
								// bufids then holds tab-separated text whose first field is the
								// id, and enrollment is cancelled.
								int matched = FingerprintService.identify(fpTemplate, bufids, 55, 1);
								if (matched > 0) { 
									String strRes[] = (new String(bufids)).split("\t"); 
									callMsgCallback("the finger already enroll by " + strRes[0] + ",cancel enroll");
									isRegister = false;
									enrollidx = 0;
									return;
								} 
								// Every sample after the first must verify against the previously
								// stored one, with a non-positive score counting as a mismatch; a
								// rejected sample does not advance enrollidx.
								if (enrollidx > 0
										&& FingerprintService.verify(regtemparray[enrollidx-1], fpTemplate) <= 0) { 
									callMsgCallback("please press the same finger 3 times for the enrollment");
									return;
								}
								// Exactly 2048 bytes are copied, so fpTemplate must hold at least
								// that many or arraycopy throws.
								System.arraycopy(fpTemplate, 0, regtemparray[enrollidx], 0, 2048);
								enrollidx++;
								// For example, the third accepted sample raises enrollidx to 3,
								// the three rows are merged, a positive merge result is saved as
								// the next "testN", and isRegister is cleared whether the merge
								// succeeds or fails.
								if (enrollidx == 3) {
									if (0 < (ret = FingerprintService.merge(regtemparray[0], regtemparray[1], regtemparray[2],fpMergeTemp))) {
										// success
										String num = "test"+(uid++);
										FingerprintService.save(fpMergeTemp, num);
										callMsgCallback("enroll succ");
									} else {
										callMsgCallback("enroll fail");
									}
									isRegister = false;
								} else { 
									// For example, after the first accepted sample enrollidx is 1,
									// and the message asks for 2 more presses.
									callMsgCallback("You need to press the "
											+ (3 - enrollidx) + "time fingerprint"); 
								}
							} else {
								// Verify mode identifies the sample; on a match, fields 0 and 1 of
								// the tab-separated id text are the user id and the score.
								byte[] fpTmpId = new byte[256]; 
								ret = FingerprintService.identify(
										fpTemplate, fpTmpId, 55, 1);
								if (ret > 0) {
									String strRes[] = (new String(fpTmpId))
											.split("\t"); 
									callMsgCallback("identify succ, userid:" + strRes[0] + ", score:" + strRes[1]);
								} else {
									callMsgCallback("identify fail");
								}
							} 

						}
					});
					 
				} 

				// Only reports the error codes; mbStart and the enrollment state are unchanged.
				@Override
				public void captureError(FingerprintSensorException e) {
					callMsgCallback("captureError  errno=" + e.getErrorCode() + ",Internal error code: " + e.getInternalErrorCode() + ",message=" + e.getMessage()); 
				} 

			};
			// The listener is attached before capture starts, and mode 1 makes captureOK receive
			// the image size so it can render a bitmap.
			fingerprintSensor.setFingerprintCaptureListener(0, listener);
			fingerprintSensor.startCapture(0);
			fingerprintSensor.setFingerprintCaptureMode(0, 1);
			// Reached only if all three sensor calls succeeded; after an exception mbStart stays
			// false, so a later start can retry.
			mbStart = true;
			callMsgCallback("start finger OK mode=" + isRegister);
			Log.i("YTF", "start finger OK mode=" + isRegister);
		} catch (FingerprintSensorException e) {
	        LogHelper.e(e.getMessage());
			callMsgCallback("begin finger fail errno=" + e.getErrorCode() + ",Internal error code: " + e.getInternalErrorCode() + ",message=" + e.getMessage());
			Log.i("YTF", "begin finger fail errno=" + e.getErrorCode() + ",Internal error code: " + e.getInternalErrorCode() + ",message=" + e.getMessage()); 
		} 
	} 
 
	
	/**
	 * onFingerMsg carries status text, and onFingerResult signals that getFpImg has a new image.
	 */
	public interface FingerCallBack{
        void onFingerMsg(String strMsg); 
		void onFingerResult();
	}

    public void setFingerCallback(FingerCallBack m_Callback)
    {
        this.m_Callback = m_Callback;
    }

    private String m_Msg;
    /**
     * Delivers the message on the UI thread; it does nothing when no callback is set.
     */
    private void callMsgCallback(String strMsg)
	{
		m_Msg = strMsg;
        if (null != m_Callback) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_Callback.onFingerMsg(m_Msg);
                }
            });
        }
	}

	private void returnResultCallback()
	{
		if (null != m_Callback) 
		{
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_Callback.onFingerResult();
                }
            });
        }
	}

	public Bitmap getFpImg()
	{
		return m_Fpbmp;
	}

    /**
     * Handles only the permission action; a grant runs the full sensor initialisation inside
     * onReceive.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("YTF", " finger :" + action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    	Log.e("YTF", " finger dev granted ACTION_USB_PERMISSION");
                    	FPSensorInit();
                    } else {
                        callMsgCallback("USB\u93ba\u581f\u6f48\u6fb6\u8fab\u89e6");
                    }
                }
            }
        } 
    };
    
	/**
	 * Unlike fingerstop, this also closes sensor 0; if stopCapture throws, mbStart stays true and
	 * the error text is sent instead.
	 */
	public void closeFP() {
		try {
			if (mbStart) {
				fingerprintSensor.stopCapture(0);
				mbStart = false;
				fingerprintSensor.close(0);
	            isRegister = false;
	            enrollidx = 0;
				callMsgCallback("stop capture succ");
			}
			else
				callMsgCallback("already stop"); 
		} catch (FingerprintSensorException e) {
			callMsgCallback("stop fail, errno=" + e.getErrorCode() + "\n" +
					"message=" + e.getMessage()); 
		} 
		
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Capture must be running, and acquireTemplate into a scratch buffer must succeed; otherwise
	 * the mode is not changed, and on success enrollment restarts from sample 0.
	 */
	public void setRegisterMode() {
		if (mbStart) {
			byte[] paramValue = new byte[2048];  
			try {
				fingerprintSensor.acquireTemplate(0, paramValue);
	        } catch (FingerprintSensorException e) { 
				e.printStackTrace(); 
				callMsgCallback("acquireTemplate failed"); 
				Log.i("YTF","acquireTemplate failed");
	            return;
	        }
			isRegister = true;
			enrollidx = 0;
			callMsgCallback("You need to press the 3 time fingerprint");
		} else
			callMsgCallback("please start finger devices first");
	}

	/**
	 * Any partly collected enrollment samples are abandoned.
	 */
	public void setVerifyMode() {
		if (mbStart) {
			isRegister = false; 
			enrollidx = 0;
		} else
			callMsgCallback("please start finger devices first");
	}
}
