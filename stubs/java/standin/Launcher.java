// Stand-in launcher: plays Fabric Loader's and the game's part so the mod can be started without
// them; not part of the mod. Usage:
//   Launcher [gameDir] [--block KIND ID]... [--warn TEXT]... [--model ID]...   (KIND: block, wall, fence, pane)
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1088;
import net.minecraft.class_2248;
import net.minecraft.class_2354;
import net.minecraft.class_2389;
import net.minecraft.class_2544;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

import org.apache.logging.log4j.LogManager;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class Launcher {

    public static void main(String[] args) throws Exception {
        int i = args.length > 0 && !args[0].startsWith("--") ? 1 : 0;
        FabricLoader loader = FabricLoader.start(Path.of(i == 1 ? args[0] : "."));
        List<String> warnings = new ArrayList<>();
        List<String> models = new ArrayList<>();
        for (; i < args.length; i++) {
            switch (args[i]) {
                case "--block" -> {
                    class_7923.field_41175.register(class_2960.method_60654(args[i + 2]), block(args[i + 1]));
                    i += 2;
                }
                case "--warn" -> warnings.add(args[++i]);
                case "--model" -> models.add(args[++i]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }

        List<JsonObject> metadata = new ArrayList<>();
        for (ModContainer mod : loader.getAllMods()) {
            metadata.add(JsonParser.parseString(Files.readString(mod.findPath("fabric.mod.json").orElseThrow())).getAsJsonObject());
        }
        for (String side : List.of("main", "client")) {
            for (JsonObject json : metadata) {
                // Only plain class names are taken, each built with its no-argument constructor;
                // Fabric Loader also accepts other entrypoint forms and language adapters.
                for (String entrypoint : strings(json.getAsJsonObject("entrypoints"), side)) {
                    Object instance = Class.forName(entrypoint).getDeclaredConstructor().newInstance();
                    if (side.equals("main")) ((ModInitializer) instance).onInitialize();
                    else ((ClientModInitializer) instance).onInitializeClient();
                }
            }
        }

        for (ResourceManagerHelper.BuiltinPack pack : ResourceManagerHelper.builtinPacks()) {
            System.out.println("builtin pack " + pack.id() + " \"" + pack.name() + "\" " + pack.activationType());
        }
        warnings.forEach(LogManager.getLogger("othermod")::warn);

        // Mixins are applied after the entrypoints and only as HEAD injections into
        // loadModelFromJson, whereas the Mixin framework weaves every mixin into its targets as
        // they load.
        for (JsonObject json : metadata) {
            for (String config : strings(json, "mixins")) applyMixins(config);
        }
        class_1088 modelLoader = new class_1088();
        for (String model : models) {
            boolean skipped = modelLoader.loadModelFromJson(class_2960.method_60654(model)) == null;
            System.out.println("model " + model + ": " + (skipped ? "skipped" : "loaded"));
        }

        class_310 client = new class_310();
        // CLIENT_STARTED fires once, after the listed models are loaded, with an empty client
        // object.
        ClientLifecycleEvents.CLIENT_STARTED.listeners().forEach(listener -> listener.onClientStarted(client));
    }

    private static class_2248 block(String kind) {
        return switch (kind) {
            case "block" -> new class_2248();
            case "wall" -> new class_2544();
            case "fence" -> new class_2354();
            case "pane" -> new class_2389();
            default -> throw new IllegalArgumentException("Unknown block kind " + kind);
        };
    }

    private static List<String> strings(JsonObject json, String key) {
        List<String> result = new ArrayList<>();
        if (json != null && json.get(key) instanceof JsonArray array) array.forEach(e -> result.add(e.getAsString()));
        return result;
    }

    /** Adds the config's @Inject handlers at the HEAD of loadModelFromJson to class_1088. */
    private static void applyMixins(String configName) throws Exception {
        JsonObject config;
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(configName)) {
            config = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<String> names = strings(config, "mixins");
        names.addAll(strings(config, "client"));
        for (String name : names) {
            Class<?> mixin = Class.forName(config.get("package").getAsString() + "." + name);
            Object instance = null;
            for (Method handler : mixin.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                if (inject == null || !Arrays.asList(inject.method()).contains("loadModelFromJson")
                        || Arrays.stream(inject.at()).noneMatch(at -> at.value().equals("HEAD"))) continue;
                // One instance per mixin class: its subclass can be defined only once.
                if (instance == null) instance = emptySubclass(mixin);
                Object target = instance;
                handler.setAccessible(true);
                class_1088.LOAD_MODEL_HEAD.add((id, callback) -> {
                    try {
                        // The handler runs by reflection on a generated subclass, not merged into
                        // class_1088 as Mixin does, so this inside the handler is not the model
                        // loader.
                        handler.invoke(target, id, callback);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
    }

    /** An instance of an empty subclass of the (abstract) mixin class, made with ASM. */
    private static Object emptySubclass(Class<?> mixin) throws ReflectiveOperationException {
        String superName = Type.getInternalName(mixin);
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, superName + "$StandIn", null, superName, null);
        MethodVisitor constructor = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        constructor.visitVarInsn(Opcodes.ALOAD, 0);
        constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        constructor.visitInsn(Opcodes.RETURN);
        constructor.visitMaxs(1, 1);
        constructor.visitEnd();
        writer.visitEnd();
        byte[] bytes = writer.toByteArray();
        return MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(bytes)
                .getDeclaredConstructor().newInstance();
    }
}
