/*
 * Runs a fixed sequence of one-shot repairs on config files, cache folders and global packs in the
 * game directory. Each repair first checks that its target mod is loaded, so it does nothing when
 * that mod is absent. run calls every repair in turn and adds up their results. A repair returns 1
 * when it changed or deleted something on disk, and 0 when it skipped, had nothing to do or logged
 * a caught failure. The two JSON repairs write back through the shared pretty-printing GSON. The
 * two global-pack writers load their replacement files from this mod's jar through
 * readLanlelorBundledUtf8, and both cache cleanups go through deleteDirectory.
 */
package com.lanlelor.optimiser.modules;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.lanlelor.optimiser.LanlelorOptimiser;
import com.lanlelor.optimiser.util.ModPresenceChecker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Automatic config fixes, run in one pass.
 * Only repairs minimal, targeted issues.
 */
public final class ConfigAutoRepair {

    private ConfigAutoRepair() {}

    /**
     * Resolved once when the class loads, so every repair reads and writes under the same config
     * directory.
     */
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    /**
     * Both JSON repairs serialise through this one instance, so rewritten configs come out
     * indented and multi-line rather than in their original layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Run all repairs. Returns the number of repairs made.
     */
    public static int run() {
        // Each repair adds 0 or 1, so the total is between 0 and 6. Repairs do not depend on each
        // other's results, so a failure that one repair catches and logs does not stop the ones
        // after it.
        int repaired = 0;
        repaired += repairBetterBeacons();
        repaired += repairSawmill();
        repaired += cleanEveryCompCache();
        repaired += repairEmiFarmersDelightGlobalPack();
        repaired += repairKleeslabsVineryGlobalPack();
        repaired += repairMiscTweaksLodestone();
        return repaired;
    }

    /**
     * Repair type mismatches in Better Beacons config:
     * - beaconRange: string → number
     * - effectDuration: string → number
     * - baseRange: string → number
     */
    private static int repairBetterBeacons() {
        // Both the mod and its config file must exist; a missing file is not created.
        if (!ModPresenceChecker.isLoaded("better_beacons")) return 0;

        Path configPath = CONFIG_DIR.resolve("better_beacons.json5");
        if (!Files.exists(configPath)) return 0;

        try {
            // A read failure here skips the inner try and reaches the outer IOException handler,
            // which logs it as an error.
            String content = Files.readString(configPath);
            // Strip JSON5 comments for parsing
            String jsonContent = stripJson5Comments(content);
            boolean modified = false;

            try {
                // getAsJsonObject throws IllegalStateException when the top level is an array or a
                // primitive. The inner catch treats that the same as a syntax error.
                JsonObject root = JsonParser.parseString(jsonContent).getAsJsonObject();

                // Check numeric fields that may be incorrectly typed as strings
                modified |= ensureNumber(root, "beaconRange");
                // Using |= rather than || means every field is still checked and converted after
                // an earlier one already changed.
                modified |= ensureNumber(root, "effectDuration");
                modified |= ensureNumber(root, "baseRange");

                // The file is rewritten only when at least one field changed type, so a config
                // whose fields are already numbers keeps its comments and layout.
                if (modified) {
                    // Note: rewriting as plain JSON loses the file's comments.
                    Files.writeString(configPath, GSON.toJson(root));
                    LanlelorOptimiser.LOGGER.info("    Repaired better_beacons.json5 (type mismatches)");
                    return 1;
                }
            } catch (JsonSyntaxException | IllegalStateException e) {
                LanlelorOptimiser.LOGGER.warn("    better_beacons.json5 is not a valid JSON object, skipping auto-repair");
            }
        } catch (IOException e) {
            LanlelorOptimiser.LOGGER.error("    Failed to read better_beacons.json5", e);
        }

        // Reached for unchanged content, a parse failure and a read failure alike.
        return 0;
    }

