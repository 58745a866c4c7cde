// Stand-in for Fabric Loader's FabricLoader; not part of the mod. Started by standin.Launcher, it
// finds mods as the loader does: every fabric.mod.json on the classpath (the folder or jar holding
// it is that mod's root) and every jar or folder in <gameDir>/mods that holds one.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Sets the game folder and finds the mods; what the launcher does before any entrypoint. */
    public static FabricLoader start(Path gameDir) throws IOException, URISyntaxException {
        FabricLoader loader = new FabricLoader(gameDir.toAbsolutePath().normalize());
        Enumeration<URL> onClasspath = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
        while (onClasspath.hasMoreElements()) {
            URL url = onClasspath.nextElement();
            Path root;
            try {
                root = Path.of(url.toURI()).getParent();
            } catch (FileSystemNotFoundException e) {
                root = FileSystems.newFileSystem(url.toURI(), Map.of()).getPath("/");
            }
            loader.add(root);
        }
        Path modsDir = loader.gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            List<Path> candidates;
            try (Stream<Path> files = Files.list(modsDir)) {
                candidates = files.sorted().toList();
            }
            for (Path candidate : candidates) {
                Path root = candidate.toString().endsWith(".jar")
                        ? FileSystems.newFileSystem(candidate).getPath("/") : candidate;
                if (Files.isRegularFile(root.resolve("fabric.mod.json"))) loader.add(root);
            }
        }
        instance = loader;
        return loader;
    }

    private void add(Path root) throws IOException {
        // Only id and version are read here, whereas Fabric Loader also checks each mod's
        // dependencies before starting it.
        JsonObject json = JsonParser.parseString(Files.readString(root.resolve("fabric.mod.json"))).getAsJsonObject();
        String id = json.get("id").getAsString();
        Version version = new Version(json.get("version").getAsString());
        mods.putIfAbsent(id, new ModContainer(new ModMetadata(id, version), root));
    }

    public static FabricLoader getInstance() {
        // Null until start has run in this stub, whereas Fabric Loader's own getInstance always
        // returns the loader.
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }
}
