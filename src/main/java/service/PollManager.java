package service;

/**
 * Holds the PollService that the app registers at start.
 */
public class PollManager {
    private static final PollManager instance = new PollManager();
    private PollService pollService;

    public static PollManager getInstance() {
        return instance;
    }

    public PollService getPollService() {
        return pollService;
    }

    public void setPollService(PollService pollService) {
        this.pollService = pollService;
    }
}
