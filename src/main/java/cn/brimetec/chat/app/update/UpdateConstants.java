/*
 * Declares a final class in the update package with no members.
 */
package cn.brimetec.chat.app.update;

public final class UpdateConstants {
}
