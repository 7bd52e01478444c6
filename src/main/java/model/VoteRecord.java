package model;

/**
 * One vote: who voted, for which option, and when.
 */
public class VoteRecord {
    private String voterName;
    private String optionText;
    private long time;

    public String getVoterName() {
        return voterName;
    }

    public String getOptionText() {
        return optionText;
    }

    public long getTime() {
        return time;
    }
}
