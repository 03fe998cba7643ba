/*
 * Wraps a fingerprint engine (FingerprintService) and a finger vein engine (a ZKBioFV instance)
 * behind static methods. The methods share one initialization, one set of thresholds and a paired
 * template store keyed by a string id. init must succeed first, because it sets bInited, which the
 * other methods check before doing anything. Callers extract templates with extractFvTemplate,
 * register a fingerprint and vein templates together under one id, then match 1:1, verify against
 * an id, or identify 1:N. The three hybrid identify methods combine both engines: fingerprint
 * candidates are confirmed by vein verification, with or without a fallback to vein-only
 * identification.
 */
package com.quanetia.android.biometric.module.fingervein;

import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.biometric.ZKBioFV;
import com.quanetia.zkfinger.FingerprintService;

public class FingerVeinService {

    /**
     * Registration counters kept by this class beside the engines' own stores. addRegTemplate,
     * delRegTemplate and clearRegTemplates update both counters together, and getRegTemplateCount
     * reports them.
     */
    private static int fpCount = 0;
    private static int veinCount = 0;
    /**
     * Fingerprint thresholds start at 35 and 55, and init resets them to those values; the vein
     * ones are read from the vein engine in init. fpMThreshold and fvMThreshold gate 1:N
     * identification, while fvThreshold gates vein 1:1 and by-id results.
     */
    private static int fpThreshold = 35, fpMThreshold = 55, fvThreshold = 0, fvMThreshold = 0;
    /**
     * Set by init and read on every extraction for the image dimensions.
     */
    private static FingerVeinSensor fingerVeinSensor = null;
    private static ZKBioFV zkBioFV = new ZKBioFV();
    /**
     * Becomes true only after init completes every step; each other method returns early while it
     * is false.
     */
    private static boolean bInited = false;
    /**
     * Score range handed to dbIdentify; fvMThreshold is then applied to the score it returns.
     */
    private static int MIN_IDENTIFY_FV_SCORE = 60,
                       MAX_IDENTIFY_FV_SCORE = 100;
    /**
     * Capacity of the candidate arrays in normalHybridIdentify and fakeHybridIdentify, which ask
     * the fingerprint engine for 10 candidates.
     */
    public static int MAX_MATCH_FP_COUNT = 10;

    /**
     * Result codes of this class; the hybrid identify methods can also return -17 when nothing
     * matched.
     */
    public static final int ERR_OK = 0;
    public static final int ERR_FAIL = -1;
    public static final int ERR_INVALID_PARAM = -2;
    public static final int ERR_INIT_BIOFP = -3;
    public static final int ERR_INIT_BIOFV = -4;
    public static final int ERR_EXTACTFP = -5;
    public static final int ERR_EXTACTFV = -6;
    public static final int ERR_ADD_FP = -7;
    public static final int ERR_ADD_FV = -8;
    public static final int ERR_NOT_INIT = -9;
    public static final int ERR_NOT_SUPPORT = -10;

    /**
     * The sensor is stored before the null check, so a null argument also clears the stored
     * sensor. Both engines are initialized, then both stores are emptied, then thresholds are set;
     * bInited is set only after all of these steps succeed.
     */
    protected static int init(FingerVeinSensor fingerVeinSensor) {
        FingerVeinService.fingerVeinSensor = fingerVeinSensor;
        if (null == fingerVeinSensor) {
            return ERR_INVALID_PARAM;
        }

        int[] nPttLen = new int[1];
        byte[] versionBuf = new byte[1024];
        FingerprintService.version(versionBuf);
        LogHelper.i("fingerprint version = " + new String(versionBuf));
        // Fingerprint init reports success as 0.
        if (0 != FingerprintService.init(nPttLen)) {
            return ERR_INIT_BIOFP;
        }

        // The vein engine uses the opposite convention, where 0 means failure. It is sized to the
        // sensor's vein image dimensions, which the row copy in extractFvTemplate also uses.
        if (0 == zkBioFV.init(fingerVeinSensor.getVeinImgWidth(),
                fingerVeinSensor.getVeinImgHeight(), ":memory:")) {
            return ERR_INIT_BIOFV;
        }
        // Empties both template stores so each initialization starts without registrations.
        FingerprintService.clear();
        zkBioFV.dbReset();
        fpThreshold = 35;
        fpMThreshold = 55;
        // Vein thresholds come from engine parameters 1 and 3, the same slots setThreshold writes.
        fvThreshold = zkBioFV.getParem(1);
        fvMThreshold = zkBioFV.getParem(3);
        bInited = true;
        return ERR_OK;
    }

