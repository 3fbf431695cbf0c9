/*
 * Keeps each player's registered chunks in memory, persists them to a JSON file and toggles their
 * forced state in the worlds. load reads the file once, drops entries unseen for more than
 * EXPIRY_MS and fills the shared static map, and forceLoadAll then applies the forced flag to
 * every surviving chunk. addChunk and removeChunk edit that same map. onPlayerJoin renews a
 * player's timestamps and saves, while onServerStop clears the forced flags before writing the
 * file. The save path is set by whichever of load or save runs first.
 */
package com.miretro.chunk;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miretro.MireTro;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public class ChunkLoaderManager {

    /**
     * Checked with >= in addChunk, so a player holds at most two chunks.
     */
    public static final int  MAX_CHUNKS_PER_PLAYER = 2;
    public static final String DEFAULT_DIMENSION   = "minecraft:overworld";
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, compared strictly in load, so a chunk idle exactly
     * seven days is kept.
     */
    public static final long   EXPIRY_MS           = 7L * 24 * 60 * 60 * 1000;

    /**
     * Keyed by player id string; every method here reads or edits this one map, and removeChunk
     * can leave an empty list in it.
     */
    static final Map<String, List<PersistentChunk>> chunks = new HashMap<>();
    /**
     * Each message is sent once, on that player's next join, and then removed.
     */
    public static final Map<String, String> pendingReports = new HashMap<>();
    /**
     * Holds the timestamp read by load, or 0 when the file lacks it or does not exist.
     */
    public static long serverStopTime = 0;

    private static Path saveFile;

    // ── Chargement ────────────────────────────────────────────────────────────

    public static void load(MinecraftServer server) {
        saveFile = server.method_27050(class_5218.field_24188)
                .resolve("miretro_data.json");
        if (!Files.exists(saveFile)) {
            MireTro.LOGGER.info("Pas de données sauvegardées, démarrage frais.");
            return;
        }
        try {
            String raw = Files.readString(saveFile);
            JsonObject root = JsonParser.parseString(raw).getAsJsonObject();

            // save stamps its own run time, including the saves from onPlayerJoin, so this is the
            // time of the last save.
            serverStopTime = root.has("serverStopTime") ? root.get("serverStopTime").getAsLong() : 0;

            if (root.has("chunks")) {
                JsonObject chunkData = root.getAsJsonObject("chunks");
                long now = Instant.now().toEpochMilli();

                for (Map.Entry<String, JsonElement> entry : chunkData.entrySet()) {
                    String uuid = entry.getKey();
                    List<PersistentChunk> list = new ArrayList<>();

                    for (JsonElement el : entry.getValue().getAsJsonArray()) {
                        JsonObject obj = el.getAsJsonObject();
                        int    x          = obj.get("x").getAsInt();
                        int    z          = obj.get("z").getAsInt();
                        long   addedAt    = obj.get("addedAt").getAsLong();
                        String dimension  = obj.has("dimension") ? obj.get("dimension").getAsString() : DEFAULT_DIMENSION;
                        // Entries without lastSeenAt fall back to addedAt, so they expire seven
                        // days after creation.
                        long   lastSeenAt = obj.has("lastSeenAt") ? obj.get("lastSeenAt").getAsLong() : addedAt;

                        // Example: a lastSeenAt eight days ago gives 691,200,000 > 604,800,000, so
                        // the chunk is logged and not kept.
                        if (now - lastSeenAt > EXPIRY_MS) {
                            MireTro.LOGGER.info(
                                "Chunk [{} {}, {}] du joueur {} expiré (inactif 7j), supprimé.",
                                dimension, x, z, uuid);
                            continue;
                        }

                        list.add(new PersistentChunk(x, z, dimension, addedAt, lastSeenAt));
                    }
                    // A player whose every chunk expired gets no entry, so the next save drops
                    // them.
                    if (!list.isEmpty()) chunks.put(uuid, list);
                }
            }

            MireTro.LOGGER.info(
                "Données chargées : {} joueurs, {} chunks total.",
                chunks.size(), chunks.values().stream().mapToInt(List::size).sum());

        } catch (Exception e) {
            // Malformed JSON or a missing x, z or addedAt lands here; players already put into the
            // map before the failure stay loaded.
            MireTro.LOGGER.error("Erreur lors du chargement des données.", e);
            // The next save rewrites the file, so the unreadable one is kept beside it.
            try {
                Files.copy(saveFile, saveFile.resolveSibling(saveFile.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) { }
        }
    }

    // ── Sauvegarde ────────────────────────────────────────────────────────────

    public static void save(MinecraftServer server) {
        // save may run before load has set the path, so it is resolved the same way here.
        if (saveFile == null) {
            saveFile = server.method_27050(class_5218.field_24188)
                    .resolve("miretro_data.json");
        }
        try {
            Files.createDirectories(saveFile.getParent());

            JsonObject root = new JsonObject();
            root.addProperty("serverStopTime", Instant.now().toEpochMilli());

            JsonObject chunkData = new JsonObject();
            // Empty lists are written as empty arrays, and load skips them on the next start.
            for (Map.Entry<String, List<PersistentChunk>> entry : chunks.entrySet()) {
                JsonArray arr = new JsonArray();
                for (PersistentChunk c : entry.getValue()) {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("x",          c.x);
                    obj.addProperty("z",          c.z);
                    obj.addProperty("dimension",  c.dimension);
                    obj.addProperty("addedAt",    c.addedAt);
                    obj.addProperty("lastSeenAt", c.lastSeenAt);
                    arr.add(obj);
                }
                chunkData.add(entry.getKey(), arr);
            }
            root.add("chunks", chunkData);

            Files.writeString(saveFile, new GsonBuilder().setPrettyPrinting().create().toJson(root));
            MireTro.LOGGER.info("Données sauvegardées.");
        } catch (IOException e) {
            MireTro.LOGGER.error("Erreur lors de la sauvegarde.", e);
        }
    }

    // ── Forçage des chunks ────────────────────────────────────────────────────

    /** Force le chargement de tous les chunks enregistrés, dans leur dimension respective. */
    public static void forceLoadAll(MinecraftServer server) {
        int count = 0;
        for (List<PersistentChunk> list : chunks.values()) {
            for (PersistentChunk c : list) {
                // Chunks whose dimension id does not parse, or names no loaded world, are skipped
                // and not counted.
                class_3218 world = resolveWorld(server, c.dimension);
                if (world == null) continue;
                // unloadAll makes the same call with false, so the two methods toggle one flag per
                // stored chunk.
                world.method_17988(c.x, c.z, true);
                count++;
            }
        }
        MireTro.LOGGER.info("{} chunks forcés actifs.", count);
    }

    /** Retire le chargement forcé de tous les chunks enregistrés. */
    public static void unloadAll(MinecraftServer server) {
        for (List<PersistentChunk> list : chunks.values()) {
            for (PersistentChunk c : list) {
                class_3218 world = resolveWorld(server, c.dimension);
                if (world == null) continue;
                world.method_17988(c.x, c.z, false);
            }
        }
    }

    // ── Gestion des chunks d'un joueur ────────────────────────────────────────

    public static boolean addChunk(String uuid, String dimension, int x, int z) {
        List<PersistentChunk> list = chunks.computeIfAbsent(uuid, k -> new ArrayList<>());
        // The cap is checked before duplicates and both return false, so callers cannot tell which
        // rule refused.
        if (list.size() >= MAX_CHUNKS_PER_PLAYER) return false;
        for (PersistentChunk c : list)
            if (c.x == x && c.z == z && c.dimension.equals(dimension)) return false;
        long now = Instant.now().toEpochMilli();
        list.add(new PersistentChunk(x, z, dimension, now, now));
        return true;
    }

    public static boolean removeChunk(String uuid, String dimension, int x, int z) {
        List<PersistentChunk> list = chunks.get(uuid);
        if (list == null) return false;
        // The list stays in the map even when this empties it.
        return list.removeIf(c -> c.x == x && c.z == z && c.dimension.equals(dimension));
    }

    public static List<PersistentChunk> getChunks(String uuid) {
        // Returns the stored list itself, so callers can change live state; unknown players get
        // the immutable empty list.
        return chunks.getOrDefault(uuid, Collections.emptyList());
    }

    // ── Événements ────────────────────────────────────────────────────────────

    public static void onPlayerJoin(class_3222 player, MinecraftServer server) {
        String uuid = player.method_5845();
        List<PersistentChunk> list = chunks.get(uuid);
        if (list != null && !list.isEmpty()) {
            long now = Instant.now().toEpochMilli();
            // All of the player's chunks are renewed together, and saving right away keeps the
            // renewal if the server stops before another save.
            for (PersistentChunk c : list) c.lastSeenAt = now;
            save(server);
            MireTro.LOGGER.info(
                "[ChunkLoader] {} chunks de {} renouvelés pour 7 jours.", list.size(), uuid);
        }
        String report = pendingReports.remove(uuid);
        // Sending is queued with server.execute to run on the server's task loop.
        if (report != null)
            server.execute(() -> player.method_43496(class_2561.method_43470(report)));
    }

    public static void onServerStop(MinecraftServer server) {
        unloadAll(server);  // libère les tickets avant l'arrêt propre
        save(server);
    }

    // ── Accès pour les commandes ──────────────────────────────────────────────

    public static long getServerStopTime() { return serverStopTime; }

    public static class_3218 resolveWorld(MinecraftServer server, String dimension) {
        // An unparsable dimension string yields null here, and callers skip such chunks.
        class_2960 id = class_2960.method_12829(dimension);
        if (id == null) return null;
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, id);
        // Can be null when no world is registered under the key.
        return server.method_3847(key);
    }

    public static Map<String, List<PersistentChunk>> getChunksMap() {
        // The view is read-only for the outer map only; the inner lists can still be changed
        // through it.
        return Collections.unmodifiableMap(chunks);
    }
}
