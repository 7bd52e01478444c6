/*
 * Checks a server for a newer app build, offers it in a dialog and, on confirmation, downloads the
 * APK through the system DownloadManager, then opens the package installer when the download
 * completes. Callers go through the singleton. checkUpdateDaily rate-limits with a timestamp kept
 * in private SharedPreferences. checkUpdateManually always queries and reports no update or a
 * failure with a toast. Both reach checkUpdate, which compares the server's version code with the
 * installed one and shows the dialog only when the server's is higher. The singleton keeps the
 * latest download id and its completion receiver, so only one download is watched at a time.
 */
package cn.brimetec.chat.app.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import cn.brimetec.chat.app.AppManager;
import cn.brimetec.chat.app.R;
import cn.brimetec.chat.app.model.AppVersion;
import cn.brimetec.chat.kit.net.ResultCallback;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * 自动检查更新管理器
 * 每 12 小时最多从服务端查询一次。
 */
public class AppUpdateManager {

    private static final String PREFS_NAME = "app_update";
    private static final String KEY_LAST_CHECK_TIME = "last_check_time";
    /**
     * Equals 43,200,000 ms. A check at hour 0 blocks automatic checks until hour 12. With no
     * stored time the default of 0 makes the first call pass.
     */
    private static final long CHECK_INTERVAL = 12 * 60 * 60 * 1000L; // 12 小时

    private static AppUpdateManager instance;

    /**
     * Id of the most recently enqueued download, or -1 until one starts. The completion receiver
     * reads this field when a broadcast arrives, not a copy taken at registration.
     */
    private long downloadId = -1;
    /**
     * Completion receiver currently registered on the application context. It is null before any
     * download and after it has fired.
     */
    private BroadcastReceiver downloadReceiver;

    private AppUpdateManager() {
    }

    /**
     * Synchronized lazy creation keeps concurrent first calls from building two managers, which
     * would split the download state.
     */
    public static synchronized AppUpdateManager getInstance() {
        if (instance == null) {
            instance = new AppUpdateManager();
        }
        return instance;
    }

    /**
     * 从服务端查询最新版本信息
     * @param showNoUpdateToast 无更新时是否提示用户
     */
    private void checkUpdate(final Activity activity, final boolean showNoUpdateToast) {
        AppManager.getInstance().getLatestVersion(new ResultCallback<AppVersion>() {
            @Override
            public void onSuccess(AppVersion appVersion) {
                // The response can arrive after the activity starts closing, and then no dialog or
                // toast is shown.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                int currentVersionCode = getVersionCode(activity);
                // A null response, or a code equal to or lower than the installed one, counts as
                // no update. For example, server 42 against installed 41 opens the dialog, while
                // 41 against 41 does not.
                if (appVersion != null && appVersion.getVersionCode() > currentVersionCode) {
                    showUpdateDialog(activity, appVersion);
                } else {
                    if (showNoUpdateToast) {
                        Toast.makeText(activity, R.string.update_no_new_version, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // Failures stay silent for the automatic daily check.
                if (showNoUpdateToast && activity != null && !activity.isFinishing()) {
                    Toast.makeText(activity, activity.getString(R.string.update_check_failed, errorCode, message), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 使用 DownloadManager 下载 APK，下载完成后自动
     * 安装
     */
    private void downloadApk(final Activity activity, AppVersion appVersion) {
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            Toast.makeText(activity, activity.getString(R.string.update_download_failed, "DownloadManager 不可用"), Toast.LENGTH_SHORT).show();
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(appVersion.getDownloadUrl()));
        request.setTitle("遇瓶 " + appVersion.getVersionName());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setMimeType("application/vnd.android.package-archive");
        // Saved in the public Downloads folder under a name built from the version name, so each
        // version gets its own file.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "privario-" + appVersion.getVersionName() + ".apk");

        // Overwriting the id means a still-running earlier download no longer leads to
        // installation.
        downloadId = downloadManager.enqueue(request);
        Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_SHORT).show();

        // 注册广播接收下载完成事件：注册在应用上，关闭页面后仍能安装
        final Context appContext = activity.getApplicationContext();
        // Drops the previous receiver so only one stays registered. The catch covers a receiver
        // that is no longer registered.
        if (downloadReceiver != null) {
            try {
                appContext.unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // DOWNLOAD_COMPLETE arrives for other downloads too, so any id other than the
                // latest one is ignored.
                if (id == downloadId) {
                    installDownloadedApk(appContext, downloadId);
                    try {
                        appContext.unregisterReceiver(downloadReceiver);
                    } catch (IllegalArgumentException ignored) {
                    }
                    // Cleared so the next downloadApk has no stale receiver to unregister.
                    downloadReceiver = null;
                }
            }
        };
        appContext.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is read and narrowed to int. Older releases use
            // the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) packageInfo.getLongVersionCode();
            } else {
                return packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returning 0 makes any positive server version code look newer.
            return 0;
        }
    }

    /**
     * 仅当距上次检查超过 CHECK_INTERVAL 才发起网络请求
     */
    public void checkUpdateDaily(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long lastCheckTime = prefs.getLong(KEY_LAST_CHECK_TIME, 0);
        if (System.currentTimeMillis() - lastCheckTime < CHECK_INTERVAL) {
            return;
        }

        // Stored before the request is sent, so a failed query still waits the full interval
        // before the next automatic attempt.
        prefs.edit().putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis()).apply();
        checkUpdate(activity, false);
    }

    private void installDownloadedApk(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            return;
        }

        // Null when the id has no finished file, and that is reported as a download failure.
        Uri apkUri = downloadManager.getUriForDownloadedFile(downloadId);
        if (apkUri == null) {
            Toast.makeText(context, context.getString(R.string.update_download_failed, "无法获取下载文件"), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK is required because an application context, not an activity, launches the
        // installer. The read grant lets the installer open the downloaded file's URI.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Any launch failure, such as no app handling the intent, is shown as a toast with the
            // exception message.
            context.startActivity(installIntent);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.update_download_failed, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 用户确认更新后的处理
     */
    private void onUpdateConfirmed(final Activity activity, AppVersion appVersion, MaterialDialog dialog, DialogAction which) {
        downloadApk(activity, appVersion);
    }

    /**
     * 忽略间隔，主动检查更新
     */
    public void checkUpdateManually(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        checkUpdate(activity, true);
    }

    private void showUpdateDialog(final Activity activity, AppVersion appVersion) {
        // TextUtils.isEmpty also covers a null description, which then shows a placeholder.
        String desc = TextUtils.isEmpty(appVersion.getDescription()) ? "无" : appVersion.getDescription();
        String msg = activity.getString(R.string.update_message_template, appVersion.getVersionName(), desc);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.update_title)
                .content(msg)
                .positiveText(R.string.update_confirm)
                .onPositive((dialog, which) -> onUpdateConfirmed(activity, appVersion, dialog, which));

        // A forced update has no cancel button and can't be dismissed by back or an outside touch,
        // so confirming is the only dialog action.
        if (appVersion.isForceUpdate()) {
            // 强制更新：不可取消
            builder.cancelable(false);
            builder.canceledOnTouchOutside(false);
        } else {
            builder.negativeText(R.string.update_cancel);
            // An optional update can be dismissed with the cancel button or back, and nothing is
            // downloaded.
            builder.cancelable(true);
        }

        builder.show();
    }
}
