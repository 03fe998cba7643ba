/*
 * Exposes a serial-port ID card reader to the script side of a Weex-based app. initSDK powers the
 * module, creates the reader and opens it, and it must run before any read, since every read path
 * uses idCardReader and mediaPlayer. A card is read either once through sigleRead or repeatedly by
 * a background MyTask started by cycleReadCard. Both paths find and select the card, read it, and
 * hand the result to readInfo, which plays a sound and fires the global "readInfo" event. close
 * stops polling, releases the reader and cuts power; bopen and the lock on this module keep a poll
 * from reading after close.
 */
package uni.dcloud.io.uniplugin_reader;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.quanetia.android.IDReader.WLTService;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.idcard.IDCardReader;
import com.quanetia.android.biometric.module.idcard.IDCardReaderFactory;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;

import java.util.HashMap;
import java.util.Map;

import uni.dcloud.io.uniplugin_lcprint.R;

//身份证读卡
public class IdModule extends WXModule {
    /**
     * Serial device and baud rate, passed to the reader factory as "param.key.serialname" and
     * "param.key.baudrate".
     */
    private final String idSerialName = "/dev/ttyS2";
    private final int idBaudrate = 115200;

    private IDCardReader idCardReader;
    /**
     * True only between a successful open in initSDK and close; the polling loop runs while it
     * holds.
     */
    private boolean bopen = false;
    private MediaPlayer mediaPlayer;

    @JSMethod(uiThread = false)
    public JSONObject initSDK(){
        Log.e("TAG", "initSDK: ");
        // The result is {"code":"success"} unless some step stores "error", so any exception or a
        // null reader gives an error result.
        JSONObject data = new JSONObject();
        try {
            mediaPlayer = MediaPlayer.create(mWXSDKInstance.getContext(), R.raw.success);


            // Writes "1" to the power control file, then waits 100 ms before the serial port is
            // opened.
            PowerUtil.power_uhf("1");
            Thread.sleep(100);

            LogHelper.setLevel(Log.VERBOSE);
            Map idrparams = new HashMap();
            idrparams.put("param.key.serialname", idSerialName);
            idrparams.put("param.key.baudrate", idBaudrate);
            idCardReader = IDCardReaderFactory.createIDCardReader(mWXSDKInstance.getContext(), TransportType.SERIALPORT, idrparams);

            if (idCardReader != null) {
                idCardReader.open(0);
                bopen = true;
            } else {
                bopen = false;
                data.put("code","error");
            }
        } catch (IDCardReaderException e) {
            LogHelper.d(e.getErrorCode() + "\n" + e.getMessage() + "\n" + e.getInternalErrorCode());
            data.put("code","error");
        } catch (InterruptedException e) {
            LogHelper.d("error" + e.getMessage());
            data.put("code","error");
        }catch (Exception e) {
            LogHelper.d("error" + e.getMessage());
            data.put("code","error");
        }

        if (!data.containsKey("code")) {
            data.put("code","success");
        }
        return data;
    }

    @JSMethod(uiThread = false)
    public void close(){
        try{
            // The polling task is cancelled first; the reader is closed under the lock that a
            // polling pass holds while it reads, so a read in progress ends first. Power is
            // switched off last.
            cancelCycle();
            synchronized (this) {
                bopen = false;
                idCardReader.close(0);
                idCardReader.destroy();
                IDCardReaderFactory.destroy(idCardReader);
            }
            PowerUtil.power_uhf("0");
        }catch (Exception ex){
            Log.e("TAG", "close: " );
        }
    }

    @JSMethod(uiThread = false)
    public void cycleReadCard(){
        // A second call while a task exists does nothing; only after cancelCycle clears myTask
        // does a call start a new task.
        if(myTask==null){
            myTask = new MyTask();
            myTask.execute(0);
        }
    }

    @JSMethod(uiThread = false)
    public void cancelCycle(){
        if(myTask!=null){
            myTask.cancel(true);
            // Clearing myTask also ends the loop, since the loop checks that it is still myTask.
            myTask = null;
        }
    }

    @JSMethod(uiThread = false)
    public void sigleRead(){
        try{
            // Find and select must come before readCard; its boolean result is not checked here.
            Authenticate();
            IDCardInfo idCardInfo = new IDCardInfo();
            boolean ret  = idCardReader.readCard(0, 1,idCardInfo);

            // Card data goes out only when readCard reports success; reader exceptions are only
            // printed.
            if(ret){
                readInfo(idCardInfo,ret);
            }
        }catch (IDCardReaderException ex){
            ex.printStackTrace();
        }
    }

    private MyTask myTask;
    private class MyTask extends AsyncTask<Integer, Integer, Void> {
        /**
         * Written by the background loop and read in onProgressUpdate, so each update sees
         * whatever the latest pass left here.
         */
        IDCardInfo idCardInfo = null;
        boolean ret = false;
        long time = 0;

        @Override
        protected Void doInBackground(Integer... param) {
            // Polls until the reader is closed or this task is cancelled or replaced, pausing 50
            // ms between attempts.
            while(bopen && myTask == this && !isCancelled()){
                try {
                    synchronized (IdModule.this) {
                        // Checked again under the lock because close may have run between the loop
                        // test and taking the lock.
                        if (!bopen) {
                            break;
                        }
                        Authenticate();

                        idCardInfo = new IDCardInfo();
                        ret  = idCardReader.readCard(0, 1,idCardInfo);
                    }

                    // Posts to onProgressUpdate after every pass, including failed reads, which is
                    // where ret decides whether anything is sent.
                    publishProgress(0);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }catch (IDCardReaderException ex){
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.e("Task", "onProgressUpdate: " );
            if(ret){
                readInfo(idCardInfo,ret);
            }
        }
    }

    public void readInfo(IDCardInfo idCardInfo,boolean ret){
        Map<String, Object> params = new HashMap<>();
        params.put("Name", idCardInfo.getName());
        params.put("Sex", idCardInfo.getSex());
        params.put("Address", idCardInfo.getAddress());
        params.put("Birth", idCardInfo.getBirth());
        params.put("Id", idCardInfo.getId());
        params.put("Nation", idCardInfo.getNation());
        params.put("Depart", idCardInfo.getDepart());
        params.put("ValidityTime", idCardInfo.getValidityTime());
        // The photo is decoded into a buffer of WLTService.imgLength bytes and is added only when
        // wlt2Bmp returns 1, so a failed decode leaves "Photo" out.
        if (idCardInfo.getPhotolength() > 0) {
            byte[] buf = new byte[WLTService.imgLength];
            if (1 == WLTService.wlt2Bmp(idCardInfo.getPhoto(), buf)) {
                params.put("Photo", buf);
            }
        }

        // The sound plays before the event fires.
        mediaPlayer.start();
        mWXSDKInstance.fireGlobalEventCallback("readInfo",params);
    }

    //身份证认证
    public boolean Authenticate() {
        try {
            // Any reader exception in either step makes this return false instead of throwing.
            idCardReader.findCard(0);
            idCardReader.selectCard(0);
            return true;
        } catch (IDCardReaderException e) {
            e.printStackTrace();
            return false;
        }
    }
}
