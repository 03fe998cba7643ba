package com.quanetia.zkfinger;

/**
 * All methods are static, so this class holds no per-instance state on the Java side. Call init
 * before the other methods and close to free resources. Most results come back through
 * caller-allocated arrays (size, template, template_len, version) while the int return carries the
 * result code, so those arrays must be allocated before the call.
 */
public class FingerprintService {
	static {
		// Loaded on first use of the class. A missing library fails class initialization with
		// UnsatisfiedLinkError.
		System.loadLibrary("zkfinger10");
	}
	
	/**
	 * Distinct from ZKBioFV.CBInterface even though the signatures match, so SetCallBack here
	 * accepts only this type.
	 */
	public interface CBInterface {
    	public int CheckSensor(int timeout);
    }
	
	/**
	 * Initialize the service program resource
	 *
	 * @param size size buffer
	 * @return result code
	 */
	public static native int init(int[] size);
	
	/**
	 * Free the service program resource
	 *
	 * @return result code
	 */
	public static native int close();
	
	/**
	 * Verify between two templates.
	 *
	 * @param template1 template by user input 
	 * @param template2 will supply the template
	 * @return the verification result
	 */
	public static native int verify(byte[] template1, byte[] template2);
	
	/**
	 * Verify between template and captured fingerprint.
	 *
	 * @param template the template which extract from the fingerprint
	 * @param key the id to verify against
	 * @return the verification result
	 */
	public static native int verifyId(byte[] template, String key);
	
	/**
	 * Set the preset parameter value
	 *
	 * @param code parameter name
	 * @param para parameter value
	 * @return result code
	 */
	public static native int setParameter(int code, int para);
	
	/**
	 * Extract  the template from the image the user input.
	 *
	 * @param image fingerprint image
	 * @param width image width
	 * @param height image height
	 * @param template buffer to store template
	 * @param template_len buffer to store template length
	 * @return result code
	 */
	public static native int extract(byte[] image, int width, int height, byte[] template, int[] template_len);

	/**
	 * Identify  the back library template which contains the input template.
	 *
	 * @param template the input template
	 * @param templates the template clusters to be compared
	 * @param count the number of templates in input
	 * @param threshold the search threshold
	 * @return the identification result
	 */
	public static native int identify(byte[] template, byte[] templates, int count, int threshold);
	
	/**
	 * Merge three fingerprint templates to a new one.
	 *
	 * @param temp1 the first template
	 * @param temp2 the second template
	 * @param temp3 the third template
	 * @param fpRegTemplate new fingerprint template
	 * @return result code
	 */
	public static native int merge(byte[] temp1, byte[] temp2, byte[] temp3, byte[] fpRegTemplate);
	
	/**
	 * Add a new template.
	 *
	 * @param template the new template
	 * @param codeNum identify each template
	 * @return result code
	 */
	public static native int save(byte[] template, String codeNum);
	
	/**
	 * Retrieve a template from the database.
	 *
	 * @param template will supply the template
	 * @param codeNum specify template by codeNum
	 * @return result code
	 */
	public static native int get(byte[] template, String codeNum);
	
	/**
	 * Delete a template from the database.
	 *
	 * @param codeNum specify the deleting template by codeNum
	 * @return result code
	 */
	public static native int del(String codeNum);
	
	/**
	 * Remove all templates.
	 *
	 * @return result code
	 */
	public static native int clear();
	
	/**
	* Get the total count of templates
	*
	* @return the count of templates
	*/
	public static native int count();

	/**
	 * Query the kernel version
	 *
	 * @param version buffer to store the version string
	 * @return result code
	 */
	public static native int version(byte[] version);
	
	/**
	 * Set call back function
	 *
	 * @param cb callback
	 */
	public static native void SetCallBack(CBInterface cb);
	
	/**
	 * Reset call back function
	 *
	 * @param cb callback
	 */
	public static native void ResetCallBack(CBInterface cb);
}
