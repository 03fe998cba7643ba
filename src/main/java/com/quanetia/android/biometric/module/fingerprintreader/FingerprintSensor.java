/*
 * Drives a USB fingerprint sensor through vendor control transfers and bulk reads, and turns its
 * raw camera frames into corrected fingerprint images. open() resets the device, reads calibration
 * blocks from the sensor EEPROM, and hands them to SilkidService to build a native correction
 * handle. It then applies LED and exposure settings and starts FingerprintService, whose callback
 * queries the sensor back through ZKFPI_CheckSensor. capture() runs DetectFinger's small state
 * machine: poll for a finger, grab frames, check quality and optional anti-fake, correct the
 * image, and turn the LEDs off. All transport calls synchronize on deviceLock, and close() or
 * destroy() release the native handle and service.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprintex.FingerprintCaptureListener;
import com.quanetia.android.biometric.module.fingerprintex.FingerprintInterface;
import com.quanetia.android.biometric.module.fingerprintex.FingerprintStatusCode;
import com.quanetia.android.biometric.module.fingerprintex.exception.FingerprintException;
import com.quanetia.android.biometric.module.fingerprintex.meta.DistortionParams;
import com.quanetia.android.biometric.module.fingerprintex.meta.ExposureParams;
import com.quanetia.android.biometric.module.fingerprintex.meta.FakeDectRectParams;
import com.quanetia.android.biometric.module.fingerprintex.meta.LedParams;
import com.quanetia.android.biometric.module.fingerprintex.meta.PerspAdjustParams;
import com.quanetia.android.biometric.util.SilkidService;
import com.quanetia.zkfinger.FingerprintService;

import java.util.HashMap;
import java.util.Map;

public class FingerprintSensor extends BiometricDevice implements FingerprintInterface {

	/**
	 * The type bits sit in bits 5 and 6 of the request type, giving standard 0x00, class 0x20,
	 * vendor 0x40 and reserved 0x60.
	 */
	static final int USB_TYPE_STANDARD = (0x00 << 5);
	static final int USB_TYPE_CLASS = (0x01 << 5);
	static final int USB_TYPE_VENDOR = (0x02 << 5);
	static final int USB_TYPE_RESERVED = (0x03 << 5);

	static final int USB_RECIP_DEVICE = 0x00;
	static final int USB_RECIP_INTERFACE = 0x01;
	static final int USB_RECIP_ENDPOINT = 0x02;
	static final int USB_RECIP_OTHER = 0x03;

	static final int USB_ENDPOINT_IN = 0x80;
	static final int USB_ENDPOINT_OUT = 0x00;

	/**
	 * Each command code from 0xE0 to 0xF3 already has bits 0x80, 0x40 and 0x20 set, so the ORs
	 * leave it unchanged: CMD_INIT is 0xE0 and CMD_GET_GPIO is 0xE2. These values go in the
	 * request field, not the request-type field.
	 */
	static final int CMD_INIT = (USB_TYPE_VENDOR | USB_ENDPOINT_OUT | 0xe0);
	static final int CMD_SET_GPIO = (USB_TYPE_VENDOR | USB_ENDPOINT_OUT | 0xe1);

	static final int CMD_GET_GPIO = (USB_TYPE_VENDOR | USB_ENDPOINT_IN | 0xe2);
	static final int CMD_SET_CMOS = (USB_TYPE_VENDOR | USB_ENDPOINT_OUT | 0xe3);
	static final int CMD_GET_CMOS = (USB_TYPE_VENDOR | USB_ENDPOINT_IN | 0xe4);
	static final int CMD_GET_IMAGE = (USB_TYPE_VENDOR | USB_ENDPOINT_OUT | 0xe5);
	static final int CMD_SET_NVM = (USB_TYPE_VENDOR | USB_ENDPOINT_OUT | 0xe6);
	static final int CMD_GET_NVM = (USB_TYPE_VENDOR | USB_ENDPOINT_IN | 0xe7);
	static final int CMD_SET_IIC = (USB_TYPE_VENDOR | USB_ENDPOINT_OUT | 0xe8);
	static final int CMD_GET_IIC = (USB_TYPE_VENDOR | USB_ENDPOINT_IN | 0xe9);
	static final int CMD_DET_IMAGE = (USB_TYPE_VENDOR | USB_ENDPOINT_IN | 0xea);
	static final int CMD_CLR_IMAGE = (USB_TYPE_VENDOR | USB_ENDPOINT_OUT | 0xeb);
	static final int CMD_CHECK_LIC = (USB_TYPE_VENDOR | USB_ENDPOINT_IN | 0xf3);

	/**
	 * Used as the timeout for control transfers and doubled for each bulk read in the image loops.
	 */
	static final int TIME_OUT = 500;
	/**
	 * Upper bound on one bulk read; image transfers are split into chunks of at most this many
	 * bytes.
	 */
	static final int MAX_DATA_LENGTH = 16384;

	/**
	 * Size of one raw frame read by DetectFinger, which is 1600 * 1200 = 1,920,000 bytes per
	 * frame.
	 */
	static final int CMOS_WIDTH = 1600;
	static final int CMOS_HEIGHT = 1200;

	static final int SENSOR_CAPTURE_MODE_AUTO = 0;
	static final int SENSOR_CAPTURE_MODE_STREAM = 1;

	/**
	 * GPIO address that takes the LED mask; DetectFinger writes the main-LED, anti-fake-LED or
	 * all-off value here.
	 */
	static final int REG_LED = 0x15;
	static final int CLOSE_ALL_LED = 0;
	static final int OPEN_FAKE_LED = 0x30;
	static final int OPEN_MAIN_LED = 0x0F;

	/**
	 * EEPROM layout of the calibration blocks as address and byte count: distortion 0..29,
	 * perspective 38..47, exposure 48..59, fake-detect rectangle 106..109 and LED 112..121.
	 */
	static final int SILKID_DISTORTION_PARAM_ADDR = 0;
	static final int SILKID_DISTORTION_PARAM_LEN = 30;
	static final int SILKID_PERSPECTIVE_PARAM_ADDR = 38;
	static final int SILKID_PERSPECTIVE_PARAM_LEN = 10;
	static final int SILKID_FAKE_DETECT_RECT_ADDR = 106;
	static final int SILKID_FAKE_DETECT_RECT_LEN = 4;
	static final int SILKID_EXPOSURE_ADDR = 48;
	static final int SILKID_EXPOSURE_LEN = 12;
	static final int SILKID_LED_ADDR = 112;
	static final int SILKID_LED_LEN = 10;

	static final int REAL_FINGER = 1;
	static final int FAKE_FINGER = 0;

	static final int ANTI_FAKE_LEVEL_LOW = 0;
	static final int ANTI_FAKE_LEVEL_MID = 1;
	static final int ANTI_FAKE_LEVEL_HIGH = 2;

	/**
	 * check_quality passes any score at or above QUALITY_LEVEL_LOW, so a score of 100 already
	 * counts as good enough.
	 */
	static final int QUALITY_LEVEL_HIGH = 300;
	static final int QUALITY_LEVEL_MIDDLE = 200;
	static final int QUALITY_LEVEL_LOW = 100;

	/**
	 * In DetectFinger, with the fake check on, any of the four block scores below this value makes
	 * the frame be retried.
	 */
	static final int BLOCK_SCORE_MIN = 10;
	static final float SENSOR_BASE_DPI = 500;

	static final int REG_STATE = 1;
	static final int SENSOR_PARAM_CODE_IMAGE_ARE = 6;

	static final int SENSOR_IMAGE_AREA_VALID = 0;
	static final int SENSOR_IMAGE_AREA_FULL = 1;
	/**
	 * Full bmRequestType bytes: 0xC0 for vendor device-to-host and 0x40 for vendor host-to-device.
	 */
	private static final int REQUEST_TYPE_IN = USB_ENDPOINT_IN | USB_TYPE_VENDOR | USB_RECIP_DEVICE;
	private static final int REQUEST_TYPE_OUT = USB_ENDPOINT_OUT | USB_TYPE_VENDOR | USB_RECIP_DEVICE;

	/**
	 * These calibration blocks are filled from the sensor EEPROM during open() and are then read
	 * by the correction, LED and exposure setup.
	 */
	DistortionParams distortionParams = new DistortionParams();
	PerspAdjustParams perspAdjustParams = new PerspAdjustParams();
	FakeDectRectParams fakeDectRect = new FakeDectRectParams();
	LedParams ledCfg = new LedParams();
	DeviceParams deviceParams = new DeviceParams();
	ExposureParams exposureParams = new ExposureParams();

	/**
	 * Per-device capture state shared by open, DetectFinger and the free routines. hCorrect is the
	 * native correction handle, where 0 means none. FingerFakeStatus stays -1 until the first
	 * detection, and an AntiFakeLevel outside 0..2 makes DetectFinger fall back to the high level.
	 */
	class DeviceParams {
		public long hCorrect = 0;
		public int checkFakeFunOn = 0;
		public int FingerFakeStatus = -1;
		public int captureMode = 0;
		public int imageArea = 0;
		public float dpi = 500;
		public int correct_quality = 0x0;
		public int invert = 0;
		public int denoise = 0;
		public int flip = 0;
		public int mirror = 0;
		public byte[] oriBuffer = null;
		public byte[] CorrectUniformBlack = null;
		public int bUniform;
		public int AntiFakeLevel;
		public int lastNFIQ = 0;
	};

	/**
	 * Guards every transport transfer; the ZKFPI_* helpers take it again inside open() and
	 * DetectFinger, which works because Java monitors are reentrant.
	 */
	protected Object deviceLock = new Object();
	/**
	 * Registered with FingerprintService in open() and removed again in close() and destroy().
	 */
	private ZKFPCallBack zkfpCallBack = new ZKFPCallBack(this);
	/**
	 * Output image size, set in open() from the corrected target size after the flag bits have
	 * been stripped from the width.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;
	private int lastTempLen = 0;
	private String lastTempBase64 = "";

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getFakeStatus() {
		return deviceParams.FingerFakeStatus;
	}

	public int getLastTempLen() {
		return lastTempLen;
	}

	public void setFakeFunOn(int fakeFunOn) {
		deviceParams.checkFakeFunOn = fakeFunOn;
	}

	public int getFakeFunOn() {
		return deviceParams.checkFakeFunOn;
	}

	protected void setLastTempLen(int lastTempLen) {
		this.lastTempLen = lastTempLen;
	}

	protected void setLastTempBase64(String strTemplate) {
		lastTempBase64 = strTemplate;
	}

	public String getLastTempBase64() {
		return lastTempBase64;
	}

	public FingerprintSensor(Context context, TransportType transportType, Map<String, Object> parameters) {
		super(context, transportType, parameters);
	}

	public static final String KEY_CAPTURE_LISTENER_PREFIX = "key.working.listener.";

	/**
	 * Listeners are keyed by KEY_CAPTURE_LISTENER_PREFIX plus the device index, so setting one for
	 * an index that already has one replaces it.
	 */
	private Map<String, FingerprintCaptureListener> fingerprintCaptureListenerList = new HashMap<>();

	public Map<String, FingerprintCaptureListener> getFingerprintCaptureListenerList() {
		return fingerprintCaptureListenerList;
	}

	/**
	 * The order of steps matters: the calibration must be read before the LEDs, exposure and
	 * output size can be set, and the buffers are sized from the calibration. Each failure closes
	 * the transport and is reported as a FingerprintException.
	 */
	public void open(int index) throws FingerprintException {
		synchronized (deviceLock) {
			try {
				transportDevice.init();
				transportDevice.open(index);

				// CMD_INIT
				try {
					// If the init command fails, the device is closed before the error is thrown,
					// so it is not left open.
					transportDevice.controlEx(index, REQUEST_TYPE_OUT,
							CMD_INIT, 0, 0, null, 0, TIME_OUT);
				} catch (BiometricTransportException e) {
					transportDevice.close(index);
					throw FingerprintException
							.openFingerprintSensorFailed(e.getInternalErrorCode());
				}

				// Waits 100 ms after the init command before the EEPROM reads. An interrupt is
				// only logged, and open continues.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// InitCorrectParam returns 1 only when all four EEPROM blocks were read and
				// checked and the final target-size call succeeded.
				if (1 != InitCorrectParam(index)) {
					transportDevice.close(index);
					throw FingerprintException.SetCorrectParamsFail(0);
				}

				// SetGPIO
				ZKFPI_SetGPIO(index, 6, 0x8001);
				ZKFPI_SetGPIO(index, 7, 0x8001);
				// The capture defaults are reset on every open: auto mode, the valid image area
				// and the 500 dpi base.
				deviceParams.captureMode = SENSOR_CAPTURE_MODE_AUTO;
				deviceParams.imageArea = SENSOR_IMAGE_AREA_VALID;
				deviceParams.dpi = SENSOR_BASE_DPI;

				// Both calls use ledCfg and exposureParams, which InitCorrectParam has just
				// loaded, so they cannot move before it.
				SetLEDParameters(index);
				SetExposureParameters(index);

				imageWidth = distortionParams.getDstWidth();
				imageHeight = distortionParams.getDstHeight();

				// The callback is set before init, so it is already in place when the service
				// starts.
				FingerprintService.SetCallBack(zkfpCallBack);

				int[] limit = new int[1];
				int ret = FingerprintService.init(limit);
				if (0 != ret) {
					LogHelper.e("Init zkfinger10 fail");
					transportDevice.close(index);
					throw FingerprintException.initFpServiceFailed(ret);
				}

				// Both buffers are sized from the raw origin dimensions stored in EEPROM.
				// capture() later decodes into oriBuffer and copies its first imageWidth *
				// imageHeight bytes out.
				deviceParams.oriBuffer = new byte[distortionParams.getOrgWidth()
						* distortionParams.getOrgHeight()];
				deviceParams.CorrectUniformBlack = new byte[distortionParams
						.getOrgWidth() * distortionParams.getOrgHeight()];

			} catch (BiometricTransportException e) {
				LogHelper.e("Open fingerprint sensor " + index
						+ " failed!Reason: " + e.getMessage()
						+ "Internal error code: " + e.getErrorCode());
				throw FingerprintException
						.openFingerprintSensorFailed(e.getInternalErrorCode());
			}
		}
	}

	/**
	 * Releases the transport first, then the native correction handle, then the service callback
	 * and the service itself. A transport error skips the later steps and is rethrown as a close
	 * failure.
	 */
	public void close(int index) throws FingerprintException {
		synchronized (deviceLock) {
			try {
				transportDevice.close(index);
				transportDevice.free(index);
				FreeCorrectParam();
				FingerprintService.ResetCallBack(zkfpCallBack);
				FingerprintService.close();
			} catch (BiometricTransportException e) {
				LogHelper.e("Close fingerprint sensor " + index
						+ " failed!Reason: " + e.getMessage()
						+ "Internal error code: " + e.getErrorCode());
				throw FingerprintException
						.closeFingerprintSensorFailed(e.getInternalErrorCode());

			}
		}
	}

	@Override
	public void setFingerprintCaptureListener(int index, FingerprintCaptureListener listener) {
		// The listener is stored under prefix plus index, and it is what the capture thread pool
		// is started against.
		fingerprintCaptureListenerList.put(KEY_CAPTURE_LISTENER_PREFIX + index,
				listener);
	}

	public void startCapture(int index) throws FingerprintException {
		synchronized (deviceLock) {
			// The index has to lie in the range from 0 up to the number of registered listeners.
			// For example, with two listeners, index 2 is rejected.
			if ((index < 0) || (fingerprintCaptureListenerList.size() <= 0) || (index >= fingerprintCaptureListenerList.size())) {
				LogHelper.e("Start fingerprint capture thread failed!");
				throw FingerprintException.startCaptureThreadFailed();
			}

			FingerprintCaptureThreadPool.start(this, index);

			LogHelper
					.d("Start fingerprint capture thread " + index + " OK");
		}
	}

	/**
	 * Tears down like close() but without closing a particular index; it also stops the capture
	 * thread pool and destroys the transport. FreeCorrectParam checks the handle, so calling this
	 * after close() does not free it twice.
	 */
	public void destroy() {
		synchronized (deviceLock) {
			FreeCorrectParam();
			FingerprintService.ResetCallBack(zkfpCallBack);
			FingerprintService.close();
			FingerprintCaptureThreadPool.destroy();
			transportDevice.destroy();
		}
	}

	public void stopCapture(int index) throws FingerprintException {
		synchronized (deviceLock) {
			if ((index < 0) || (fingerprintCaptureListenerList.size() <= 0) || (index >= fingerprintCaptureListenerList.size())) {
				LogHelper.e("Stop fingerprint capture thread failed!");
				throw FingerprintException.stopCaptureThreadFailed();
			}

			FingerprintCaptureThreadPool.cancel(this, index);
		}
	}

	/**
	 * Runs a single detection pass. fpImg must hold at least imageWidth * imageHeight bytes. When
	 * no finger is present, DetectFinger finds no image and this throws instead of waiting.
	 */
	public void capture(int index, byte[] fpImg) throws FingerprintException {
		try {

			DetectFinger(index, deviceParams.oriBuffer, imageWidth,
					imageHeight, deviceParams.captureMode);

			// DetectFinger leaves the corrected image at the start of oriBuffer, which is larger,
			// so only the output-sized prefix is copied.
			System.arraycopy(deviceParams.oriBuffer, 0, fpImg, 0, imageWidth
					* imageHeight);

			return;

		} catch (FingerprintException e) {
			throw e;
		}
	}

	/**
	 * Reads one GPIO byte; addr travels in the index field and the result fills value[0].
	 */
	private void ZKFPI_GetGPIO(int index, byte addr, byte[] value)
			throws FingerprintException {
		synchronized (deviceLock) {
			try {
				transportDevice.controlEx(index, REQUEST_TYPE_IN, CMD_GET_GPIO,
						0, addr, value, 1, TIME_OUT);
			} catch (BiometricTransportException e) {
				LogHelper.e("Get GPIO " + index + " failed!Reason: "
						+ e.getMessage() + "Internal error code: "
						+ e.getErrorCode());
				throw FingerprintException
						.GetGPIOFail(e.getInternalErrorCode());

			}
		}
	}

	/**
	 * Answers the FingerprintService callback. It returns the sensor's 32-bit reply, or -1 if the
	 * transfer fails, because transport errors are swallowed here.
	 */
	protected int ZKFPI_CheckSensor(int index, int checkCode) {
		int ret = -1;

		try {
			byte[] buf = new byte[4];
			LogHelper.d("ZKFPI_CheckSensor code=" + checkCode);
			// The 32-bit code is split over the two 16-bit setup fields. For example, 0x00012345
			// is sent as value 0x0001 and index 0x2345.
			transportDevice.controlEx(index, REQUEST_TYPE_IN, CMD_CHECK_LIC,
					((checkCode >> 16) & 0xffff), (checkCode & 0xffff), buf, 4,
					TIME_OUT);
			// The four reply bytes are assembled little-endian, and each is masked so that sign
			// extension of Java bytes cannot spill into the higher bits.
			ret = (buf[0] & 0xFF);
			ret += ((buf[1] << 8) & 0xFF00);
			ret += ((buf[2] << 16) & 0xFF0000);
			ret += (buf[3] << 24) & 0xFF000000;
		} catch (BiometricTransportException e) {

		}
		return ret;
	}

	/**
	 * Writes one camera register, with offset in the index field and value in the value field.
	 * Transport errors are only logged, so callers carry on.
	 */
	private void ZKFPI_WriteCamera(int index, int offset, int value) {
		synchronized (deviceLock) {
			try {
				transportDevice.controlEx(index, REQUEST_TYPE_OUT,
						CMD_SET_CMOS, value, offset, null, 0, TIME_OUT);
			} catch (BiometricTransportException e) {
				LogHelper.e("Set GPIO " + index + " failed!Reason: "
						+ e.getMessage() + "Internal error code: "
						+ e.getErrorCode());
			}
		}
	}

	/**
	 * Writes one GPIO register. Unlike ZKFPI_WriteCamera, a transport failure here is rethrown as
	 * SetGPIOFail.
	 */
	private void ZKFPI_SetGPIO(int index, int addr, int value)
			throws FingerprintException {
		synchronized (deviceLock) {
			try {
				transportDevice.controlEx(index, REQUEST_TYPE_OUT,
						CMD_SET_GPIO, value, addr, null, 0, TIME_OUT);
			} catch (BiometricTransportException e) {
				LogHelper.e("Set GPIO " + index + " failed!Reason: "
						+ e.getMessage() + "Internal error code: "
						+ e.getErrorCode());
				throw FingerprintException
						.SetGPIOFail(e.getInternalErrorCode());
			}
		}
	}

	/**
	 * Reads a single EEPROM byte per control transfer; ReadEEPROM loops over this for multi-byte
	 * blocks.
	 */
	private void ZKFPI_ReadEeprom(int index, byte addr, byte[] value)
			throws FingerprintException {
		synchronized (deviceLock) {
			try {
				transportDevice.controlEx(index, REQUEST_TYPE_IN, CMD_GET_NVM,
						0, addr, value, 1, TIME_OUT);
			} catch (BiometricTransportException e) {
				LogHelper.e("read eepron " + index + " failed!Reason: "
						+ e.getMessage() + "Internal error code: "
						+ e.getErrorCode());
				throw FingerprintException.ReadEepromFail(e
						.getInternalErrorCode());
			}
		}
	}

	/**
	 * Triggers a frame with CMD_GET_IMAGE, then pulls it in by bulk reads.
	 */
	private void ZKFPI_GetImage(int index, byte[] buffer, int size)
			throws FingerprintException {
		synchronized (deviceLock) {
			try {
				transportDevice.controlEx(index, REQUEST_TYPE_OUT,
						CMD_GET_IMAGE, 0, 0, null, 0, TIME_OUT);
				int readsize = 0;
				int len = 0;
				int retLen = 0;
				byte[] bufPacket = new byte[MAX_DATA_LENGTH];

				// The frame is read in chunks. For 1,920,000 bytes that is 117 chunks of 16384
				// plus one of 3,072. A non-positive read ends the loop early.
				while (readsize < size) {
					if ((size - readsize) > bufPacket.length) {
						len = bufPacket.length;
					} else {
						len = size - readsize;
					}
					retLen = transportDevice.read(index, bufPacket, len,
							TIME_OUT * 2);
					if (retLen <= 0) {
						break;
					}
					System.arraycopy(bufPacket, 0, buffer, readsize, retLen);
					readsize += retLen;
				}

				// A short frame is accepted; the method only fails when not a single byte arrived.
				if (readsize <= 0) {
					LogHelper.e("Get Image eepron " + index
							+ " failed!Reason: Read Failed");
					throw FingerprintException
							.DetIMAGEFail(FingerprintStatusCode.READ_DATA_FAIL);
				}

				LogHelper.i("ZKFPI_GetImage readsize =" + readsize);
			} catch (BiometricTransportException e) {
				LogHelper.e("Get Image eepron " + index + " failed!Reason: "
						+ e.getMessage() + "Internal error code: "
						+ e.getErrorCode());
				throw FingerprintException.GetIMAGEFail(e
						.getInternalErrorCode());

			}
		}
	}

	/**
	 * Like ZKFPI_GetImage, but first asks the device for a status byte, and it reads only when
	 * that byte is 1.
	 */
	private void ZKFPI_DetImage(int index, byte[] buffer, int size)
			throws FingerprintException {
		synchronized (deviceLock) {
			try {

				byte[] status = new byte[1];
				byte[] bufPacket = new byte[MAX_DATA_LENGTH];
				int readsize = 0;

				transportDevice.controlEx(index, REQUEST_TYPE_IN,
						CMD_DET_IMAGE, 0, 0, status, 1, TIME_OUT);
				if (1 != status[0]) {
					LogHelper.e("Det Image eepron " + index
							+ " failed!Reason: Status =" + status[0]);
					throw FingerprintException
							.DetIMAGEFail(FingerprintStatusCode.ERROR_DET_MAGE_FAILED);
				}

				int len = 0;
				int retLen = 0;
				while (readsize < size) {
					if ((size - readsize) > bufPacket.length) {
						len = bufPacket.length;
					} else {
						len = size - readsize;
					}
					retLen = transportDevice.read(index, bufPacket, len,
							TIME_OUT * 2);
					if (retLen <= 0) {
						break;
					}
					System.arraycopy(bufPacket, 0, buffer, readsize, retLen);
					readsize += retLen;
				}

				if (readsize <= 0) {
					LogHelper.e("Det Image eepron " + index
							+ " failed!Reason: Read Failed");
					throw FingerprintException
							.DetIMAGEFail(FingerprintStatusCode.READ_DATA_FAIL);
				}

				LogHelper.i("ZKFPI_DetImage readsize =" + readsize);
			} catch (BiometricTransportException e) {
				LogHelper.e("Det Image eepron " + index + " failed!Reason: "
						+ e.getMessage() + "Internal error code: "
						+ e.getErrorCode());
				throw FingerprintException.DetIMAGEFail(e
						.getInternalErrorCode());
			}
		}
	}

	/**
	 * Reads size bytes starting at addr into buf, one transfer per byte, so the 30-byte distortion
	 * block takes 30 transfers. The first failure aborts the read and is rethrown.
	 */
	private void ReadEEPROM(int index, int addr, int size, byte[] buf)
			throws FingerprintException {
		byte[] value = new byte[1];
		try {
			for (int i = 0; i < size; i++) {
				ZKFPI_ReadEeprom(index, (byte) (addr + i), value);
				buf[i] = value[0];
			}
		} catch (FingerprintException e) {
			LogHelper.e("ReadEEPROM FAIL");
			throw e;
		}
	}

	/**
	 * Bridges FingerprintService's sensor check back to this device. It always queries device
	 * index 0, whatever index was opened.
	 */
	class ZKFPCallBack implements FingerprintService.CBInterface {
		FingerprintSensor fingerVeinSensor = null;

		ZKFPCallBack(FingerprintSensor fingerVeinSensor) {
			this.fingerVeinSensor = fingerVeinSensor;
		}

		public int CheckSensor(int code) {
			LogHelper.d("ZKFPCallBack checksensor, code=" + code);
			return fingerVeinSensor.ZKFPI_CheckSensor(0, code);
		}
	}

	/**
	 * Reads and checksums the distortion block and then the perspective block. It returns 1 only
	 * when both pass, and 0 on any read or checksum failure.
	 */
	private int GetDistortionParam(int index) {

		byte[] bufDistor = new byte[SILKID_DISTORTION_PARAM_LEN];
		try {
			ReadEEPROM(index, SILKID_DISTORTION_PARAM_ADDR,
					SILKID_DISTORTION_PARAM_LEN, bufDistor);
		} catch (FingerprintException e) {
			return 0;
		}
		distortionParams.unPacket(bufDistor);

		if (!distortionParams.checkDataSum()) {
			return 0;
		}
		// The top four bits of the stored destination width are option flags: bit 12 invert, bit
		// 13 denoise, bit 14 flip and bit 15 mirror.
		deviceParams.invert = (distortionParams.getDstWidth() & 0x1000) >> 12;

		deviceParams.denoise = (distortionParams.getDstWidth() & 0x2000) >> 13;
		deviceParams.flip = (distortionParams.getDstWidth() & 0x4000) >> 14;
		deviceParams.mirror = (distortionParams.getDstWidth() & 0x8000) >> 15;
		// The flag bits are then cleared. For example, a raw 0x2320 gives denoise 1 and a width of
		// 0x320, which is 800.
		distortionParams.setDstWidth(distortionParams.getDstWidth() & 0x0FFF);

		byte[] bufAdjust = new byte[SILKID_PERSPECTIVE_PARAM_LEN];
		try {
			ReadEEPROM(index, SILKID_PERSPECTIVE_PARAM_ADDR,
					SILKID_PERSPECTIVE_PARAM_LEN, bufAdjust);
		} catch (FingerprintException e) {
			return 0;
		}
		perspAdjustParams.unPacket(bufAdjust);

		if (!perspAdjustParams.checkDataSum()) {
			return 0;
		}

		return 1;
	}

	/**
	 * Unlike the other blocks, the fake-detect rectangle has no checksum test; a successful read
	 * is enough.
	 */
	private int GetFakeDetectRectInfo(int index) {

		byte[] buf = new byte[SILKID_FAKE_DETECT_RECT_LEN];
		try {
			ReadEEPROM(index, SILKID_FAKE_DETECT_RECT_ADDR,
					SILKID_FAKE_DETECT_RECT_LEN, buf);
		} catch (FingerprintException e) {
			return 0;
		}
		fakeDectRect.unPacket(buf);

		return 1;
	}

	/**
	 * Returns 1 only when the LED block both reads and passes its checksum.
	 */
	private int GetLEDParameters(int index) {
		int ret = 0;

		byte[] buf = new byte[SILKID_LED_LEN];
		try {
			ReadEEPROM(index, SILKID_LED_ADDR, SILKID_LED_LEN, buf);
		} catch (FingerprintException e) {
			return 0;
		}
		ledCfg.unPacket(buf);

		if (ledCfg.checkDataSum()) {
			ret = 1;
		}

		return ret;
	}

	/**
	 * Drives LED channels 0 to 5 from the EEPROM levels and skips any channel whose level is 0. A
	 * GPIO failure stops the remaining channels but is swallowed, so the method always returns 1.
	 */
	private int SetLEDParameters(int index) throws FingerprintException {
		try {
			// The level goes in the high byte and 1 in the low byte. For example, level 0x20 is
			// written as 0x2001.
			if (ledCfg.getMain1LED() > 0)
				ZKFPI_SetGPIO(index, 0, (ledCfg.getMain1LED() << 8) + 1);
			if (ledCfg.getMain2LED() > 0)
				ZKFPI_SetGPIO(index, 1, (ledCfg.getMain2LED() << 8) + 1);
			if (ledCfg.getSide1LED() > 0)
				ZKFPI_SetGPIO(index, 2, (ledCfg.getSide1LED() << 8) + 1);
			if (ledCfg.getSide2LED() > 0)
				ZKFPI_SetGPIO(index, 3, (ledCfg.getSide2LED() << 8) + 1);
			if (ledCfg.getAnti1LED() > 0)
				ZKFPI_SetGPIO(index, 4, (ledCfg.getAnti1LED() << 8) + 1);
			if (ledCfg.getAnti2LED() > 0)
				ZKFPI_SetGPIO(index, 5, (ledCfg.getAnti2LED() << 8) + 1);
		} catch (FingerprintException e) {

		}
		return 1;
	}

	private int GetExposureParameters(int index) {
		int ret = 0;
		byte[] buf = new byte[SILKID_EXPOSURE_LEN];
		try {
			ReadEEPROM(index, SILKID_EXPOSURE_ADDR, SILKID_EXPOSURE_LEN, buf);
		} catch (FingerprintException e) {
			return 0;
		}
		exposureParams.unPacket(buf);
		if (exposureParams.checkDataSum()) {
			ret = 1;
		}
		return ret;
	}

	/**
	 * Each gain is written to a pair of camera registers and skipped when it is 0. The result is
	 * always 1, because ZKFPI_WriteCamera only logs failures.
	 */
	private int SetExposureParameters(int index) {
		int exposure = exposureParams.getSensorExposure() & 0xffff;

		if (exposureParams.getSensorRedGain() > 0) {
			ZKFPI_WriteCamera(index, (byte) 0xA5, (byte) (exposureParams
					.getSensorRedGain() & 0xff));
			ZKFPI_WriteCamera(index, (byte) 0xA6, (byte) (exposureParams
					.getSensorRedGain() & 0xff));
		}

		if (exposureParams.getSensorGreenGain1() > 0) {
			ZKFPI_WriteCamera(index, (byte) 0xA3, (byte) (exposureParams
					.getSensorGreenGain1() & 0xff));
			ZKFPI_WriteCamera(index, (byte) 0xA4, (byte) (exposureParams
					.getSensorGreenGain1() & 0xff));
		}

		if (exposureParams.getSensorGreenGain2() > 0) {
			ZKFPI_WriteCamera(index, (byte) 0xA9, (byte) (exposureParams
					.getSensorGreenGain2() & 0xff));
			ZKFPI_WriteCamera(index, (byte) 0xAA, (byte) (exposureParams
					.getSensorGreenGain2() & 0xff));
		}

		if (exposureParams.getSensorBlueGain() > 0) {
			ZKFPI_WriteCamera(index, (byte) 0xA7, (byte) (exposureParams
					.getSensorBlueGain() & 0xff));
			ZKFPI_WriteCamera(index, (byte) 0xA8, (byte) (exposureParams
					.getSensorBlueGain() & 0xff));
		}

		// The 16-bit exposure is split across registers 3 and 4, high byte first. For example,
		// 0x0456 writes 0x04 and then 0x56.
		if (exposure > 0) {
			ZKFPI_WriteCamera(index, 3, (byte) ((exposure >> 8) & 0xff));
			ZKFPI_WriteCamera(index, 4, (byte) (exposure & 0xff));
		}

		return 1;
	}

	/**
	 * Loads all four EEPROM blocks before any native setup, so a bad block returns 0 without
	 * creating a correction handle. The earlier return codes are overwritten, and only the final
	 * sizeTarget result decides success.
	 */
	private int InitCorrectParam(int index) {

		int ret = 0;

		if (GetDistortionParam(index) < 1) {
			LogHelper.e("GetDistortionParam fail");
			return 0;
		}

		if (GetFakeDetectRectInfo(index) < 1) {
			LogHelper.e("GetFakeDetectRectInfo fail");
			return 0;
		}

		if (GetExposureParameters(index) < 1) {
			LogHelper.e("GetExposureParameters fail");
			return 0;
		}

		if (GetLEDParameters(index) < 1) {
			LogHelper.e("GetLEDParameters fail");
			return 0;
		}

		// The anti-fake engine is initialized with the stripe reference point taken from the
		// fake-detect rectangle block.
		SilkidService.silkidAntiFakeInit(
				fakeDectRect.getStripe_Reference_Point_X(),
				fakeDectRect.getStripe_Reference_Point_Y());

		// Creates the native correction handle. The calls below then configure it with quality,
		// perspective, options, origin size, grid corners and target size.
		deviceParams.hCorrect = SilkidService.correctInit();

		ret = SilkidService.correctQuality(deviceParams.hCorrect,
				deviceParams.correct_quality);

		ret = SilkidService.correctPerspective(deviceParams.hCorrect,
				perspAdjustParams.getLeft(), perspAdjustParams.getTop(),
				perspAdjustParams.getRight(), perspAdjustParams.getBottom());

		ret = SilkidService.correctOption(deviceParams.hCorrect, 1,
				deviceParams.denoise, 1, 0, 0, 0);

		ret = SilkidService.correctSizeorigin(deviceParams.hCorrect,
				distortionParams.getOrgWidth(),
				distortionParams.getOrgHeight());

		ret = SilkidService.correctGrid(deviceParams.hCorrect,
				distortionParams.getLeftTopX(),
				distortionParams.getLeftTopY(),
				distortionParams.getRightTopX(),
				distortionParams.getRightTopY(),
				distortionParams.getLeftBottomX(),
				distortionParams.getLeftBottomY(),
				distortionParams.getRightBottomX(),
				distortionParams.getRightBottomY());

		ret = SilkidService.sizeTarget(deviceParams.hCorrect,
				distortionParams.getDstWidth(),
				distortionParams.getDstHeight());

		return (ret == 0) ? 1 : 0;
	}

	private int FreeCorrectParam() {
		int ret = 0;
		// The handle is cleared once freed, so close followed by destroy frees it only once.
		if (deviceParams.hCorrect != 0) {
			ret = SilkidService.correctFree(deviceParams.hCorrect);
			SilkidService.silkidAntiFakeFree();
			deviceParams.hCorrect = 0;
		}
		return ret;
	}

	/**
	 * Reapplies the current destination size to the correction handle. It returns 0 when there is
	 * no handle or the call fails.
	 */
	private int UpdateTargetSize() {
		int ret = -1;

		if (deviceParams.hCorrect != 0) {
			ret = SilkidService.sizeTarget(deviceParams.hCorrect,
					distortionParams.getDstWidth(),
					distortionParams.getDstHeight());
		}
		return (ret == 0) ? 1 : 0;
	}

	/**
	 * Returns the output length, outWidth * outHeight, on success. It returns 0 when outImgLen is
	 * too small or the native correction reports a negative result.
	 */
	private int CorrectFingerImage(byte[] imageBuf, byte[] outImage,
								   int outImgLen, int outWidth, int outHeight) {
		int len = 0;
		int ret = 0;
		if (outImgLen >= outWidth * outHeight) {

			// With bUniform set to 1, the stored uniform-black buffer is applied before each
			// correction.
			if (deviceParams.bUniform == 1) {
				SilkidService.correctUniform(deviceParams.hCorrect,
						deviceParams.CorrectUniformBlack, null);
			}

			ret = SilkidService.correctImage(deviceParams.hCorrect, imageBuf,
					outImage);
			if (ret >= 0) {
				len = outWidth * outHeight;
			}
		}

		return len;
	}

	/**
	 * Returns 1 for any quality of at least QUALITY_LEVEL_LOW and 0 below it. Since FAKE_FINGER is
	 * also 0, DetectFinger compares this result against it.
	 */
	private int check_quality(int value, int tick) {
		int ret = 0;
		if (value >= QUALITY_LEVEL_HIGH) {
			ret = 1;
		} else if (value >= QUALITY_LEVEL_MIDDLE) {
			ret = 1;
		} else if (value >= QUALITY_LEVEL_LOW) {
			ret = 1;
		}

		return ret;
	}

	/**
	 * fpsta drives the auto-mode state machine: 0 polls for a finger, 1 grabs and checks a frame,
	 * 2 runs the optional anti-fake pass, and 3 delivers the image. The loop ends whenever fpsta
	 * is back at 0. A result of imgLen 0 then throws, which covers both "no finger yet" and the
	 * 2000 ms quality timeout.
	 */
	private void DetectFinger(int index, byte[] imageBuf, int outWidth,
							  int outHeight, int captureMode) throws FingerprintException {
		try {
			int ret = 0;
			int imgLen = 0;
			int fpsta = 0;
			int quality = 0;
			byte[] dstBuf = null;
			byte[] status = new byte[1];
			status[0] = 0;
			int antiFakeLevel = ANTI_FAKE_LEVEL_HIGH;
			int[] std = new int[4];

			long tStart = 0;

			dstBuf = new byte[outWidth * outHeight];

			// Any AntiFakeLevel outside 0..2, including an uninitialized value, falls back to the
			// high level set above.
			if ((deviceParams.AntiFakeLevel >= ANTI_FAKE_LEVEL_LOW)
					&& (deviceParams.AntiFakeLevel <= ANTI_FAKE_LEVEL_HIGH)) {
				antiFakeLevel = deviceParams.AntiFakeLevel;
			}

			while (true) {

				if (SENSOR_CAPTURE_MODE_AUTO == captureMode) {
					switch (fpsta) {
						case 0:

							// If no finger is seen, fpsta stays 0 and the loop exits at once, so
							// every call polls the sensor only once.
							ZKFPI_GetGPIO(index, (byte) REG_STATE, status);

							if (status[0] == 0) {
								fpsta = 0;
								imgLen = 0;
								break;
							}

							ZKFPI_SetGPIO(index, REG_LED, OPEN_MAIN_LED);
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							fpsta = 1;
							// The status starts as fake on each detection; only a successful
							// anti-fake status read in state 2 overwrites it.
							deviceParams.FingerFakeStatus = FAKE_FINGER;
							tStart = System.currentTimeMillis();
							break;

						case 1:

							// The full raw CMOS frame is read here, regardless of the origin size
							// stored in EEPROM.
							ZKFPI_GetImage(index, imageBuf, CMOS_WIDTH * CMOS_HEIGHT);

							if (deviceParams.checkFakeFunOn > 0) {
								SilkidService.silkidComputeMainFIQEx(
										deviceParams.hCorrect, imageBuf,
										distortionParams.getOrgWidth(),
										distortionParams.getOrgHeight(),
										distortionParams.getDstWidth(),
										distortionParams.getDstHeight(), std);
							}

							quality = SilkidService.silkidComputeMainFIQ(
									imageBuf, CMOS_WIDTH, CMOS_HEIGHT);

							ret = check_quality(quality, (int) (System
									.currentTimeMillis() - tStart));

							LogHelper.i("check_quality quality=" + quality
									+ ",ret=" + ret);
							LogHelper.i("std[0]:" + std[0] + ",std[1]:"
									+ std[1] + ",std[2]:" + std[2] + ",std[3]:"
									+ std[3]);

							// With the fake check off, only the quality result matters. With it
							// on, any block score below BLOCK_SCORE_MIN also keeps the machine in
							// state 1 and grabs another frame.
							if ((deviceParams.checkFakeFunOn > 0)
									&& (std[0] < BLOCK_SCORE_MIN
									|| std[1] < BLOCK_SCORE_MIN
									|| std[2] < BLOCK_SCORE_MIN || std[3] < BLOCK_SCORE_MIN)
									|| ret != 1) {
								// not realfinger
								if ((int) (System.currentTimeMillis() - tStart) > 2000) // timeout
								{

									// After 2000 ms without an acceptable frame, the LEDs are
									// switched off and the state returns to 0, so the call ends
									// with no image.
									fpsta = 0;
									imgLen = 0;
									ZKFPI_SetGPIO(index, REG_LED,
											CLOSE_ALL_LED);
								}
								break;
							}

							deviceParams.lastNFIQ = quality;

							// The anti-fake LED is switched on and this frame is registered with
							// flag 1; state 2 then captures the frame lit by that LED.
							if (deviceParams.checkFakeFunOn > 0) {
								ZKFPI_SetGPIO(index, REG_LED, OPEN_FAKE_LED);
								SilkidService.silkidAntiFakeSetImage(imageBuf,
										CMOS_WIDTH, CMOS_HEIGHT, 1);
							}

							// The image is smoothed and corrected into dstBuf now, so the later
							// anti-fake frames in state 2 can reuse imageBuf.
							SilkidService.silkidBayerSmoothWithGreenOnly(
									imageBuf, CMOS_WIDTH, CMOS_HEIGHT);

							imgLen = CorrectFingerImage(imageBuf, dstBuf,
									outWidth * outHeight, outWidth, outHeight);

							fpsta = 2;

							break;

						case 2:

							// Registers the frame lit by the anti-fake LED with flag 0, after
							// switching the main LED back on. A positive result means the engine
							// can report a status.
							if (deviceParams.checkFakeFunOn > 0) {
								ZKFPI_GetImage(index, imageBuf, CMOS_WIDTH * CMOS_HEIGHT);

								ZKFPI_SetGPIO(index, REG_LED, OPEN_MAIN_LED);
								ret = SilkidService.silkidAntiFakeSetImage(
										imageBuf, CMOS_WIDTH, CMOS_HEIGHT, 0);

								if (ret > 0) {
									int[] temp = new int[1];
									SilkidService.silkidAntiFakeGetStatus(temp,
											antiFakeLevel);
									deviceParams.FingerFakeStatus = temp[0];

									ZKFPI_GetImage(index, imageBuf, CMOS_WIDTH * CMOS_HEIGHT);
									quality = SilkidService
											.silkidComputeMainFIQ(imageBuf,
													CMOS_WIDTH, CMOS_HEIGHT);

									ret = check_quality(
											quality,
											(int) (System.currentTimeMillis() - tStart));

									LogHelper.i("check_quality quality 2="
											+ quality + ",ret=" + ret);

									// A failing quality score on the follow-up main-LED frame
									// overrides the anti-fake verdict and marks the finger as
									// fake.
									if (FAKE_FINGER == ret) {
										deviceParams.FingerFakeStatus = FAKE_FINGER;
									}

								}
							}
							fpsta = 3;
							break;
						// Delivers the corrected image from dstBuf into the start of imageBuf and
						// turns the LEDs off. Resetting fpsta to 0 ends the loop.
						case 3:
							fpsta = 0;
							System.arraycopy(dstBuf, 0, imageBuf, 0, imgLen);
							ZKFPI_SetGPIO(index, REG_LED, CLOSE_ALL_LED);
							break;
					}
				} else {
					// stream mode here

					fpsta = 0;

					// Stream mode takes exactly one frame per call with no finger check and no
					// anti-fake pass. fpsta is 0, so the loop runs once.
					ZKFPI_SetGPIO(index, REG_LED, OPEN_MAIN_LED);
					ZKFPI_GetImage(index, imageBuf, CMOS_WIDTH * CMOS_HEIGHT);
					quality = SilkidService.silkidComputeMainFIQ(imageBuf,
							CMOS_WIDTH, CMOS_HEIGHT);
					deviceParams.lastNFIQ = quality;
					SilkidService.silkidBayerSmoothWithGreenOnly(imageBuf,
							CMOS_WIDTH, CMOS_HEIGHT);
					imgLen = CorrectFingerImage(imageBuf, dstBuf, outWidth
							* outHeight, outWidth, outHeight);
					System.arraycopy(dstBuf, 0, imageBuf, 0, imgLen);
				}
				if (fpsta <= 0) {
					break;
				}
			}
			// When imgLen is 0 here, either no finger was seen, the quality timeout was reached,
			// or the correction failed.
			if (imgLen <= 0) {
				throw FingerprintException
						.GetIMAGEFail(FingerprintStatusCode.ERROR_GET_MAGE_FAILED);
			}
			return;
		} catch (FingerprintException e) {
			LogHelper.e("DetectFinger " + index + " failed!Reason: "
					+ e.getMessage() + "Internal error code: "
					+ e.getErrorCode());
			// Every failure inside detection, including the GetIMAGEFail above, is rethrown as
			// DetIMAGEFail with its internal code kept.
			throw FingerprintException.DetIMAGEFail(e.getInternalErrorCode());
		}

	}
}
