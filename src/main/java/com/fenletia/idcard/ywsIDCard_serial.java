/*
 * Drives an ID card reader on a serial port: open() asks the factory for a reader on /dev/ttyS3 at
 * 115200 baud, opens it and starts a background polling thread. Each pass of that thread reads a
 * short card serial number and reports it through onIDCardMsg, then searches for and selects an ID
 * card, reads its fields into a ywscardinfo and passes it to onIDCardInfo. Unless registered with
 * pro_only, the thread then blocks until ywsIDCard_serial_notify() is called. close() wakes a
 * waiting thread, stops the loop, then closes and destroys the reader. The reader, flags and
 * callback are shared between the caller's thread and the polling thread.
 */
package com.fenletia.idcard;

import android.content.Context;
import android.util.Log;

import com.quanetia.android.IDReader.IDPhotoHelper;
import com.quanetia.android.IDReader.WLTService;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.idcard.IDCardReader;
import com.quanetia.android.biometric.module.idcard.IDCardReaderFactory;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.module.idcard.meta.IDPRPCardInfo;

import java.util.HashMap;
import java.util.Map;

public class ywsIDCard_serial {
    private final String TAG = "ywsIDCardserial";
    private IDCardReader idCardReader = null;

    /**
     * Set only after idCardReader.open succeeds; start, the SAM id, version and serial number
     * reads all return early while it is false.
     */
    private boolean bopen = false;
    /**
     * Volatile because the polling thread tests it on every pass while stop() clears it from
     * another thread; the loop ends only after its current pass finishes.
     */
    private volatile boolean bstart = false;
    /**
     * Guarded by this: cleared before each onIDCardInfo and set by ywsIDCard_serial_notify, so the
     * waiting thread can tell a real notify from a spurious wakeup.
     */
    private boolean notified = false;

    private final String idSerialName = "/dev/ttyS3";
    private final int idBaudrate = 115200;
    Thread cardth = null;
    Context cardcontext = null;
    IDCardCallBack  callback = null;
    /**
     * When true, the polling thread continues straight to its next pass after delivering card info
     * instead of waiting for a notify.
     */
    boolean        proconly = false;
    /**
     * Message type sent with the hex serial number string found in each polling pass.
     */
    public static final int YWS_IDCARD_NO   =   0x00;

