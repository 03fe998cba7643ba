/*
 * Declares what a transport to a biometric device must provide: setup through init and open, data
 * exchange through control, controlEx, read and write, and teardown through close, free and
 * destroy, plus queries for type, identifiers and connection state.
 */
package com.quanetia.android.biometric.core.device;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

/**
 * Operations offered by a transport used to talk to a biometric device.
 */
public interface TransportInterface
{
    public TransportType getType(); //获取类型

    public Object getConnectionService(); //获取连接

    public void setCtlRetryFlag( boolean retry ); //设置重试标识

    public String getSerialNumber( int timeout ); //获取序列号

    /**
     * In BHTTransportDevice, init must run before open(int), because it copies the MAC that open
     * needs; it returns 1 when the MAC is found and 0 otherwise.
     */
    public int init() throws BiometricTransportException;

    public void open(int timeout) throws BiometricTransportException;

    /**
     * Opens the device described by a connection object; transports without one do nothing.
     */
    public void open(Object connectionInfo) throws BiometricTransportException;

    public int getUSBVendorID();

    public int getUSBProductID();

    public void control(int ctlCode, byte[] input, int timeout, int offset) throws BiometricTransportException;

    public void controlEx(int ctlCode, int VID, int PID, int ifaceNumber, int altSetting, byte[] extra, int offset, int extraLength) throws BiometricTransportException;

    /**
     * BHTTransportDevice returns the number of bytes read, or 0 when its timeout passes with
     * nothing received.
     */
    public int read(int readType, byte[] buffer, int length, int timeout) throws BiometricTransportException;

    public void write(int writeType, byte[] buffer, int length, int timeout) throws BiometricTransportException;

    public void close(int timeout) throws BiometricTransportException;

    public void free(int timeout) throws BiometricTransportException;

    public void destroy();

    public boolean isConnectExcepted();

    public void reset(int flag) throws BiometricTransportException;

    public void reset2(int flag) throws BiometricTransportException;
}
