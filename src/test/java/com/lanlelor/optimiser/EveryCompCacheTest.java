/*
 * Runs three starts on one folder to follow the EveryComp cache hash: stored on the first, matched
 * on the second, and changed by a new config on the third, which must also delete the cache
 * folder. A second test checks the block counts taken from the registered ids.
 */
package com.lanlelor.optimiser;

import static com.lanlelor.optimiser.GameStart.mods;
import static com.lanlelor.optimiser.GameStart.start;
import static com.lanlelor.optimiser.GameStart.write;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EveryCompCacheTest {

    @TempDir
    Path gameDir;

    @Test
    void hashStoredAfterClientStartKeepsTheCacheUntilTheEnvironmentChanges() throws Exception {
        mods(gameDir, "everycomp");
        Path cache = gameDir.resolve(".cache/everycomp");
        String first = start(gameDir);
        assertTrue(first.contains("EveryComp cache: first run, no hash stored yet"), first);
        assertTrue(first.contains("ResourceCache: MISS"), first);
        assertTrue(Files.exists(gameDir.resolve("nytheriaoptimiser-cache/everycomp_hash.txt")));

        // Made only now, after the hash exists, so the second start finds both the hash and the
        // cache.
        Files.createDirectories(cache);
        String second = start(gameDir);
        assertTrue(second.contains("EveryComp cache: VALID (hash match)"), second);
        assertTrue(second.contains("ResourceCache: VALID"), second);
        assertTrue(Files.isDirectory(cache));

        // A new config file changes what the hash covers, so the third start must see a mismatch.
        write(gameDir.resolve("config/everycomp-entries.json"), "{\"enabled\": false}");
        String third = start(gameDir);
        assertTrue(third.contains("EveryComp cache: STALE (hash mismatch)"), third);
        assertFalse(Files.exists(cache));
    }

    @Test
    void statisticsCountTheRegisteredBlocksAtTheFirstDiagonalLookup() throws Exception {
        mods(gameDir, "everycomp");
        // Two everycomp ids, one of them under ch/, one stonezone id and one vanilla id; the
        // diagonal model request makes the first lookup at which the stats are counted.
        String output = start(gameDir,
                "--block", "wall", "everycomp:ch/oak_wall", "--block", "fence", "everycomp:oak_fence",
                "--block", "block", "stonezone:andesite_bricks", "--block", "block", "minecraft:stone",
                "--model", "diagonalwalls:minecraft/stone_wall_diagonal");
        assertTrue(output.contains("EveryComp stats: 2 EC blocks, 1 StoneZone blocks, 1 Chipped EC blocks"), output);
    }
}
