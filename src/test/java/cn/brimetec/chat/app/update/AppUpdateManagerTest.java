/*
 * Tests the update check under Robolectric against the stub server that AppTestSupport starts. A
 * manual check shows a dialog with the server's version and notes, confirming it enqueues a
 * DownloadManager request, and the completion broadcast then either toasts a failure or starts the
 * package installer. Other tests change the stub's version fields to cover a forced update, no
 * newer version and a stopped server, and check that the daily check does not prompt twice in a
 * row. Waits go through await because the version answer arrives on another thread.
 */
package cn.brimetec.chat.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.privario.chat.app.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.brimetec.chat.app.R;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest extends AppTestSupport {

    /**
     * Creates, starts and resumes a plain AppCompatActivity that serves as the context and window
     * for the update dialogs and toasts.
     */
    private Activity startActivity() {
        return Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
    }

    /**
     * Returns only once the newest dialog is a showing MaterialDialog, so the cast below cannot
     * meet a dialog of another type.
     */
    private MaterialDialog awaitDialog() {
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void manualCheckShowsNewerVersionAndConfirmDownloadsAndInstalls() {
        Activity activity = startActivity();
        AppUpdateManager.getInstance().checkUpdateManually(activity);
        MaterialDialog dialog = awaitDialog();
        String content = dialog.getContentView().getText().toString();
        assertTrue(content.contains("1.1.0"));
        assertTrue(content.contains("漂流瓶可以按性别捞取"));
        // The stub's default version is not forced, so this dialog can be cancelled;
        // forcedUpdateCannotBeCancelled checks the opposite case.
        assertTrue(shadowOf(dialog).isCancelable());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // Only one request is enqueued at this point, so the id found is that request's id.
        long id = findRequest(dm);
        assertEquals(server.version.get("downloadUrl"), shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
        assertEquals(activity.getString(R.string.update_downloading), ShadowToast.getTextOfLatestToast());

        // The completion broadcast of an unfinished download finds no file.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The receiver runs on the main looper, so the broadcast must be idled through before the
        // toast can be read. The request is still pending, so no file is found.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败"));

        // A finished download starts the installer.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The second click enqueues another request; scanning from 10 downward returns the newer,
        // higher id rather than the first one.
        id = findRequest(dm);
        // With the request marked successful, the same broadcast now leads to an install intent
        // instead of the failure toast.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(activity.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /**
     * Returns the highest id from 10 down to 0 that the shadow DownloadManager holds a request
     * for; with requests 1 and 2 enqueued it returns 2. It fails the test when none is in that
     * range.
     */
    private static long findRequest(DownloadManager dm) {
        for (long id = 10; id >= 0; id--) {
            if (shadowOf(dm).getRequest(id) != null) {
                return id;
            }
        }
        throw new AssertionError("nothing enqueued");
    }

    @Test
    public void forcedUpdateCannotBeCancelled() {
        server.version.put("forceUpdate", true);
        AppUpdateManager.getInstance().checkUpdateManually(startActivity());
        MaterialDialog dialog = awaitDialog();
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void manualCheckToastsWhenNothingNewerOrServerDown() {
        Activity activity = startActivity();
        // versionCode 1 is not newer than the app's version, so the check only toasts the
        // no-new-version text.
        server.version.put("versionCode", 1);
        AppUpdateManager.getInstance().checkUpdateManually(activity);
        await(() -> activity.getString(R.string.update_no_new_version).equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped the request fails, and the toast starts with the check-failed
        // text.
        server.stop();
        AppUpdateManager.getInstance().checkUpdateManually(activity);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("检查更新失败"));
    }

    @Test
    public void dailyCheckAsksAtMostEvery12Hours() throws Exception {
        Activity activity = startActivity();
        AppUpdateManager.getInstance().checkUpdateDaily(activity);
        Dialog first = awaitDialog();
        // Dismissed, so that a second prompt would either be a new dialog or show this one again.
        first.dismiss();

        AppUpdateManager.getInstance().checkUpdateDaily(activity);
        // The second check has no dialog to wait for, so the test sleeps to let any background
        // answer arrive and then idles the looper to run what it posted.
        Thread.sleep(300);
        shadowOf(activity.getMainLooper()).idle();
        // The latest dialog is still the first one and it stays hidden, so no second prompt
        // appeared.
        assertEquals(first, ShadowDialog.getLatestDialog());
        assertFalse(first.isShowing());
    }
}
