/*
 * Describes one media item of a question: id, type, location, options, and two flags for
 * preloading and load-time logging. The flags have defaults: a new item is preloaded and does not
 * log its loading time until a setter changes them. Every value has a plain getter and setter,
 * with no checks on the type or url strings.
 */
package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;

@SuppressWarnings("ALL")
public class QuestionMedia implements Serializable{

    /**
     * The identifier of the media.
     */
    private String id;
    /**
     * Extra settings for the media; null until set.
     */
    private MediaOptions options;
    /**
     * Media type.
     */
    private String type;
    /**
     * Location of the media
     */
    private String url;

    /**
     * Preload the media before running the corresponding question.
     */
    private boolean preload = true;


    /**
     * Log the loading time of the media.
     */
    private boolean logLoadingTime = false;


    public String getId() {
        return id;
    }

    public MediaOptions getOptions() {
        return options;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * False on a new item, from the field initializer.
     */
    public boolean isLogLoadingTime() {
        return logLoadingTime;
    }

    /**
     * True on a new item, from the field initializer.
     */
    public boolean isPreload() {
        return preload;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLogLoadingTime(boolean logLoadingTime) {
        this.logLoadingTime = logLoadingTime;
    }

    public void setOptions(MediaOptions options) {
        this.options = options;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
