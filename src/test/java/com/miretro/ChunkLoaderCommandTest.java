/*
 * Drives the /chunkload command through the test host's console and checks three results of each
 * step: the replies the player gets, the chunks each world reports as forced, and the JSON save
 * file. Each test gets a fresh host on its own temp world folder; "join <name> <x> <z>
 * [dimension]" places a player and "<name> <command>" runs a command as that player. Chunk lists
 * and pending reports are read or changed directly on the static ChunkLoaderManager where a case
 * needs a time or state that no command can produce.
 */
package com.miretro;

import static com.miretro.chunk.TestServer.chunk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miretro.chunk.ChunkLoaderManager;
import com.miretro.chunk.PersistentChunk;
import com.miretro.chunk.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkLoaderCommandTest {

    /**
     * One day in milliseconds; lastSeenAt and the other saved times are epoch milliseconds.
     */
    private static final long DAY = 86_400_000L;

    @TempDir
    Path dir;
    private Main host;

    @BeforeEach
    void start() {
        // TestServer.start resets the mod's static chunk lists, reports and config first, so no
        // test sees chunks that an earlier test added.
        host = TestServer.start(dir);
    }

    /** The messages the player gets for one command. */
    private List<String> run(String player, String command) {
        // The list is cleared first and the same live list is returned, so it holds only this
        // command's replies and must be checked before the next run clears it.
        host.players.get(player).messages.clear();
        host.console(player + " " + command);
        return host.players.get(player).messages;
    }

    private Set<class_1923> forced(String dimension) {
        return host.world(dimension).getForcedChunks();
    }

    private JsonObject saved() throws IOException {
        // Only meaningful once the mod has written miretro_data.json to the world folder; with no
        // file, Files.readString throws NoSuchFileException.
        return JsonParser.parseString(Files.readString(dir.resolve("miretro_data.json"))).getAsJsonObject();
    }

    @Test
    void addKeepsTwoChunksAndRefusesARepeatAndAThird() {
        host.console("join alice 0 0");
        // The slot count is per player across dimensions: this first chunk makes 1/2 and the
        // Nether one below makes 2/2.
        assertEquals(List.of("§a✓ Chunk [0, 0] §7(Overworld) §aenregistré. §7(1/2 slots utilisés)"), run("alice", "chunkload add"));
        // A repeat of the same chunk is refused and takes no slot.
        assertEquals(List.of("§e⚠ Ce chunk est déjà dans ta liste."), run("alice", "chunkload add"));
        // Block -1, -17 lies in chunk [-1, -2]: coordinates are floor-divided by 16, so -17 gives
        // -2, not -1.
        host.console("join alice -1 -17 minecraft:the_nether");
        assertEquals(List.of("§a✓ Chunk [-1, -2] §7(Nether) §aenregistré. §7(2/2 slots utilisés)"), run("alice", "chunkload add"));
        host.console("join alice 40 0");
        // The third chunk, [2, 0] from block 40, is refused and, as the asserts below show, is not
        // forced.
        assertEquals(List.of("§c✗ Limite atteinte (2 chunks max par joueur)."), run("alice", "chunkload add"));

        assertEquals(Set.of(new class_1923(0, 0)), forced("minecraft:overworld"));
        assertEquals(Set.of(new class_1923(-1, -2)), forced("minecraft:the_nether"));
    }

    @Test
    void removeReleasesOnlyAChunkOfTheCurrentDimension() {
        host.console("join alice 0 0");
        run("alice", "chunkload add");
        host.console("join alice 16 16 minecraft:the_nether");
        run("alice", "chunkload add");

        host.console("join alice 0 0");
        // Alice owns [1, 1] only in the Nether, so naming it while she is in the Overworld finds
        // nothing and leaves the Nether chunk forced.
        assertEquals(List.of("§c✗ Ce chunk n'est pas dans ta liste (dans cette dimension)."), run("alice", "chunkload remove 1 1"));
        assertEquals(Set.of(new class_1923(1, 1)), forced("minecraft:the_nether"));
        // With no coordinates, remove takes the chunk the player stands in, here [0, 0], and
        // unforces it.
        assertEquals(List.of("§a✓ Chunk [0, 0] §7(Overworld) §aretiré."), run("alice", "chunkload remove"));
        assertTrue(forced("minecraft:overworld").isEmpty());

        host.console("join alice 0 0 minecraft:the_nether");
        // Coordinates given to remove are chunk coordinates: [1, 1] is the chunk added from block
        // 16, 16.
        assertEquals(List.of("§a✓ Chunk [1, 1] §7(Nether) §aretiré."), run("alice", "chunkload remove 1 1"));
        assertTrue(forced("minecraft:the_nether").isEmpty());
    }

    @Test
    void listAndStatsAreForPlayers() {
        host.console("join alice 0 0");
        assertEquals(List.of("§7Aucun chunk persistant enregistré. Utilise §f/chunkload add§7."), run("alice", "chunkload list"));
        run("alice", "chunkload add");
        host.console("join alice 48 -20 minecraft:the_end");
        run("alice", "chunkload add");
        List<PersistentChunk> chunks = ChunkLoaderManager.getChunks(TestServer.uuid("alice"));
        // getChunks returns the stored objects in the order they were added, so these writes
        // change what list shows: the Overworld chunk was last seen 2.5 days ago and the End chunk
        // 8 days ago.
        chunks.get(0).lastSeenAt = System.currentTimeMillis() - 5 * DAY / 2;
        chunks.get(1).lastSeenAt = System.currentTimeMillis() - 8 * DAY;

        // Each line shows the chunk's centre block, 16 × chunk + 8 (chunk [3, -2] gives 56, -24),
        // the days left (~0 for the chunk last seen 8 days ago, which is still listed), and a
        // remove hint in chunk coordinates.
        assertEquals(List.of(
            "§6Tes chunks persistants (2/2) :",
            "§7  • Overworld §8~[8, 8] §8— expire dans ~4 jour(s) §7| §f/chunkload remove 0 0",
            "§7  • End §8~[56, -24] §8— expire dans ~0 jour(s) §7| §f/chunkload remove 3 -2"), run("alice", "chunkload list"));
        // No catch-up has run since this host started, so stats gives only this line.
        assertEquals(List.of("§7Aucun rattrapage effectué depuis le dernier démarrage du serveur."), run("alice", "chunkload stats"));

        // Without a leading player name the line runs from the console, where chunkload is not a
        // known command, so these commands work only for player sources.
        var refused = assertThrows(IllegalArgumentException.class, () -> host.console("chunkload list"));
        assertEquals("Unknown command: chunkload list", refused.getMessage());
        // remove takes both coordinates or none; a single one is refused.
        assertThrows(IllegalArgumentException.class, () -> host.console("alice chunkload remove 1"));
    }

    @Test
    void chunksSurviveStopAndStartWithoutTheExpiredOnes() throws IOException {
        host.console("join alice 0 0");
        run("alice", "chunkload add");
        host.console("join alice 16 16 minecraft:the_nether");
        run("alice", "chunkload add");
        // Stopping unforces the saved chunks; forced still reads the stopped host's worlds.
        host.stop();
        assertTrue(forced("minecraft:overworld").isEmpty());
        assertTrue(forced("minecraft:the_nether").isEmpty());

        // Beside what was saved: an expired chunk, an entry of an older file, a malformed dimension.
        long now = System.currentTimeMillis();
        JsonObject saved = saved();
        JsonObject chunks = saved.getAsJsonObject("chunks");
        // Bob's only chunk was last seen 8 days ago, so loading drops it.
        chunks.add("bob", JsonParser.parseString("[" + chunk(5, 5, "minecraft:overworld", now - 8 * DAY) + "]"));
        // Carol's entry has neither a dimension nor a lastSeenAt.
        chunks.add("carol", JsonParser.parseString("[{\"x\": 7, \"z\": 7, \"addedAt\": " + (now - DAY) + "}]"));
        // Dave's dimension is written in capitals; his chunk [9, 9] is forced in neither world
        // below.
        chunks.add("dave", JsonParser.parseString("[" + chunk(9, 9, "Minecraft:Overworld", now) + "]"));
        Files.writeString(dir.resolve("miretro_data.json"), saved.toString());

        host = TestServer.start(dir);
        // Alice's chunks come back forced, and carol's chunk is placed in the Overworld.
        assertEquals(Set.of(new class_1923(0, 0), new class_1923(7, 7)), forced("minecraft:overworld"));
        assertEquals(Set.of(new class_1923(1, 1)), forced("minecraft:the_nether"));
        // A player whose only chunk expired loses the whole entry, not just the chunk.
        assertFalse(ChunkLoaderManager.getChunksMap().containsKey("bob"));
        PersistentChunk old = ChunkLoaderManager.getChunks("carol").get(0);
        assertEquals("minecraft:overworld", old.dimension);
        // With no lastSeenAt the load takes addedAt, so carol's chunk counts as seen one day ago.
        assertEquals(now - DAY, old.lastSeenAt);
    }

    @Test
    void joinRenewsChunksAndDeliversAPendingReportOnce() throws IOException {
        host.console("join alice 0 0");
        run("alice", "chunkload add");
        String uuid = TestServer.uuid("alice");
        // Epoch 0 makes it plain whether the join below renews the time.
        ChunkLoaderManager.getChunks(uuid).get(0).lastSeenAt = 0;
        // A report queued as if a catch-up had run while alice was away.
        ChunkLoaderManager.pendingReports.put(uuid, "rapport");

        long before = System.currentTimeMillis();
        host.console("join alice 0 0");
        // The list holds only the report, not the add reply from before, so the join sends nothing
        // else.
        assertEquals(List.of("rapport"), host.players.get("alice").messages);
        JsonObject saved = saved().getAsJsonObject("chunks").getAsJsonArray(uuid).get(0).getAsJsonObject();
        // The renewed lastSeenAt is written to the save file at join, not only at stop.
        assertTrue(saved.get("lastSeenAt").getAsLong() >= before);

        host.console("join alice 0 0");
        // The report was removed once delivered, so a second join gets nothing.
        assertTrue(host.players.get("alice").messages.isEmpty());
    }
}
