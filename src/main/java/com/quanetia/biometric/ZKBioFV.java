package com.quanetia.biometric;

/**
 * Init must return a nonzero handle before the database and extract calls are used, and finish
 * releases it.
 */
public class ZKBioFV {
	static {
		// Loaded once per class, when it is first used. A missing library surfaces as
		// UnsatisfiedLinkError at that point.
		System.loadLibrary("zkfv");
	}
	
	private long handle; 
	public int quality;
	public int left;
	public int width;
	public float a1;
	public float b1;
	public float a2;
	public float b2;
	public int identify_score;
	public int lastError;
	
	/**
	 * Codes accepted by getParem and setParam.
	 */
	public static final int PARAM_MATCH_THRESHOLD                   = 1;
	public static final int PARAM_MAX_IDENTIFY_THRESHOLD            = 2;
	public static final int PARAM_IDENTIFY_THRESHOLD                = 3;
	
	/**
	 * Initialize the object.
	 *
	 * @param width image width
	 * @param height image height
	 * @param DBfile the database file to use
	 * @return the native handle, 0 on failure
	 */
	public native long init(int width, int height, String DBfile);
	
	/**
	 * Close the object.
	 *
	 */
	public native void finish();
	
	/**
	 * Get the template proper size.
	 *
	 * @param templ will supply the template
	 * @return the template size
	 */
	public native int getTemplateSize(String templ);
	
	/**
	 * Extract  the template from a fingervein image.
	 *
	 * @param content image data
	 * @return the template string
	 */
	public native String extract(byte[] content);
	
	/**
	 * Verify between two templates.
	 *
	 * @param templ1 will supply the template
	 * @param templ2 template by user input 
	 * @return the verification result
	 */
	public native int verify(String templ1, String templ2);
	
	/**
	 * Set a template list into a certain user.
	 *
	 * @param user a user to database
	 * @param string a string array of template
	 * @return result code
	 */
	public native int dbSet(String user, String[] string);

	/**
	 * Get the templates of a certain user.
	 *
	 * @param user will seek a user to database
	 * @return the templates, or null if there are none
	 */
	public native String[] dbGet(String user);
	
	/**
	* Get the total count of the database file
	*
	* @return the count of templates
	*/
	public native int dbCount();
	
	/**
	 * Get a template count with a certain user.
	 *
	 * @param user will seek a user to database
	 * @return the template number
	 */
	public native int dbTemplateCountById(String user);
	
	/**
	 * To delete a template with a certain user.
	 *
	 * @param user specify the deleting user to database
	 * @return result code
	 */
	public native int dbDel(String user);
	
	/**
	 * To delete all data in database.
	 *
	 * @return result code
	 */
	public native int dbReset();
	
	/**
	 * To  identify input template in the whole database.
	 *
	 * @param templ specify a template by user
	 * @param limit up limit of returned user
	 * @param timeout timeout to matching
	 * @return the matching users
	 */
	public native String dbIdentify(String templ, int limit, int timeout);

	/**
	 * Get the preset parameter value.
	 *
	 * @param paramCode the parameter name
	 * @return the parameter value
	 */
	public native int getParem(int paramCode);
	
	/**
	 * Set the preset parameter value.
	 *
	 * @param paramCode the parameter name
	 * @param value the parameter value to preset
	 * @return result code
	 */
	public native int setParam(int paramCode, int value);
	
	// just example
	public void test(String DBFILE) {
		// Uses a separate instance rather than this one, so the fields of the receiver are left
		// untouched.
		ZKBioFV obj = new ZKBioFV();
		long ret = obj.init(320, 240, DBFILE);
		System.out.println("fv.init return " + ret);
		// A return of 0 means init failed, so the database calls run only on a nonzero handle.
		if (ret != 0) {
			System.out.println("fv.dbCount: " + obj.dbCount());
			String[] templ = obj.dbGet("user-demo");
			// dbGet returns null when the user has no templates, so check for null before
			// iterating.
			if (null != templ) {
				for (int i = 0; i < templ.length; i++) {
					System.out.printf("%s%d:\n%s\n", "Temp ", i, templ[i]);
				}
			} else {
				System.out.printf("No such a user");
			}
			// Reached only after a successful init, so finish always follows a nonzero handle
			// here.
			obj.finish();
		} else {
			System.out.println("fv.init failed");
		}
	}
	
	public static native int TestFunc();
	
	/**
	 * A separate type from FingerprintService.CBInterface despite having the same method, so an
	 * implementation of one cannot be passed where the other is expected.
	 */
	public interface CBInterface {
    	public int CheckSensor(int timeout);
    }
	
	public static native void SetCallBack(CBInterface obj);
	public static native void ResetCallBack(CBInterface obj);
}
