/*
 * Keeps a foreground service with an ongoing, low-importance notification for as long as the
 * engine reports a current call. onStartCommand stops at once when there is no session; otherwise
 * it posts the notification and starts a one-second poll on the main looper. watchCall re-posts
 * itself until the session is gone or ended, then drops the notification and stops the service.
 * onDestroy cancels any pending poll.
 */
package cn.brimetec.chat.kit.voip;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import cn.brimetec.chat.kit.R;
import cn.wildfirechat.avenginekit.AVEngineKit;

/**
 * Lasts while the current call lasts, with an ongoing notification naming the call.
 */
public class VoipCallService extends Service {
    private static final String CHANNEL_ID = "voip";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable watchCall = this::watchCall;

    public static void start(Context context, boolean showFloatingView) {
        Intent intent = new Intent(context, VoipCallService.class);
        intent.putExtra("showFloatingView", showFloatingView);
        context.startService(intent);
    }

    static String describe(Context context, AVEngineKit.CallSession session) {
        // Fills call_description with the conversation target and the dialed number; the
        // notification and SingleCallActivity both show this text.
        return context.getString(R.string.call_description, session.conversation.target, session.dialedNumber);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AVEngineKit.CallSession session = AVEngineKit.Instance().getCurrentSession();
        if (session == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Notification channels exist only from Android 8 (O); on older releases
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.call_ongoing), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.avatar_def)
                .setContentTitle(getString(R.string.call_ongoing))
                .setContentText(describe(this, session))
                .setOngoing(true)
                .build());
        // Removing the pending poll first keeps repeated start commands from stacking several
        // polls on the handler.
        handler.removeCallbacks(watchCall);
        handler.postDelayed(watchCall, 1000);
        return START_NOT_STICKY;
    }

    private void watchCall() {
        AVEngineKit.CallSession session = AVEngineKit.Instance().getCurrentSession();
        if (session == null || session.isEnded()) {
            // Passing true also removes the notification.
            stopForeground(true);
            stopSelf();
        } else {
            handler.postDelayed(watchCall, 1000);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(watchCall);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