    /**
     * Both methods are invoked on the polling thread, so implementations must hand work to the UI
     * thread themselves.
     */
    public interface IDCardCallBack{
        public void onIDCardMsg(int msgType,String msg);
        public void onIDCardInfo(ywscardinfo cardInfo);
    }
    public void registercallback(IDCardCallBack newcallback,boolean pro_only)
    {
        proconly = pro_only;
        callback = newcallback;
    }
    private void proccardmsg(int type,String msg)
    {
        if(null == callback){ return ; }
        callback.onIDCardMsg(type,msg);
    }
    private void proccardinfo(ywscardinfo cardInfo)
    {
        if(null == callback){ return ;}
        synchronized (this) {
            // Cleared before the callback rather than after it, otherwise a notify made inside
            // onIDCardInfo would be wiped out and the thread would wait for a second one.
            notified = false;
        }
        callback.onIDCardInfo(cardInfo);
        if(proconly == false) {
            try {
                // block the reading thread until ywsIDCard_serial_notify() is called, also when
                // the callback called it already
                synchronized (this) {
                    // The loop re-checks the flag, so a spurious wakeup does not release the
                    // thread early.
                    while (!notified) {
                        wait();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt abandons the wait and the polling loop simply carries on with its
                // next pass.
                e.printStackTrace();
            }
        }
    }
    public ywsIDCard_serial(Context context)
    {
        // Keeping the application context means the reader never holds on to a short-lived
        // Activity passed in by the caller.
        cardcontext = context.getApplicationContext();
    }

    public boolean ywsIDCard_serial_open()
    {
        Log.i(TAG,"ywsIDCard_serial_open");
        // A repeated call returns true without creating a second reader.
        if(bopen == true){  return true; }

        // print the log
        LogHelper.setLevel(Log.ASSERT);

        Map idrparams = new HashMap();
        idrparams.put("param.key.serialname", idSerialName);
        idrparams.put("param.key.baudrate",idBaudrate);

        idCardReader = IDCardReaderFactory.createIDCardReader(cardcontext, TransportType.SERIALPORT, idrparams);
        if(null == idCardReader){
            return false;
        }
        try {
            idCardReader.open(0);
            bopen = true;
        } catch (IDCardReaderException e) {
            LogHelper.d("连接设备失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage()+"\n 内部错误码="+e.getInternalErrorCode());
        }
        // If open(0) threw, bopen is still false and start does nothing, yet this method still
        // returns true because the factory produced a reader.
        ywsIDCard_serial_start();
        return true;
    }
    /**
     * Stops the polling thread first. The reader is destroyed even when close() throws; a second
     * call finds bopen false and a null reader and only logs.
     */
    public boolean ywsIDCard_serial_close()
    {
        Log.i(TAG,"ywsIDCard_serial_close");
        // The polling thread may be blocked in proccardinfo's wait; waking it first lets it reach
        // the loop test and finish within stop's join.
        ywsIDCard_serial_notify();
        ywsIDCard_serial_stop();
        try{
            if(bopen == true) {
                idCardReader.close(0);
                bopen = false;
            }
        } catch (IDCardReaderException e) {
            LogHelper.d("关闭设备失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage()+"\n 内部错误码="+e.getInternalErrorCode());
        }
        if (null != idCardReader) {
            IDCardReaderFactory.destroy(idCardReader);
            idCardReader = null;
        }

        return true;
    }
    /**
     * Returns false only when getStatus or reset throws; a false status followed by a successful
     * reset still returns true.
     */
    private boolean card_status()
    {
        boolean bOK = true;
        boolean bstatus = false;
        try {
            bstatus = idCardReader.getStatus(0);
        } catch (IDCardReaderException e) {
            bOK  = false;
            e.printStackTrace();
        }
        if(bstatus ==false)
        {
            try {
                // 重启
                idCardReader.reset(0);
            } catch (IDCardReaderException e) {
                bOK  = false;
                e.printStackTrace();
            }
        }
        return bOK;

    }
    public void ywsIDCard_serial_start()
    {
        if(bopen == false){ return ; }

        if(bstart == true) {
            return;
        }
        Log.i(TAG,"ywsIDCard_serial_start");
        bstart = true;
        cardth = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass runs in a fixed order: serial number probe, 100 ms pause, card search
                // and select, then the full read.
                while(bstart == true)
                {
                    String cardno = getothercardno();
                    // getothercardno returns an empty string when no card answered, the reader is
                    // closed or the call threw, so nothing is reported.
                    if(cardno.length() > 0)
                    {
                        proccardmsg(YWS_IDCARD_NO,cardno);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    boolean bOk = Authenticate();
                    if(false != bOk)
                    {
                        ywscardinfo cardInfo = getIDcard_info();
                        if(cardInfo != null)
                        {
                            proccardinfo(cardInfo);
                        }
                    }

                }
            }
        });
        cardth.start();
    }
    public void ywsIDCard_serial_stop()
    {
        Log.i(TAG,"ywsIDCard_serial_stop");
        bstart = false;
        try {
            if(cardth != null) {
                // Waits at most 2 seconds; if the thread is still inside a reader call or a wait,
                // stop returns anyway and the reference is dropped.
                cardth.join(2000);
            }
            cardth = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    /**
     * Safe to call from inside onIDCardInfo or from any other thread; notify wakes the single
     * polling thread waiting on this object.
     */
    public void ywsIDCard_serial_notify()
    {
        synchronized (this) {
            notified = true;
            this.notify();
        }
    }
    public String ywsIDCard_serial_getsamid()
    {
        Log.i(TAG,"ywsIDCard_serial_getsamid");
        String id = "";
        try {
            // Inside the try, so both the closed case and a thrown exception yield an empty
            // string.
            if(bopen == false){ return ""; }
            id = idCardReader.getSAMID(0);
        } catch (IDCardReaderException e) {
            LogHelper.d("获取SAM模块失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage()+"\n 内部错误码="+e.getInternalErrorCode());
        }

        return id;
    }


    /**
     * True only when findCard and selectCard both complete without an exception; no card present,
     * like any other failure, gives false.
     */
    private boolean Authenticate() {
        boolean isAuthenticated = false;


        try {
            idCardReader.findCard(0);

            idCardReader.selectCard(0);
            Log.i(TAG,"findcard now！");
            isAuthenticated = true;

        } catch (IDCardReaderException e) {
            e.printStackTrace();


        }

        return  isAuthenticated;
    }


    private ywscardinfo getIDcard_info()
    {
        IDPRPCardInfo idprpCardInfo = null;
        IDCardInfo idCardInfo = null;
        int cardtype = 1;
        ywscardinfo cardInfo =  null;

        try {
            // The returned type chooses the mapping below: 1 resident ID card, 2 foreigner's
            // permanent residence card, 3 residence permit.
            cardtype = idCardReader.readCardEx(0, 1);
            // Any other type returns null, so the polling loop delivers nothing for this pass.
            if (cardtype != 1 && cardtype != 2 && cardtype != 3) {
                Log.i(TAG,"other types card!");
                return null;
            }
            cardInfo = new ywscardinfo();
            if (cardtype == 1) {
                idCardInfo = idCardReader.getLastIDCardInfo();

                cardInfo.m_Name = idCardInfo.getName();
                cardInfo.m_Sex = idCardInfo.getSex();
                cardInfo.m_Addr = idCardInfo.getAddress();
                cardInfo.m_Birth = idCardInfo.getBirth();
                cardInfo.m_Depart = idCardInfo.getDepart();
                cardInfo.m_ID = idCardInfo.getId();
                cardInfo.m_Nation= idCardInfo.getNation();
                cardInfo.m_ValidTime = idCardInfo.getValidityTime();

                // Only getFplength bytes are copied, so m_FP is exactly as long as the fingerprint
                // data the card reports.
                if (idCardInfo.getFplength() > 0) {
                    Log.i(TAG,"has finger feature");
                    cardInfo.m_FP = new byte[idCardInfo.getFplength()];
                    System.arraycopy(idCardInfo.getFpdata(),0,cardInfo.m_FP,0,idCardInfo.getFplength());
                }

                if (idCardInfo.getPhotolength() > 0) {
                    byte[] buf = new byte[WLTService.imgLength];
                    // wlt2Bmp fills buf from the card's photo bytes; only a return of 1 leads to a
                    // Bitmap, otherwise m_Photo stays null.
                    if (1 == WLTService.wlt2Bmp(idCardInfo.getPhoto(), buf)) {
                        cardInfo.m_Photo = IDPhotoHelper.Bgr2Bitmap(buf);
                    }
                }
            } else if (cardtype == 2) {
                idprpCardInfo = idCardReader.getLastPRPIDCardInfo();
                Log.i(TAG,"外国人永居证");
                cardInfo.m_Name = idprpCardInfo.getCnName();
                // Falls back to the English name when the Chinese name is null or empty.
                if (cardInfo.m_Name == null || cardInfo.m_Name.isEmpty()) {
                    cardInfo.m_Name = idprpCardInfo.getEnName();
                }
                cardInfo.m_Nation = "" + idprpCardInfo.getCountry() + "/" + idprpCardInfo.getCountryCode();
                // String concatenation turns a null from the reader into the text "null" rather
                // than leaving the field null.
                cardInfo.m_Birth = "" + idprpCardInfo.getBirth();
                cardInfo.m_ID = "" + idprpCardInfo.getId();
                cardInfo.m_ValidTime = "" + idprpCardInfo.getValidityTime();

                if (idprpCardInfo.getPhotolength() > 0) {
                    byte[] buf = new byte[WLTService.imgLength];
                    if (1 == WLTService.wlt2Bmp(idprpCardInfo.getPhoto(), buf)) {
                        cardInfo.m_Photo = IDPhotoHelper.Bgr2Bitmap(buf);
                    }
                }
            } else {
                Log.i(TAG,"港澳台居住证");
                final IDCardInfo idCardInfo2 = idCardReader.getLastIDCardInfo();

                cardInfo.m_Name = idCardInfo2.getName();
                cardInfo.m_Sex = idCardInfo2.getSex();
                cardInfo.m_Birth = idCardInfo2.getBirth();
                cardInfo.m_Addr = idCardInfo2.getAddress();
                cardInfo.m_ID = idCardInfo2.getId();
                cardInfo.m_ValidTime = idCardInfo2.getValidityTime();
                cardInfo.m_Depart = idCardInfo2.getDepart();
                idCardInfo2.getPassNum();
                idCardInfo2.getVisaTimes();
                if (idCardInfo2.getPhotolength() > 0) {
                    byte[] buf = new byte[WLTService.imgLength];
                    if (1 == WLTService.wlt2Bmp(idCardInfo2.getPhoto(), buf)) {
                        cardInfo.m_Photo = IDPhotoHelper.Bgr2Bitmap(buf);
                    }
                }
            }


        }catch (IDCardReaderException e) {
            // An exception thrown after cardInfo was created returns that partly filled object,
            // not null, so the callback still receives it.
            LogHelper.d("读卡失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage()+"\n 内部错误码="+e.getInternalErrorCode());
        }
        return  cardInfo;
    }
    public String ywsIDCard_serial_getcardversion()
    {
        String smVersion = "";
        try{
            if(bopen == false){ return smVersion; }
            // new String(b) decodes all 32 bytes with the platform default charset, so unused
            // trailing zero bytes stay in the result.
            byte[] b = new byte[32];
            boolean bresult = idCardReader.Get_VersionNum(0,b);
            if(bresult ==true)
            {
                smVersion =  new String(b);
            }
            else
            {
                smVersion = "";
            }
        }
        catch (IDCardReaderException e)
        {
            LogHelper.d("读版本号失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage()+"\n 内部错误码="+e.getInternalErrorCode());

        }
        return  smVersion;
    }

    //other card data read
    private String getothercardno()
    {
        boolean isok= false;
        String idString = "";
        try{
            if(bopen == false){ return idString; }
            byte[] cardSn = new byte[1024];
            // On success only the first 4 bytes of the 1024-byte buffer are kept, giving an
            // 8-character hex string.
            isok = idCardReader.MF_GET_SNR(0,(byte) 0x26, (byte) 0x00, cardSn);
            if(isok) {
                byte[] idbyte = new byte[4];
                System.arraycopy(cardSn, 0, idbyte, 0, 4);
                idString = ToolUtils.bytesToHexString(idbyte);
            }
        } catch (IDCardReaderException e) {
            LogHelper.d("寻卡操作失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage()+"\n 内部错误码="+e.getInternalErrorCode());
        }
       return idString;
    }
    private String getcardno()
    {
        boolean   isok= false;
        String idString = "";
        try{
        if(bopen == false){ return idString; }
        byte[] cardSn = new byte[1024];

        // On success the first 8 bytes are kept, giving a 16-character hex string; a failure or
        // exception returns an empty string.
        isok = idCardReader.MF_GET_NIDCardNum(0,(byte) 0x52, (byte) 0x01, cardSn);
        if(isok) {
            byte[] idbyte = new byte[8];
            System.arraycopy(cardSn, 0, idbyte, 0, 8);
            idString = ToolUtils.bytesToHexString(idbyte);
        }


        } catch (IDCardReaderException e) {
            LogHelper.d("获取物理卡号失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage()+"\n 内部错误码="+e.getInternalErrorCode());
        }
        return idString;
    }
}
