/*
 * Sets up one game folder with nine fake mods and a broken config for every repair, starts the
 * launcher once in a separate JVM before all tests, and then checks each repaired file and the
 * printed output. The folder and firstStart are static, so every test reads the result of that one
 * start. Only the count test starts the same folder again, and the last test builds its own
 * folder.
 */
package com.lanlelor.optimiser;

import static com.lanlelor.optimiser.GameStart.mods;
import static com.lanlelor.optimiser.GameStart.start;
import static com.lanlelor.optimiser.GameStart.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One start with every repair due, as a new user would meet them. */
class ConfigAutoRepairTest {

    @TempDir
    static Path gameDir;

    /**
     * Output of the single start in startWithEveryRepairDue, read by the tests on builtin packs
     * and on the repair count.
     */
    private static String firstStart;

    private static Path config(String file) {
        return gameDir.resolve("config").resolve(file);
    }

    /**
     * getAsJsonObject throws if the top level is an array or a primitive, so a file that is not an
     * object fails the test.
     */
    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @BeforeAll
    static void startWithEveryRepairDue() throws Exception {
        // Each id becomes a folder holding only a fabric.mod.json, which the loader counts as a
        // loaded mod.
        mods(gameDir, "better_beacons", "sawmill", "framedblocks", "everycomp", "emi", "farmersdelight",
                "kleeslabs", "vinery", "misctweaks");
        // JSON5 with comments and numbers quoted as strings; the // in the wiki value sits inside
        // quotes, so the beacons test expects it kept.
        write(config("better_beacons.json5"), "{\n  // Range in blocks\n  \"beaconRange\": \"2\", // a string\n"
                + "  \"effectDuration\": \"1.5\",\n  \"wiki\": \"https://example.org // not a comment\"\n}\n");
        // The blacklist already holds create, so the sawmill test can check that loaded mods are
        // appended after it.
        write(config("sawmill-common.json"), "{\"mods_blacklist\": [\"create\"]}");
        Files.createDirectories(gameDir.resolve(".cache/sawmill"));
        // The backport is on, under a [tweaks] table; the misctweaks test expects only the value
        // turned to false.
        write(config("misctweaks/config.toml"), "[tweaks]\nlodestoneChangesBackport = true\n");
        firstStart = start(gameDir);
    }

    @Test
    void betterBeaconsNumbersWrittenAsStringsBecomeNumbersAndCommentsAreStripped() throws Exception {
        JsonObject beacons = json(config("better_beacons.json5"));
        // isNumber tells a real number from the string "2", which getAsInt alone would also read
        // as 2.
        assertTrue(beacons.getAsJsonPrimitive("beaconRange").isNumber());
        assertEquals(2, beacons.get("beaconRange").getAsInt());
        assertEquals(1.5, beacons.get("effectDuration").getAsDouble());
        assertEquals("https://example.org // not a comment", beacons.get("wiki").getAsString());
    }

    @Test
    void sawmillBlacklistGetsTheLoadedModsAndItsCacheIsRemoved() throws Exception {
        // Compared as compact JSON text, so order counts: create stays first, then framedblocks
        // and everycomp, and no other loaded mod may be added.
        assertEquals("[\"create\",\"framedblocks\",\"everycomp\"]",
                json(config("sawmill-common.json")).getAsJsonArray("mods_blacklist").toString());
        assertFalse(Files.exists(gameDir.resolve(".cache/sawmill")));
    }

    @Test
    void emiFarmersDelightPackIsWrittenAndTheBuiltinPackRegistered() throws Exception {
        Path pack = gameDir.resolve("global_packs/required_resources/lanlelor_emi_fd_defaults_fix");
        assertEquals(34, json(pack.resolve("pack.mcmeta")).getAsJsonObject("pack").get("pack_format").getAsInt());
        assertTrue(Files.readString(pack.resolve("assets/emi/recipe/defaults/farmersdelight.json")).contains("farmersdelight:cooking_pot"));
        // The launcher prints each pack registered through ResourceManagerHelper as id, quoted
        // name and activation type.
        assertTrue(firstStart.contains("builtin pack nytheriaoptimiser:lanlelor_emi_fd_defaults_fix "
                + "\"Lanlelor EMI FarmersDelight defaults fix\" ALWAYS_ENABLED"), firstStart);
    }

    @Test
    void kleeslabsVineryPackIsWrittenWithoutLoamSlab() throws Exception {
        Path pack = gameDir.resolve("global_packs/required_data/lanlelor_kleeslabs_vinery_fix");
        assertEquals(48, json(pack.resolve("pack.mcmeta")).getAsJsonObject("pack").get("pack_format").getAsInt());
        // The array is turned to text so that a substring check finds an entry anywhere in it.
        String slabs = json(pack.resolve("data/kleeslabs/kleeslabs_compat/vinery.json")).getAsJsonArray("slabs").toString();
        assertTrue(slabs.contains("grass_slab"));
        assertFalse(slabs.contains("loam_slab"));
    }

    @Test
    void miscTweaksLodestoneBackportIsTurnedOff() throws Exception {
        // The whole file must match exactly: table header and final newline kept, only true turned
        // to false.
        assertEquals("[tweaks]\nlodestoneChangesBackport = false\n", Files.readString(config("misctweaks/config.toml")));
    }

    @Test
    void repairsAreCountedAndNotRepeatedAtTheNextStart() throws Exception {
        // Five repairs on the first start; a second start on the same folder must find nothing
        // left to repair and report 0.
        assertTrue(firstStart.contains("[OK] ConfigAutoRepair: 5 configs repaired"), firstStart);
        assertTrue(start(gameDir).contains("[OK] ConfigAutoRepair: 0 configs repaired"));
    }

    @Test
    void betterBeaconsThatIsNotAnObjectIsWarnedAndTheOtherRepairsRun(@TempDir Path otherGameDir) throws Exception {
        // A separate folder, so this broken setup leaves the shared one alone.
        mods(otherGameDir, "better_beacons", "misctweaks");
        // Valid JSON but an array rather than an object, so the beacons repair must warn instead
        // of ending the start.
        write(otherGameDir.resolve("config/better_beacons.json5"), "[]");
        // No [tweaks] table here, yet the misctweaks repair must still run and be the one repair
        // counted.
        write(otherGameDir.resolve("config/misctweaks/config.toml"), "lodestoneChangesBackport = true\n");
        String output = start(otherGameDir);
        assertTrue(output.contains("better_beacons.json5 is not a valid JSON object"), output);
        assertTrue(output.contains("[OK] ConfigAutoRepair: 1 configs repaired"), output);
        // The final init line shows the start ran to the end after the warning.
        assertTrue(output.contains("=== LanlelorOptimiser initialized in"), output);
    }
}
