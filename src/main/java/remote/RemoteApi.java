package remote;

import android.os.Bundle;

import androidx.annotation.O_2;
import androidx.annotation.Q_2;
import androidx.annotation.Size;
import androidx.annotation.o0_2;

import api.PublicApi;
import listener.ListenerApi;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RemoteApi {

    @PublicApi
    interface ResultCallback {
        @PublicApi
        void onResult(int code, @Q_2 Bundle payload);
    }

    @PublicApi
    class RecordInfo {
        @PublicApi
        public @O_2
        String key;

        @PublicApi
        public @O_2
        String type;

        /**
         * timestamp, updateTime, expireTime and sequence are primitives, so unset values read as
         * 0, never null.
         */
        @PublicApi
        public long timestamp;

        @PublicApi
        public @Q_2
        Object value;

        @PublicApi
        public @Q_2
        String label;

        @PublicApi
        public @Q_2
        String summary;

        @PublicApi
        public @Q_2
        String subtitle;

        @PublicApi
        public @Q_2
        String iconUrl;

        @PublicApi
        public @Q_2
        Bundle options;

        @PublicApi
        public @Q_2
        Bundle extras;

        @PublicApi
        public @Q_2
        Bundle payload;

        @PublicApi
        public long updateTime;

        @PublicApi
        public long expireTime;

        @PublicApi
        public long sequence;

        /**
         * enabled is false on a freshly constructed RecordInfo.
         */
        @PublicApi
        public boolean enabled;
    }

    @PublicApi
    interface SessionHandle {
        @PublicApi
        void start();

        @PublicApi
        void subscribeTopics(@O_2 Set<String> topics);

        @PublicApi
        void stop();
    }

    @PublicApi
    @Q_2
    @ListenerApi
    SessionHandle createSession(@O_2 String key, @O_2 ResultCallback callback);

    @PublicApi
    void sendMessage(@O_2 String srcTopic, @O_2 String msgTopic, @Q_2 Bundle message);

    @PublicApi
    void saveRecord(@O_2 RecordInfo record);

    @PublicApi
    void updateDraft(@O_2 @Size(min = 1L, max = 24L) String id, @Q_2 String type, @Q_2 Bundle summary);

    @PublicApi
    @o0_2
    int getCount(@O_2 @Size(min = 1L) String key);

    @PublicApi
    @O_2
    @o0_2
    List<RecordInfo> getHistory(@O_2 String range, @Q_2 @Size(max = 23L, min = 1L) String type);

    @PublicApi
    void putValue(@O_2 String expression, @O_2 String sig, @O_2 Object data);

    @PublicApi
    @O_2
    @o0_2
    Map<String, Object> getSettings(boolean refresh);
}