    /**
     * Repair Sawmill config: add the configured mods that are loaded to its
     * blacklist, and clean its cache if the blacklist changed.
     */
    private static int repairSawmill() {
        if (!ModPresenceChecker.isLoaded("sawmill")) return 0;

        Path configPath = CONFIG_DIR.resolve("sawmill-common.json");
        if (!Files.exists(configPath)) return 0;

        try {
            String content = Files.readString(configPath);
            // No comment stripping is done here, so a syntax error or a non-object root falls to
            // the broad catch below and is logged.
            JsonObject root = JsonParser.parseString(content).getAsJsonObject();
            boolean modified = false;

            // An entry from this mod's own config is added only when the mod it names is itself
            // loaded, so entries for absent mods never reach the file.
            List<String> requiredBlacklist = LanlelorOptimiser.getConfig().sawmillBlacklist;
            // A config without a mods_blacklist key is left alone; no array is created for it.
            if (root.has("mods_blacklist")) {
                JsonArray blacklist = root.getAsJsonArray("mods_blacklist");
                // The existing entries are gathered into a set first, so nothing is added twice.
                // For example, existing ["a"] with required ["a","b"] and "b" loaded appends only
                // "b".
                Set<String> existing = new HashSet<>();
                for (JsonElement el : blacklist) {
                    existing.add(el.getAsString());
                }
                for (String mod : requiredBlacklist) {
                    if (!existing.contains(mod) && ModPresenceChecker.isLoaded(mod)) {
                        blacklist.add(mod);
                        modified = true;
                        LanlelorOptimiser.LOGGER.info("    Added '{}' to Sawmill blacklist", mod);
                    }
                }
            }

            // The cache is deleted before the new config is written. If that write then fails, the
            // cache stays cleared and the repair returns 0.
            if (modified) {
                // Always clean Sawmill cache when blacklist changes
                Path sawmillCache = FabricLoader.getInstance().getGameDir().resolve(".cache").resolve("sawmill");
                if (Files.exists(sawmillCache)) {
                    deleteDirectory(sawmillCache);
                    LanlelorOptimiser.LOGGER.info("    Cleaned Sawmill cache (blacklist changed)");
                }
                // The blacklist update and the cache cleanup are counted together as one repair.
                Files.writeString(configPath, GSON.toJson(root));
                return 1;
            }
        } catch (Exception e) {
            LanlelorOptimiser.LOGGER.error("    Failed to repair sawmill config", e);
        }
        return 0;
    }

    /**
     * Clean EveryComp cache if mod list hash has changed.
     */
    private static int cleanEveryCompCache() {
        if (!ModPresenceChecker.isLoaded("everycomp")) return 0;

        // This folder sits under the game directory's .cache folder, apart from the hash file that
        // EveryCompOptimizer keeps in its own folder.
        Path cacheDir = FabricLoader.getInstance().getGameDir().resolve(".cache").resolve("everycomp");
        if (!Files.exists(cacheDir)) return 0;

        // isCacheValid stays false unless EveryCompOptimizer.init has run and found a matching
        // hash. If run is called before init, an existing cache is always deleted here.
        if (!EveryCompOptimizer.isCacheValid()) {
            deleteDirectory(cacheDir);
            LanlelorOptimiser.LOGGER.info("    Cleaned stale EveryComp cache (mod list changed)");
            return 1;
        }
        return 0;
    }

    /**
     * Writes a global resource pack holding the bundled, fixed copy of EMI's
     * farmersdelight recipe defaults, unless an identical copy is already there.
     */
    private static int repairEmiFarmersDelightGlobalPack() {
        // If either mod is missing, nothing is written, and a pack written on an earlier start is
        // left where it is.
        if (!ModPresenceChecker.isLoaded("emi") || !ModPresenceChecker.isLoaded("farmersdelight")) {
            return 0;
        }
        String fixedJson = readLanlelorBundledUtf8("/assets/emi/recipe/defaults/farmersdelight.json");
        if (fixedJson == null) {
            LanlelorOptimiser.LOGGER.warn("    Bundled EMI farmersdelight defaults resource missing");
            return 0;
        }
        try {
            // The parse only validates the text and its tree is thrown away. The exact bundled
            // text is what gets written, so the equality check below compares like with like.
            JsonParser.parseString(fixedJson);
        } catch (JsonSyntaxException e) {
            LanlelorOptimiser.LOGGER.error("    Bundled EMI farmersdelight defaults JSON is invalid", e);
            return 0;
        }

        Path packRoot = FabricLoader.getInstance()
            .getGameDir()
            .resolve("global_packs/required_resources/lanlelor_emi_fd_defaults_fix");
        Path jsonPath = packRoot.resolve("assets/emi/recipe/defaults/farmersdelight.json");
        Path mcmetaPath = packRoot.resolve("pack.mcmeta");

        try {
            // The write is skipped only when the JSON file matches the bundled text exactly and
            // pack.mcmeta exists. The mcmeta contents are not compared, so an edited mcmeta is
            // kept.
            if (
                Files.exists(jsonPath)
                    && fixedJson.equals(Files.readString(jsonPath))
                    && Files.exists(mcmetaPath)
            ) {
                return 0;
            }
            // Creating the JSON file's parent folders also creates packRoot, which the pack.mcmeta
            // write below needs.
            Files.createDirectories(jsonPath.getParent());
            Files.writeString(jsonPath, fixedJson);
            // Trimming the text block and appending one newline gives the file exactly one
            // trailing newline.
            Files.writeString(
                mcmetaPath,
                (EMI_FD_PACK_MC_META.trim() + "\n")
            );
            LanlelorOptimiser.LOGGER.info(
                "    Wrote global_pack lanlelor_emi_fd_defaults_fix (EMI farmersdelight defaults)"
            );
            return 1;
        } catch (IOException e) {
            LanlelorOptimiser.LOGGER.error("    Failed to write EMI farmersdelight global_pack", e);
            return 0;
        }
    }