    /*
     * Reset threshold for fp&vein verify and identify
     *
     * Input: the percentage of the capacity of matching module. The range of each threshold is 0--100
     *
     * Output: None
     *
     * Return Value: 0 success others failed
     *
     * Notes: None
     *
     */
    public static int setThreshold(int fpThreshold, int fpMThreshold, int fvThreshold, int fvMThreshold) {
        if(!bInited)
            return ERR_NOT_INIT;

        // Every value must lie in 0..100 inclusive; one value out of range rejects the whole call
        // and changes nothing.
        if ((fpThreshold > 100) || (fpThreshold < 0)
                || (fpMThreshold > 100) || (fpMThreshold < 0)
                || (fvThreshold > 100) || (fvThreshold < 0)
                || (fvMThreshold > 100) || (fvMThreshold < 0))
            return ERR_INVALID_PARAM;

        // Vein values go to the engine slots read in init and are also cached in fields, which the
        // vein match, verify and identify methods compare against; fingerprint values are only
        // cached.
        zkBioFV.setParam(1, fvThreshold);
        zkBioFV.setParam(3, fvMThreshold);

        FingerVeinService.fpThreshold = fpThreshold;
        FingerVeinService.fpMThreshold = fpMThreshold;

        FingerVeinService.fvThreshold = fvThreshold;
        FingerVeinService.fvMThreshold = fvMThreshold;

        return ERR_OK;
    }

    /**
     * @param fpImage -[in] fp image buffer.
     *                     If it's null, fp template will not be extracted, but only fv template and fv score.
     * @param veinImage -[in] vein image buffer
     * @param fpTemplate -[out] fp template buffer, filled only when [fp image buffer] is given.
     * @param fpScore -[out] the score of fp image, set only when [fp image buffer] is given.
     * @param fvTemplate -[out] vein template string,which will fill with [ascii string for finger vein template].
     * @param fvScore -[out] the score of vein image.
     * @return 0 success, others failed
     */
    protected static int extractFvTemplate(byte[] fpImage, byte[] veinImage,
                                           byte[] fpTemplate, int[] fpScore,
                                           String[] fvTemplate, int[] fvScore) {
        LogHelper.i("extractFvTemplate class=" + zkBioFV);
        if(!bInited)
        {
            LogHelper.e("extractFvTemplate not init");
            return ERR_NOT_INIT;
        }
        int ret = 0;
        int[] quality = new int[1];

        // Only fpImage may be null; the vein image and every output holder are required.
        if ((null == veinImage)
                || (null == fpTemplate) || null == fpScore
                || null == fvTemplate || null == fvScore) {
            LogHelper.e("extractFvTemplate invalid param");
            return ERR_INVALID_PARAM;
        }

        //获取指纹模板
        if(null != fpImage)
        {
            // The template and quality score are written straight into the caller's fpTemplate and
            // fpScore; a return of 0 or less is a failure.
            ret = FingerprintService.extract(fpImage, fingerVeinSensor.getFpImgWidth(),
                    fingerVeinSensor.getFpImgHeight(), fpTemplate, fpScore);

            if (ret <= 0) {
                LogHelper.e("extractFvTemplate extract fail,ret=" + ret);
                return ERR_EXTACTFP;
            }
        }

        // Cleared so that the error logged on failure belongs to this extraction.
        zkBioFV.lastError = 0;

        //获取指静脉模板
		byte[] tempFVImg = new byte[fingerVeinSensor.getVeinImgWidth() * fingerVeinSensor.getVeinImgHeight()];
		//将原始指静脉图像转换为算法处理的指静脉图像
		for (int i = 0; i < fingerVeinSensor.getVeinImgHeight(); i++) {
			// Flips the image vertically: source row i goes to row height-1-i, so with height 4,
			// row 0 lands in row 3 and row 3 in row 0. veinImage must hold at least width*height
			// bytes in row-major order.
			System.arraycopy(veinImage, i * fingerVeinSensor.getVeinImgWidth(),
					tempFVImg, (fingerVeinSensor.getVeinImgHeight() - 1 - i) * fingerVeinSensor.getVeinImgWidth(),
					fingerVeinSensor.getVeinImgWidth());
		}
		// Returns the template as a string, or null on failure; the image quality is then read
		// from the engine's quality field.
		String strTmp = zkBioFV.extract(tempFVImg);
		if (null == strTmp) {
            LogHelper.e("extractFvTemplate extract fail, lasterr="
                    + zkBioFV.lastError);
            return ERR_EXTACTFV;
        }

        LogHelper.i("extract, fvTemplate=" + strTmp);
        fvTemplate[0] = strTmp;
        fvScore[0] = zkBioFV.quality;

        return ERR_OK;
    }

