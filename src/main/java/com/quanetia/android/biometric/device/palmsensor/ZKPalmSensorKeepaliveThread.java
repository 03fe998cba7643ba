package com.quanetia.android.biometric.device.palmsensor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 功能说明:
 * 每2s执行一次wdt_reset, 并在延时到期后关闭LED
 * 函数参数:
 *
 *************************************************************************/
public class ZKPalmSensorKeepaliveThread implements Runnable
{
	private PalmSensor mPalmSensor = null;
	private final CountDownLatch countDownLatch = new CountDownLatch(1);
	/**
	 * Loop period in ms. Twenty loops make about 2 s between watchdog resets, inside the 5 s set
	 * at open.
	 */
	private int WAIT_INTERVAL = 100;

	private volatile boolean isCancel = false;
	private int nTimesWait = 0;

	private int nDelay = 0;
	private long tickDelayStart = 0;

	public ZKPalmSensorKeepaliveThread(PalmSensor palmSensor){
		mPalmSensor = palmSensor;
	}

	/**
	 * 功能说明: 注销此线程
	 * 函数参数:
	 */
	public void cancel()
	{
		isCancel = true;

		if(null != countDownLatch){
			try
			{
				// Returns after at most 5 s even if the loop has not ended.
				countDownLatch.await(5000, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 事实上，LED作为辅助提示信息，delay与否并不影响采图.
	 * @param nDelay 延时关灯时间(毫秒)
	 */
	public void setDelayCloseLed(int nDelay){
		// A later call restarts the countdown and replaces the earlier delay.
		tickDelayStart = System.currentTimeMillis();
		this.nDelay = nDelay;
	}

	@Override
	public void run()
	{
		Thread.currentThread().setName("zkpalmsensor-KeepAlive");
		// The latch and flag are made with the thread object, so a cancel before run is kept.

		while (!isCancel)
		{
			//sleep for a period of time
			try
			{
				Thread.sleep(WAIT_INTERVAL);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			nTimesWait++;
			// 20 × 100 ms sleeps, about 2 s.
			if(nTimesWait >= 20){
				nTimesWait = 0;

				mPalmSensor.wdtReset();
			}

			//Delay time is out, close the LED
			if(nDelay != 0){
				// Math.abs makes a backward clock jump count as elapsed time as well.
				if(Math.abs(System.currentTimeMillis() - tickDelayStart) >= nDelay){
					nDelay = 0;
					tickDelayStart = 0;
					// LED 0 forces a timeout of 0, which clears the pending delay.
					mPalmSensor.controlLED(0, 0, 1);
				}
			}
		}

		countDownLatch.countDown();
	}
}
