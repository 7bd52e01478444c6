/*
 * Plain data holder for one moment as the list shows it, with nullable boxed fields and an
 * identity based only on id.
 */
package com.privario.chat.app.moment;

public class Moment {
    private Long id;
    private String userId;
    private String nickname;
    private String imageUrl;
    private String content;
    private String location;
    private String extra;
    /**
     * likeCount, liked and mine may all be null; the adapter reads a null as 0, as false and as
     * not the user's own, respectively.
     */
    private Integer likeCount;
    private Boolean liked;
    private Boolean mine;
    /**
     * Text that the adapter parses as an ISO local date-time, with no zone or offset.
     */
    private String createdAt;

    public Moment() {
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }

    public String getNickname() {
        return nickname;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Equal when it is the same object, or when both are this class and both ids are non-null and
     * equal. Two distinct moments without ids are never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Moment other = (Moment) obj;
        if (this.id != null && other.getId() != null) {
            return this.id.equals(other.getId());
        }
        return false;
    }

    public Boolean getLiked() {
        return liked;
    }

    public Integer getLikeCount() {
        return likeCount;
    }

    public Long getId() {
        return id;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which stays consistent with equals because equal distinct moments
        // always share a non-null id.
        return id != null ? id.hashCode() : 0;
    }

    public Boolean getMine() {
        return mine;
    }

    public String getUserId() {
        return userId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMine(Boolean mine) {
        this.mine = mine;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Leaves id and the other fields null, so a moment built this way is equal only to itself.
     */
    public Moment(String nickname, String content, String imageUrl) {
        this.nickname = nickname;
        this.imageUrl = imageUrl;
        this.content = content;
    }
}
