/*
 * Maps the update feed's JSON object onto fields that have getters but no setters. Jackson fills
 * the fields through their annotations and ignores any feed properties not listed here.
 */
package com.valbetia.dbtools.datasyphon.core.update;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One release as the update feed describes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateInfo {
    @JsonProperty
    private String latestVersion;
    @JsonProperty
    private String title;
    @JsonProperty
    private String description;
    /**
     * In the feed the key is downloadUrl; only the Java field carries the longer name.
     */
    @JsonProperty("downloadUrl")
    private String recommendedDownloadUrl;
    @JsonProperty
    private String releaseNotesUrl;

    public String getLatestVersion() { return latestVersion; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getRecommendedDownloadUrl() { return recommendedDownloadUrl; }
    public String getReleaseNotesUrl() { return releaseNotesUrl; }
}
