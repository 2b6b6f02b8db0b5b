/*
 * Keeps timestamped log lines in memory and pushes each one to registered plain-text and
 * structured record listeners, preferring the JavaFX application thread. log formats the line,
 * appends it to an unbounded text history and a capped record history, then dispatches through
 * Platform.runLater, or runs the dispatch inline when that call throws IllegalStateException. A
 * newly added listener first receives the stored history. Every method that reads or changes the
 * static lists and history is synchronized on the class.
 */
package com.valbetia.dbtools.datasyphon.core.logging;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;

public final class ConsoleLogger {

    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    public enum Level { INFO, SUCCESS, WARN, ERROR, ACTION }

    public record LogRecord(String timestamp, Level level, String message, String formattedText) {}

    // Plain text listeners and structured record listeners
    private static final List<Consumer<String>> listeners = new ArrayList<>();
    private static final List<Consumer<LogRecord>> recordListeners = new ArrayList<>();
    private static final StringBuilder history = new StringBuilder();
    private static final List<LogRecord> recordHistory = new ArrayList<>();

    /**
     * Caps recordHistory only; the text history keeps growing until clear is called. With 1500
     * records stored, the next log call drops the oldest record before adding the new one.
     */
    private static final int MAX_HISTORY = 1500; // keep last 1500 records

    public static synchronized void addListener(Consumer<String> listener) {
        listeners.add(listener);
        // Text replay is one call carrying the whole history as a single string, and it is skipped
        // when the history is empty.
        if (history.length() > 0) {
            listener.accept(history.toString());
        }
    }

    public static synchronized void removeListener(Consumer<String> listener) {
        listeners.remove(listener);
    }

    public static synchronized void addRecordListener(Consumer<LogRecord> listener) {
        recordListeners.add(listener);
        // Replay history to new record listener
        for (LogRecord rec : recordHistory) {
            // Replay runs on the caller's thread while the class lock is held, unlike live
            // records; an exception here reaches the caller and leaves the listener registered.
            listener.accept(rec);
        }
    }

    public static synchronized void removeRecordListener(Consumer<LogRecord> listener) {
        recordListeners.remove(listener);
    }

    public static void info(String message) { log(Level.INFO, message); }
    public static void success(String message) { log(Level.SUCCESS, message); }
    public static void warn(String message) { log(Level.WARN, message); }
    public static void error(String message) { log(Level.ERROR, message); }
    public static void action(String message) { log(Level.ACTION, message); }

    public static synchronized void log(Level level, String message) {
        String timestamp = LocalTime.now().format(TIME_FMT);
        // %-7s pads the level name to seven characters so messages line up: WARN becomes "WARN   "
        // and SUCCESS fills all seven; %n ends each line with the platform line separator.
        String formatted = String.format("[%s] [%-7s] %s%n", timestamp, level.name(), message);
        history.append(formatted);

        // Record structured record
        LogRecord record = new LogRecord(timestamp, level, message, formatted);
        if (recordHistory.size() >= MAX_HISTORY) recordHistory.remove(0);
        recordHistory.add(record);

        Runnable dispatch = () -> {
            // Notify text listeners
            for (Consumer<String> listener : snapshot(listeners)) {
                // Each listener's exception is swallowed so that one failing listener does not
                // stop the others or the logging call.
                try { listener.accept(formatted); } catch (Exception ignored) {}
            }
            // Notify structured record listeners
            for (Consumer<LogRecord> recListener : snapshot(recordListeners)) {
                try { recListener.accept(record); } catch (Exception ignored) {}
            }
        };

        try {
            Platform.runLater(dispatch);
        } catch (IllegalStateException e) {
            // When the JavaFX toolkit is not running, listeners are called synchronously on the
            // logging thread while log still holds the lock.
            dispatch.run();
        }
    }

    /**
     * The dispatch runs outside log's lock, so it walks a copy taken under the lock.
     */
    private static synchronized <T> List<T> snapshot(List<T> list) {
        return new ArrayList<>(list);
    }

    public static synchronized void clear() {
        // Clears both histories but not the listener lists, and notifies no one.
        history.setLength(0);
        recordHistory.clear();
    }

    public static synchronized String getHistory() {
        return history.toString();
    }
}
