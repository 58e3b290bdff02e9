/*
 * A music track's remote URL, local path and name, read by Gson from url, path and name, with
 * setters so code can fill in or change each field.
 */
package com.jaldanex.faceanimator.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Must be Serializable because EffectBundle, which is Serializable, holds a Music field.
 */
public class Music  implements Serializable {
    @SerializedName("url")
    private String url;

    @SerializedName("path")
    private String path;

    @SerializedName("name")
    private String name;


    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    /**
     * Lists all three fields, with null ones printed as null.
     */
    @Override
    public String toString() {
        return "Pktu_Music{" +
                "url='" + url + '\'' +
                ", path='" + path + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
