/*
 * Holds a poll as the server returns it for one caller, read through getters only. Besides the
 * poll's settings, it carries values the server has already worked out for that caller, such as
 * statusText, expired, full, active, showResult, votedOptionIds and creator, so screens read them
 * instead of deriving them.
 */
package model;

import java.util.List;

/**
 * A poll as the server computes it for the caller: the list reads the summary fields, the detail screen the rest.
 */
public class PollInfo {
    private long id;
    private String groupId;
    private String creatorId;
    private String title;
    private String description;
    private int flags;
    private int type;
    private int selectType;
    private int maxChoices;
    private int mode;
    private int visibilityType;
    private long deadline;
    private int stopState;
    private String statusText;
    private boolean expired;
    private boolean full;
    private boolean active;
    private boolean showResult;
    private int totalVotes;
    /**
     * The ids of the options the caller voted for, as the server lists them.
     */
    private List<Integer> votedOptionIds;
    private List<PollOption> options;
    private int voteCount;
    private long createTime;
    /**
     * Set by the server for the caller; nothing here compares it with creatorId.
     */
    private boolean creator;

    public long getId() {
        return id;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getFlags() {
        return flags;
    }

    public int getType() {
        return type;
    }

    public int getSelectType() {
        return selectType;
    }

    public int getMaxChoices() {
        return maxChoices;
    }

    public int getMode() {
        return mode;
    }

    public int getVisibilityType() {
        return visibilityType;
    }

    public long getDeadline() {
        return deadline;
    }

    public int getStopState() {
        return stopState;
    }

    public String getStatusText() {
        return statusText;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isFull() {
        return full;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isShowResult() {
        return showResult;
    }

    public int getTotalVotes() {
        return totalVotes;
    }

    public List<Integer> getVotedOptionIds() {
        return votedOptionIds;
    }

    public List<PollOption> getOptions() {
        return options;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public boolean isCreator() {
        return creator;
    }
}
