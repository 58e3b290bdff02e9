/*
 * An effect bundle read from JSON by Gson, with a local bundle path that can be set and music that
 * can be replaced after loading.
 */
package com.jaldanex.faceanimator.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represent an avatar.
 * An avatar contains bundleUrl, thumbnail, videoUrl.
 */
public class EffectBundle implements Serializable {
    @SerializedName("thumb")
    private String thumbnail;

    @SerializedName("name")
    private String name;

    @SerializedName("music")
    private Music music;

    @SerializedName("bundleUrl")
    private String bundleUrl;

    @SerializedName("videoUrl")
    private String videoUrl;

    /**
     * Gson uses the implicit no-argument constructor here, so this default stays true when the
     * JSON has no locked key.
     */
    @SerializedName("locked")
    private boolean locked = true;

    // local path of the bundle
    @SerializedName("bundlePath")
    private String bundlePath;

    public String getBundlePath() {
        return bundlePath;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public Music getMusic() {
        return music;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Because bundlePath carries a serialized name, Gson also writes this path out and reads it
     * back.
     */
    public void setBundlePath(String bundlePath) {
        this.bundlePath = bundlePath;
    }

    public void setMusic(Music music) {
        this.music = music;
    }

    /**
     * Leaves out locked and bundlePath; a null music prints as null.
     */
    @Override
    public String toString() {
        return "Pktu_Bundle{" +
                "thumb='" + thumbnail + '\'' +
                ", name='" + name + '\'' +
                ", music=" + (music == null ? null : music.toString()) +
                ", bundleUrl='" + bundleUrl + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                '}';
    }
}
