/*
 * Holds every user setting as public fields that Gson maps to and from nytheriaoptimiser.json in
 * the Fabric config directory. load reads the file, merges newer default log patterns into older
 * files through upgradeIfNeeded, and writes the result back. A missing, empty or unreadable file
 * is replaced by freshly written defaults, and an unreadable one is first copied to a .bak file.
 */
package com.lanlelor.optimiser.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanlelor.optimiser.LanlelorOptimiser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

public class LanlelorConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Files whose configVersion is below this value get any missing default log patterns merged on
     * load.
     */
    private static final int LATEST_VERSION = 4;

    /**
     * Defaults to the latest version, so a fresh config never upgrades, and a file with no
     * configVersion key counts as current and skips the merge.
     */
    public int configVersion = LATEST_VERSION;

    // --- Module toggles ---
    public boolean enableLogSuppressor = true;
    public boolean enableDiagonalAutoFixer = true;
    public boolean enableDataFixerStubs = true;
    public boolean enableEveryCompOptimizer = true;
    public boolean enableModelBakeOptimizer = true;
    public boolean enableResourceCacheOptimizer = true;
    public boolean enableConfigAutoRepair = true;

    // --- Log suppression ---
    public List<String> logExactPatterns = new ArrayList<>(List.of(
            // DataFixer noise
            "No data fixer registered for",
            // Diagonal block model noise
            "Unable to bake model: 'diagonalwalls:",
            "Unable to bake model: 'diagonalfences:",
            "Unable to bake model: 'diagonalwindows:",
            "is using incompatible model",
            "Reference map",
            "is missing a mapping for",
            "@Mixin target",
            "Error loading class:",
            "Falling back to vanilla",
            "Registry Object not present",
            "Unsupported vanilla type for",
            "Failed to load field from class",
            "No resource manager configured",
            "Unknown model component",
            "Failed to generate texture supplementaries:",
            "Failed to generate texture amendments:",
            "Missing sprite in atlas",
            "Unable to resolve texture reference",
            "Unable to load model",
            // Update checker noise
            "A new version is available",
            "Update available",
            "New version found",
            "Failed to parse either",
            "Exception thrown registering repair recipes",
            "Registry Lookup was null",
            "ThreadLocalRandom accessed from a different thread",
            "Please report it to the Better Caves",
            "Failed to fetch the AquiferContext",
            "Invalid mod icon for icon source",
            "Negative index in crash report handler",
            "Unable to building bartering table",
            "Parsing error loading recipe",
            "AquiferContext is null in AquiferMixin",
            "Found loot table element validation problem",
            "Ignoring unknown attribute",
            "Empty or non-existent pool",
            "Unable to complete data generation for dynamic pack",
            "Unable to load font 'immersivemessages",
            "@ModifyConstant conflict",
            "Failed to create entity: entity.minecraft.player",
            "Told to remove advancement",
            "Could not decode GlobalLootModifier",
            "non-existent data map type 'neoforge:",
            "provides no component of type toms_storage:block_filter",
            "Failed to parse fake loot table minecraft:entities/",
            "Failed to register condition tooltip for vectorwing.farmersdelight.refabricated",
            "Failed to register entry for net.mehvahdjukaar.moonlight.core.loot.OptionalItemPool",
            "Failed to register item listing for net.mehvahdjukaar.sawmill.CarpenterTrades",
            "Failed to register item listing collector for net.mehvahdjukaar.sawmill.CarpenterTrades",
            "Failed to parse loot table aether:selectors/evil_whirlwind_junk",
            "Failed to parse trade for villager minecraft:fisherman with error class net.minecraft.class_5321",
            "Cannot invoke \"com.almostreliable.unified.utils.VanillaTagWrapper.seal()\"",
            "Unsupported root entry",
            "isn't compatible with Loader's extended semantic version format"
    ));

    /**
     * Entries use regular-expression syntax, e.g. \\. for a literal dot; upgradeIfNeeded merges
     * this list the same way as the exact list.
     */
    public List<String> logRegexPatterns = new ArrayList<>(List.of(
            "Registry '(minecraft|vanillabackport):.+' was empty",
            "Error while loading.+from mod.+: java\\.lang\\.ClassNotFoundException",
            "Missing sprite.+everycomp",
            "Class .+ has refmap .+ but this was not provided",
            "Overriding block entity .+ with .+ for block",
            "Skipping biome .+ as it has no.*features",
            "Couldn't load tag .+ as it is missing following references",
            "Couldn't load advancements:",
            "Model loader 'supplementaries:.+' not found",
            "Adding Entries from.*to.*trinkets:",
            "@Redirect conflict\\. Skipping smoothchunk\\.mixins\\.json:ChunkMapSlowUnload.*c2me"
    ));

    // --- EveryComp ---
    public boolean pruneChippedEveryComp = true;
    /**
     * Not merged by upgradeIfNeeded, so a file keeps its own list when these defaults change; the
     * same holds for the diagonal and sawmill lists.
     */
    public List<String> everyCompBlocklist = new ArrayList<>(List.of(
            "everycomp:ch/"
    ));

    // --- Diagonal tag lists ---
    public List<String> additionalNonDiagonalWalls = new ArrayList<>();
    public List<String> additionalNonDiagonalFences = new ArrayList<>();
    public List<String> additionalNonDiagonalWindows = new ArrayList<>();

    // --- Sawmill blacklist ---
    public List<String> sawmillBlacklist = new ArrayList<>(List.of(
            "framedblocks", "eternal_starlight", "everycomp"
    ));

    public static LanlelorConfig load() {
        Path configPath = getConfigPath();
        if (Files.exists(configPath)) {
            try {
                String json = Files.readString(configPath);
                // Gson yields null for an empty file; that case skips the backup and falls through
                // to writing defaults.
                LanlelorConfig config = GSON.fromJson(json, LanlelorConfig.class);
                if (config != null) {
                    config.upgradeIfNeeded();
                    // Saving even when no upgrade happened rewrites the file in Gson's layout and
                    // adds any fields it lacked, with their default values.
                    config.save();
                    return config;
                }
            } catch (Exception e) {
                // Reached on a read failure or on malformed JSON; the broken file is kept as a
                // backup before defaults overwrite it.
                LanlelorOptimiser.LOGGER.error("Failed to load LanlelorOptimiser config, regenerating defaults", e);
                try {
                    // Copies nytheriaoptimiser.json to nytheriaoptimiser.json.bak and replaces any
                    // earlier backup; a failed copy is ignored and the defaults are still written.
                    Files.copy(configPath, configPath.resolveSibling(configPath.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {
                }
            }
        }

        LanlelorConfig config = new LanlelorConfig();
        config.save();
        LanlelorOptimiser.LOGGER.info("Generated default config at {}", configPath);
        return config;
    }

    /**
     * Only the two log-pattern lists are merged, and toggles and other lists keep the file's
     * values. Missing defaults are appended after the user's entries in default order, so a
     * default pattern the user deleted comes back. Example: a v3 file lacking two exact patterns
     * and one regex logs "merged 3" and becomes v4.
     */
    private void upgradeIfNeeded() {
        if (this.configVersion >= LATEST_VERSION) {
            return;
        }

        LanlelorConfig defaults = new LanlelorConfig();
        int added = 0;

        // Merge new exact-match patterns that aren't already present
        Set<String> existingExact = new HashSet<>(this.logExactPatterns);
        for (String pattern : defaults.logExactPatterns) {
            if (!existingExact.contains(pattern)) {
                this.logExactPatterns.add(pattern);
                added++;
            }
        }

        // Merge new regex patterns
        Set<String> existingRegex = new HashSet<>(this.logRegexPatterns);
        for (String pattern : defaults.logRegexPatterns) {
            if (!existingRegex.contains(pattern)) {
                this.logRegexPatterns.add(pattern);
                added++;
            }
        }

        LanlelorOptimiser.LOGGER.info("Config upgraded v{} → v{}: merged {} new suppression patterns",
                this.configVersion, LATEST_VERSION, added);
        // Set after logging so the message shows the old version; load then saves the file, so the
        // merge runs once per file.
        this.configVersion = LATEST_VERSION;
    }

    /**
     * Creates the config directory if needed; an IOException is logged and not rethrown, so
     * callers carry on with the in-memory values.
     */
    public void save() {
        Path configPath = getConfigPath();
        try {
            Files.createDirectories(configPath.getParent());
            Files.writeString(configPath, GSON.toJson(this));
        } catch (IOException e) {
            LanlelorOptimiser.LOGGER.error("Failed to save LanlelorOptimiser config", e);
        }
    }

    private static Path getConfigPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("nytheriaoptimiser.json");
    }
}
