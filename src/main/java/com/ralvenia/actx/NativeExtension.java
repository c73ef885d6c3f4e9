package com.ralvenia.actx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Static methods here are called from Unity and act on UnityPlayer.currentActivity, so they need
 * an activity to be current.
 */
public class NativeExtension extends UnityPlayerActivity {
    protected PowerManager.WakeLock wl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mantém a tela ligada (escurecida) enquanto a Activity está em primeiro plano.
        int wake_lock_flag = PowerManager.SCREEN_DIM_WAKE_LOCK;
        Log.i("Unity", "Setting wake lock to " + Integer.toString(wake_lock_flag));
        PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wl = mgr.newWakeLock(
                wake_lock_flag,
                "ActxNativeExtension"
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each release here pairs with the acquire in onResume, so the lock is held only while the
        // activity is in the foreground.
        wl.release();
    }
    @Override
    protected void onResume() {
        super.onResume();
        wl.acquire();
    }

    // Mostra um alerta nativo com botões de sim e não.
    public static void AlertDialog(String title, String message, String yesname, String noname, final Runnable yes, final Runnable no) {
        // Scripts call this on the engine thread; the dialog is built and shown on the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                builder.setTitle(title);
                builder.setMessage(message);
                // Back presses and outside taps do not dismiss this dialog, so it closes through
                // one of the two buttons.
                builder.setCancelable(false);
                builder.setPositiveButton(
                        yesname,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                yes.run();

                                dialog.cancel();
                            }
                        });

                builder.setNegativeButton(
                        noname,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                no.run();

                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
                Log.e("Unity", "Show Alert Dialog: "+yesname+" "+noname+" "+message);
            }
        });
    }

    // Retorna o canal seguido do UDID persistido do aparelho
    public static String DeviceUDID(String channel) {
        return DeviceId.GetDeviceId(channel, UnityPlayer.currentActivity);
    }

    // Pega o IMEI do Aparelho, ou null sem permissão
    public static String IMEI() {
        return DeviceId.GetImei(UnityPlayer.currentActivity);
    }

    // Copia o texto no input para o Clipboard do Sistema
    public static void CopyToSystem(String text) {
        TUtils.CopyToSystem(UnityPlayer.currentActivity, text);
    }

    // Encerra o processo do jogo
    public static void ForceQuit() {
        System.exit(0);
    }

    // Verifica o OBB via ObbCheck.checkMd5
    public static boolean IsExistObb() {
        return ObbCheck.checkMd5(UnityPlayer.currentActivity);
    }

    public static void RestartApplication() {
        Log.d("ACTX", "RESTARTAPP");
        Activity app = UnityPlayer.currentActivity;
        PackageManager pm = app.getPackageManager();
        Intent mStartActivity = pm.getLaunchIntentForPackage(app.getPackageName());
        ComponentName componentName = mStartActivity.getComponent();
        // makeRestartActivityTask clears the task and starts its root activity fresh. The exit
        // that follows ends the current process, so the restarted activity comes up in a new
        // process.
        mStartActivity = Intent.makeRestartActivityTask(componentName);

        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        app.startActivity(mStartActivity);
        System.exit(0);
    }
}
