/*
 * Tests the recent-profile list while user.home points at a temporary directory, so the real list
 * is never read or written. Adding the same path a second time must replace the older entry, move
 * it to the front and take the new name. Removing an entry by path must drop only that entry.
 */
package com.valbetia.dbtools.datasyphon.core;

import com.valbetia.dbtools.datasyphon.core.engine.RecentProfileManager;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class RecentProfilesTest {

    @Test
    void recentListKeepsOneEntryPerPathNewestFirst(@TempDir Path home) {
        // user.home is shared by the whole process, so the finally block restores it; otherwise
        // later tests would see the temporary directory.
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            RecentProfileManager.addRecentProfile("a", "/p/a.syphon", "MYSQL");
            RecentProfileManager.addRecentProfile("b", "/p/b.syphon", "POSTGRESQL");
            RecentProfileManager.addRecentProfile("a renamed", "/p/a.syphon", "MYSQL");

            List<RecentProfileManager.RecentEntry> recent = RecentProfileManager.getRecentProfiles();
            assertEquals(List.of("/p/a.syphon", "/p/b.syphon"), recent.stream().map(RecentProfileManager.RecentEntry::getFilePath).toList());
            assertEquals("a renamed", recent.get(0).getName());
            // The displayed date must have a four-digit year, then month, day, hour and minute,
            // with no seconds.
            assertTrue(recent.get(0).getFormattedDate().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));

            RecentProfileManager.removeRecentProfile("/p/a.syphon");
            assertEquals(List.of("b"), RecentProfileManager.getRecentProfiles().stream().map(RecentProfileManager.RecentEntry::getName).toList());
        } finally {
            System.setProperty("user.home", realHome);
        }
    }
}