    /*
     * Get the number of reg finger&vein template
     *
     * Input: fpCount/fvCount buffer to get the number of finger/vein template
     *
     * Output: None
     *
     * Return Value: 0 success other failed
     *
     * Notes: None
     *
     */
    public static int getRegTemplateCount(int[] fpCount, int[] fvCount) {
        if (!bInited)
            return ERR_NOT_INIT;

        if (null == fpCount || null == fvCount)
            return ERR_INVALID_PARAM;
        // The counts come from this class's counters, not from the engines.
        fpCount[0] = FingerVeinService.fpCount;
        fvCount[0] = FingerVeinService.veinCount;

        return ERR_OK;
    }

	/*
	 * Merge multiple finger template into a general fingerprint template
	 * 
	 * Input:
	 *  temp1 First fingerprint template.
	 *  temp2 Second fingerprint template.
	 *  temp3 Third fingerprint template.
	 *  
	 * Output:
	 *  The buffer for the merged fingerprint template 
	 * Return Value:
	 *  <= 0 Failed to merge.
	 *  > 0 Merged fingerprint template size.
	 **/
	public static int mergeFPRegTemplate(byte[] temp1, 
			byte[] temp2, byte[] temp3, byte[] temp) {

        // Failure here is reported as 0 rather than an ERR_ code, matching the merge convention in
        // which only a result above 0 is a template size.
        if (!bInited) {
            return 0;
        }

		if (null == temp1 || null == temp2 || null == temp3 || null == temp) {
			return 0;
		}

		return FingerprintService.merge(temp1, temp2, temp3, temp);
	}

    /*
     * Add one finger&vein template together to ID
     *
     * Input: id the index of the template array to add to
     *        fpRegTemplate fp template to add
     *        fvRegTemplate fv template to add
     *
     * Output: None
     *
     * Return Value: 0 success other failed
     *
     * Notes: None
     *
     */
    public static int addRegTemplate(String id, byte[] fpRegTemplate,
                                     String[] fvRegTemplate) {
        if (!bInited)
            return ERR_NOT_INIT;

        if (null == id || null == fpRegTemplate || null == fvRegTemplate
                || fvRegTemplate.length == 0)
            return ERR_INVALID_PARAM;

        int ret = 0;
        // The fingerprint is stored first, and a negative result aborts before the vein store is
        // touched.
        ret = FingerprintService.save(fpRegTemplate, id);
        if (0 > ret) {
            LogHelper.e("FingerprintService.save failed, ret=" + ret);
            return ERR_ADD_FP;
        }

        ret = zkBioFV.dbSet(id, fvRegTemplate);
        // dbSet signals success with 1. On failure the fingerprint just saved under id is deleted,
        // so the two stores stay paired.
        if (1 != ret) {
            FingerprintService.del(id);
            return ERR_ADD_FV;
        }

        // The counters advance only once both stores have accepted the id.
        FingerVeinService.fpCount++;
        FingerVeinService.veinCount++;

        return ERR_OK;
    }

