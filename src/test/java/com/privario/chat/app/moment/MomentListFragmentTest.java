/*
 * Robolectric tests that drive the moments tab of MainActivity and check both what the list shows
 * and what reached the server's in-memory tables in server.data. Each test starts from
 * openMoments, which opens the tab and keeps its RecyclerView. row() forces a layout so that view
 * holders exist before a row is read or clicked. Work that finishes later is checked through
 * await() conditions, and server-side effects are read straight from server.data. Stopping the
 * server partway through a test makes every later request fail, which lets the failure paths be
 * checked.
 */
package com.privario.chat.app.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.brimetec.chat.kit.user.AddDenunciationActivity;

@RunWith(RobolectricTestRunner.class)
public class MomentListFragmentTest extends AppTestSupport {
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void openMoments() {
        // The server's version record gets versionCode 1 before MainActivity is built, so the app
        // sees that value from its first request.
        server.version.put("versionCode", 1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.momentTab).performClick();
        list = activity.findViewById(R.id.recycler_view);
    }

    /**
     * Measures and lays out the list at a fixed 1080 by 8000 pixels so that view holders for newly
     * loaded data are bound. At that height every row these tests read fits on screen.
     * findViewHolderForAdapterPosition gives null for a position that was not laid out, so asking
     * for a row that does not exist fails here with a NullPointerException.
     */
    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int viewId) {
        return ((TextView) row(position).findViewById(viewId)).getText().toString();
    }

    /**
     * Advances the paused Robolectric main looper by the given time and runs every task posted to
     * be due within it.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Finds the raw server record for a moment id, or null once it is gone. Ids are compared as
     * longs through Number, so any numeric type stored in the record matches.
     */
    private Map<String, Object> moment(long id) {
        return server.data.get("moments").stream().filter(m -> ((Number) m.get("id")).longValue() == id).findFirst().orElse(null);
    }

    @Test
    public void pagesMergeRefreshReloadsAndPublishShows() throws Exception {
        // Adds twelve moments, ids 100 to 111. These ids rank above the fixture moments in the
        // id-descending order, so together with the three fixture moments the list holds fifteen.
        for (long id = 100; id < 112; id++) {
            server.data.get("moments").add(new java.util.HashMap<>(Map.of("id", id, "uid", "u2", "content", "第" + id + "条",
                    "createdAt", "2026-12-15T10:00:00", "likes", new ArrayList<>())));
        }
        // Clicks the tab again so the list loads with the new rows, then reads the RecyclerView
        // from the activity again so later steps use the one now shown.
        activity.findViewById(R.id.momentTab).performClick();
        list = activity.findViewById(R.id.recycler_view);
        // Checked on the adapter's list: a layout that shows the last row asks for the next page.
        List<Moment> shown = ((MomentListAdapter) list.getAdapter()).moments;
        // The first page holds ten moments, newest id first, so row 0 is id 111.
        await(() -> shown.size() == 10);
        assertEquals("第111条", shown.get(0).getContent());

        // Laying out row 9, the last row of the first page, starts the next page. The 800 ms idle
        // runs any main-thread work posted with a delay before the load is awaited.
        row(9);
        idleFor(800);
        await(() -> shown.size() == 15);
        // Index 11 is 111 − 11 = id 100. Indexes 12 to 14 are the three fixture moments that make
        // up the short second page of five.
        assertEquals("第100条", shown.get(11).getContent());
        assertEquals("Coffee first", shown.get(12).getContent());
        assertEquals("周末去爬山了", shown.get(14).getContent());
        // The short last page ends the paging: the end of the list asks for nothing more.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        row(14);
        assertFalse(swipe.isRefreshing());

        // Id 300 is larger than every other id, so after a refresh it becomes row 0.
        server.data.get("moments").add(new java.util.HashMap<>(Map.of("id", 300L, "uid", "u3", "content", "刚发的",
                "createdAt", "2026-12-16T10:00:00", "likes", new ArrayList<>())));
        // setRefreshing does not call the refresh listener, so the private listener is fetched by
        // reflection and called directly to act like a swipe. The refresh reloads page 0 only, and
        // the list drops back to ten rows.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        await(() -> shown.size() == 10 && "刚发的".equals(shown.get(0).getContent()));

        activity.findViewById(R.id.publish_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View send = dialog.findViewById(R.id.send_comment_button);
        // With the input still empty, the send button starts disabled.
        assertFalse(send.isEnabled());
        ((EditText) dialog.findViewById(R.id.comment_input)).setText("今天天气不错");
        send.performClick();
        await(() -> "今天天气不错".equals(shown.get(0).getContent()));
        // The raw table now holds fifteen moments plus id 300, at indexes 0 to 15. The new post is
        // appended at index 16 and carries the caller's uid u1.
        assertEquals("u1", server.data.get("moments").get(16).get("uid"));

        // With the server stopped, the publish request fails. The toast must appear, and the typed
        // text must stay in the input.
        server.stop();
        activity.findViewById(R.id.publish_button).performClick();
        ((EditText) dialog.findViewById(R.id.comment_input)).setText("发不出去");
        send.performClick();
        await(() -> "发布失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("发不出去", ((EditText) dialog.findViewById(R.id.comment_input)).getText().toString());
    }

    @Test
    public void likeAndCommentsReachTheServer() {
        // The fixture holds three moments. Row 0 is u4's moment, id 23.
        await(() -> list.getAdapter().getItemCount() == 3);
        // Row 0 is u4's moment liked by two others.
        assertEquals("2", text(0, R.id.like_count_view));
        // The count changes as soon as the icon is clicked, 2 to 3 and then back to 2. The
        // server's likes list is awaited separately, because it only changes once the request
        // lands.
        row(0).findViewById(R.id.like_icon).performClick();
        assertEquals("3", text(0, R.id.like_count_view));
        await(() -> ((List<?>) moment(23).get("likes")).contains("u1"));
        row(0).findViewById(R.id.like_icon).performClick();
        assertEquals("2", text(0, R.id.like_count_view));
        await(() -> !((List<?>) moment(23).get("likes")).contains("u1"));

        row(0).findViewById(R.id.comment_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with an empty input sends nothing and shows the empty-comment toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "评论内容不能为空".equals(ShadowToast.getTextOfLatestToast()));

        row(0).findViewById(R.id.comment_button).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("早安");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "1".equals(text(0, R.id.comment_count_view)));
        LinearLayout comments = row(0).findViewById(R.id.comment_list_layout);
        assertEquals("林小夏：早安", ((TextView) comments.getChildAt(0)).getText().toString());

        // Long-clicking one's own comment opens a confirm dialog, and its positive button deletes
        // the comment. The one comment left in the server is the fixture's comment by another
        // user.
        comments.getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "0".equals(text(0, R.id.comment_count_view)));
        assertEquals(1, server.data.get("comments").size());
        // Another user's comment offers no delete.
        LinearLayout others = row(2).findViewById(R.id.comment_list_layout);
        // performLongClick returns false when no long-click listener handled the click.
        assertFalse(others.getChildAt(0).performLongClick());

        // Rows bound anew keep none of their earlier moment's comments while their own don't come.
        server.stop();
        List<Moment> reversed = new ArrayList<>(((MomentListAdapter) list.getAdapter()).moments);
        java.util.Collections.reverse(reversed);
        ((MomentListAdapter) list.getAdapter()).updateMoments(reversed);
        for (int i = 0; i < 3; i++) {
            assertEquals(0, ((LinearLayout) row(i).findViewById(R.id.comment_list_layout)).getChildCount());
        }
    }

    @Test
    public void ownMomentDeletesAndAnothersIsReported() {
        // Publishing through the service gives the moment the first id from the server's counter,
        // 1000 + 1 = 1001. As the newest moment, it lands at row 0.
        MomentService.getInstance().publishMoment("要删掉的", null, null);
        await(() -> server.data.get("moments").size() == 4);
        activity.findViewById(R.id.momentTab).performClick();
        list = activity.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 4);

        row(0).findViewById(R.id.more_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("删除", menu.getMenu().getItem(0).getTitle().toString());
        // The popup is never really shown, so its click listener is fetched from the shadow and
        // called with the first item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getItemCount() == 3);
        assertNull(moment(1001));

        // After the deletion, row 0 is u4's moment 23, and its first menu item is the report
        // entry.
        row(0).findViewById(R.id.more_button).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("举报", menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        // The report intent carries the target uid and the moment id, the latter as the string
        // "23".
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddDenunciationActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("u4", report.getStringExtra("targetUid"));
        assertEquals("23", report.getStringExtra("targetId"));

        // Building the report screen from the captured intent gives it those extras. The server
        // stores the report fields and adds the caller's uid u1.
        AddDenunciationActivity screen = Robolectric.buildActivity(AddDenunciationActivity.class, report).setup().get();
        ((EditText) screen.findViewById(cn.brimetec.chat.kit.R.id.reasonEditText)).setText("广告");
        screen.findViewById(cn.brimetec.chat.kit.R.id.submitButton).performClick();
        await(screen::isFinishing);
        Map<String, Object> sent = server.data.get("reports").get(0);
        assertEquals("广告", sent.get("reason"));
        assertEquals("23", sent.get("targetId"));
        assertEquals("u1", sent.get("uid"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("举报已提交"));
    }
}
