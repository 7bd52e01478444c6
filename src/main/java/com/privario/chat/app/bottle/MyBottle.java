/*
 * Data holder for one of the user's own bottles, carrying a count that MyBottlesAdapter displays.
 * Equality and hash follow the id alone, which lets BottleViewModel drop repeated bottles.
 */
package com.privario.chat.app.bottle;

public class MyBottle {
    private Long id;
    private String content;
    private String createTime;
    private Integer count;
    private String title;
    private String avatar;

    public Long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getAvatar() {
        return avatar;
    }

    public Integer getCount() {
        return count;
    }


    /**
     * Two bottles are equal when their ids match. If the other object's id is null, the call
     * throws inside the try and the result is false, so two distinct bottles without ids are never
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        try {
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            MyBottle that = (MyBottle) obj;
            return that.getId().equals(this.id);
        } catch (Exception e) {
            return false;
        }

    }

    public String getTitle() {
        return title;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Matches equals for non-null ids, which the hash-based distinct step in BottleViewModel
     * depends on.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
