/*
 * Plain data holder for one comment on a moment, filled through its setters and read by the list
 * adapter.
 */
package com.privario.chat.app.moment;

public class MomentComment {
    /**
     * Id passed to MomentService.deleteComment when the comment's author confirms a delete.
     */
    private Long commentId;
    private Long momentId;
    private String nickname;
    /**
     * Compared with the signed-in user's id to decide whether a long press offers deletion. It is
     * also resolved to the shown name through getDisplayName, falling back to the raw uid.
     */
    private String fromUid;
    private String toUid;
    private String toName;
    private String content;
    private Integer type;

    public MomentComment() {
    }

    public String getContent() {
        return content;
    }

    public String getToUid() {
        return toUid;
    }

    public Integer getType() {
        return type;
    }

    public Long getCommentId() {
        return commentId;
    }

    public String getNickname() {
        return nickname;
    }

    public Long getMomentId() {
        return momentId;
    }

    public String getFromUid() {
        return fromUid;
    }

    public String getToName() {
        return toName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setToUid(String toUid) {
        this.toUid = toUid;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setCommentId(Long commentId) {
        this.commentId = commentId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setMomentId(Long momentId) {
        this.momentId = momentId;
    }

    public void setFromUid(String fromUid) {
        this.fromUid = fromUid;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }
}
