/*
 * Tests the poll screens against the stub server's poll data. The list shows open and closed
 * labels, closes and deletes polls on long press and opens a poll in its voting view; the manage
 * view exports votes as CSV, forwards the poll as a chat message, stops it and deletes it; the
 * voting view keeps the choice limit, submits a vote and refuses a second one. Checks read back
 * both the screen and the stub's data maps and wait with await, because the poll service's answers
 * arrive on other threads.
 */
package cn.brimetec.chat.kit.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.privario.chat.app.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.kit.conversation.forward.ForwardActivity;
import cn.brimetec.chat.kit.poll.activity.PollDetailActivity;
import cn.brimetec.chat.kit.poll.activity.PollListActivity;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.PollMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.remote.ChatManager;

@RunWith(RobolectricTestRunner.class)
public class PollActivityTest extends AppTestSupport {

    /**
     * A RecyclerView creates row views only during layout, so the list is measured at exactly 1080
     * by 4000 and laid out before the row at the position is looked up; a position outside the
     * laid-out area has no view holder.
     */
    private static View row(Activity activity, int viewId, int position) {
        RecyclerView list = activity.findViewById(viewId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Presses the positive button of the newest AlertDialog, which is the confirmation that close,
     * stop and delete show.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Finds the poll's map in the stub data by id, or null once the poll is deleted; the id is
     * read through Number so the match works for any stored numeric type.
     */
    private Map<String, Object> poll(long id) {
        return server.data.get("polls").stream().filter(p -> ((Number) p.get("id")).longValue() == id).findFirst().orElse(null);
    }

    @Test
    public void listShowsPollsClosesDeletesAndOpens() {
        PollListActivity activity = Robolectric.buildActivity(PollListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The stub yields three polls; as the later checks show, row 0 is poll 41, row 1 poll 42
        // and row 2 poll 43.
        await(() -> list.getAdapter().getItemCount() == 3);
        View ongoing = row(activity, R.id.recyclerView, 0);
        assertEquals("周末去哪儿", ((TextView) ongoing.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("进行中", ((TextView) ongoing.findViewById(R.id.statusTextView)).getText().toString());
        assertEquals("已结束", ((TextView) row(activity, R.id.recyclerView, 2).findViewById(R.id.statusTextView)).getText().toString());
        // The long click on row 1 is not consumed, so that poll offers neither close nor delete
        // here.
        assertFalse(row(activity, R.id.recyclerView, 1).performLongClick());

        // Long-pressing the open poll and confirming closes it: its row shows the closed label and
        // the server stores stopState 1.
        ongoing.performLongClick();
        confirm();
        await(() -> "已结束".equals(((TextView) row(activity, R.id.recyclerView, 0).findViewById(R.id.statusTextView)).getText().toString()));
        assertEquals(1L, poll(41).get("stopState"));

        // The closed poll in row 2 offers delete, as the dialog title shows.
        row(activity, R.id.recyclerView, 2).performLongClick();
        assertEquals("删除", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        confirm();
        await(() -> list.getAdapter().getItemCount() == 2);
        assertNull(poll(43));

        // After the deletion, poll 42 is in row 1, and a click opens its detail with the poll id
        // and group id as extras.
        row(activity, R.id.recyclerView, 1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(42L, detail.getLongExtra("pollId", 0));
        assertEquals("g1", detail.getStringExtra("groupId"));
        PollDetailActivity voting = Robolectric.buildActivity(PollDetailActivity.class, detail).setup().get();
        // More than three items means the options have loaded.
        await(() -> ((RecyclerView) voting.findViewById(R.id.rv_options)).getAdapter().getItemCount() > 3);
        // A hidden bottom bar marks the voting view rather than the manage view.
        assertEquals(View.GONE, voting.findViewById(R.id.bottomBar).getVisibility());
        row(voting, R.id.rv_options, 2).performClick();
        // The title counts picks against the poll's limit: one of at most two.
        assertEquals("已选 1/2", voting.getTitle().toString());

        // With the stub's poll list emptied, a new list screen shows its empty view.
        server.data.get("polls").clear();
        PollListActivity empty = Robolectric.buildActivity(PollListActivity.class).setup().get();
        await(() -> empty.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void manageViewExportsForwardsStopsAndDeletes() throws Exception {
        // Adds user u5, whose display name starts with "=", and a vote by u5 on poll 41, to check
        // how export writes such a name.
        server.data.get("users").add(Map.of("uid", "u5", "name", "eq", "displayName", "=1+1"));
        ((List<Object>) poll(41).get("votes")).add(Map.of("uid", "u5", "optionId", 1L, "time", 1765520000000L));
        PollDetailActivity activity = Robolectric.buildActivity(PollDetailActivity.class,
                PollDetailActivity.buildIntent(RuntimeEnvironment.getApplication(), 41, "g1")).setup().get();
        // A visible bottom bar marks the manage view for poll 41.
        await(() -> activity.findViewById(R.id.bottomBar).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exportButton).getVisibility());
        // Row 5's info text starts with the real-name voting label.
        assertTrue(((TextView) row(activity, R.id.rv_options, 5).findViewById(R.id.infoTextView)).getText().toString().startsWith("实名投票"));

        activity.findViewById(R.id.exportButton).performClick();
        // The export is written off the main thread into the cache directory, under the poll title
        // plus a fixed suffix.
        await(() -> new File(activity.getCacheDir(), "周末去哪儿_投票记录.csv").exists());
        String csv = new String(Files.readAllBytes(new File(activity.getCacheDir(), "周末去哪儿_投票记录.csv").toPath()), StandardCharsets.UTF_8);
        String[] lines = csv.split("\n");
        // The file begins with a byte order mark before the header, which lets spreadsheet
        // programs read it as UTF-8.
        assertEquals("\ufeff姓名,选项,时间", lines[0]);
        // A name containing a comma is quoted, so it stays one field.
        assertTrue(lines[1].startsWith("\"Wang, Leo\",看海,"));
        // The name starting with "=" gets a leading apostrophe, so a spreadsheet shows it as text
        // rather than evaluating it.
        assertTrue(lines[2].startsWith("'=1+1,爬山,"));
        // The file is then shared through a chooser that wraps a text/csv intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/csv", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // The forward menu opens ForwardActivity; picking the first conversation sends the poll
        // and closes the picker.
        shadowOf(activity).clickMenuItem(R.id.forward);
        Intent forward = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForwardActivity.class.getName(), forward.getComponent().getClassName());
        ForwardActivity picker = Robolectric.buildActivity(ForwardActivity.class, forward).setup().get();
        android.widget.ListView conversations = picker.findViewById(R.id.conversationListView);
        await(() -> conversations.getAdapter().getCount() == 5);
        shadowOf(conversations).performItemClick(0);
        await(picker::isFinishing);
        // The first message stored by the server goes to group g1 and carries the poll id as the
        // string "41".
        Map<String, Object> sent = server.data.get("messages").get(0);
        assertEquals("g1", ((Map<?, ?>) sent.get("conversation")).get("target"));
        assertEquals("41", ((Map<?, ?>) sent.get("content")).get("pollId"));

        // Stopping needs a confirmation; afterwards the delete button appears and the server
        // stores stopState 1.
        activity.findViewById(R.id.stopButton).performClick();
        confirm();
        await(() -> activity.findViewById(R.id.deleteButton).getVisibility() == View.VISIBLE);
        assertEquals(1L, poll(41).get("stopState"));
        // Confirming the delete finishes the screen and removes the poll from the stub data.
        activity.findViewById(R.id.deleteButton).performClick();
        confirm();
        await(activity::isFinishing);
        assertNull(poll(41));
    }

    /**
     * Sends a poll message with the given id and stop state to group g1, so the stub server stores
     * it, then opens the detail screen from that message and waits for the options. Each call adds
     * one message to the server's list.
     */
    private PollDetailActivity openWithMessage(long pollId, int stopState) {
        PollMessageContent content = new PollMessageContent();
        content.setPollId(String.valueOf(pollId));
        content.setStopState(stopState);
        Message message = ChatManager.Instance().sendMessage(new Conversation(Conversation.ConversationType.Group, "g1"), content);
        PollDetailActivity activity = Robolectric.buildActivity(PollDetailActivity.class, PollDetailActivity.buildIntentWithMessage(
                RuntimeEnvironment.getApplication(), message, pollId, "g1")).setup().get();
        await(() -> ((RecyclerView) activity.findViewById(R.id.rv_options)).getAdapter().getItemCount() > 3);
        return activity;
    }

    @Test
    public void votingViewChoosesVotesAndRefusesASecondVote() {
        PollDetailActivity activity = openWithMessage(42, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.bottomBar).getVisibility());
        // Rows 2 and 3 reach the limit of two, so the third pick is refused with a toast and the
        // title stays at 2/2.
        row(activity, R.id.rv_options, 2).performClick();
        row(activity, R.id.rv_options, 3).performClick();
        row(activity, R.id.rv_options, 4).performClick();
        assertEquals("最多选择 2 项", ShadowToast.getTextOfLatestToast());
        assertEquals("已选 2/2", activity.getTitle().toString());

        // After a successful vote, row 2 shows its check mark and a share starting with 50%.
        shadowOf(activity).clickMenuItem(R.id.vote);
        await(() -> "投票成功".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> row(activity, R.id.rv_options, 2).findViewById(R.id.checkedImageView).getVisibility() == View.VISIBLE
                && ((TextView) row(activity, R.id.rv_options, 2).findViewById(R.id.votesTextView)).getText().toString().startsWith("50%"));
        // The server now holds two vote entries for poll 42.
        assertEquals(2, ((List<?>) poll(42).get("votes")).size());
        // The option's bar gets a non-zero width once the result is laid out.
        await(() -> row(activity, R.id.rv_options, 2).findViewById(R.id.barView).getLayoutParams().width > 0);

        // A second vote by the same user is refused with a toast.
        shadowOf(activity).clickMenuItem(R.id.vote);
        await(() -> "你已经投过票了".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void singleChoiceReplacesThePickAndAStoppedPollUpdatesTheMessage() {
        // Poll 41 takes a single choice, so picking row 3 moves the check mark away from row 2.
        PollDetailActivity single = openWithMessage(41, 0);
        row(single, R.id.rv_options, 2).performClick();
        row(single, R.id.rv_options, 3).performClick();
        assertEquals(View.GONE, row(single, R.id.rv_options, 2).findViewById(R.id.checkedImageView).getVisibility());
        assertEquals(View.VISIBLE, row(single, R.id.rv_options, 3).findViewById(R.id.checkedImageView).getVisibility());

        // The server now says stopped while the new message still says open; opening the detail
        // updates the local message, which is the second one sent in this test, at index 1.
        poll(41).put("stopState", 1L);
        PollDetailActivity stopped = openWithMessage(41, 0);
        Message message = ChatManager.Instance().getMessage(((Number) server.data.get("messages").get(1).get("messageId")).longValue());
        assertEquals(1, ((PollMessageContent) message.content).getStopState());
        // With nothing picked, the vote menu only toasts a request to choose first.
        shadowOf(stopped).clickMenuItem(R.id.vote);
        assertEquals("请先选择选项", ShadowToast.getTextOfLatestToast());
    }
}
