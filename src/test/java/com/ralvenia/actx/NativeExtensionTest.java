/*
 * Robolectric tests of NativeExtension's static API, each starting from the state the game would
 * have. Permissions are granted, external storage is mounted and registered, an IMEI is set, and
 * only then is the activity launched through setup. Tests withdraw permissions or delete stores
 * themselves to reach the fallback and failure paths. Process exits are caught by a temporary
 * SecurityManager that records the status and throws, so ForceQuit and RestartApplication can be
 * checked without ending the JVM. write and PERMISSIONS are shared with Example.
 */
package com.ralvenia.actx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class NativeExtensionTest {
    /**
     * Example grants this same set.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String IMEI = "356938035643809";

    private Context app;
    private ActivityController<NativeExtension> controller;

    @Before
    public void startAsTheGameDoes() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        // Set before launch: the UDID ends in this value, and IMEI() returns it while
        // READ_PHONE_STATE is granted.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        controller = Robolectric.buildActivity(NativeExtension.class).setup();
    }

    @Test
    public void wakeLockIsHeldOnlyInTheForeground() {
        // setup resumes the activity, so the lock is held; pausing must release it.
        assertTrue(controller.get().wl.isHeld());
        controller.pause();
        assertFalse(controller.get().wl.isHeld());
    }

    @Test
    public void alertDialogClosesOnlyThroughItsButtons() throws Exception {
        final StringBuilder ran = new StringBuilder();
        NativeExtension.AlertDialog("Title", "Message", "Yes", "No", () -> ran.append("yes"), () -> ran.append("no"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Back does not dismiss the dialog, so only a button can close it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper; idling runs it before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("yes", ran.toString());
        assertFalse(dialog.isShowing());

        // Called from a thread other than the main one: the dialog shows only once the main looper
        // is idled, proving the call still works off the UI thread.
        Thread engine = new Thread(() -> NativeExtension.AlertDialog("Title", "Message", "Yes", "No",
                () -> ran.append("yes"), () -> ran.append("no")));
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // ran accumulates across both dialogs, yes from the first and no from the second.
        assertEquals("yesno", ran.toString());
    }

    @Test
    public void deviceUdidKeepsOneIdInBothStores() throws Exception {
        String udid = NativeExtension.DeviceUDID("cn");
        assertTrue(udid, udid.matches("cn_[0-9a-f]{32}_" + IMEI));
        // Drops "cn_"; the rest, the hex digits and the IMEI suffix, must be the same under any
        // prefix.
        String id = udid.substring(3);
        assertEquals("other_" + id, NativeExtension.DeviceUDID("other"));

        // With preferences cleared, the id must come back from the external file and be written
        // back to preferences.
        app.getSharedPreferences("actx_share", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("cn_" + id, NativeExtension.DeviceUDID("cn"));
        assertEquals(id, app.getSharedPreferences("actx_share", Context.MODE_PRIVATE).getString("ShareUdid", null));

        // With the file deleted, the id must come back from preferences and the file must be
        // rewritten.
        new File(Environment.getExternalStorageDirectory(), "RalveNia/actx/udid.actx").delete();
        assertEquals("cn_" + id, NativeExtension.DeviceUDID("cn"));
        assertEquals(id, DeviceId.ReadFile("udid.actx", "RalveNia/actx"));

        // Preferences are cleared and a plain file replaces the shared_prefs folder, so they
        // cannot be saved; the id must still come from the external file rewritten above.
        app.getSharedPreferences("actx_share", Context.MODE_PRIVATE).edit().clear().commit();
        File prefs = new File(app.getDataDir(), "shared_prefs");
        for (File file : prefs.listFiles()) file.delete();
        prefs.delete();
        prefs.createNewFile();
        assertEquals("cn_" + id, NativeExtension.DeviceUDID("cn"));
    }

    @Test
    public void deviceUdidWithoutPermissionsEndsInNull() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        // Without permissions the IMEI part becomes the text null, while the 32 hex digits are
        // still produced.
        assertTrue(NativeExtension.DeviceUDID("cn").matches("cn_[0-9a-f]{32}_null"));
    }

    @Test
    public void imeiNeedsReadPhoneState() {
        assertEquals(IMEI, NativeExtension.IMEI());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertNull(NativeExtension.IMEI());
    }

    @Test
    public void copyToSystemSetsThePrimaryClip() {
        NativeExtension.CopyToSystem("first");
        NativeExtension.CopyToSystem("second");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("second", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void isExistObbNeedsTheObbToMatchItsDigest() throws Exception {
        assertFalse(NativeExtension.IsExistObb());
        File dir = controller.get().getObbDir();
        dir.mkdirs();
        File obb = new File(dir, "main.1.com.ralvenia.actx.obb");
        write(obb, "abc");
        assertFalse(NativeExtension.IsExistObb());
        // An uppercase digest followed by the name checks that case is ignored and the trailing
        // name skipped; before this file existed the answer was false.
        write(new File(dir, obb.getName() + ".md5"), "900150983CD24FB0D6963F7D28E17F72  " + obb.getName() + "\n");
        assertTrue(NativeExtension.IsExistObb());
        // Same length with one byte changed: the stored digest no longer matches.
        write(obb, "abd");
        assertFalse(NativeExtension.IsExistObb());
    }

    @Test
    public void forceQuitExitsWithZero() {
        assertEquals(0, exitStatusOf(NativeExtension::ForceQuit));
    }

    @Test
    public void restartApplicationRelaunchesInAClearedTask() {
        // The relaunch must be started before the exit, because the shadow records it as the next
        // started activity.
        assertEquals(0, exitStatusOf(NativeExtension::RestartApplication));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(NativeExtension.class.getName(), next.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        // Masking to the two flags keeps any other flags on the intent from failing the check.
        assertEquals(flags, next.getFlags() & flags);
    }

    private static int exitStatusOf(Runnable call) {
        // Stays -1 if the call returns without exiting, and fail then reports it.
        final int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other check is allowed, including putting the previous manager back in
            // finally.
            @Override
            public void checkPermission(Permission perm) {}

            @Override
            public void checkExit(int code) {
                // Recording the code and then throwing stops the exit, and the exception unwinds
                // out of call.run.
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            call.run();
            fail("no exit");
        } catch (SecurityException expected) {
        } finally {
            // Restored in every case so later tests run under the usual manager.
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    /**
     * Writes UTF-8 bytes and replaces any earlier content; the tests and Example use it to build
     * OBB and digest fixtures.
     */
    static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