    /*
     * Delete one finger&vein template
     *
     * Input: id the index of the finger&vein template to delete
     *
     * Output: None
     *
     * Return Value: 0 success other failed
     *
     * Notes: None
     *
     */
    public static int delRegTemplate(String id) {
        if (!bInited)
            return ERR_NOT_INIT;

        if (null == id)
            return ERR_INVALID_PARAM;
        // Results of both deletions are not checked, and each call decrements both counters
        // whether or not id was registered.
        FingerprintService.del(id);
        zkBioFV.dbDel(id);

        FingerVeinService.fpCount--;
        FingerVeinService.veinCount--;
        return ERR_OK;
    }

    /*
     * Clear all finger&vein template
     *
     * Input: None
     *
     * Output: None
     *
     * Return Value: 0 success other failed
     *
     * Notes: None
     *
     */
    public static int clearRegTemplates() {
        if (!bInited)
            return ERR_NOT_INIT;

        // Resets both stores and zeroes the counters together.
        zkBioFV.dbReset();
        FingerprintService.clear();
        FingerVeinService.fpCount = 0;
        FingerVeinService.veinCount = 0;
        return ERR_OK;
    }

    /*
     * 1:1 finger verification
     *
     * Input: template1 fp template to match
     * 		  template2 another fp template to match
     * Output: None
     *
     * Return Value: the matched score between template1 and template2
     *
     * Notes: None
     *
     */
    public static int matchFinger(byte[] fpTemplate1, byte[] fpTemplate2) {
        if (!bInited)
            return ERR_NOT_INIT;

        if (null == fpTemplate1 || null == fpTemplate2)
            return ERR_INVALID_PARAM;

        // Returns the engine's raw score with no threshold applied, or an ERR_ code from the
        // checks above.
        return FingerprintService.verify(fpTemplate1, fpTemplate2);
    }

    public static int verifyFingerByID(String id, byte[] fpTemplate) {
        if (!bInited)
            return ERR_NOT_INIT;

        if (null == id || null == fpTemplate)
            return ERR_INVALID_PARAM;

        // Compares against the fingerprint stored under id; no threshold is applied here.
        return FingerprintService.verifyId(fpTemplate, id);
    }

    public static int identifyFinger(byte[] fpTemplate, byte[] ids, int count) {
        if (!bInited)
            return ERR_NOT_INIT;

        if (null == fpTemplate || null == ids)
            return ERR_INVALID_PARAM;

        // fpMThreshold is the candidate cutoff; ids receives the engine's text result, and count
        // is passed through.
        return FingerprintService.identify(fpTemplate, ids, fpMThreshold, count);
    }

    public static int matchFingerVein(String fvTemplate1, String fvTemplate2) {
        if (!bInited)
            return ERR_NOT_INIT;

        int ret = 0;
        if (null == fvTemplate1 || null == fvTemplate2)
            return ERR_INVALID_PARAM;
        ret = zkBioFV.verify(fvTemplate1, fvTemplate2);
        // Scores below fvThreshold are reported as 0: with fvThreshold 70, a raw score of 65
        // returns 0 and 82 returns 82.
        ret = ((ret >= fvThreshold) ? ret : 0);

        return ret;
    }

