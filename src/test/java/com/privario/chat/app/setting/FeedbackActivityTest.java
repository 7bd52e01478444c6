/*
 * Robolectric tests for the feedback screen. One test checks that the submit menu item follows the
 * input text, that submitting closes the screen and shows a toast, and that the server stores the
 * text with the sender's uid. The other follows the search link into SearchUserActivity and checks
 * that it lists the matching user and clears the list when nothing matches.
 */
package com.privario.chat.app.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.privario.chat.app.AppTestSupport;
import com.privario.chat.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.brimetec.chat.kit.contact.newfriend.SearchUserActivity;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends AppTestSupport {

    @Test
    public void submitSendsTheTextAndCloses() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        MenuItem submit = shadowOf(activity).getOptionsMenu().findItem(R.id.submit);
        EditText input = activity.findViewById(R.id.contentEditText);

        // Input made only of spaces counts as empty, so submit stays disabled until there is real
        // text.
        input.setText("   ");
        assertFalse(submit.isEnabled());
        input.setText("夜间模式太暗了");
        assertTrue(submit.isEnabled());

        // The activity is already finishing and the toast already shown when the click returns.
        // The server's feedback table is awaited afterwards, because the request completes later.
        shadowOf(activity).clickMenuItem(R.id.submit);
        assertTrue(activity.isFinishing());
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        await(() -> server.data.get("feedback").size() == 1);
        assertEquals("夜间模式太暗了", server.data.get("feedback").get(0).get("content"));
        assertEquals("u1", server.data.get("feedback").get(0).get("uid"));
    }

    @Test
    public void linkOpensUserSearchWhichFindsTheUser() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        activity.findViewById(R.id.searchLink).performClick();
        // The link does not open the search itself; it starts SearchUserActivity through an
        // intent, captured here and used to build that screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchUserActivity.class.getName(), started.getComponent().getClassName());

        SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class, started).setup().get();
        ((EditText) search.findViewById(cn.brimetec.chat.kit.R.id.keywordEditText)).setText("chen");
        // The keyword "chen" matches exactly one user in the fixture directory, shown as a single
        // list entry.
        search.findViewById(cn.brimetec.chat.kit.R.id.searchButton).performClick();
        ListView list = search.findViewById(cn.brimetec.chat.kit.R.id.resultListView);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("陈思思 (chen)", list.getAdapter().getItem(0));

        ((EditText) search.findViewById(cn.brimetec.chat.kit.R.id.keywordEditText)).setText("nobody");
        search.findViewById(cn.brimetec.chat.kit.R.id.searchButton).performClick();
        await(() -> list.getAdapter().getCount() == 0);
    }
}
