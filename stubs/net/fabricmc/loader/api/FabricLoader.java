// Stand-in for Fabric Loader's FabricLoader: the config folder and the entrypoints of the
// fabric.mod.json files on the classpath.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    /** config/ under the game folder, which is the working directory. */
    public Path getConfigDir() { return Path.of("config").toAbsolutePath(); }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : getModDescriptions()) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) continue;
            for (JsonElement entry : all.getAsJsonArray(key)) {
                try {
                    // Each entry here must name a class with a public no-argument constructor;
                    // Fabric's default adapter also accepts Class::field and Class::method forms
                    // and reports failures as an EntrypointException.
                    entrypoints.add(type.cast(Class.forName(entry.getAsString()).getConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Entrypoint " + entry + " could not be created", e);
                }
            }
        }
        return entrypoints;
    }

    /** Every fabric.mod.json on the classpath. */
    public List<JsonObject> getModDescriptions() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }
}
