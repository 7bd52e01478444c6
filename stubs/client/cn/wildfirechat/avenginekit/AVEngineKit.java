// Stand-in for the call engine's AVEngineKit (a device's VoIP engine is not rebuilt here): it keeps
// the current call session, with its conversation, targets and dialed digits, until it is ended.
// No audio.
package cn.wildfirechat.avenginekit;

import java.util.List;

import cn.wildfirechat.model.Conversation;

public class AVEngineKit {
    private static final AVEngineKit INSTANCE = new AVEngineKit();
    private CallSession currentSession;

    public static AVEngineKit Instance() {
        return INSTANCE;
    }

    public interface CallSessionCallback {
        void didCallEnd(CallSession session);
    }

    public static class CallSession {
        public final Conversation conversation;
        public final List<String> targets;
        public final boolean audioOnly;
        public final int callType;
        public final String dialedNumber;
        private final CallSessionCallback callback;
        private boolean ended;

        CallSession(Conversation conversation, List<String> targets, boolean audioOnly, int callType,
                    String dialedNumber, CallSessionCallback callback) {
            this.conversation = conversation;
            this.targets = targets;
            this.audioOnly = audioOnly;
            this.callType = callType;
            this.dialedNumber = dialedNumber;
            this.callback = callback;
        }

        public boolean isEnded() {
            return ended;
        }

        public void endCall() {
            ended = true;
            if (INSTANCE.currentSession == this) {
                INSTANCE.currentSession = null;
            }
            if (callback != null) {
                callback.didCallEnd(this);
            }
        }
    }

    /**
     * Starts a call and keeps it as the current session.
     */
    public CallSession startCall(Conversation conversation, List<String> targets, boolean audioOnly, int callType,
                                 String dialedNumber, CallSessionCallback callback) {
        currentSession = new CallSession(conversation, targets, audioOnly, callType, dialedNumber, callback);
        return currentSession;
    }

    public CallSession getCurrentSession() {
        return currentSession;
    }
}
