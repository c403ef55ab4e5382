/*
 * Plain data holder that Gson fills from the background list's JSON; a key missing from the JSON
 * leaves its field null.
 */
package net.melvotor.speakingclock.models;

/**
 * One entry of /backgrounds/files.json, as Gson parses it.
 */
public class BackgroundFile {
    private String path;
    private String caption;
    private String url;

    /**
     * The image's path in storage.
     */
    public String getPath() {
        return path;
    }

    public String getCaption() {
        return caption;
    }

    public String getUrl() {
        return url;
    }
}
