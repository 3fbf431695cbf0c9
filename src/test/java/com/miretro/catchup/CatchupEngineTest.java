/*
 * Checks the offline catch-up that runs at server start. A save file written with a past
 * serverStopTime and owned chunks makes start replay the missed time on the worlds holding those
 * chunks, store CatchupEngine.lastStats and queue one report per owner, shown at join. Test blocks
 * measure the replay: a crop grown by random ticks, a sapling grown by a scheduled tick, and a
 * container filled on every block-entity tick. Other tests cover the cap from miretro.json, the
 * cases that replay nothing, the per-chunk mob limit and the config defaults.
 */
package com.miretro.catchup;

import static com.miretro.chunk.TestServer.chunk;
import static com.miretro.chunk.TestServer.owner;
import static com.miretro.chunk.TestServer.writeSave;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretro.CatchupConfig;
import com.miretro.CustomGameRules;
import com.miretro.MireTro;
import com.miretro.chunk.ChunkLoaderManager;
import com.miretro.chunk.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1263;
import net.minecraft.class_1296;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1311;
import net.minecraft.class_1799;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_238;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2758;
import net.minecraft.class_3218;
import net.minecraft.class_5483;
import net.minecraft.class_5558;
import net.minecraft.class_5819;
import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatchupEngineTest {

    /**
     * Ten minutes in milliseconds; at 20 ticks a second this is 12,000 ticks of absence.
     */
    private static final long TEN_MINUTES = 600_000L;
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * The age property that both CROP and SAPLING read and raise.
     */
    private static final class_2758 AGE = new class_2758("age");

    /** A crop: each random tick adds one to its age, up to 7. */
    private static final class_2248 CROP = new class_2248() {
        @Override
        public void randomTick(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {
            if (state.method_11654(AGE) < 7) world.setBlockState(pos, state.with(AGE, state.method_11654(AGE) + 1));
        }
    };

    /** A sapling that grows only on its scheduled tick. */
    private static final class_2248 SAPLING = new class_2248() {
        @Override
        public void scheduledTick(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {
            // No cap: it grows once per scheduled tick, and only one tick is scheduled below.
            world.setBlockState(pos, state.with(AGE, state.method_11654(AGE) + 1));
        }
    };

    private static final class_2591<Container> CONTAINER = new class_2591<>();

    /** A container whose block puts one item in it each tick. */
    private static final class Container extends class_2586 implements class_1263 {
        /**
         * Starts empty; only the filler's ticker adds to it, one item per tick.
         */
        final class_1799 stack = new class_1799(0);

        Container(class_2338 pos) { super(CONTAINER, pos); }

        @Override
        public int method_5439() { return 1; }

        @Override
        public class_1799 method_5438(int slot) { return stack; }
    }

    private static final class_2248 FILLER = new FillerBlock();

    private static final class FillerBlock extends class_2248 implements class_2343 {
        @Override
        public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
            // A ticker is returned only for the CONTAINER type, so only a Container is filled; any
            // other type gets null, meaning no ticker.
            return type == CONTAINER ? (w, pos, s, be) -> ((Container) be).stack.increment(1) : null;
        }
    }

    @TempDir
    Path dir;

    @Test
    void replaysTheOfflineTimeAndReportsItAtJoin() throws IOException {
        Main host = TestServer.create(dir);
        class_3218 overworld = host.world(OVERWORLD);
        overworld.setBlockState(new class_2338(1, 64, 1), CROP.getDefaultState().with(AGE, 0));
        class_2338 sapling = new class_2338(2, 64, 2);
        overworld.setBlockState(sapling, SAPLING.getDefaultState().with(AGE, 0));
        // Due 100 ticks ahead, well inside the replay, so the sapling grows only if the replay
        // runs scheduled ticks.
        overworld.method_14196().schedule(sapling, SAPLING, 100);
        class_2338 container = new class_2338(3, 64, 3);
        overworld.setBlockState(container, FILLER.getDefaultState());
        overworld.addBlockEntity(new Container(container));
        class_1296 calf = new class_1296();
        // Set 100 ticks short of 0; the report below counts it as the one animal that grew up
        // during the replay.
        calf.setBreedingAge(-100);
        calf.method_5808(8, 65, 8, 0, 0);
        overworld.method_8649(calf);
        // Speed 2 doubles the target: 12,000 ticks of absence become 24,000 replayed ticks.
        host.server.method_3767().method_20746(CustomGameRules.OFFLINE_CATCHUP_SPEED).set(2);
        long now = System.currentTimeMillis();
        // Alice owns chunk [0, 0] in both the Overworld and the Nether, and bob owns [5, 5] in the
        // Overworld; no chunk is in the End.
        writeSave(dir, now - TEN_MINUTES,
            owner("alice", chunk(0, 0, OVERWORLD, now), chunk(0, 0, "minecraft:the_nether", now)) + ", "
            + owner("bob", chunk(5, 5, OVERWORLD, now)));

        host.start();
        CatchupEngine.CatchupStats stats = CatchupEngine.lastStats;
        long ticks = stats.executedTicks();
        // Equal counts show the replay was not cut short by the wall-clock limit.
        assertEquals(stats.targetTicks(), ticks);
        // The upper bound leaves room for the time between writeSave and start: each real
        // millisecond adds 0.04 ticks at speed 2, so 100 ticks is 2.5 s of slack.
        assertTrue(ticks >= 24_000 && ticks < 24_100, "12000 ticks x speed 2, got " + ticks);
        // Each world holding a saved chunk advances by exactly the executed ticks, while the End,
        // with none, stays at 0.
        assertEquals(ticks, overworld.method_8510());
        assertEquals(ticks, host.world("minecraft:the_nether").method_8510());
        assertEquals(0, host.world("minecraft:the_end").method_8510());
        // Cleared after the replay, so logins are accepted again.
        assertFalse(MireTro.catchingUp);

        host.console("join alice 0 0");
        // Items added equal the executed ticks, since the container gets one per tick; the +2
        // growths are counted in alice's chunks, where the crop and the sapling are the only
        // blocks that grow.
        assertEquals(List.of("§6[Offline Progression] §ePendant votre absence (10min) :\n"
            + "§7  • Conteneurs : §a+" + ticks + " items\n"
            + "§7  • Cultures/blocs : §a+2 ont poussé\n"
            + "§7  • Animaux : §a+1 devenus adultes"), host.players.get("alice").messages);
        host.console("join bob 80 80");
        // Bob's chunk holds nothing that changes, yet he still gets a report saying so.
        assertEquals(List.of("§6[Offline Progression] §ePendant votre absence (10min) :\n§7  • Rien à signaler dans vos chunks."),
            host.players.get("bob").messages);

        host.players.get("alice").messages.clear();
        host.console("alice chunkload stats");
        List<String> shown = host.players.get("alice").messages;
        // The absence is shown in hours and minutes, so ten minutes is 0h10min.
        assertEquals("§7  • Absence simulée : §f0h10min", shown.get(1));
        // Executed over target ticks, then the rate from the stats record.
        assertEquals("§7  • Ticks rattrapés : §f" + ticks + "/" + ticks + " §8(~" + stats.ticksPerSecond() + " ticks/s)", shown.get(2));
        assertEquals(3, shown.size());
    }

    @Test
    void theReplayIsCappedByMaxCatchupDays() throws IOException {
        Main host = TestServer.create(dir);
        // The config folder is under the working directory, not the temp world folder, so it may
        // not exist yet.
        Files.createDirectories(FabricLoader.getInstance().getConfigDir());
        // create reset the cached config, so this file is read at start.
        Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("miretro.json"), "{\"maxCatchupDays\": 1}");
        host.server.method_3767().method_20746(class_1928.field_19399).set(0);
        // Three days of absence, longer than the one-day cap.
        writeSave(dir, System.currentTimeMillis() - 3 * 86_400_000L, owner("alice", chunk(0, 0, OVERWORLD, System.currentTimeMillis())));

        host.start();
        // One day at 20 ticks a second is 86,400 × 20 = 1,728,000 ticks, which replaces the longer
        // three-day target; the executed count matches, so the default wall-clock limit was not
        // reached.
        assertEquals(1_728_000, CatchupEngine.lastStats.targetTicks());
        assertEquals(1_728_000, CatchupEngine.lastStats.executedTicks());
    }

    @Test
    void nothingIsReplayedOnAFirstStartAfterAShortStopOrWithoutChunks() throws IOException {
        String aliceChunk = owner("alice", chunk(0, 0, OVERWORLD, System.currentTimeMillis()));
        // Run 0 has no save file, as on a first start; run 1 stopped only 500 ms ago; run 2
        // stopped ten minutes ago but saved no chunks.
        for (int run = 0; run < 3; run++) {
            Main host = TestServer.create(dir);
            if (run == 1) writeSave(dir, System.currentTimeMillis() - 500, aliceChunk);
            if (run == 2) writeSave(dir, System.currentTimeMillis() - TEN_MINUTES, "");
            host.start();
            // No replay at all: no stats, world time still 0 and no report queued.
            assertNull(CatchupEngine.lastStats);
            assertEquals(0, host.world(OVERWORLD).method_8510());
            assertTrue(ChunkLoaderManager.pendingReports.isEmpty());
        }
    }

    @Test
    void naturalSpawnsStopAtTwentyMobsAChunk() throws IOException {
        Main host = TestServer.create(dir);
        class_3218 overworld = host.world(OVERWORLD);
        class_2248 ground = new class_2248();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) overworld.setBlockState(new class_2338(x, 64, z), ground.getDefaultState());
        }
        class_5483 spawns = overworld.method_23753(new class_2338(0, 65, 0)).comp_349().method_30966();
        class_1299<class_1308> zombie = new class_1299<>(class_1308::new);
        spawns.method_31004(class_1311.field_6294).add(new class_5483.class_1964(zombie));
        // The same entry goes into two spawn groups, so the limit of 20 applies to the total, not
        // to each group.
        spawns.method_31004(class_1311.field_6302).add(new class_5483.class_1964(zombie));
        writeSave(dir, System.currentTimeMillis() - TEN_MINUTES, owner("alice", chunk(0, 0, OVERWORLD, System.currentTimeMillis())));

        host.start();
        // Counts every class_1308 over the full height of chunk [0, 0].
        assertEquals(20, overworld.method_8390(class_1308.class, new class_238(0, -64, 0, 16, 320, 16), e -> true).size());
    }

    @Test
    void configDefaultsAreWrittenForAnAbsentOrUnreadableFile() throws IOException {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("miretro.json");
        // null stands for no file; the other two are an empty file and a malformed file.
        for (String content : new String[] {null, "", "{ not json"}) {
            // create clears the cached config, so each pass reads the file again.
            TestServer.create(dir);
            Files.deleteIfExists(file);
            if (content != null) Files.writeString(file, content);
            // Defaults: 2 days is 2 × 1,728,000 = 3,456,000 ticks, and 1200 s is 1,200,000 ms.
            assertEquals(3_456_000, CatchupConfig.get().maxCatchupTicks());
            assertEquals(1_200_000, CatchupConfig.get().maxWallClockMillis());
            // The defaults are written back over the missing or bad file, pretty-printed with
            // two-space indents.
            assertEquals("{\n  \"maxCatchupDays\": 2,\n  \"maxCatchupWallClockSeconds\": 1200\n}", Files.readString(file));
        }
    }
}
