/*
 * Tests the dial pad screen: digit keys, the display's 20-character limit, single and held delete,
 * the enabled state of the call and delete buttons, and the call button handing the number to a
 * call session, the call screen and the foreground call service. Held delete repeats on the main
 * looper, so the tests advance its clock with idleFor and count what is left.
 */
package cn.brimetec.chat.app.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

import cn.brimetec.chat.app.R;
import cn.brimetec.chat.kit.Config;
import cn.brimetec.chat.kit.voip.SingleCallActivity;
import cn.brimetec.chat.kit.voip.VoipCallService;
import cn.wildfirechat.avenginekit.AVEngineKit;

@RunWith(RobolectricTestRunner.class)
public class PstnDialActivityTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets a freshly resumed
     * activity and its own views.
     */
    private final PstnDialActivity activity = Robolectric.buildActivity(PstnDialActivity.class).setup().get();
    private final TextView display = activity.findViewById(R.id.dialDisplay);
    private final View delete = activity.findViewById(R.id.delete);
    private final View call = activity.findViewById(R.id.callButton);

    private void type(int times, int key) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(key).performClick();
        }
    }

    @Test
    public void keysDeleteAndHeldDelete() {
        // Both buttons stay disabled while the display is empty.
        assertFalse(call.isEnabled());
        assertFalse(delete.isEnabled());
        type(1, R.id.digit_1);
        type(1, R.id.digit_star);
        type(1, R.id.digit_0);
        type(1, R.id.digit_hash);
        assertEquals("1*0#", display.getText().toString());
        // The display stops at 20 characters: 4 keys plus 20 presses would be 24, but only 16
        // nines are kept.
        type(20, R.id.digit_9);
        assertEquals("1*0#9999999999999999", display.getText().toString());

        delete.performClick();
        assertEquals("1*0#999999999999999", display.getText().toString());

        // A long press deletes one character at once, 19 to 18, then keeps deleting while held;
        // three more go in 300 ms of looper time, leaving 15.
        delete.performLongClick();
        assertEquals(18, display.length());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(15, display.length());
        // Lifting the finger stops the repeat, so another 300 ms changes nothing.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(15, display.length());

        delete.performLongClick();
        // 1500 ms is enough to clear all 15 remaining characters; once the display is empty both
        // buttons are disabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("", display.getText().toString());
        assertFalse(delete.isEnabled());
        assertFalse(call.isEnabled());
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The repeat must not resume after the release, so three typed fives survive 400 ms of
        // looper time.
        type(3, R.id.digit_5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("555", display.getText().toString());
    }

    @Test
    public void callStartsSessionScreenAndServiceAndHangUpEndsIt() {
        type(1, R.id.digit_8);
        type(2, R.id.digit_6);
        assertTrue(call.isEnabled());
        // Calls the number 866, typed as one 8 and two 6s.
        call.performClick();

        // The typed number goes to the session as dialedNumber, while the conversation and the
        // target list use the fixed PSTN target id.
        AVEngineKit.CallSession session = AVEngineKit.Instance().getCurrentSession();
        assertEquals(Config.PSTN_TARGET_ID, session.conversation.target);
        assertEquals(Collections.singletonList(Config.PSTN_TARGET_ID), session.targets);
        assertEquals("866", session.dialedNumber);
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(VoipCallService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Robolectric only records the start intent, so the service is built and started by hand
        // to check that it runs in the foreground with a notification.
        VoipCallService service = Robolectric.buildService(VoipCallService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        // The call screen is built from the recorded intent and shows the dialed number.
        SingleCallActivity callScreen = Robolectric.buildActivity(SingleCallActivity.class, screen).setup().get();
        TextView info = callScreen.findViewById(cn.brimetec.chat.kit.R.id.callInfoTextView);
        assertTrue(info.getText().toString().contains("866"));
        callScreen.findViewById(cn.brimetec.chat.kit.R.id.hangupButton).performClick();
        assertTrue(session.isEnded());
        assertNull(AVEngineKit.Instance().getCurrentSession());
        assertTrue(callScreen.isFinishing());
        // After hang-up the service stops itself within one second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
