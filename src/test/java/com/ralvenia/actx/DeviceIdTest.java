/*
 * Robolectric tests for DeviceId, run after launching NativeExtension, so the helpers get the
 * activity as the game would hand it to them. They check that the MAC address is gated on
 * ACCESS_WIFI_STATE, and that the device-info digest is 32 hex digits, repeatable and tied to
 * ANDROID_ID. They also check that the external-storage helpers create folders and files, and that
 * a later write fully replaces an earlier one.
 */
package com.ralvenia.actx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    private Context context;

    @Before
    public void startAsTheGameDoes() {
        // Storage is mounted before launch so that the storage test below finds an SD card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(NativeExtension.class).setup();
        // Read after setup, once the launch has stored the activity there.
        context = UnityPlayer.currentActivity;
    }

    @Test
    public void macAddressNeedsAccessWifiState() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("0c:1d:af:00:11:22");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // This class grants no permissions in setup, so the address stays hidden until the grant
        // below.
        assertNull(DeviceId.GetMacAddress(context));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        assertEquals("0c:1d:af:00:11:22", DeviceId.GetMacAddress(context));
    }

    @Test
    public void deviceInfoFollowsAndroidId() throws Exception {
        assertEquals("0000000018e6137ac2caab16074784a6", TUtils.EncoderByMd5("jk8ssl"));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String info = DeviceId.getDeviceInfo(context);
        // Passing info as the message shows the actual value if the pattern fails.
        assertTrue(info, info.matches("[0-9a-f]{32}"));
        // The same ANDROID_ID must give the same digest, and a different one must change it.
        assertEquals(info, DeviceId.getDeviceInfo(context));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1f2e3d4c5b6a7980");
        assertNotEquals(info, DeviceId.getDeviceInfo(context));
    }

    @Test
    public void externalStorageFilesAreCreatedWrittenAndRead() throws Exception {
        assertTrue(DeviceId.isSdCardExist());
        assertFalse(DeviceId.isDirExist("a/b"));
        // Reading from a folder that does not exist gives null rather than throwing.
        assertNull(DeviceId.ReadFile("f.txt", "a/b"));
        DeviceId.createDirOnSDCard("a/b");
        assertTrue(DeviceId.isDirExist("a/b"));
        assertFalse(DeviceId.isFileExist("f.txt", "a/b"));
        DeviceId.createFileOnSDCard("f.txt", "a/b");
        assertTrue(DeviceId.isFileExist("f.txt", "a/b"));
        DeviceId.writeData2SDCard("f.txt", "a/b", "first and longer");
        // The shorter second text leaves no tail of the first, so each write truncates the file.
        DeviceId.writeData2SDCard("f.txt", "a/b", "second");
        assertEquals("second", DeviceId.ReadFile("f.txt", "a/b"));
    }
}
