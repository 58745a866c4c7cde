/*
 * Drops WARN and ERROR log events whose formatted message contains any configured literal
 * substring or matches any configured regex. init rebuilds both pattern lists from the config and
 * then attaches a filter to the Log4j2 root logger. That filter calls shouldSuppress, which also
 * updates shared atomic counters that the getters at the end report. The static lists are read by
 * every logging thread, so init needs to run before filtering can drop anything.
 */
package com.lanlelor.optimiser.modules;

import com.lanlelor.optimiser.LanlelorOptimiser;
import com.lanlelor.optimiser.config.LanlelorConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.filter.AbstractFilter;

public final class LogSuppressor {

    private LogSuppressor() {}

    /**
     * Literal substrings matched with String.contains; they are always tried before any regex.
     */
    private static final List<String> exactPatterns = new ArrayList<>();
    private static final List<Pattern> regexPatterns = new ArrayList<>();
    /**
     * Atomic because the filter runs on whichever thread happens to be logging.
     */
    private static final AtomicLong suppressedCount = new AtomicLong();
    private static final AtomicLong checkedCount = new AtomicLong();

    public static void init(LanlelorConfig config) {
        // Clearing first makes a repeated init replace the patterns instead of appending to them.
        exactPatterns.clear();
        regexPatterns.clear();

        exactPatterns.addAll(config.logExactPatterns);

        for (String regex : config.logRegexPatterns) {
            try {
                // Compiling once here lets every later message reuse the Pattern; an invalid regex
                // is logged and skipped, so the remaining ones still load.
                regexPatterns.add(Pattern.compile(regex));
            } catch (Exception e) {
                LanlelorOptimiser.LOGGER.warn("Skipping invalid log-suppression regex: {}", regex);
            }
        }

        // Install the Log4j2 filter on the root logger
        installFilter();

        LanlelorOptimiser.LOGGER.debug("LogSuppressor: loaded {} exact + {} regex patterns",
                exactPatterns.size(), regexPatterns.size());
    }

    /**
     * Installs a filter on the Log4j2 root logger to intercept and drop
     * log messages matching our suppression patterns.
     */
    private static void installFilter() {
        // Any failure here, such as a context that is not a log4j-core LoggerContext and fails the
        // cast, is logged and swallowed, so init still finishes with its patterns loaded but no
        // filter attached.
        try {
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            Logger rootLogger = ctx.getRootLogger();
            rootLogger.addFilter(new LanlelorLogFilter());
        } catch (Exception e) {
            LanlelorOptimiser.LOGGER.error("Failed to install log filter", e);
        }
    }

    private static class LanlelorLogFilter extends AbstractFilter {
        LanlelorLogFilter() {
            // Passes DENY and NEUTRAL to AbstractFilter as the match and mismatch results; the
            // override below returns its results directly instead of reading them.
            super(Result.DENY, Result.NEUTRAL);
        }

        @Override
        public Result filter(LogEvent event) {
            if (event == null) {
                return Result.NEUTRAL;
            }

            Level level = event.getLevel();
            // Only WARN and ERROR events are examined; every other level, FATAL included, gets
            // NEUTRAL, so the logger's other settings still decide.
            if (level != Level.WARN && level != Level.ERROR) {
                return Result.NEUTRAL;
            }

            // Matching runs on the fully formatted text, so a pattern must fit the message after
            // parameter substitution, for example "Skipping x" rather than "Skipping {}".
            String message = event.getMessage().getFormattedMessage();
            if (shouldSuppress(message)) {
                return Result.DENY;
            }

            return Result.NEUTRAL;
        }
    }

    public static boolean shouldSuppress(String message) {
        // Null or empty messages return false without being counted in checkedCount.
        if (message == null || message.isEmpty()) return false;

        checkedCount.incrementAndGet();
        int exactCount = exactPatterns.size();
        // The first hit returns at once: with exact "foo" and regex "bar", the message "foobar" is
        // counted once and no regex runs.
        for (int i = 0; i < exactCount; i++) {
            if (message.contains(exactPatterns.get(i))) {
                suppressedCount.incrementAndGet();
                return true;
            }
        }

        int regexCount = regexPatterns.size();
        for (int i = 0; i < regexCount; i++) {
            // find() lets the regex match anywhere in the message, not only the whole string.
            if (regexPatterns.get(i).matcher(message).find()) {
                suppressedCount.incrementAndGet();
                return true;
            }
        }

        return false;
    }

    public static int getPatternCount() { return exactPatterns.size() + regexPatterns.size(); }
    public static long getSuppressedCount() { return suppressedCount.get(); }
    public static long getCheckedCount() { return checkedCount.get(); }
    /**
     * A read-only view of the live list, so later init calls show through it.
     */
    public static List<String> getExactPatterns() { return Collections.unmodifiableList(exactPatterns); }
}
