/*
 * Gson target for the catalog JSON; any list whose key is missing stays null, so callers can get
 * null as well as empty lists.
 */
package com.jaldanex.faceanimator.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A @Catalog holds the musics, bundles and demo videos
 */
public class Catalog {

    @SerializedName("videos")
    private List<DemoVideo> videos;

    @SerializedName("musics")
    private List<Music> musics;

    @SerializedName("bundles")
    private List<EffectBundle> bundles;

    public List<EffectBundle> getBundles() {
        return bundles;
    }

    public List<Music> getMusics() {
        return musics;
    }

    public List<DemoVideo> getVideos() {
        return videos;
    }
}
