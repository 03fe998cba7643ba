package com.quanetia.android.biometric.module.fingerprint;

import com.quanetia.android.biometric.core.device.BaseStatusCode;

/**
 * Fingerprint sensor status code, includes the pre-defined status codes and 
 * error codes. Error codes are defined as negative integer, and the possible
 * values are started follows below, the other error codes will be defined as
 * well once created:<br>
 * ERROR_OPEN_FP_FAILED<br>
 * ERROR_CLOSE_FP_FAILED<br>
 * ERROR_CAPTURE_FP_IMAGE_FAILED<br> 
 * ERROR_RETRIEVE_FP_TEMPLATE_FAILED
 * ERROR_START_FP_CAPTURE_THREAD_FAILED
 * ERROR_STOP_FP_CAPTURE_THREAD_FAILED
 * ERROR_DESTROY_FP_FAILED
 *
 */
public class FingerprintStatusCode extends BaseStatusCode
{
    /**
     * The pre-defined base error code for communicate with device failed,
     * defined as negative integer.
     */
    public static final int ERROR_COMM_BEGIN = -21000;
    
    /**
     * The error code constant for open fingerprint sensor failed
     */
    public static final int ERROR_OPEN_FP_FAILED = -20001;
    
    /**
     * The error code constant for close fingerprint sensor failed
     */
    public static final int ERROR_CLOSE_FP_FAILED = -20002;
    
    /**
     * The error code constant for capture fingerprint image failed
     */
    public static final int ERROR_CAPTURE_FP_IMAGE_FAILED = 
            -20003;
    
    /**
     * The error code constant for retrieve fingerprint template failed
     */
    public static final int ERROR_RETRIEVE_FP_TEMPLATE_FAILED = 
            -20004;

    /**
     * The error code constant for start fingerprint capture thread failed
     */
    public static final int ERROR_START_FP_CAPTURE_THREAD_FAILED = 
            -20005;

    /**
     * The error code constant for stop fingerprint capture thread failed
     */
    public static final int ERROR_STOP_FP_CAPTURE_THREAD_FAILED = 
            -20006;

    /**
     * The error code constant for destroy fingerprint failed
     */
    public static final int ERROR_DESTROY_FP_FAILED = 
            -20007;
    
    /**
     * The error code constant for fingerprint data is invalid
     */
    public static final int ERROR_INVALID_DATA = 
            -20008;
    
    /**
     * The error code constant for read data but buffer is not enough
     */
    public static final int ERROR_BUFFER_NOT_ENOUGH = 
            -20009;
    
    /**
     * The error code constant for read fingerprint data failed
     */
    public static final int ERROR_READ_FP_DATA_FAILED = 
            -20010;
    
    /**
     * The error code constant for do fingerprint operation but timeout
     */
    public static final int ERROR_OPERATION_TIMEOUT = 
            -20011;
    
    /**
     * The error code constant for fingerprint image is invalid
     */
    public static final int ERROR_INVALID_IMAGE = 
            -20012;
    
    /**
     * The error code constant for response data failed
     */
    public static final int ERROR_RESPONSE_DATA_FAILED = 
            -20013;
    
    /**
     * The error code constant for control fingerprint device failed
     */
    public static final int ERROR_CONTROL_FP_DEVICE_FAILED = 
            -20014;
    
    /**
     * The error code constant for cancel fingerprint device operation failed
     */
    public static final int ERROR_CANCEL_OPERAIONT_FAILED = 
            -20015;
    
    /**
     * The error code constant for set fingerprint device's system option failed
     */
    public static final int ERROR_SET_SYSTEM_OPTION_FAILED = 
            -20016;
    
    /**
     * The error code constant for clear last fingerprint buffer failed
     */
    public static final int ERROR_LAST_FP_BUFFER_FAILED = 
            -20017;
    
    /**
     * The error code constant for verify template vs feature failed
     */
    public static final int ERROR_VERIFY_FP_BY_FEATURE_FAILED = 
            -20018;
    
    /**
     * The error code constant for upload fingerprint feature failed
     */
    public static final int ERROR_UPLOAD_FEATURE_FAILED = 
            -20019;
}
