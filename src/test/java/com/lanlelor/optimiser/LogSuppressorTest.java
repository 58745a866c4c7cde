/*
 * Starts the launcher inside this JVM with a log4j appender on the root logger that records every
 * message getting through, then logs test lines under the logger othermod and checks which were
 * recorded. Warnings and errors matching a pattern must be dropped while INFO lines pass. The
 * second test rewrites the config with a broken regex and runs onInitialize again.
 */
package com.lanlelor.optimiser;

import static com.lanlelor.optimiser.GameStart.write;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Started in this JVM, so that what reaches the log can be seen line by line. */
class LogSuppressorTest {

    @TempDir
    static Path gameDir;

    /**
     * Copy-on-write, so the appender may add from any logging thread while tests read the list.
     */
    private static final List<String> logged = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // No filter and no layout; true makes the appender ignore exceptions thrown while
        // appending.
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                logged.add(event.getMessage().getFormattedMessage());
            }
        };
        // Started and added to the root logger before the launcher runs, so lines logged during
        // the start are recorded as well.
        capture.start();
        ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().addAppender(capture, null, null);
        // Called directly rather than in a new JVM, so whatever the mod sets up on log4j acts on
        // this JVM's loggers.
        Launcher.main(new String[] {gameDir.toString()});
    }

    private static boolean shown(Level level, String message) {
        LogManager.getLogger("othermod").log(level, message);
        // True only when the message passed every filter and reached the capturing appender.
        return logged.contains(message);
    }

    @Test
    void warnAndErrorLinesMatchingAPatternAreDropped() {
        assertFalse(shown(Level.WARN, "No data fixer registered for foo"));
        assertFalse(shown(Level.ERROR, "Registry 'minecraft:bar' was empty"));
        assertTrue(shown(Level.WARN, "something else"));
        // The same text at INFO must pass, since only WARN and ERROR lines are filtered.
        assertTrue(shown(Level.INFO, "No data fixer registered for baz"));
    }

    @Test
    void regexThatDoesNotCompileIsSkippedAndTheOthersStillWork() throws Exception {
        write(gameDir.resolve("config/nytheriaoptimiser.json"),
                "{\"logRegexPatterns\": [\"(unclosed\", \"Registry '(minecraft|vanillabackport):.+' was empty\"]}");
        // Initialising again reads the rewritten config, so the valid regex must take effect
        // despite the broken one before it.
        new LanlelorOptimiser().onInitialize();
        assertTrue(logged.contains("Skipping invalid log-suppression regex: (unclosed"));
        assertFalse(shown(Level.WARN, "Registry 'vanillabackport:foo' was empty"));
    }
}