    public static int verifyFingerVeinByID(String id, String fvTemplate) {
        if (!bInited)
            return ERR_NOT_INIT;

        if (null == id || null == fvTemplate)
            return ERR_INVALID_PARAM;

        int ret = 0;
        // An unknown id yields null, and the method returns 0.
        String[] veinTemps = zkBioFV.dbGet(id);
        if (null != veinTemps) {
            if (veinTemps.length > 0) {
                // Returns the first stored template's score that reaches fvThreshold, not the
                // highest; lower scores are never returned, so 0 means no match.
                for (int i = 0; i < veinTemps.length; i++) {
                    ret = zkBioFV.verify(fvTemplate, veinTemps[i]);
                    if (fvThreshold <= ret) {
                        return ret;
                    }
                }
            }
        }
        return 0;
    }

    /*
     * Writes "id\tscore" of the best vein match into ids.
     */
    public static int identifyFingerVein(String fvTemplate, byte[] ids, int count) {
        if (!bInited)
            return ERR_NOT_INIT;

        if (null == fvTemplate || null == ids) {
            return ERR_INVALID_PARAM;
        }

        LogHelper.d("zkBioFV.dbIdentify Enter\r\n");
        // dbIdentify returns the matching id or null and leaves its score in identify_score, which
        // is read below.
        String id = zkBioFV.dbIdentify(fvTemplate,
                MIN_IDENTIFY_FV_SCORE, MAX_IDENTIFY_FV_SCORE);
        LogHelper.d("zkBioFV.dbIdentify Leave\r\n");
        String strRet = "";
        // The match must also reach fvMThreshold. For example, id "12" with score 88 becomes the 5
        // bytes "12\t88", copied without a terminator, so ids should be zero-filled; the hybrid
        // methods pass fresh arrays and trim the text.
        if (null != id && zkBioFV.identify_score >= fvMThreshold) {
            strRet = id + "\t" + zkBioFV.identify_score;
            byte[] retBuf = strRet.getBytes();
            // A result longer than ids is rejected, not truncated.
            if (retBuf.length > ids.length) {
                return ERR_INVALID_PARAM;
            }
            System.arraycopy(retBuf, 0, ids, 0,
                    retBuf.length);
            return ERR_OK;
        }

        // Reached when there is no id or the score is below fvMThreshold.
        return ERR_FAIL;
    }

