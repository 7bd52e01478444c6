/*
 * Holds the app server's answer about the newest version: its code and name, a description, where
 * to download it and whether the update is forced.
 */
package cn.brimetec.chat.app.model;

public class AppVersion {
    private int versionCode;
    private String versionName;
    private String description;
    private String downloadUrl;
    private boolean forceUpdate;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDescription() {
        return description;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }
}
