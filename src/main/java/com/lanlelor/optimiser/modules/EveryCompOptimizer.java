/*
 * Decides at startup whether the everycomp cache is still usable. It compares a SHA-256 digest of
 * the loaded mods plus the everycomp-entries config with a digest saved in a file under the game
 * directory. init computes and compares the digest and stores the config. updateCache later saves
 * the digest that init computed, so calling it before init writes an empty string.
 * logDeferredStatistics logs block counts once, but only after init has stored the config.
 */
package com.lanlelor.optimiser.modules;

import com.lanlelor.optimiser.LanlelorOptimiser;
import com.lanlelor.optimiser.config.LanlelorConfig;
import com.lanlelor.optimiser.util.BlockDiscovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Tracks EveryComp cache state.
 * Determines if the cache is valid on startup by comparing mod list hashes.
 */
public final class EveryCompOptimizer {

    private EveryCompOptimizer() {}

    /**
     * The hash file has its own folder under the game directory, not inside the cache it
     * describes.
     */
    private static final Path CACHE_DIR = FabricLoader.getInstance().getGameDir().resolve("nytheriaoptimiser-cache");
    private static final Path HASH_FILE = CACHE_DIR.resolve("everycomp_hash.txt");
    /**
     * Stays false until init finds a matching stored hash. A first run, a mismatch or a failed
     * init all report the cache as stale.
     */
    private static boolean cacheValid = false;
    private static String currentHash = "";
    private static LanlelorConfig storedConfig = null;
    private static volatile boolean statsLogged = false;

    /**
     * Check if EveryComp cache is still valid by comparing the current
     * environment hash with the stored one.
     */
    public static void init(LanlelorConfig config) {
        try {
            currentHash = calculateEnvironmentHash();
            if (Files.exists(HASH_FILE)) {
                String storedHash = Files.readString(HASH_FILE).trim();
                // The stored hash is trimmed, so a trailing newline or spaces in the file still
                // match.
                cacheValid = storedHash.equals(currentHash);
                LanlelorOptimiser.LOGGER.info("    EveryComp cache: {}",
                        cacheValid ? "VALID (hash match)" : "STALE (hash mismatch)");
            } else {
                LanlelorOptimiser.LOGGER.info("    EveryComp cache: first run, no hash stored yet");
            }
            // Set only after hashing and reading succeed. If init throws first, storedConfig stays
            // null and logDeferredStatistics never logs.
            storedConfig = config;
        } catch (Exception e) {
            LanlelorOptimiser.LOGGER.error("EveryCompOptimizer init failed", e);
        }
    }

    /**
     * Update the EveryComp cache hash file.
     */
    public static void updateCache() {
        try {
            Files.createDirectories(CACHE_DIR);
            // Records the digest from init, so a changed mod list counts as valid on later starts
            // only once this has been called.
            Files.writeString(HASH_FILE, currentHash);
            LanlelorOptimiser.LOGGER.info("    EveryComp cache hash updated");
        } catch (IOException e) {
            LanlelorOptimiser.LOGGER.error("Failed to write EveryComp cache hash", e);
        }
    }

    /** Whether the stored hash matched the current mod list and EveryComp entries. */
    public static boolean isCacheValid() {
        return cacheValid;
    }

    private static String calculateEnvironmentHash() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hash the mod list + versions
            FabricLoader.getInstance().getAllMods().stream()
                    .sorted((a, b) -> a.getMetadata().getId().compareTo(b.getMetadata().getId()))
                    .forEach(mod -> {
                        digest.update(mod.getMetadata().getId().getBytes());
                        digest.update(mod.getMetadata().getVersion().getFriendlyString().getBytes());
                    });
            // Also hash EveryComp config files if they exist
            Path ecEntries = FabricLoader.getInstance().getConfigDir().resolve("everycomp-entries.json");
            if (Files.exists(ecEntries)) {
                // An unreadable entries file is skipped, so the digest then covers the mod list
                // only.
                try { digest.update(Files.readAllBytes(ecEntries)); }
                catch (IOException e) { /* ignore */ }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm gives a fixed string instead of making init fail, and it is
            // compared like any other hash.
            return "unavailable";
        }
    }

    /** Log statistics by scanning registries, once, after init has stored the config. */
    public static synchronized void logDeferredStatistics() {
        // The flag is set before logging, and the method is synchronized, so statistics are logged
        // at most once even when several threads call it.
        if (statsLogged || storedConfig == null) return;
        statsLogged = true;
        logStatistics(storedConfig);
    }

    private static void logStatistics(LanlelorConfig config) {
        int ecBlocks = BlockDiscovery.countBlocksByNamespace("everycomp");
        int szBlocks = BlockDiscovery.countBlocksByNamespace("stonezone");
        int chippedBlocks = BlockDiscovery.findEveryCompBlocks("ch/").size();

        LanlelorOptimiser.LOGGER.info(
                "    EveryComp stats: {} EC blocks, {} StoneZone blocks, {} Chipped EC blocks",
                ecBlocks, szBlocks, chippedBlocks);

        // Only reports how many blocks are eligible; nothing is pruned here.
        if (config.pruneChippedEveryComp && chippedBlocks > 0) {
            LanlelorOptimiser.LOGGER.info(
                    "    {} Chipped EveryComp blocks eligible for pruning via config",
                    chippedBlocks);
        }
    }
}
