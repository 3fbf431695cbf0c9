package com.miretro.chunk;

import com.miretro.CatchupConfig;
import com.miretro.MireTro;
import com.miretro.catchup.CatchupEngine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.Main;

/** The example's server on a world folder, with the mod's static state as a fresh server JVM has it. */
public final class TestServer {

    public static Main create(Path worldDir) {
        // Static state outlives a server within one JVM, so it is cleared here as a fresh server
        // would have it.
        ChunkLoaderManager.chunks.clear();
        ChunkLoaderManager.pendingReports.clear();
        ChunkLoaderManager.serverStopTime = 0;
        CatchupEngine.lastStats = null;
        MireTro.catchingUp = false;
        try {
            // Clearing the cached config makes the next get() read the file again; a renamed field
            // fails the test.
            var instance = CatchupConfig.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return new Main(worldDir);
    }

    public static Main start(Path worldDir) {
        Main host = create(worldDir);
        host.start();
        return host;
    }

    /** The UUID an offline-mode server gives the name. */
    public static String uuid(String name) {
        // A version 3 UUID, the MD5 of "OfflinePlayer:" followed by the name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static void writeSave(Path worldDir, long stopTime, String chunksJson) throws IOException {
        // chunksJson goes in raw between the braces, so it must be comma-joined owner entries or
        // nothing.
        Files.writeString(worldDir.resolve("miretro_data.json"),
            "{\"serverStopTime\": " + stopTime + ", \"chunks\": {" + chunksJson + "}}");
    }

    /** A player's entry in the saved chunks, under the UUID of the name. */
    public static String owner(String name, String... chunks) {
        return "\"" + uuid(name) + "\": [" + String.join(", ", chunks) + "]";
    }

    public static String chunk(int x, int z, String dimension, long lastSeenAt) {
        // addedAt and lastSeenAt get the same value.
        return "{\"x\": " + x + ", \"z\": " + z + ", \"dimension\": \"" + dimension + "\", \"addedAt\": " + lastSeenAt
            + ", \"lastSeenAt\": " + lastSeenAt + "}";
    }
}
