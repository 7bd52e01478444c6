/*
 * Plain mutable holder for one bottle as delivered in a BottleResponse. BottleFragment shows its
 * content in the picked-bottle dialog and uses its id both to reply and to open the comments
 * screen.
 */
package com.privario.chat.app.bottle;

public class Bottle {
    /**
     * Server id of the bottle. When it is null, BottleFragment.openComments returns without
     * starting the comments screen, while replyToBottle passes it through unchanged.
     */
    private Long id;
    private String content;
    private String createTime;
    private Integer status;
    private String title;
    private String location;
    private String avatar;

    public String getAvatar() {
        return avatar;
    }
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

}
