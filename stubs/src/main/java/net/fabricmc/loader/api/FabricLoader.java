// Stand-in for the Fabric loader (the host can't be had here): reads each fabric.mod.json on the
// class path and hands out its entrypoints and mixin configs.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<JsonObject> mods = new ArrayList<>();
    private final Map<String, List<Object>> entrypoints = new HashMap<>();

    private FabricLoader() {
        try {
            Enumeration<URL> files = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    mods.add(new JsonParser().parse(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public List<String> getMixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : mods) {
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    // An entry given as an object with config and environment, which
                    // fabric.mod.json allows, fails here on getAsString.
                    configs.add(config.getAsString());
                }
            }
        }
        return configs;
    }

    /** One instance of each class named under the key, made on first request. */
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<Object> instances = entrypoints.computeIfAbsent(key, this::createEntrypoints);
        List<T> result = new ArrayList<>();
        for (Object instance : instances) {
            result.add(type.cast(instance));
        }
        return result;
    }

    private List<Object> createEntrypoints(String key) {
        List<Object> instances = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject points = mod.getAsJsonObject("entrypoints");
            JsonArray names = points == null ? null : points.getAsJsonArray(key);
            if (names == null) {
                continue;
            }
            for (JsonElement name : names) {
                try {
                    // Only a class name with a public no-argument constructor works here, whereas
                    // Fabric's default adapter also accepts Class::field and Class::method
                    // references.
                    instances.add(Class.forName(name.getAsString()).getConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + name, e);
                }
            }
        }
        return instances;
    }
}
