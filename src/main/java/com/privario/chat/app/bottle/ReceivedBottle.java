/*
 * Serializable data holder for a bottle sent by another user. BottleListAdapter masks its
 * nickname, formats its createTime and matches its id when removing a row.
 */
package com.privario.chat.app.bottle;

import java.io.Serializable;

public class ReceivedBottle implements Serializable {

    private Long id;
    private String content;
    private Long senderId;
    private String nickname;
    private Integer status;
    private String createTime;

    /**
     * A fixed version id lets serialized instances stay readable across compatible changes to the
     * fields.
     */
    private static final long serialVersionUID = 1L;

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
