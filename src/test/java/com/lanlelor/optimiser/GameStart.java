package com.lanlelor.optimiser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Starts the mod in a new JVM under the stand-in launcher, as the README does. */
final class GameStart {

    private GameStart() {}

    /** Runs the launcher on this game folder with these options; returns what it printed. */
    static String start(Path gameDir, String... options) throws IOException, InterruptedException {
        // The same java and classpath, so the new JVM finds the mod, its test classes and
        // standin.Launcher.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.Launcher", gameDir.toString()));
        command.addAll(List.of(options));
        // Stderr is merged into stdout, so log lines land in the returned text too.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Read to the end before waiting, so a full pipe cannot stall the child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test and shows what was printed.
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    /** Fake mods: folders in <gameDir>/mods holding only a fabric.mod.json. */
    static void mods(Path gameDir, String... ids) throws IOException {
        for (String id : ids) {
            // No entrypoints or mixins, so these mods are only ever seen as loaded.
            write(gameDir.resolve("mods").resolve(id).resolve("fabric.mod.json"),
                    "{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"1.0\"}");
        }
    }

    static void write(Path file, String content) throws IOException {
        // Parent folders are made first, for nested paths such as config/misctweaks/.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
