// Stand-in for the chat client SDK's UserInfo (the SDK can't be had here): a user of the directory.
package cn.wildfirechat.model;

public class UserInfo {
    public String uid;
    public String name;
    public String displayName;
    public String portrait;
    public int gender;
}
