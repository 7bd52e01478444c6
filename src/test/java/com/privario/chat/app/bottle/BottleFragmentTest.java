/*
 * Tests the bottle feature on MainActivity's bottle fragment against the stub server. Throwing
 * needs text and stores the bottle under the user, picking follows the gender filter, replies are
 * trimmed and refused when blank, and the comments and my-bottles screens show replies with masked
 * nicknames and reply counts. Checks read back the stub's data lists and wait with await, because
 * answers arrive on other threads.
 */
package com.privario.chat.app.bottle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privario.chat.app.AppTestSupport;
import com.privario.chat.app.MainActivity;
import com.privario.chat.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BottleFragmentTest extends AppTestSupport {
    private MainActivity activity;

    @Before
    public void openBottles() {
        // With versionCode 1 the daily update check at start finds nothing newer, so no update
        // dialog gets in the way of the bottle dialogs.
        server.version.put("versionCode", 1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks with the filter's option (0 only men, 1 only women, 2 both). */
    private void pick(int option) {
        // Opens the filter list dialog and clicks the item at index option, which starts a pick.
        activity.findViewById(R.id.filterButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /**
     * Waits until the newest alert dialog carries the picked-bottle title; a pick that finds
     * nothing only toasts and shows no such dialog.
     */
    private AlertDialog awaitPicked() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "你捞到了一个瓶子".contentEquals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Waits for the expected row count, then measures with 0, an UNSPECIFIED spec of size 0, so
     * the list sizes to its content, and lays it out at 1080 by 1920 so view holders exist for the
     * rows.
     */
    private static RecyclerView awaitRows(android.app.Activity screen, int count) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() == count);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void throwNeedsTextAndReachesTheServer() throws Exception {
        activity.findViewById(R.id.throwButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View send = dialog.findViewById(R.id.sendBottle);
        // The send button stays disabled until the input holds text.
        assertFalse(send.isEnabled());
        ((EditText) dialog.findViewById(R.id.bottleInput)).setText("海的那边是什么");
        assertTrue(send.isEnabled());
        send.performClick();
        await(() -> "瓶子已飘向远方".equals(ShadowToast.getTextOfLatestToast()));
        // The stub holds three bottles, so the new one is at index 3, stored with the text and
        // under user u1.
        Map<String, Object> thrown = server.data.get("bottles").get(3);
        assertEquals("海的那边是什么", thrown.get("content"));
        assertEquals("u1", thrown.get("uid"));

        // The answer to a bottle thrown just before leaving the bottles finds no screen to show on.
        activity.findViewById(R.id.throwButton).performClick();
        ((EditText) dialog.findViewById(R.id.bottleInput)).setText("再扔一个");
        send.performClick();
        // Leaves the bottles tab before the second throw's answer comes back.
        activity.findViewById(R.id.momentTab).performClick();
        // Waits until the server has stored it, then sleeps and idles so the late answer is
        // delivered while the fragment is gone; the test passes if that delivery throws nothing.
        await(() -> server.data.get("bottles").size() == 5);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickFiltersByGenderRepliesAndOpensComments() {
        pick(1);
        AlertDialog picked = awaitPicked();
        assertEquals("有人一起去看日出吗", shadowOf(picked).getMessage().toString());
        ((EditText) picked.findViewById(R.id.replyInput)).setText("  ");
        // A reply of only spaces is refused with a toast.
        picked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "回复内容不能为空".equals(ShadowToast.getTextOfLatestToast()));

        // A second women-only pick finds no bottle left in the stub data and toasts.
        pick(1);
        await(() -> "暂时没有瓶子，稍后再试试".equals(ShadowToast.getTextOfLatestToast()));

        pick(2);
        picked = awaitPicked();
        assertEquals("今晚的海风很温柔", shadowOf(picked).getMessage().toString());
        // Changes the first user's display name before replying, so the comments screen below
        // shows the masked form of this name.
        server.data.get("users").get(0).put("displayName", "林小夏同学");
        ((EditText) picked.findViewById(R.id.replyInput)).setText(" 我也觉得 ");
        // The reply is trimmed before it is stored, and it is the second reply in the stub.
        picked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
        List<Map<String, Object>> replies = server.data.get("replies");
        assertEquals(2, replies.size());
        assertEquals("我也觉得", replies.get(1).get("content"));

        // Resetting bottle 0's status makes it pickable again; the men-only pick then returns the
        // bottle with bid 1, the one replied to above.
        server.data.get("bottles").get(0).put("status", 0L);
        pick(0);
        // The neutral button opens the comments screen; idling runs the start it posts.
        awaitPicked().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(activity.getMainLooper()).idle();
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(BottleCommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(1L, comments.getLongExtra("bid", 0));
        BottleCommentsActivity screen = Robolectric.buildActivity(BottleCommentsActivity.class, comments).setup().get();
        assertEquals("今晚的海风很温柔", ((TextView) screen.findViewById(R.id.bottleContentText)).getText().toString());
        RecyclerView list = awaitRows(screen, 1);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The nickname keeps only its first character followed by three stars, so the
        // five-character name set above shows as four characters.
        assertEquals("林***", ((TextView) row.findViewById(R.id.nicknameText)).getText().toString());
        assertEquals("我也觉得", ((TextView) row.findViewById(R.id.contentText)).getText().toString());
    }

    @Test
    public void myBottlesListsRepliesCountsAndOpensComments() {
        // Throws through the service directly with null callbacks, then waits for the fourth
        // bottle on the server.
        BottleService.getInstance().throwBottle("新瓶子", null, null);
        await(() -> server.data.get("bottles").size() == 4);
        activity.findViewById(R.id.myBottlesButton).performClick();
        Intent mine = shadowOf(activity).getNextStartedActivity();
        MyBottlesActivity screen = Robolectric.buildActivity(MyBottlesActivity.class, mine).setup().get();
        // Two rows are listed, newest first; each count is the number of replies, 0 for the new
        // bottle and 1 for the older one.
        RecyclerView list = awaitRows(screen, 2);
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("新瓶子", ((TextView) newest.findViewById(R.id.bottleContent)).getText().toString());
        assertEquals("0", ((TextView) newest.findViewById(R.id.bottleCount)).getText().toString());
        View older = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("1", ((TextView) older.findViewById(R.id.bottleCount)).getText().toString());

        // Clicking the older bottle passes its bid, 3, and its content to the comments screen.
        older.performClick();
        Intent comments = shadowOf(screen).getNextStartedActivity();
        assertEquals(3L, comments.getLongExtra("bid", 0));
        assertEquals("第一次扔瓶子", comments.getStringExtra("bottle_content"));
    }
}
