package com.quanetia.android.biometric.device.palmsensor;

import com.quanetia.android.biometric.device.palmsensor.exception.PalmException;

/**
 * index selects the device. Register a listener with setPalmCaptureListener before startCapture,
 * because the capture thread reads it once when it is created.
 */
interface PalmInterface
{
	/**
	 * 功能说明:打开静脉传感器设备
	 * 函数参数:
	 */
	void open(int index) throws PalmException;
	
	/**
	 * 功能说明:关闭静脉传感器设备
	 * 函数参数:
	 */
	void close(int index) throws PalmException;
	
	/**
	 * 功能说明:设置静脉传感器设备采图监听
	 * 函数参数:
	 */
	void setPalmCaptureListener(int index, PalmCaptureListener listener);

	/**
	 * 功能说明:启动指定index设备的采图线程
	 * 函数参数: index >= 0, 设备索引
	 */
	void startCapture(int index) throws PalmException;
	
	/**
	 * 功能说明:停止静脉传感器采图线程
	 * 函数参数: index >= 0, 停止指定index的线程
	 */
	void stopCapture(int index) throws PalmException;
	
	/**
	 * 功能说明:销毁实例
	 * 函数参数:
	 */
	void destroy();
}