    /*
     * Identify by fingerprint; a low best fingerprint score is confirmed by
     * finger vein on the candidates, falling back to finger vein identification.
     */
    public static int normalHybridIdentify(byte[] fpTemplate, String fvTemplate,
                                           String[] id, int[] score) {
        if (!bInited)
            return ERR_NOT_INIT;

        if (null == fpTemplate || null == fvTemplate)
            return ERR_INVALID_PARAM;

        int fpScores[] = new int[MAX_MATCH_FP_COUNT];
        String[] _fpIDs = new String[MAX_MATCH_FP_COUNT];

        String _idScoreStr = null;
        int ret = -17;
        int count = 0;
        int fvScore = 0;

        // The fingerprint engine is called with a fixed cutoff of 35 and 10 candidates instead of
        // the threshold fields, so setThreshold does not change this step.
        byte[] idScoreStr = new byte[256];
        count = FingerprintService.identify(fpTemplate, idScoreStr, 35, 10);
        if (count > 0) {
            // The buffer holds alternating id and score tokens separated by tabs or newlines. trim
            // strips the trailing zero bytes, and tabs become newlines so one split yields every
            // token: "7\t80\t12\t60" with count 2 gives ids 7 and 12 with scores 80 and 60.
            _idScoreStr = new String(idScoreStr);
            _idScoreStr = _idScoreStr.trim();
            _idScoreStr = _idScoreStr.replace("\t", "\n");
            String[] _idOrScore = _idScoreStr.split("\n");
            for (int i = 0; i < count; i++) {
                _fpIDs[i] = _idOrScore[2 * i];
                fpScores[i] = Integer.valueOf(_idOrScore[2 * i + 1]);
            }

            // A first candidate scoring 55 or more is accepted on fingerprint alone. Below that,
            // each candidate is vein-verified, and the first with a vein score of at least 55
            // wins.
            if (fpScores[0] < 55) {
                boolean bVerifyFVSucc = false;
                for (int i = 0; i < count; i++) {
                    fvScore = verifyFingerVeinByID(_fpIDs[i], fvTemplate);
                    if (fvScore >= 55) {
                        id[0] = _fpIDs[i];
                        score[0] = fvScore;
                        bVerifyFVSucc = true;
                        break;
                    }
                }
                if (bVerifyFVSucc) {
                    ret = ERR_OK;
                } else {
                    // When no candidate is confirmed, vein-only identification runs over all
                    // registrations; if it fails, ret keeps identifyFingerVein's code instead of
                    // -17.
                    byte[] fvIDScoreStr = new byte[256];
                    ret = identifyFingerVein(fvTemplate, fvIDScoreStr, 1);
                    if (ret == ERR_OK) {
                        String _fvIDScoreStr = new String(fvIDScoreStr);
                        _fvIDScoreStr = _fvIDScoreStr.trim();
                        _fvIDScoreStr = _fvIDScoreStr.replace("\t", "\n");
                        String[] _fvIdOrScore = _fvIDScoreStr.split("\n");
                        id[0] = _fvIdOrScore[0];
                        fvScore = Integer.valueOf(_fvIdOrScore[1]);
                        score[0] = fvScore;
                        ret = ERR_OK;
                    }
                }
            } else {
                id[0] = _fpIDs[0];
                score[0] = fpScores[0];
                ret = ERR_OK;
            }
        } else {
            // With no fingerprint candidate, vein-only identification decides, and any failure
            // becomes -17.
            byte[] fvIDScoreStr = new byte[256];
            ret = identifyFingerVein(fvTemplate, fvIDScoreStr, 1);
            if (ret == ERR_OK) {
                String _fvIDScoreStr = new String(fvIDScoreStr);
                _fvIDScoreStr = _fvIDScoreStr.trim();
                _fvIDScoreStr = _fvIDScoreStr.replace("\t", "\n");
                String[] _fvIdOrScore = _fvIDScoreStr.split("\n");
                id[0] = _fvIdOrScore[0];
                fvScore = Integer.valueOf(_fvIdOrScore[1]);
                score[0] = fvScore;
                ret = ERR_OK;
            } else {
                ret = -17;
            }
        }

        return ret;
    }

