/*
 * Checks MainActivity's start against the stub server: it opens on the bottle fragment, registers
 * a poll service with PollManager and runs the daily update check, which finds the stub's newer
 * version. The test then switches to the moments tab and waits for three rows, checks that each
 * menu item starts its screen, and that the manual update check shows version 1.1.0.
 */
package com.privario.chat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.privario.chat.app.bottle.BottleFragment;
import com.privario.chat.app.moment.MomentListFragment;
import com.privario.chat.app.setting.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.brimetec.chat.app.voip.PstnDialActivity;
import cn.brimetec.chat.kit.poll.activity.PollListActivity;
import service.PollManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    @Test
    public void startsOnBottlesSwitchesToMomentsAndOpensTheMenuScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof BottleFragment);
        assertNotNull(PollManager.getInstance().getPollService());
        // The daily check at start finds the server's newer version.
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // Dismissing this dialog matters below: otherwise the wait after the manual check would
        // pass at once on the daily check's dialog.
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.momentTab).performClick();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof MomentListFragment);
        RecyclerView moments = activity.findViewById(R.id.recycler_view);
        await(() -> moments.getAdapter().getItemCount() == 3);

        // screens[i] is the activity that items[i] starts; each click records one started intent,
        // read in the same order.
        Class<?>[] screens = {PollListActivity.class, PstnDialActivity.class, FeedbackActivity.class};
        int[] items = {R.id.polls, R.id.dial, R.id.feedback};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        shadowOf(activity).clickMenuItem(R.id.checkUpdate);
        await(() -> ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().contains("1.1.0"));
    }
}
