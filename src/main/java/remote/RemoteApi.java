/*
 * Contract for a remote service offering sessions, messaging between topics, record and draft
 * storage, and blocking queries. A session is obtained with a key and a result callback, which
 * reports an int code with an optional Bundle. RecordInfo is a plain mutable holder whose key and
 * type are non-null and whose other fields may be absent; getHistory returns a list of them.
 * Methods marked WorkerThread are meant to be called off the main thread.
 */
package remote;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.WorkerThread;

import api.PublicApi;
import listener.ListenerApi;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RemoteApi {

    @PublicApi
    interface ResultCallback {
        @PublicApi
        void onResult(int code, @Nullable Bundle payload);
    }

    @PublicApi
    class RecordInfo {
        @PublicApi
        public @NonNull
        String key;

        @PublicApi
        public @NonNull
        String type;

        @PublicApi
        public long timestamp;

        @PublicApi
        public @Nullable
        Object value;

        @PublicApi
        public @Nullable
        String label;

        @PublicApi
        public @Nullable
        String summary;

        @PublicApi
        public @Nullable
        String subtitle;

        @PublicApi
        public @Nullable
        String iconUrl;

        @PublicApi
        public @Nullable
        Bundle options;

        @PublicApi
        public @Nullable
        Bundle extras;

        @PublicApi
        public @Nullable
        Bundle payload;

        @PublicApi
        public long updateTime;

        @PublicApi
        public long expireTime;

        @PublicApi
        public long sequence;

        @PublicApi
        public boolean enabled;
    }

    @PublicApi
    interface SessionHandle {
        @PublicApi
        void start();

        @PublicApi
        void subscribeTopics(@NonNull Set<String> topics);

        @PublicApi
        void stop();
    }

    /**
     * May return null, so callers must check before calling start, subscribeTopics or stop on the
     * handle.
     */
    @PublicApi
    @Nullable
    @ListenerApi
    SessionHandle createSession(@NonNull String key, @NonNull ResultCallback callback);

    @PublicApi
    void sendMessage(@NonNull String srcTopic, @NonNull String msgTopic, @Nullable Bundle message);

    @PublicApi
    void saveRecord(@NonNull RecordInfo record);

    /**
     * The id must be 1 to 24 characters long.
     */
    @PublicApi
    void updateDraft(@NonNull @Size(min = 1L, max = 24L) String id, @Nullable String type, @Nullable Bundle summary);

    /**
     * The key must be at least one character long.
     */
    @PublicApi
    @WorkerThread
    int getCount(@NonNull @Size(min = 1L) String key);

    /**
     * If a type is given it must be 1 to 23 characters long; the returned list is declared
     * non-null.
     */
    @PublicApi
    @NonNull
    @WorkerThread
    List<RecordInfo> getHistory(@NonNull String range, @Nullable @Size(max = 23L, min = 1L) String type);

    @PublicApi
    void putValue(@NonNull String expression, @NonNull String sig, @NonNull Object data);

    @PublicApi
    @NonNull
    @WorkerThread
    Map<String, Object> getSettings(boolean refresh);
}
