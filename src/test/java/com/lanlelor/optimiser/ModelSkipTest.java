/*
 * Starts the launcher with walls, fences and panes registered and diagonal model ids requested,
 * then reads the printed model lines to see which loads the mod's head handler on
 * loadModelFromJson cancels. The launcher prints skipped when the load gives null and loaded
 * otherwise.
 */
package com.lanlelor.optimiser;

import static com.lanlelor.optimiser.GameStart.mods;
import static com.lanlelor.optimiser.GameStart.start;
import static com.lanlelor.optimiser.GameStart.write;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelSkipTest {

    @TempDir
    Path gameDir;

    private static void assertModel(String output, String model, String outcome) {
        // Matches the launcher's line "model <id>: skipped" or "model <id>: loaded".
        assertTrue(output.contains("model " + model + ": " + outcome), output);
    }

    @Test
    void diagonalModelsOfExcludedWallsAreSkippedAtTheHeadOfModelLoading() throws Exception {
        mods(gameDir, "diagonalblocks", "everycomp");
        // The invalid id must be skipped with a message while the valid one still joins the
        // excluded walls.
        write(gameDir.resolve("config/nytheriaoptimiser.json"), "{\"additionalNonDiagonalWalls\": [\"Bad Id!\", \"othermod:mossy_wall\"]}");
        String output = start(gameDir,
                "--block", "wall", "everycomp:ch/oak_wall", "--block", "wall", "minecraft:cobblestone_wall",
                "--model", "diagonalwalls:everycomp/ch/oak_wall_diagonal",
                "--model", "diagonalwalls:minecraft/cobblestone_wall_diagonal",
                "--model", "diagonalwalls:othermod/mossy_wall_diagonal",
                "--model", "everycomp:block/ch/oak_wall");
        assertTrue(output.contains("Skipping invalid block id in config: Bad Id!"), output);
        // Both registered walls are counted; the configured othermod wall is not registered, so it
        // is not.
        assertTrue(output.contains("discovered: 2 walls, 0 fences, 0 windows"), output);
        // The everycomp wall under ch/ is excluded, so its diagonal model is skipped while the
        // cobblestone one loads.
        assertModel(output, "diagonalwalls:everycomp/ch/oak_wall_diagonal", "skipped");
        assertModel(output, "diagonalwalls:minecraft/cobblestone_wall_diagonal", "loaded");
        assertModel(output, "diagonalwalls:othermod/mossy_wall_diagonal", "skipped");
        // Only diagonal models are affected; the wall's own block model still loads.
        assertModel(output, "everycomp:block/ch/oak_wall", "loaded");
    }

    @Test
    void railingFencesInAnyNamespaceAndEveryCompPanesUnderChOnlyAreExcluded() throws Exception {
        mods(gameDir, "diagonalblocks");
        // Two fences, one named railing, and two everycomp panes, one under ch/ and one under
        // other/.
        String output = start(gameDir,
                "--block", "fence", "othermod:oak_railing", "--block", "fence", "othermod:oak_fence",
                "--block", "pane", "everycomp:ch/glass_pane", "--block", "pane", "everycomp:other/glass_pane",
                "--model", "diagonalfences:othermod/oak_railing_diagonal",
                "--model", "diagonalfences:othermod/oak_fence_diagonal",
                "--model", "diagonalwindows:everycomp/ch/glass_pane_diagonal",
                "--model", "diagonalwindows:everycomp/other/glass_pane_diagonal");
        // One of each pair is counted; the model lines show the railing and the ch/ pane as the
        // skipped ones.
        assertTrue(output.contains("discovered: 0 walls, 1 fences, 1 windows"), output);
        assertModel(output, "diagonalfences:othermod/oak_railing_diagonal", "skipped");
        assertModel(output, "diagonalfences:othermod/oak_fence_diagonal", "loaded");
        assertModel(output, "diagonalwindows:everycomp/ch/glass_pane_diagonal", "skipped");
        assertModel(output, "diagonalwindows:everycomp/other/glass_pane_diagonal", "loaded");
    }
}
