/*
 * A demo video's thumbnail and URL, filled by Gson from the keys thumb and url.
 */
package com.jaldanex.faceanimator.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represent a demo video for face animation
 */
public class DemoVideo implements Serializable {
    @SerializedName("thumb")
    private String thumbnail;
    @SerializedName("url")
    private String url;

    public String getThumbnail() {
        return thumbnail;
    }

    public String getUrl() {
        return url;
    }

    /**
     * False for both a null and an empty thumbnail, as TextUtils.isEmpty covers each.
     */
    public boolean hasThumbnail() {
        return !TextUtils.isEmpty(thumbnail);
    }


    @Override
    public String toString() {
        return "Pktu_DemoVideo{" +
                "thumb='" + thumbnail + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
