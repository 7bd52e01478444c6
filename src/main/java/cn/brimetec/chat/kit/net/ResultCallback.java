/*
 * An HttpCallback under another name, adding no methods.
 */
package cn.brimetec.chat.kit.net;

public interface ResultCallback<T> extends HttpCallback<T> {
}
