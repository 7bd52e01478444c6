package cn.brimetec.chat.kit.voip;

import android.widget.TextView;

import cn.brimetec.chat.kit.KitBaseActivity;
import cn.brimetec.chat.kit.R;
import cn.wildfirechat.avenginekit.AVEngineKit;

/**
 * Shows the current call, whom and which number, with a hang-up button; closes when there is none.
 */
public class SingleCallActivity extends KitBaseActivity {

    @Override
    protected int contentLayout() {
        return R.layout.activity_single_call;
    }

    @Override
    protected void afterViews() {
        AVEngineKit.CallSession session = AVEngineKit.Instance().getCurrentSession();
        if (session == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.callInfoTextView)).setText(VoipCallService.describe(this, session));
        findViewById(R.id.hangupButton).setOnClickListener(v -> {
            session.endCall();
            finish();
        });
    }
}
