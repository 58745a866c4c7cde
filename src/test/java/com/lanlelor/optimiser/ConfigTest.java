/*
 * Checks the saved nytheriaoptimiser.json after a start in a new JVM: defaults on a first start,
 * the upgrade from version 3 that merges default log patterns into the user's own, replacement of
 * an unparseable file, and a toggle that keeps a phase from running. Each test gets its own
 * folder, so no start sees another's config.
 */
package com.lanlelor.optimiser;

import static com.lanlelor.optimiser.GameStart.start;
import static com.lanlelor.optimiser.GameStart.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    /**
     * Not static, so JUnit gives each test method a fresh folder.
     */
    @TempDir
    Path gameDir;

    private Path configFile() {
        return gameDir.resolve("config/nytheriaoptimiser.json");
    }

    private JsonObject savedConfig() throws Exception {
        return JsonParser.parseString(Files.readString(configFile())).getAsJsonObject();
    }

    private static boolean has(JsonArray array, String value) {
        // JsonArray.contains compares by equality, so a new JsonPrimitive with the same string
        // matches an element.
        return array.contains(new JsonPrimitive(value));
    }

    @Test
    void firstStartWritesDefaultsAndRunsEachEnabledPhase() throws Exception {
        String output = start(gameDir);
        JsonObject config = savedConfig();
        // A fresh config is saved as version 4; the upgrade test expects the same number after
        // version 3.
        assertEquals(4, config.get("configVersion").getAsInt());
        assertTrue(config.get("enableLogSuppressor").getAsBoolean());
        assertTrue(has(config.getAsJsonArray("logExactPatterns"), "No data fixer registered for"));
        // Each phase must appear after [OK] in the output; the phase name is the failure message.
        for (String phase : List.of("ConfigAutoRepair", "LogSuppressor", "DataFixerStubRegistrar",
                "DiagonalAutoFixer", "ModelBakeOptimizer", "ResourceCacheOptimizer")) {
            assertTrue(output.contains("[OK] " + phase), phase);
        }
    }

    @Test
    void olderVersionGetsMissingDefaultPatternsAndKeepsTheUsersOwn() throws Exception {
        // One custom pattern and one that is also a default, so the upgrade must add the missing
        // defaults without repeating the shared one.
        write(configFile(), "{\"configVersion\": 3, \"logExactPatterns\": [\"my own pattern\", \"No data fixer registered for\"],"
                + " \"logRegexPatterns\": [\"mine .+\"]}");
        String output = start(gameDir);
        assertTrue(output.contains("Config upgraded v3"), output);
        JsonObject config = savedConfig();
        assertEquals(4, config.get("configVersion").getAsInt());
        JsonArray exact = config.getAsJsonArray("logExactPatterns");
        // The user's pattern keeps first place, so missing defaults may not be put in front of it.
        assertEquals("my own pattern", exact.get(0).getAsString());
        assertTrue(has(exact, "Unable to load model"));
        // The shared pattern must appear once, although it was both in the file and among the
        // defaults.
        assertEquals(1, exact.asList().stream().filter(e -> e.getAsString().equals("No data fixer registered for")).count());
        assertTrue(has(config.getAsJsonArray("logRegexPatterns"), "mine .+"));
        assertTrue(has(config.getAsJsonArray("logRegexPatterns"), "Couldn't load advancements:"));
    }

    @Test
    void unparseableConfigIsReplacedByDefaults() throws Exception {
        // Broken JSON: the start must log the failure, go on and save the defaults over the file.
        write(configFile(), "{ not json");
        String output = start(gameDir);
        assertTrue(output.contains("Failed to load LanlelorOptimiser config"), output);
        assertEquals(4, savedConfig().get("configVersion").getAsInt());
        assertTrue(has(savedConfig().getAsJsonArray("logExactPatterns"), "No data fixer registered for"));
    }

    @Test
    void disabledToggleKeepsItsPhaseFromRunning() throws Exception {
        write(configFile(), "{\"enableLogSuppressor\": false}");
        // One matching warning through the launcher's --warn option; with the suppressor off it
        // must reach the output unchanged.
        String output = start(gameDir, "--warn", "No data fixer registered for foo");
        assertFalse(output.contains("[OK] LogSuppressor"));
        assertTrue(output.contains("No data fixer registered for foo"));
        // The user's false value survives the save.
        assertFalse(savedConfig().get("enableLogSuppressor").getAsBoolean());
    }
}
