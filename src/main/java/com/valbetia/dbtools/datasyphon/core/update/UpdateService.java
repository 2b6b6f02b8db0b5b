/*
 * Checks a JSON release feed over HTTP and tells the user when a release newer than
 * CURRENT_VERSION exists. checkNow and scheduleBackgroundCheck only start a virtual thread that
 * runs check. check fetches the feed, parses it into UpdateInfo and compares the versions. Because
 * the check runs off the FX thread, every dialog is handed back to it through Platform.runLater. A
 * silent check reports only a newer version and says nothing when the version is current or the
 * check fails.
 */
package com.valbetia.dbtools.datasyphon.core.update;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valbetia.dbtools.datasyphon.ui.UpdateNotificationDialog;
import com.valbetia.dbtools.datasyphon.ui.util.DialogHelper;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the release feed, a JSON document at the address in the system property
 * datasyphon.update.url, and offers a newer version than this one.
 */
public class UpdateService {
    private static final Logger logger = LoggerFactory.getLogger(UpdateService.class);
    /**
     * This is the version compared with the feed's latestVersion and shown in both the update
     * dialog and the up-to-date message.
     */
    public static final String CURRENT_VERSION = "2.0.0";
    /**
     * The property is read again on every check, so setting it before a check points that check at
     * another feed.
     */
    public static final String FEED_URL_PROPERTY = "datasyphon.update.url";
    private static final String DEFAULT_FEED_URL = "https://updates.example/datasyphon/latest.json";
    /**
     * One mapper is shared by all checks; Jackson's ObjectMapper can be used for reading from
     * several threads once it is configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Checks off the FX thread. A newer version opens the update dialog; unless silent, the user is
     * also told that the version is current or that the check failed.
     */
    public static void checkNow(Window owner, boolean silent) {
        Thread.ofVirtual().name("UpdateCheck").start(() -> check(owner, silent));
    }

    /**
     * Waits for the given delay on its own virtual thread, then runs a silent check. An interrupt
     * during the wait ends the thread without checking.
     */
    public static void scheduleBackgroundCheck(Window owner, Duration delay) {
        Thread.ofVirtual().name("UpdateCheck-Scheduled").start(() -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            check(owner, true);
        });
    }

    private static void check(Window owner, boolean silent) {
        String url = System.getProperty(FEED_URL_PROPERTY, DEFAULT_FEED_URL);
        try {
            // Each check builds a new client with a 5-second connect timeout. The request adds a
            // 10-second response timeout, so a feed that hangs ends in the failure branch.
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            HttpResponse<String> response = client.send(
                    HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 is turned into an exception, so it shares the failure
            // logging and message below.
            if (response.statusCode() != 200) {
                throw new IllegalStateException("HTTP " + response.statusCode());
            }
            UpdateInfo info = mapper.readValue(response.body(), UpdateInfo.class);
            // Equal or older versions fall through. A feed without latestVersion therefore counts
            // as current, which is reported only when the check is not silent.
            if (compareVersions(info.getLatestVersion(), CURRENT_VERSION) > 0) {
                logger.info("[UPDATE] Version {} is available (running {})", info.getLatestVersion(), CURRENT_VERSION);
                Platform.runLater(() -> UpdateNotificationDialog.show(owner, info, CURRENT_VERSION));
            } else if (!silent) {
                tell(owner, Alert.AlertType.INFORMATION, I18n.get("update.current", CURRENT_VERSION));
            }
        } catch (Exception e) {
            logger.warn("[UPDATE] Update check against {} failed: {}", url, e.toString());
            if (!silent) {
                tell(owner, Alert.AlertType.WARNING, I18n.get("update.failed", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            }
        }
    }

    private static void tell(Window owner, Alert.AlertType type, String text) {
        Platform.runLater(() -> {
            Alert alert = DialogHelper.createAlert(type, I18n.get("update.dialog.title"), null, text);
            if (owner != null) alert.initOwner(owner);
            alert.show();
        });
    }

    /**
     * Compares dotted versions number by number, ignoring a leading "v": 2.10.0 is newer than
     * 2.9.1. A missing version counts as older.
     */
    static int compareVersions(String a, String b) {
        // Missing positions count as 0, so 2.0 equals 2.0.0; v2.1 beats 2.0.9 because the second
        // numbers compare as 1 > 0.
        if (a == null) return -1;
        String[] x = a.trim().replaceAll("^[vV]", "").split("\\.");
        String[] y = b.trim().replaceAll("^[vV]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? leadingNumber(x[i]) : 0;
            int q = i < y.length ? leadingNumber(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        // Keeps only the digits before the first non-digit: 3-beta gives 3, and rc1 gives 0
        // because no digit comes before the r.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
