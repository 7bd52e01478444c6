/*
 * Asynchronous poll operations: each method returns at once and reports its result or failure
 * through the callback.
 */
package service;

import java.util.List;

import cn.brimetec.chat.kit.net.HttpCallback;
import model.PollInfo;
import model.VoteRecord;

/**
 * Polls on the app server. The callbacks may run on any thread.
 */
public interface PollService {

    /**
     * Extends HttpCallback, so an implementation can pass the callback to the HTTP helper
     * unchanged.
     */
    interface PollCallback<T> extends HttpCallback<T> {
    }

    void getPolls(PollCallback<List<PollInfo>> callback);

    void getPoll(long pollId, PollCallback<PollInfo> callback);

    void vote(long pollId, List<Long> optionIds, PollCallback<Void> callback);

    void closePoll(long pollId, PollCallback<Void> callback);

    void deletePoll(long pollId, PollCallback<Void> callback);

    void getVoteRecords(long pollId, PollCallback<List<VoteRecord>> callback);
}
