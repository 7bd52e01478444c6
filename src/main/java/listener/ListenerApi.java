package listener;

/**
 * Marks a member that hands results to a listener.
 */
public @interface ListenerApi {
}
