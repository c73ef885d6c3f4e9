/*
 * All fixtures are set before the launch, because the launch and the later calls read them:
 * permissions, mounted storage, ANDROID_ID and IMEI. The OBB section prints false with no files,
 * then writes a matching pair and prints again. The dialog section presses the positive button and
 * drains the main looper, so the chosen Runnable's output and the closed state are printed last.
 */
package com.ralvenia.actx;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

/**
 * The start: it does Unity's part, which can't run here. It launches NativeExtension as Android
 * starts the launcher activity, grants the manifest's permissions and mounts external storage as
 * the phone would, then makes the calls that the game's scripts make and prints what each gives.
 * ForceQuit and RestartApplication are left out: they end the JVM.
 * Run: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NativeExtensionTest.PERMISSIONS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering the storage path as an external directory gives the shadow a place for the
        // files under RalveNia/actx read below.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Set before launch so that IMEI() and the last part of the UDID return this number.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        Robolectric.buildActivity(NativeExtension.class).setup();
        // The launch is expected to take a wake lock; this prints whether the latest one is held.
        System.out.println("wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld());
        System.out.println("DeviceUDID(\"cn\"): " + NativeExtension.DeviceUDID("cn"));
        // The file holds the UDID without its "cn_" prefix, so this line should repeat that part.
        System.out.println("udid.actx on external storage: " + DeviceId.ReadFile("udid.actx", "RalveNia/actx"));
        System.out.println("IMEI(): " + NativeExtension.IMEI());
        System.out.println("GetMacAddress: " + DeviceId.GetMacAddress(app));
        System.out.println("getDeviceInfo: " + DeviceId.getDeviceInfo(app));

        NativeExtension.CopyToSystem("copied by actx");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());

        System.out.println("IsExistObb() with no OBB: " + NativeExtension.IsExistObb());
        File obbDir = UnityPlayer.currentActivity.getObbDir();
        obbDir.mkdirs();
        // The name built from version code 1 and package com.ralvenia.actx, the same one
        // NativeExtensionTest uses.
        String obb = "main.1.com.ralvenia.actx.obb";
        NativeExtensionTest.write(new File(obbDir, obb), "abc");
        // The MD5 of the bytes "abc", in md5sum's layout of digest, two spaces and name; only the
        // first token is read.
        NativeExtensionTest.write(new File(obbDir, obb + ".md5"), "900150983cd24fb0d6963f7d28e17f72  " + obb + "\n");
        System.out.println("IsExistObb() with " + obbDir + "/" + obb + " and its .md5: " + NativeExtension.IsExistObb());

        // The two Runnables print which button's action ran.
        NativeExtension.AlertDialog("Sair", "Deseja sair do jogo?", "Sim", "Não",
                () -> System.out.println("yes Runnable ran"), () -> System.out.println("no Runnable ran"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        System.out.println("pressing " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper; idling it runs the yes Runnable and
        // closes the dialog before the last print.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("dialog showing: " + dialog.isShowing());
    }
}
