/*
 * Shows a phone keypad that builds a number of up to 20 characters and starts a call that carries
 * it. Digit buttons append a character and the delete button removes the last one. Holding delete
 * hands off to PstnDialRepeater, which keeps deleting on the main-thread handler until the field
 * is empty or the finger lifts. Every edit refreshes the display and updateButtons, which enables
 * calling only for a non-empty number. A call goes to a single conversation with a fixed target
 * id, then the call screen opens and the dialer closes.
 */
package cn.brimetec.chat.app.voip;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.brimetec.chat.app.R;
import cn.brimetec.chat.kit.Config;
import cn.brimetec.chat.kit.KitBaseActivity;
import cn.brimetec.chat.kit.voip.SingleCallActivity;
import cn.brimetec.chat.kit.voip.VoipCallService;
import cn.wildfirechat.avenginekit.AVEngineKit;
import cn.wildfirechat.model.Conversation;

import java.util.Collections;

public class PstnDialActivity extends KitBaseActivity {

    /**
     * The entered number, capped at 20 characters by appendDigit.
     */
    private StringBuilder digits = new StringBuilder();
    private TextView dialDisplay;
    /**
     * Package-private so PstnDialRepeater can check whether the button is still enabled.
     */
    TextView deleteButton;
    private View callButton;
    private Vibrator vibrator;
    /**
     * Main-looper handler on which PstnDialRepeater reposts itself.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Repeater posted by the latest long press, removed when the touch ends.
     */
    private Runnable deleteRunnable;

    @Override
    protected int contentLayout() {
        return R.layout.activity_pstn_dial;
    }

    @Override
    protected void afterViews() {
        setTitle("落地电话");

        dialDisplay = findViewById(R.id.dialDisplay);
        deleteButton = findViewById(R.id.delete);
        callButton = findViewById(R.id.callButton);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        int[] buttonIds = new int[]{
                R.id.digit_1, R.id.digit_2, R.id.digit_3,
                R.id.digit_4, R.id.digit_5, R.id.digit_6,
                R.id.digit_7, R.id.digit_8, R.id.digit_9,
                R.id.digit_star, R.id.digit_0, R.id.digit_hash
        };
        String[] digitValues = new String[]{
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"
        };

        // buttonIds and digitValues are parallel arrays, so index i pairs a button with its
        // character. For example, index 9 is the star key.
        for (int i = 0; i < buttonIds.length; i++) {
            final String digit = digitValues[i];
            findViewById(buttonIds[i]).setOnClickListener(v -> onDigitClick(digit, v));
        }

        deleteButton.setOnClickListener(this::onDeleteClick);
        deleteButton.setOnLongClickListener(this::onDeleteLongClick);
        deleteButton.setOnTouchListener(this::onDeleteTouch);

        callButton.setOnClickListener(this::onCallClick);

        // Starts with the call button disabled and dimmed, since no digits exist yet.
        updateButtons();
    }

    private void onDigitClick(String digit, View view) {
        vibrate();
        appendDigit(digit);
    }

    private void appendDigit(String digit) {
        // Presses past 20 characters add nothing, but onDigitClick has already vibrated.
        if (digits.length() < 20) {
            digits.append(digit);
            dialDisplay.setText(digits.toString());
            deleteButton.setEnabled(true);
            updateButtons();
        }
    }

    private void onDeleteClick(View view) {
        deleteDigit();
    }

    final void deleteDigit() {
        if (digits.length() > 0) {
            digits.deleteCharAt(digits.length() - 1);
            dialDisplay.setText(digits.toString());
            if (digits.length() == 0) {
                // The button is disabled only once the field is empty, and the repeater uses that
                // as its stop signal.
                deleteButton.setEnabled(false);
            }
            updateButtons();
        }
    }

    private boolean onDeleteLongClick(View view) {
        deleteDigit();
        deleteRunnable = new PstnDialRepeater(this);
        // Deletes one character at once, then repeats every 100 ms. For example, holding on 5
        // digits leaves 4, and four repeats about 400 ms later leave the field empty, which stops
        // the repeater.
        handler.postDelayed(deleteRunnable, 100);
        return true;
    }

    private boolean onDeleteTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            handler.removeCallbacks(deleteRunnable);
        }
        // Returning false leaves the event to the button, so click and long-click detection still
        // work.
        return false;
    }

    private void onCallClick(View view) {
        placeCall();
    }

    private void vibrate() {
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(30);
        }
    }

    private void placeCall() {
        String dialed = digits.toString().trim();
        if (TextUtils.isEmpty(dialed)) {
            return;
        }

        Conversation conversation = new Conversation(Conversation.ConversationType.Single, Config.PSTN_TARGET_ID);
        // The dialed number goes in as a call argument, while the conversation and participant
        // list both use Config.PSTN_TARGET_ID.
        AVEngineKit.CallSession callSession = AVEngineKit.Instance().startCall(
                conversation,
                Collections.singletonList(Config.PSTN_TARGET_ID),
                true,
                1,
                dialed,
                null);
        // A null session leaves the dialer open with its digits kept.
        if (callSession != null) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Communication mode with the speaker off sends audio to the earpiece before the call
            // screen opens.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            startActivity(new Intent(this, SingleCallActivity.class));
            VoipCallService.start(this, false);
            finish();
        }
    }

    private void updateButtons() {
        boolean callable = digits.length() > 0;
        callButton.setEnabled(callable);
        // A disabled call button is drawn at 40% opacity.
        callButton.setAlpha(callable ? 1.0f : 0.4f);
    }
}
