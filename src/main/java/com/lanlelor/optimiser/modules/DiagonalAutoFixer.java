package com.lanlelor.optimiser.modules;

import com.lanlelor.optimiser.LanlelorOptimiser;
import com.lanlelor.optimiser.util.BlockDiscovery;
import com.lanlelor.optimiser.util.ModPresenceChecker;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Finds walls, fences and windows that should not get diagonal models from the
 * Diagonal Blocks mods (discovered blocks plus config extras), so their diagonal
 * model variants can be skipped.
 */
public final class DiagonalAutoFixer {

    private DiagonalAutoFixer() {}

    /**
     * Block tags named by the Diagonal mods; declared but not read by the discovery below.
     */
    private static final class_6862<class_2248> NON_DIAGONAL_WALLS = class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("diagonalwalls", "non_diagonal_walls"));
    private static final class_6862<class_2248> NON_DIAGONAL_FENCES = class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("diagonalfences", "non_diagonal_fences"));
    private static final class_6862<class_2248> NON_DIAGONAL_WINDOWS = class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("diagonalwindows", "non_diagonal_windows"));

    /** Blocks excluded from diagonal models. */
    private static final Set<class_2960> excludedWalls = new HashSet<>();
    private static final Set<class_2960> excludedFences = new HashSet<>();
    private static final Set<class_2960> excludedWindows = new HashSet<>();
    private static final Set<String> allExcludedBlockIds = new HashSet<>();
    /**
     * Set before discovery runs, so a failure inside discovery is not retried and the sets stay
     * partly filled.
     */
    private static volatile boolean discoveryDone = false;

    /** Does nothing; discovery runs lazily from shouldSkipModel. */
    public static void scheduleTagInjection() {
    }

    /**
     * Run block discovery once, log the counts and the deferred EveryComp statistics.
     */
    private static synchronized void ensureDiscovery() {
        // Volatile read lets later callers return early; the method is synchronized so only one
        // thread runs discovery.
        if (discoveryDone) return;
        discoveryDone = true;
        discoverIncompatibleBlocks();
        LanlelorOptimiser.LOGGER.info(
                "    DiagonalAutoFixer discovered: {} walls, {} fences, {} windows to exclude",
                excludedWalls.size(), excludedFences.size(), excludedWindows.size());
        // Statistics are logged here so registry scanning waits until the first diagonal model
        // lookup.
        EveryCompOptimizer.logDeferredStatistics();
    }

    private static void discoverIncompatibleBlocks() {
        var config = LanlelorOptimiser.getConfig();

        if (ModPresenceChecker.anyLoaded("diagonalblocks", "diagonalwalls")) {
            excludedWalls.addAll(BlockDiscovery.findNonDiagonalWalls());
            addConfiguredIds(excludedWalls, config.additionalNonDiagonalWalls);
        }
        if (ModPresenceChecker.anyLoaded("diagonalblocks", "diagonalfences")) {
            excludedFences.addAll(BlockDiscovery.findNonDiagonalFences());
            addConfiguredIds(excludedFences, config.additionalNonDiagonalFences);
        }
        if (ModPresenceChecker.anyLoaded("diagonalblocks", "diagonalwindows")) {
            excludedWindows.addAll(BlockDiscovery.findNonDiagonalWindows());
            addConfiguredIds(excludedWindows, config.additionalNonDiagonalWindows);
        }

        // Ids of all three kinds are merged into one string set, so a fences model also matches a
        // block excluded as a wall.
        excludedWalls.forEach(id -> allExcludedBlockIds.add(id.toString()));
        excludedFences.forEach(id -> allExcludedBlockIds.add(id.toString()));
        excludedWindows.forEach(id -> allExcludedBlockIds.add(id.toString()));
    }

    /** A malformed id in config is skipped with a warning, so discovery goes on. */
    private static void addConfiguredIds(Set<class_2960> excluded, List<String> extras) {
        for (String extra : extras) {
            class_2960 id = class_2960.method_12829(extra);
            if (id != null) excluded.add(id);
            else LanlelorOptimiser.LOGGER.warn("    Skipping invalid block id in config: {}", extra);
        }
    }

    /** Check if a particular block model variant should be skipped during mesh bake. */
    public static boolean shouldSkipModel(String modelLocation) {
        if (modelLocation == null) return false;
        // Only check models under diagonal* namespaces
        if (!modelLocation.startsWith("diagonal")) return false;
        ensureDiscovery();
        // modelLocation format: "diagonalwalls:<namespace>/<path>#variant"
        String prefix = null;
        if (modelLocation.startsWith("diagonalwalls:")) prefix = "diagonalwalls:";
        else if (modelLocation.startsWith("diagonalfences:")) prefix = "diagonalfences:";
        else if (modelLocation.startsWith("diagonalwindows:")) prefix = "diagonalwindows:";
        else return false;

        String blockPart = modelLocation.substring(prefix.length());
        // Turn "<namespace>/<path>" into the block id "<namespace>:<path>"
        int slashIdx = blockPart.indexOf('/');
        // slashIdx 0 or missing slash means no namespace can be formed, so the model is not
        // skipped.
        if (slashIdx > 0) {
            String blockId = blockPart.substring(0, slashIdx) + ":" + blockPart.substring(slashIdx + 1);
            // Remove variant suffix
            int hashIdx = blockId.indexOf('#');
            // Example: "diagonalwalls:minecraft/cobblestone_wall_diagonal#north" becomes
            // "minecraft:cobblestone_wall".
            if (hashIdx > 0) blockId = blockId.substring(0, hashIdx);
            // Drop "_diagonal" from the id
            blockId = blockId.replace("_diagonal", "");
            return allExcludedBlockIds.contains(blockId);
        }
        return false;
    }

    public static Set<class_2960> getExcludedWalls() { return Collections.unmodifiableSet(excludedWalls); }
    public static Set<class_2960> getExcludedFences() { return Collections.unmodifiableSet(excludedFences); }
    public static Set<class_2960> getExcludedWindows() { return Collections.unmodifiableSet(excludedWindows); }
    public static Set<String> getAllExcludedBlockIds() { return Collections.unmodifiableSet(allExcludedBlockIds); }
}