    /** Writes a global data pack holding the bundled KleeSlabs vinery compat file without the removed loam_slab. */
    private static int repairKleeslabsVineryGlobalPack() {
        if (!ModPresenceChecker.isLoaded("kleeslabs") || !ModPresenceChecker.isLoaded("vinery")) {
            return 0;
        }
        // Same flow as the EMI pack: validate the bundled JSON, skip when the copy on disk already
        // matches, otherwise write both files. Only the paths and the mcmeta text differ.
        String fixedJson = readLanlelorBundledUtf8("/data/kleeslabs/kleeslabs_compat/vinery.json");
        if (fixedJson == null) {
            LanlelorOptimiser.LOGGER.warn("    Bundled KleeSlabs vinery compat resource missing");
            return 0;
        }
        try {
            JsonParser.parseString(fixedJson);
        } catch (JsonSyntaxException e) {
            LanlelorOptimiser.LOGGER.error("    Bundled KleeSlabs vinery compat JSON is invalid", e);
            return 0;
        }

        // This pack goes under required_data rather than required_resources, because its file
        // lives under data/ instead of assets/.
        Path packRoot = FabricLoader.getInstance()
            .getGameDir()
            .resolve("global_packs/required_data/lanlelor_kleeslabs_vinery_fix");
        Path jsonPath = packRoot.resolve("data/kleeslabs/kleeslabs_compat/vinery.json");
        Path mcmetaPath = packRoot.resolve("pack.mcmeta");

        try {
            if (
                Files.exists(jsonPath)
                    && fixedJson.equals(Files.readString(jsonPath))
                    && Files.exists(mcmetaPath)
            ) {
                return 0;
            }
            Files.createDirectories(jsonPath.getParent());
            Files.writeString(jsonPath, fixedJson);
            Files.writeString(
                mcmetaPath,
                (KLEESLABS_VINERY_PACK_MC_META.trim() + "\n")
            );
            LanlelorOptimiser.LOGGER.info(
                "    Wrote global_pack lanlelor_kleeslabs_vinery_fix (KleeSlabs vinery compat)"
            );
            return 1;
        } catch (IOException e) {
            LanlelorOptimiser.LOGGER.error("    Failed to write KleeSlabs vinery global_pack", e);
            return 0;
        }
    }

    /**
     * Turns off MiscTweaks' lodestoneChangesBackport option, which causes a
     * Mixson NPE in the lodestone advancement.
     */
    private static int repairMiscTweaksLodestone() {
        if (!ModPresenceChecker.isLoaded("misctweaks")) {
            return 0;
        }
        Path configPath = CONFIG_DIR.resolve("misctweaks/config.toml");
        if (!Files.exists(configPath)) {
            return 0;
        }
        try {
            String content = Files.readString(configPath);
            // This is plain text matching, not TOML parsing, so only this exact spacing is found.
            // A line written as lodestoneChangesBackport=true does not match and the file is left
            // unchanged.
            if (!content.contains("lodestoneChangesBackport = true")) {
                return 0;
            }
            // replace changes every occurrence, and the rest of the file, comments and layout
            // included, is written back unchanged.
            String updated = content.replace(
                "lodestoneChangesBackport = true",
                "lodestoneChangesBackport = false"
            );
            Files.writeString(configPath, updated);
            LanlelorOptimiser.LOGGER.info(
                "    Disabled MiscTweaks lodestoneChangesBackport (fixes lodestone advancement Mixson NPE)"
            );
            return 1;
        } catch (IOException e) {
            LanlelorOptimiser.LOGGER.error("    Failed to patch misctweaks config.toml", e);
            return 0;
        }
    }

