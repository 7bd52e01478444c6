package api;

/**
 * Marks a member of the public remote API.
 */
public @interface PublicApi {
}
