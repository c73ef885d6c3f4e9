/*
 * Gives the device a lasting identifier kept in two copies, one in app-private SharedPreferences
 * and one in a file under the external storage root, and returns it with a channel prefix.
 * GetDeviceId reads both copies and copies whichever one exists into the store that lacks it. Only
 * when both are empty does it build a new value, from random UUID hex plus the IMEI or MAC, and
 * save it to both. The storage helpers all build paths as the storage root, a relative directory
 * and a file name. getDeviceInfo separately derives an MD5 fingerprint from build fields, Android
 * ID and serial, and GetDeviceId does not call it.
 */
package com.ralvenia.actx;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceId {
    /**
     * Preference file and key that hold the app-private copy of the identifier.
     */
    private static final String ShareName = "actx_share";
    private static final String ShareKey = "ShareUdid";
    private static final String SettingKey = "SettingUdid";

    /**
     * Relative directory and file name under the external storage root for the second copy of the
     * identifier.
     */
    private static final String SdcardFileDir = "RalveNia/actx";
    private static final String SdcardFileName = "udid.actx";

    private static final String LogKey = "get_udid";

    /**
     * When both copies exist but differ, the preferences value is returned and the file is left as
     * it is. For example, channel "gp" with a stored "abc" returns "gp_abc".
     */
    public static String GetDeviceId(String channel, Context context) {
        String UDID = GetUdidForShare(context);
        String Sdcard = GetUdidForSdcard(context);

        if(TextUtils.isEmpty(UDID) && !TextUtils.isEmpty(Sdcard)) {
            // 只有SDcard中有，同步到Share
            UDID = Sdcard;
            SaveUdidToShare(context, UDID);
        }

        // Reached only when neither copy exists; GeneralNewUdid saves the new value to both stores
        // itself, so nothing more is needed here.
        if(TextUtils.isEmpty(UDID)) {
            UDID = GeneralNewUdid(context);
        } else {
            if(TextUtils.isEmpty(Sdcard)) {
                // 只有Share中有，同步到SDcard
                SaveUdidToSdcard(context, UDID);
            }
        }

        // The channel is added only to the returned string and never stored, so every channel
        // shares one stored identifier.
        Log.v(LogKey, channel+"_"+UDID);
        return channel+"_"+UDID;
    }

    /**
     * The result is 32 hex characters from a random UUID with dashes removed, then "_" and the
     * IMEI, or the MAC when the IMEI is empty. If both are null, string concatenation appends
     * "_null".
     */
    private static String GeneralNewUdid(Context context) {
        String UDID= UUID.randomUUID().toString().replaceAll("-","");
        String IMEI = GetImei(context);
        String mac = GetMacAddress(context);
        if(!TextUtils.isEmpty(IMEI)) {
            UDID += ("_" + IMEI);
        } else {
            UDID += ("_" + mac);
        }
        // Both copies are written so that later calls find the value and skip generation.
        SaveUdidToShare(context, UDID);
        SaveUdidToSdcard(context, UDID);
        return UDID;
    }

    /**
     * Returns null when READ_PHONE_STATE is not granted; the telephony call itself may also return
     * null.
     */
    public static String GetImei(Context context) {
        String m_szImei=null;
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {

            TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
            m_szImei = TelephonyMgr.getDeviceId();
            Log.v(LogKey, "GetDeviceId-->"+m_szImei);
        } else {
            Log.e(LogKey, "no permission android.permission.READ_PHONE_STATE");
        }
        return m_szImei;
    }

    /**
     * Returns null when ACCESS_WIFI_STATE is not granted; otherwise it returns whatever the
     * current connection info reports.
     */
    public static String GetMacAddress(Context context) {
        String m_szLongID = null;
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED) {

            WifiManager mWifi= (WifiManager) context.getSystemService(context.WIFI_SERVICE);
            m_szLongID = mWifi.getConnectionInfo().getMacAddress();
        } else {
            Log.e(LogKey, "no permission android.permission.ACCESS_WIFI_STATE");
        }
        return m_szLongID;
    }

    public static String getDeviceInfo(Context context) {
        // Builds "35" followed by seven digits, each the length of a Build string mod 10. For
        // example, a BOARD of "msm8996" has length 7 and adds the digit 7.
        String m_szDevIDShort = "35" +
                Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10;

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        m_szDevIDShort += androidId;

        // Kept as the fallback when reading Build.SERIAL by reflection throws.
        String serial = "serial";

        try {
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception ignored) {}

        String uuid;
        try{
            // The UUID is built from the hash codes of the device string and the serial, then
            // MD5-hashed; if MD5 is unavailable, the Android ID is used instead.
            uuid = TUtils.EncoderByMd5(new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString());
        }catch (NoSuchAlgorithmException e){
            uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            e.printStackTrace();
        }

        try {
            UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The first result is hashed a second time; an empty string is returned only if this
        // second hashing throws.
        try{
            return TUtils.EncoderByMd5(uuid);
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Any exception while reading preferences gives null, the same as an absent key, so the caller
     * treats it as no stored value.
     */
    private static String GetUdidForShare(Context context) {
        String Uuid = null;
        try{
            SharedPreferences mShare = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE);
            Uuid = mShare.getString(ShareKey, null);
            Log.v(LogKey, "GetUdidForShare-->"+Uuid);
        }catch (Exception e){
            Uuid = null;
        }
        return Uuid;
    }

    private static void   SaveUdidToShare(Context context, String Uuid) {
        try {
            SharedPreferences mShare = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mShare.edit();
            editor.putString(ShareKey, Uuid);
            // commit writes synchronously and returns false on failure. On false, the commit is
            // tried once more; if that fails too, the file copy, when there is one, restores
            // preferences on a later call. Any exception ends the attempt without any output.
            if (!editor.commit()) // 提交修改
            {
               editor.commit();
            }
        }catch (Exception e){
        }
    }

    /**
     * Returns null unless storage is mounted, read permission is granted and the file exists;
     * otherwise it returns the file contents, which ReadFile may itself turn into null.
     */
    private static String GetUdidForSdcard(Context context) {
        String UDID = null;

        if(isSdCardExist() && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // 有sd卡和读权限情况下
            String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
            if(!TextUtils.isEmpty(SDPATH) && isFileExist(SdcardFileName, SdcardFileDir)) {
                Log.v(LogKey, "isFileExist-->"+SDPATH+SdcardFileDir+SdcardFileName);
                UDID = ReadFile(SdcardFileName, SdcardFileDir);
                Log.v(LogKey, "isFileExist-->"+UDID);
                return UDID;
            }
        } else {
            Log.e(LogKey, "no permission android.permission.READ_EXTERNAL_STORAGE");
        }
        Log.v(LogKey, "GetUdidForSdcard-->"+UDID);
        return UDID;
    }

    /**
     * Needs mounted storage and write permission. The directory is created first when it is
     * missing. Either branch then creates the file if absent and overwrites its contents. An
     * IOException from file creation skips the write.
     */
    private static void SaveUdidToSdcard(Context context, String UDID) {
        if(isSdCardExist() && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // 有sd卡和写权限情况下
            String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
            if(!TextUtils.isEmpty(SDPATH)) {
                if(!isDirExist(SdcardFileDir)) {
                    try {
                        createDirOnSDCard(SdcardFileDir);
                        createFileOnSDCard(SdcardFileName, SdcardFileDir);
                        writeData2SDCard(SdcardFileName, SdcardFileDir, UDID);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        createFileOnSDCard(SdcardFileName, SdcardFileDir);
                        writeData2SDCard(SdcardFileName, SdcardFileDir, UDID);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.e(LogKey, "no permission android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }

    public static boolean isSdCardExist() {

        // Only the MEDIA_MOUNTED state counts, which is the read-write mount; read-only media
        // reports false.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sizes the buffer from available() and fills it with one read, then decodes the bytes with
     * the platform default charset. Any exception leaves the result null.
     */
    public static String ReadFile(String fileName, String dir) {
        String Data = null;
        byte[] bytes = null;
        FileInputStream in = null;
        try{
            File myFile = new File(Environment.getExternalStorageDirectory(), dir+File.separator+fileName);
            Log.v(LogKey, myFile.getPath());

            in = new FileInputStream(myFile);
            int length = in.available();
            bytes = new byte[length];
            in.read(bytes);
            Data = new String(bytes);
            Log.v(LogKey, "file udid-->"+Data);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try{
                if(in != null) in.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }

        return Data;
    }

    public static File createDirOnSDCard(String dir) {
        String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dirFile = new File(SDPATH + File.separator
                + dir +File.separator);
        Log.v(LogKey, "createDirOnSDCard-->"+SDPATH + File.separator
                + dir +File.separator);
        // The mkdirs result is not checked; the File is returned whether or not the directory was
        // made.
        dirFile.mkdirs();
        return dirFile;
    }

    public static File createFileOnSDCard(String fileName, String dir) throws IOException {
        String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(SDPATH +File.separator + dir + File.separator + fileName);
        Log.v(LogKey, SDPATH +File.separator + dir + File.separator + fileName);
        // createNewFile does nothing and returns false when the file already exists, so existing
        // contents survive until writeData2SDCard overwrites them.
        file.createNewFile();
        return file;
    }

    public static boolean isFileExist(String fileName, String path) {
        String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(SDPATH + File.separator + path
                + File.separator + fileName);
        // exists() is also true for a directory of that name.
        return file.exists();
    }

    public static boolean isDirExist(String path) {
        String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(SDPATH + File.separator + path + File.separator);
        return file.exists();
    }
    /**
     * FileOutputStream truncates the file, so afterwards it holds exactly the given data, encoded
     * with the same default charset that ReadFile decodes with. Exceptions are logged, and the
     * File object is returned even when the write fails.
     */
    public static File writeData2SDCard(String fileName, String path, String data) {
        File file = null;
        FileOutputStream output = null;
        try {
            String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
            file = new File(SDPATH + File.separator + path + File.separator + fileName);
            Log.v(LogKey, "filename"+SDPATH + File.separator + path + File.separator + fileName);
            output = new FileOutputStream(file);
            output.write(data.getBytes());
            Log.v(LogKey, "writeData2SDCard" + file.getPath());
        } catch (Exception e) {
            Log.v(LogKey, "writeData2SDCard" + e.toString());
            e.printStackTrace();
        } finally {
            try {
                if (output != null) output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }
}
