/*
 * Keeps a most-recent-first list of opened profile files in one JSON file in the user's home
 * directory. Every public operation rereads the whole file, changes the list in memory and writes
 * it all back, so the file is the only state. The methods are synchronized on the class, so
 * read-change-write cycles in one process do not interleave. Read and write failures are logged
 * and swallowed: callers always get a list and are never told that a save failed.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The recently used profiles, newest first and one entry per path, kept as JSON in
 * ~/.datasyphon/recent-profiles.json.
 */
public class RecentProfileManager {
    private static final Logger logger = LoggerFactory.getLogger(RecentProfileManager.class);
    /**
     * One mapper for all calls; it is used here only for plain reads and writes of the entry list.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * An immutable record of one profile; lastUsed is in epoch milliseconds.
     */
    public static class RecentEntry {
        private final String name;
        private final String filePath;
        private final String dbType;
        private final long lastUsed;

        /**
         * Jackson builds entries through this constructor, matching each JSON field to the
         * parameter with the same name.
         */
        @JsonCreator
        public RecentEntry(@JsonProperty("name") String name, @JsonProperty("filePath") String filePath,
                           @JsonProperty("dbType") String dbType, @JsonProperty("lastUsed") long lastUsed) {
            this.name = name;
            this.filePath = filePath;
            this.dbType = dbType;
            this.lastUsed = lastUsed;
        }

        public String getName() { return name; }
        public String getFilePath() { return filePath; }
        public String getDbType() { return dbType; }
        public long getLastUsed() { return lastUsed; }

        /**
         * Ignored so the formatted date is not written to the JSON; it is computed from lastUsed
         * in the system time zone on each call.
         */
        @JsonIgnore
        public String getFormattedDate() {
            return DATE_FMT.format(Instant.ofEpochMilli(lastUsed).atZone(ZoneId.systemDefault()));
        }
    }

    private static File storeFile() {
        return new File(System.getProperty("user.home"), ".datasyphon/recent-profiles.json");
    }

    /**
     * A missing or unreadable file gives an empty list.
     */
    public static synchronized List<RecentEntry> getRecentProfiles() {
        File f = storeFile();
        if (!f.exists()) return new ArrayList<>();
        try {
            // The list is rebuilt from the file on each call, so callers may change it without
            // affecting the stored list.
            return mapper.readValue(f, new TypeReference<List<RecentEntry>>() {});
        } catch (Exception e) {
            logger.warn("Could not read recent profiles from {}: {}", f, e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Puts the path at the top with the current time, replacing its earlier entry.
     */
    public static synchronized void addRecentProfile(String name, String path, String dbType) {
        List<RecentEntry> entries = getRecentProfiles();
        // Paths are compared as exact strings, so two spellings of one file give two entries.
        entries.removeIf(e -> e.getFilePath().equals(path));
        // The list is never trimmed, so it gains one entry per distinct path.
        entries.add(0, new RecentEntry(name, path, dbType, System.currentTimeMillis()));
        save(entries);
    }

    public static synchronized void removeRecentProfile(String path) {
        List<RecentEntry> entries = getRecentProfiles();
        // The file is rewritten only when an entry was actually removed.
        if (entries.removeIf(e -> e.getFilePath().equals(path))) {
            save(entries);
        }
    }

    private static void save(List<RecentEntry> entries) {
        File f = storeFile();
        try {
            f.getParentFile().mkdirs();
            mapper.writeValue(f, entries);
        } catch (Exception e) {
            logger.warn("Could not write recent profiles to {}: {}", f, e.getMessage());
        }
    }
}
