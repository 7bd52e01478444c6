/*
 * Implements each PollService call as one HTTP POST to a path under AppManager.APP_SERVER_URL plus
 * "/poll/", handing the caller's callback straight to HttpHelper.post. Every call except getPolls
 * goes through the private post helper, which adds the poll id to the parameters first; getPolls
 * sends an empty map to "list".
 */
package service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.brimetec.chat.app.AppManager;
import cn.brimetec.chat.kit.net.HttpHelper;
import model.PollInfo;
import model.VoteRecord;

/**
 * PollService over the app server's /poll endpoints.
 */
public class HttpPollService implements PollService {

    /**
     * Writes pollId into the caller's map, so the map must be mutable. The request path is the
     * server URL, then "/poll/", then the action, such as "vote".
     */
    private static void post(String path, long pollId, Map<String, Object> params, PollCallback<?> callback) {
        params.put("pollId", pollId);
        HttpHelper.post(AppManager.APP_SERVER_URL + "/poll/" + path, params, callback);
    }

    @Override
    public void getPolls(PollCallback<List<PollInfo>> callback) {
        HttpHelper.post(AppManager.APP_SERVER_URL + "/poll/list", new HashMap<>(), callback);
    }

    @Override
    public void getPoll(long pollId, PollCallback<PollInfo> callback) {
        post("get", pollId, new HashMap<>(), callback);
    }

    @Override
    public void vote(long pollId, List<Long> optionIds, PollCallback<Void> callback) {
        // The vote request carries the chosen option ids under "optionIds", next to the "pollId"
        // that post adds.
        Map<String, Object> params = new HashMap<>();
        params.put("optionIds", optionIds);
        post("vote", pollId, params, callback);
    }

    @Override
    public void closePoll(long pollId, PollCallback<Void> callback) {
        post("close", pollId, new HashMap<>(), callback);
    }

    @Override
    public void deletePoll(long pollId, PollCallback<Void> callback) {
        post("delete", pollId, new HashMap<>(), callback);
    }

    @Override
    public void getVoteRecords(long pollId, PollCallback<List<VoteRecord>> callback) {
        post("records", pollId, new HashMap<>(), callback);
    }
}
