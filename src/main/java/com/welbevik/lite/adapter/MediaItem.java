/*
 * Immutable value object: the constructor stores every field once, unchecked, and each getter
 * returns its field unchanged. MediaAdapter reads it to fill rows and to filter the list.
 */
package com.welbevik.lite.adapter;

/**
 * One playlist entry, with the 17 text fields every playlist format is converted to.
 */
public class MediaItem {
    /**
     * Favorites are matched against this number, and MediaAdapter shows it in each row.
     */
    private final String mediaNo;
    /**
     * Searched case-insensitively, together with the description, by MediaAdapter's search filter.
     */
    private final String mediaName;
    /**
     * May hold several category numbers separated by '|'; the category filter splits on that
     * character and needs an exact match, so "1|12" matches "12" but not "2".
     */
    private final String categoryNo;
    private final String categoryName;
    private final String description;
    /**
     * An empty string means no logo: MediaAdapter then shows the launcher icon instead of loading
     * an image.
     */
    private final String mediaLogo;
    /**
     * Shown as text in each row.
     */
    private final String mediaUrl;
    private final String mediaType;
    private final String playerType;
    private final String playerControl;
    private final String openType;
    private final String patternText;
    private final String staticText;
    private final String linkIndex;
    private final String headers;
    private final String userAgent;
    /**
     * Shown as the row's date text as it stands, without parsing.
     */
    private final String lastUpdate;

    /**
     * Every parameter is a String, so arguments given in the wrong order still compile; they must
     * follow the field order above.
     */
    public MediaItem(String mediaNo,
                     String mediaName,
                     String categoryNo,
                     String categoryName,
                     String description,
                     String mediaLogo,
                     String mediaUrl,
                     String mediaType,
                     String playerType,
                     String playerControl,
                     String openType,
                     String patternText,
                     String staticText,
                     String linkIndex,
                     String headers,
                     String userAgent,
                     String lastUpdate) {
        this.mediaNo = mediaNo;
        this.mediaName = mediaName;
        this.categoryNo = categoryNo;
        this.categoryName = categoryName;
        this.description = description;
        this.mediaLogo = mediaLogo;
        this.mediaUrl = mediaUrl;
        this.mediaType = mediaType;
        this.playerType = playerType;
        this.playerControl = playerControl;
        this.openType = openType;
        this.patternText = patternText;
        this.staticText = staticText;
        this.linkIndex = linkIndex;
        this.headers = headers;
        this.userAgent = userAgent;
        this.lastUpdate = lastUpdate;
    }

    public String getMediaNo() {
        return mediaNo;
    }

    public String getMediaName() {
        return mediaName;
    }

    public String getCategoryNo() {
        return categoryNo;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getDescription() {
        return description;
    }

    public String getMediaLogo() {
        return mediaLogo;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getPlayerType() {
        return playerType;
    }

    public String getPlayerControl() {
        return playerControl;
    }

    public String getOpenType() {
        return openType;
    }

    public String getPatternText() {
        return patternText;
    }

    public String getStaticText() {
        return staticText;
    }

    public String getLinkIndex() {
        return linkIndex;
    }

    public String getHeaders() {
        return headers;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }
}