    /** Reads a resource bundled in this mod's jar as UTF-8; null if it is missing or unreadable. */
    private static String readLanlelorBundledUtf8(String resourcePath) {
        // The lookup takes a path relative to the mod root, so a leading slash is dropped; for
        // example "/data/x.json" becomes "data/x.json".
        String normalized = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
        // An absent mod container, an absent path and an IOException while reading all end as
        // null, because map turns a null into an empty Optional. Both callers treat null as a
        // missing resource.
        return FabricLoader.getInstance()
            .getModContainer(LanlelorOptimiser.MOD_ID)
            .flatMap(c -> c.findPath(normalized))
            .map(p -> {
                try {
                    return Files.readString(p, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    return null;
                }
            })
            .orElse(null);
    }

    /**
     * Each pack's pack.mcmeta is written from its text block, trimmed and given one trailing
     * newline. The pack_format value is written as it stands.
     */
    private static final String EMI_FD_PACK_MC_META = """
        {
          "pack": {
            "pack_format": 34,
            "description": "Lanlelor: fixes malformed EMI recipe defaults from FarmersDelight (LanlelorOptimiser)."
          }
        }
        """;

    /**
     * Handled the same way as the EMI mcmeta text, with its own pack_format value and description.
     */
    private static final String KLEESLABS_VINERY_PACK_MC_META = """
        {
          "pack": {
            "pack_format": 48,
            "description": "Lanlelor: KleeSlabs vinery compat without removed loam_slab (LanlelorOptimiser)."
          }
        }
        """;

    /**
     * Ensure a JSON field contains a numeric value.
     * Converts string "2" → number 2.
     */
    private static boolean ensureNumber(JsonObject obj, String fieldName) {
        // A missing field counts as no change; it is not created.
        if (!obj.has(fieldName)) return false;

        JsonElement field = obj.get(fieldName);
        // Only string primitives are converted. Fields that already hold numbers, booleans,
        // objects or null return false untouched.
        if (field.isJsonPrimitive() && field.getAsJsonPrimitive().isString()) {
            try {
                // Try integer first
                int value = Integer.parseInt(field.getAsString());
                // addProperty replaces the string value stored under the same key.
                obj.addProperty(fieldName, value);
                return true;
            } catch (NumberFormatException e1) {
                try {
                    // Try double
                    double value = Double.parseDouble(field.getAsString());
                    obj.addProperty(fieldName, value);
                    return true;
                } catch (NumberFormatException e2) {
                    // Not a number: leave it unchanged
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Strip JSON5 line comments (//) from content before parsing.
     */
    static String stripJson5Comments(String content) {
        // Copies the text one character at a time while tracking whether it is inside a
        // double-quoted string, so a // inside a value such as "a//b" is kept.
        StringBuilder result = new StringBuilder(content.length());
        boolean inString = false;
        boolean escaped = false;

        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);

            // The character after a backslash inside a string is copied as is, so an escaped quote
            // does not end the string.
            if (escaped) {
                result.append(c);
                escaped = false;
                continue;
            }

            if (c == '\\' && inString) {
                result.append(c);
                escaped = true;
                continue;
            }

            if (c == '"') {
                inString = !inString;
                result.append(c);
                continue;
            }

            // A lone slash, or a slash as the very last character, is copied unchanged.
            if (!inString && c == '/' && i + 1 < content.length()) {
                if (content.charAt(i + 1) == '/') {
                    // Line comment: skip to end of line
                    while (i < content.length() && content.charAt(i) != '\n') {
                        i++;
                    }
                    // The while loop stops on the newline without copying it, and the for loop's
                    // i++ then steps past it, so the newline is appended here. This keeps the line
                    // count the same. A comment that runs to the end of the input adds no newline.
                    if (i < content.length()) result.append('\n');
                    continue;
                }
            }

            result.append(c);
        }

        return result.toString();
    }

    private static void deleteDirectory(Path dir) {
        // Files.walk lists a directory before its contents, and reverse path order puts a child
        // such as "a/b" before its parent "a". Children are therefore deleted first, and a folder
        // is empty by the time it is deleted.
        try (Stream<Path> paths = Files.walk(dir)) {
            paths
                    .sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        // A failure on one entry is ignored and the remaining entries are still
                        // tried, so the folder can be left partly deleted without any log.
                        try { Files.deleteIfExists(path); } catch (IOException e) { /* ignore */ }
                    });
        } catch (IOException e) {
            LanlelorOptimiser.LOGGER.error("Failed to delete directory: {}", dir, e);
        }
    }
}
