package model;

/**
 * One option of a poll with its votes and their share in percent.
 */
public class PollOption {
    private long id;
    private String text;
    private int votes;
    private int percent;

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getVotes() {
        return votes;
    }

    public int getPercent() {
        return percent;
    }
}
