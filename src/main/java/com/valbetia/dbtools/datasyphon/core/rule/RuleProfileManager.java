package com.valbetia.dbtools.datasyphon.core.rule;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads, writes, and parses custom filtering rule profiles in JSON format.
 */
public class RuleProfileManager {
    private static final Logger logger = LoggerFactory.getLogger(RuleProfileManager.class);
    /**
     * Shared by all calls. ObjectMapper is thread-safe once configured. Output is indented for
     * readable hand editing.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
        .enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Saves a rule profile to a JSON file.
     * @param profile the configuration to save
     * @param file the destination file
     * @throws IOException if file write fails
     */
    public static void saveProfile(FilterRuleProfile profile, File file) throws IOException {
        if (profile == null) {
            throw new IllegalArgumentException("Profile cannot be null");
        }
        if (file == null) {
            throw new IllegalArgumentException("Target file cannot be null");
        }

        // The return value of mkdirs is ignored. If the directory still is missing, writeValue
        // fails with IOException.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        // Overwrites any existing file.
        mapper.writeValue(file, profile);
        logger.info("Saved Rule Profile to {}", file.getAbsolutePath());
    }

    /**
     * Loads a rule profile from a JSON file.
     * @param file the source file
     * @return parsed FilterRuleProfile
     * @throws IOException if parsing fails
     */
    public static FilterRuleProfile loadProfile(File file) throws IOException {
        // A missing file throws IllegalArgumentException, not IOException, so callers must handle
        // both.
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("Profile file does not exist: " + file);
        }

        // Unknown properties are ignored by the class annotation. Missing properties keep the
        // constructor defaults.
        FilterRuleProfile profile = mapper.readValue(file, FilterRuleProfile.class);
        logger.info("Loaded Rule Profile from {}", file.getAbsolutePath());
        return profile;
    }
}
