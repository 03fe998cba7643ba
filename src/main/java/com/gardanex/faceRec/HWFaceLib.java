/*
 * Holds face-engine settings and starts or stops the native face engine through
 * FacePoseCoreHelper, using one shared, lazily created instance. Initialisation records the camera
 * rotation and calls the native init only after LicenseKeyStore passes its check and holds a key
 * code. Release calls the native release only when the first byte of the supplied key is nonzero.
 */
package com.gardanex.faceRec;

import android.content.Context;

import com.gardanex.livingface.LicenseKeyStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class HWFaceLib
{

	public enum eClockwise
	{
		Rotation_0, Rotation_90, Rotation_180, Rotation_270
	};

	public static final int HW_OK = 0;
	public static final int HW_FAIL = -1;

	public static final int HW_FACEINFO_LEN = 224;
	public static final int HW_FACEPOS_LEN = 4;

	public FaceRect objRect = new FaceRect();
	public int iWidth = 960;
	public int iHeight = 720;

	public boolean bStartRec = false;

	public static int iFailCount = 0;

	private eClockwise eCameraAngles = eClockwise.Rotation_0;
	private int iFeatureSize = 4000;
	private int iFaceMax = 1;
	private static int iFrameRate = 2;
	private int iFrameCount = 0;
	public static float fScore = 0.6f;
	private static int iClarityScore = 100;
	private static int iFailMax = 3;
	private int iCaptureImageCount = 0;
	private final static int iCaptureImageMax = 0;
	public static String outputPath = "/mnt/usb_storage";
	public boolean bRecIng = true;

	private static final String strDataFile = "GardanexFeature";

	private static final int[] piBuf = new int[1024 * 1024];
	private static byte[] srcAllocBuffer = null;
	private static int iSrcAllocSize = 0;
	private static byte[] bpKeyCode = null;
	private static int iKeyCodeSize = 0;

	private static HWFaceLib mInstance;

	public static HWFaceLib getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new HWFaceLib();
		}
		return mInstance;
	}

	/**
	 * The bKey argument is not read; a skipped init or any nonzero native result is returned as
	 * HW_FAIL.
	 */
	public int InitFaceEngine(byte[] bKey, eClockwise eAngles, Context context)
	{
		eCameraAngles = eAngles;

		int iRet = HW_FAIL;
		// 校验算法授权
		if (LicenseKeyStore.checkLicense() == HW_OK
				&& null != LicenseKeyStore.bpKeyCode)
			iRet = FacePoseCoreHelper.HwInitFace(LicenseKeyStore.bpKeyCode,
					context);
		if (iRet != HW_OK)
			iRet = HW_FAIL;
		return iRet;
	}

	public int ReleaseFaceEngine(byte[] bKey)
	{
		int iRet = HW_FAIL;
		// bKey must have at least one element, and a zero first byte returns HW_FAIL without
		// releasing anything.
		if (bKey[0] != 0)
		{
			iRet = FacePoseCoreHelper.HwReleaseFace();
		}
		return iRet;
	}

	/**
	 * Little-endian split: byte i holds bits 8*i to 8*i+7, so 0x01020304 becomes {0x04, 0x03,
	 * 0x02, 0x01}.
	 */
	private byte[] Int2Bytes(int iVal)
	{
		byte[] bVal = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			bVal[i] = (byte) (iVal >> (8 * i));
		}
		return bVal;
	}

	// 将strPathFrom文件复制到strPathTo
	private void copyDatabase(String strPathFrom, String strPathTo)
	{
		try
		{

			File fSrc = new File(strPathFrom);
			File fTo = new File(strPathTo);
			// The target is created even when the source is absent, which leaves it empty; an
			// existing target is overwritten with the whole source, read in one call sized by
			// available().
			if (!fTo.exists())
			{
				fTo.createNewFile();
			}

			if (fSrc.exists())
			{
				FileInputStream in = new FileInputStream(fSrc);
				FileOutputStream out = new FileOutputStream(fTo);
				byte[] buf = new byte[in.available()];
				in.read(buf, 0, in.available());
				in.close();
				out.write(buf);
				out.close();

			}
		} catch (Exception e)
		{

			e.printStackTrace();
		}

		return;
	}

}
