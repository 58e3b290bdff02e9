package com.qonversion.android.sdk;

/**
 * Stand-in for the Qonversion billing SDK's error: a code and a description.
 */
public class QonversionError {
    private final String code;
    private final String description;

    public QonversionError(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "QonversionError(code=" + code + ", description=" + description + ")";
    }
}