    /*
     * Every fingerprint candidate must be confirmed by finger vein,
     * falling back to finger vein identification.
     */
    public static int fakeHybridIdentify(byte[] fpTemplate, String fvTemplate,
                                         String[] id, int[] score) {
        if (!bInited)
            return ERR_NOT_INIT;

        if (null == fpTemplate || null == fvTemplate)
            return ERR_INVALID_PARAM;

        int fpScores[] = new int[MAX_MATCH_FP_COUNT];
        String[] _fpIDs = new String[MAX_MATCH_FP_COUNT];

        String _idScoreStr = null;
        int ret = -17;
        int count = 0;
        int fvScore = 0;

        byte[] idScoreStr = new byte[256];
        count = FingerprintService.identify(fpTemplate, idScoreStr, 35, 10);
        // Unlike normalHybridIdentify, a fingerprint score never suffices alone: every candidate
        // goes through vein verification, and the vein score must exceed 55 strictly.
        if (count > 0) {
            boolean bVerifyFVSucc = false;
            _idScoreStr = new String(idScoreStr);
            _idScoreStr = _idScoreStr.trim();
            _idScoreStr = _idScoreStr.replace("\t", "\n");
            String[] _fpIdOrScore = _idScoreStr.split("\n");
            for (int i = 0; i < count; i++) {
                _fpIDs[i] = _fpIdOrScore[2 * i];
                fpScores[i] = Integer.valueOf(_fpIdOrScore[2 * i + 1]);
            }
            for (int i = 0; i < count; i++) {
                String fvID = _fpIDs[i];
                fvScore = verifyFingerVeinByID(fvID, fvTemplate);
                if (fvScore > 55) {
                    id[0] = fvID;
                    score[0] = fvScore;
                    bVerifyFVSucc = true;
                    break;
                }
            }
            if (bVerifyFVSucc) {
                ret = ERR_OK;
            } else {
                // Same fallback as normalHybridIdentify; on failure ret keeps identifyFingerVein's
                // code.
                byte[] fvIDScoreStr = new byte[256];
                ret = identifyFingerVein(fvTemplate, fvIDScoreStr, 1);
                if (ret == ERR_OK) {
                    String _fvIDScoreStr = new String(fvIDScoreStr);
                    _fvIDScoreStr = _fvIDScoreStr.trim();
                    _fvIDScoreStr = _fvIDScoreStr.replace("\t", "\n");
                    String[] _fvIdOrScore = _fvIDScoreStr.split("\n");
                    id[0] = _fvIdOrScore[0];
                    fvScore = Integer.valueOf(_fvIdOrScore[1]);
                    score[0] = fvScore;
                    ret = ERR_OK;
                }
            }
        } else {
            byte[] fvIDScoreStr = new byte[256];
            // With no fingerprint candidate, the vein-only result is used, or -17 on failure.
            ret = identifyFingerVein(fvTemplate, fvIDScoreStr, 1);
            if (ret == ERR_OK) {
                String _fvIDScoreStr = new String(fvIDScoreStr);
                _fvIDScoreStr = _fvIDScoreStr.trim();
                _fvIDScoreStr = _fvIDScoreStr.replace("\t", "\n");
                String[] _fvIdOrScore = _fvIDScoreStr.split("\n");
                id[0] = _fvIdOrScore[0];
                fvScore = Integer.valueOf(_fvIdOrScore[1]);
                score[0] = fvScore;
                ret = ERR_OK;
            } else {
                ret = -17;
            }
        }

        return ret;
    }

    /*
     * Succeeds only when a fingerprint candidate is also matched by finger vein.
     */
    public static int securityHybridIdentify(byte[] fpTemplate, String fvTemplate,
                                             String[] id, int[] score) {
        if (!bInited)
            return ERR_NOT_INIT;

        if (null == fpTemplate || null == fvTemplate)
            return ERR_INVALID_PARAM;

        String _idScoreStr = null;
        String[] _idOrScore = new String[MAX_MATCH_FP_COUNT];
        int ret = -17;
        int count = 0;

        int fvScore = 0;
        String _fvID = null;

        byte[] idScoreStr = new byte[256];
        count = FingerprintService.identify(fpTemplate, idScoreStr, 35, 10);
        // Only fingerprint candidates are considered, and the first whose vein score exceeds 55 is
        // returned. There is no vein-only fallback, so an empty candidate list or no confirmation
        // returns -17 and leaves id and score untouched.
        if (count > 0) {
            boolean bVerifyFVSucc = false;
            _idScoreStr = new String(idScoreStr);
            _idScoreStr = _idScoreStr.trim();
            _idScoreStr = _idScoreStr.replace("\t", "\n");
            _idOrScore = _idScoreStr.split("\n");
            // Only the id tokens at even positions are read; the fingerprint scores are ignored.
            for (int i = 0; i < count; i++) {
                _fvID = _idOrScore[2 * i];
                fvScore = verifyFingerVeinByID(_fvID, fvTemplate);
                if (fvScore > 55) {
                    id[0] = _fvID;
                    score[0] = fvScore;
                    bVerifyFVSucc = true;
                    break;
                }
            }
            if (bVerifyFVSucc) {
                ret = ERR_OK;
            }
            return ret;
        }

        return ret;
    }

}
