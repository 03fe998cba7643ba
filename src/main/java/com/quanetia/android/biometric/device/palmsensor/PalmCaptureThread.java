package com.quanetia.android.biometric.device.palmsensor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/*************************************************************************
 * *
 * <p/>
 * 		掌静脉采图线程
 * 
 * <p/>
 * 逻辑： 1. 按采图间隔休眠;
 * 		  2. 采集一幅图像，成功时调用listener的onCapture(0, data);
 * 		  3. 失败时查询设备状态，连续失败过多或Bulk错误时调用onException，并调用onCapture(-1, null);
 * 		  4. 循环直到被取消.
 *
 *************************************************************************/
public class PalmCaptureThread implements Runnable
{
	///掌静脉设备实例
	private PalmSensor palmSensor                 = null;
	private int        index;
	private PalmCaptureListener    palmCaptureListener = null;
	private volatile boolean isCancel          = false;
	
	private CountDownLatch countdownLatch = null;
	
	private byte[] pvImage = null;
	private int expCnt = 0;
	
	private final int MAX_TRY_CNT = 5;

	public PalmCaptureThread(PalmSensor palmSensor, int index)
	{
		this.palmSensor = palmSensor;
		this.index = index;
		// The listener is read once here. It must already be registered for this index, and
		// replacing it later does not reach a running thread.
		this.palmCaptureListener = palmSensor.getPalmCaptureListenerList().get(PalmSensor.KEY_CAPTURE_LISTENER_PREFIX + index);
	}

	@Override
	public void run()
	{
		//Step1: Init latch first
		countdownLatch = new CountDownLatch(1);

		//Step2: Capture vein pictures in a timely fashion
		while (!isCancel)
		{
			//Step2-1 : Sleep for current interval
			try
			{
				// The first capture comes one interval after start. An interrupt does not end the
				// loop; only cancel() does.
				Thread.sleep(palmSensor.getCaptureInterval());
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			// Allocated once and reused for every frame, sized width*height as read at open.
			if (null == pvImage)
			{
				pvImage = new byte[palmSensor.getImageWidth() * palmSensor.getImageHeight()];
			}
					
			//Step2-2 : Grab the image
			try
			{
				palmSensor.capture(index, pvImage);

				//Step2-3 : Inform CallBack function that palmSensor image is ready 
				palmCaptureListener.onCapture(0, pvImage);
				
			}
			catch (Exception e)
			{
				// Any non-negative status resets the run of consecutive failures.
				int ret = palmSensor.status(index);
				if(ret >= 0){
					expCnt = 0;
				}
				else{
					expCnt ++;
				}
				
				// Six failures in a row with a negative status (expCnt 6 > 5) are needed, unless
				// status is BULK_ERROR, which triggers at once.
				if(expCnt > MAX_TRY_CNT || ret == PalmStatusCode.BULK_ERROR){
					palmCaptureListener.onException();
				}
				
				palmCaptureListener.onCapture(-1, null);
			}
		}
		
		//Step3 : Release latch
		countdownLatch.countDown();
	}

	/**
	 * 功能说明:停止采图
	 * 函数参数:
	 */
	public void cancel()
	{
		// The loop ends after its current sleep and capture. The wait below gives up after 2 s
		// even if run() has not finished.
		isCancel = true;
		
		try
		{
			if(null != countdownLatch)
				countdownLatch.await(2, TimeUnit.SECONDS);
			
			pvImage = null;
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public boolean isCancel()
	{
		return isCancel;
	}
}
