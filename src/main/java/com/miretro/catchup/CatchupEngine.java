package com.miretro.catchup;

import com.miretro.CatchupConfig;
import com.miretro.CustomGameRules;
import com.miretro.MireTro;
import com.miretro.chunk.ChunkLoaderManager;
import com.miretro.chunk.PersistentChunk;
import com.miretro.mixin.MinecraftServerAccessor;
import com.miretro.mixin.ServerWorldAccessor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1311;
import net.minecraft.class_156;
import net.minecraft.class_1923;
import net.minecraft.class_1928;
import net.minecraft.class_1948;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_238;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3610;
import net.minecraft.class_3611;
import net.minecraft.class_3730;
import net.minecraft.class_5483;
import net.minecraft.class_5558;
import net.minecraft.server.MinecraftServer;

public class CatchupEngine {

    private static final long MIN_OFFLINE_MS = 1_000L; // 1 seconde min pour déclencher
    private static final long PROGRESS_LOG_INTERVAL_MS = 2_000L; // log de progression toutes les 2s
    // Intervalle de mise à jour de la référence de temps du serveur, pour que le
    // watchdog ne se déclenche pas pendant le rattrapage.
    private static final long WATCHDOG_PET_INTERVAL_MS = 500L;
    // Rafraîchit périodiquement la liste des entités par monde.
    private static final long ENTITY_REFRESH_INTERVAL_TICKS = 200L;
    // Plafond de ticks planifiés (blocs, puis fluides) traités par dimension et par tick.
    private static final int MAX_SCHEDULED_TICKS_PER_CALL = 65536;
    // Intervalle entre deux tentatives de spawn naturel, et plafond de mobs par chunk.
    private static final long NATURAL_SPAWN_INTERVAL_TICKS = 20L;
    private static final int MAX_MOBS_PER_CHUNK = 20;

    /**
     * Résumé du dernier rattrapage exécuté. volatile car écrit depuis le thread
     * serveur et lisible depuis d'autres threads.
     */
    public record CatchupStats(
            long timestamp,
            long offlineSeconds,
            long executedTicks,
            long targetTicks,
            long elapsedMs,
            boolean incomplete) {
        public long ticksPerSecond() {
            return elapsedMs <= 0 ? 0 : (executedTicks * 1000L / elapsedMs);
        }
    }

    public static volatile CatchupStats lastStats = null;

    /** Point d'entrée : rejoue le temps écoulé depuis le dernier arrêt du serveur. */
    public static void run(MinecraftServer server) {
        // A stop time of zero means no stop was ever recorded, so there is nothing to replay on a
        // first start.
        long stopTime = ChunkLoaderManager.getServerStopTime();
        if (stopTime == 0L) {
            MireTro.LOGGER.info("[Catchup] Premier démarrage, pas de rattrapage.");
            return;
        }

        long offlineMs = Instant.now().toEpochMilli() - stopTime;
        if (offlineMs < MIN_OFFLINE_MS) {
            MireTro.LOGGER.info("[Catchup] Offline trop court ({}ms), ignoré.", offlineMs);
            return;
        }

        // Regroupe les chunks persistants par dimension et conserve le lien chunk -> propriétaire pour attribuer les rapports au joueur.
        Map<class_3218, Set<class_1923>> targetsByWorld = new LinkedHashMap<>();
        Map<String, Map<class_3218, List<class_1923>>> ownerChunksByWorld = new HashMap<>();
        for (var entry : ChunkLoaderManager.getChunksMap().entrySet()) {
            String uuid = entry.getKey();
            for (PersistentChunk c : entry.getValue()) {
                class_3218 world = ChunkLoaderManager.resolveWorld(server, c.dimension);
                if (world == null) {
                    MireTro.LOGGER.warn("[Catchup] Dimension '{}' introuvable pour un chunk de {}, ignoré.", c.dimension, uuid);
                    continue;
                }
                class_1923 pos = new class_1923(c.x, c.z);
                // A LinkedHashSet keeps insertion order and drops a chunk claimed twice in the
                // same dimension, so each chunk is ticked once per tick even if several players
                // hold it.
                targetsByWorld.computeIfAbsent(world, w -> new LinkedHashSet<>()).add(pos);
                // Per-owner lists are kept apart from the deduplicated set so each player's report
                // covers only their own chunks, even when chunks are shared.
                ownerChunksByWorld
                        .computeIfAbsent(uuid, k -> new HashMap<>())
                        .computeIfAbsent(world, w -> new ArrayList<>())
                        .add(pos);
            }
        }
        if (targetsByWorld.isEmpty()) {
            MireTro.LOGGER.info("[Catchup] Aucun chunk persistant, rattrapage ignoré.");
            return;
        }

        // Calcule le nombre de ticks équivalent au temps écoulé.
        int speedMultiplier = Math.max(1, server.method_3767().method_20746(CustomGameRules.OFFLINE_CATCHUP_SPEED).method_20763());
        // One game tick is 50 ms, scaled by the catch-up speed gamerule, which is clamped to at
        // least 1. Example: 10 minutes offline at speed 2 gives 600000 / 50 * 2 = 24000 ticks.
        long rawTicks = (offlineMs / 50L) * speedMultiplier;
        long cap = CatchupConfig.get().maxCatchupTicks();
        // The configured cap bounds the replay however long the server was down; the warning below
        // only fires when the cap actually cut the count.
        long targetTicks = Math.min(rawTicks, cap);
        if (targetTicks < rawTicks) {
            MireTro.LOGGER.warn(
                    "[Catchup] Offline équivalent à {} ticks, plafonné à {} ticks ({} jour(s) max, config).",
                    rawTicks, targetTicks, CatchupConfig.get().maxCatchupDays);
        }

        int totalChunks = targetsByWorld.values().stream().mapToInt(Set::size).sum();
        MireTro.LOGGER.info("[Catchup] {}s offline -> {} ticks à rattraper sur {} chunk(s) dans {} dimension(s).",
                offlineMs / 1000, targetTicks, totalChunks, targetsByWorld.size());

        // Résout les chunks (charge chaque chunk persistant si nécessaire).
        Map<class_3218, List<class_2818>> chunksByWorld = new LinkedHashMap<>();
        for (var e : targetsByWorld.entrySet()) {
            class_3218 world = e.getKey();
            List<class_2818> chunks = new ArrayList<>();
            for (class_1923 pos : e.getValue()) {
                try {
                    // A chunk that fails to load is skipped silently, so it is neither ticked nor
                    // saved; the world still gets an entry even if its list ends up empty.
                    chunks.add(world.method_8497(pos.field_9181, pos.field_9180));
                } catch (Exception ignored) { }
            }
            chunksByWorld.put(world, chunks);
        }

        // Snapshot des chunks des joueurs AVANT le rattrapage (état de référence).
        Map<String, ChunkSnapshot> before = captureAll(ownerChunksByWorld);

        // Signale qu'un rattrapage est en cours.
        MireTro.catchingUp = true;
        // The flag stays set through the save loop and is cleared only afterwards; an exception
        // thrown by fastForward would leave it set.
        long executedTicks = fastForward(server, chunksByWorld, targetTicks, offlineMs);

        // Sauvegarde les chunks de chaque dimension traitée.
        for (var entry : chunksByWorld.entrySet()) {
            class_3218 world = entry.getKey();
            try {
                // Saving happens before the second snapshot so the reported state matches what was
                // written.
                world.method_14178().method_17298(false);
            } catch (Exception e) {
                MireTro.LOGGER.warn("[Catchup] Erreur sauvegarde chunks ({}) : {}",
                        world.method_27983().method_29177(), e.getMessage());
            }
        }
        MireTro.catchingUp = false;

        // Snapshot APRÈS et rapports.
        Map<String, ChunkSnapshot> after = captureAll(ownerChunksByWorld);
        buildReports(before, after, offlineMs / 1000, executedTicks, targetTicks);
    }

    /**
     * Rejoue {@code targetTicks} ticks synchrones sur les chunks donnés : horloge du
     * monde, ticks aléatoires des chunks, block entities, entités, spawn naturel
     * périodique, blocs/fluides planifiés, et mise à jour de la référence de temps
     * surveillée par le watchdog.
     *
     * @return le nombre de ticks effectivement rejoués (peut être inférieur à
     *         {@code targetTicks} si le budget de temps réel configuré est atteint).
     */
    private static long fastForward(MinecraftServer server, Map<class_3218, List<class_2818>> chunksByWorld,
            long targetTicks, long offlineMs) {
        // The cast relies on the mixin accessor being applied to the server class.
        MinecraftServerAccessor serverAccessor = (MinecraftServerAccessor) server;

        // Pré-calcule pour chaque dimension : le gamerule "randomTickSpeed", les positions des chunks et le cache d'entités.
        Map<class_3218, Integer> randomTickSpeedByWorld = new HashMap<>();
        Map<class_3218, List<class_1923>> positionsByWorld = new HashMap<>();
        Map<class_3218, List<class_1297>> entitiesByWorld = new HashMap<>();
        for (var e : chunksByWorld.entrySet()) {
            class_3218 world = e.getKey();
            // Positions and the random tick speed are read once here, so a gamerule change during
            // the replay has no effect.
            List<class_1923> positions = e.getValue().stream().map(class_2791::method_12004).toList();
            randomTickSpeedByWorld.put(world, world.method_8450().method_20746(class_1928.field_19399).method_20763());
            positionsByWorld.put(world, positions);
            entitiesByWorld.put(world, collectEntities(world, positions));
        }
        long startMs = System.currentTimeMillis();
        long deadlineMs = startMs + CatchupConfig.get().maxWallClockMillis();
        long lastLogMs = startMs;
        long lastWatchdogPetMs = startMs;
        long executed = 0;

        // Every dimension advances by one tick before the next tick starts, so dimensions stay in
        // step with each other.
        for (; executed < targetTicks; executed++) {
            for (var e : chunksByWorld.entrySet()) {
                class_3218 world = e.getKey();
                List<class_2818> chunks = e.getValue();

                // Avance l'horloge du monde.
                ((ServerWorldAccessor) world).invokeTickTime();

                // Tick des chunks persistants (ticks aléatoires : croissance des cultures, etc.).
                int randomTickSpeed = randomTickSpeedByWorld.get(world);
                for (class_2818 chunk : chunks) {
                    world.method_18203(chunk, randomTickSpeed);
                }

                // Ticks des BlockEntities (fours, entonnoirs, etc.).
                for (class_2818 chunk : chunks) {
                    tickBlockEntities(world, chunk);
                }

                // Tick des entités du cache qui n'ont pas été retirées du monde.
                List<class_1297> entities = entitiesByWorld.get(world);
                // The cache may hold entities that have since been removed; those are skipped
                // rather than purged until the next refresh.
                for (class_1297 entity : entities) {
                    if (!entity.method_31481()) {
                        world.method_18762(entity);
                    }
                }

                // Rafraîchissement périodique du cache d'entités. Approximatif : les entités apparues entre-temps ne sont vues qu'ici.
                if (executed % ENTITY_REFRESH_INTERVAL_TICKS == 0) {
                    entities = collectEntities(world, positionsByWorld.get(world));
                    entitiesByWorld.put(world, entities);
                }

                // Spawn naturel (animaux + monstres) à intervalle fixe, limité à MAX_MOBS_PER_CHUNK mobs par chunk.
                if (executed % NATURAL_SPAWN_INTERVAL_TICKS == 0) {
                    // Spawns are added to the same list so the per-chunk cap sees them before the
                    // next refresh.
                    trySpawnNaturally(world, chunks, entities);
                }

                // Blocs puis fluides planifiés arrivés à échéance.
                tickScheduledBlocksAndFluids(world);
            }

            // Met à jour la référence de temps du serveur pour tenir le watchdog à distance.
            long now = System.currentTimeMillis();
            // The time reference is refreshed every 500 ms of real time rather than every tick, to
            // keep the cost low on a long replay.
            if (now - lastWatchdogPetMs >= WATCHDOG_PET_INTERVAL_MS) {
                lastWatchdogPetMs = now;
                serverAccessor.setTimeReference(class_156.method_658());
            }

            // The deadline is checked after a full tick, so a stop never leaves dimensions at
            // different tick counts; executed then counts only whole ticks.
            if (now >= deadlineMs) {
                executed++;
                MireTro.LOGGER.warn("[Catchup] Budget temps réel atteint ({}/{} ticks rattrapés), arrêt anticipé.",
                        executed, targetTicks);
                break;
            }

            if (now - lastLogMs >= PROGRESS_LOG_INTERVAL_MS) {
                lastLogMs = now;
                MireTro.LOGGER.info("[Catchup] Progression : {}/{} ticks ({}%)",
                        executed, targetTicks, (100L * executed / Math.max(1, targetTicks)));
            }
        }

        // Clamped to 1 ms so the rate division below cannot divide by zero.
        long elapsedMs = Math.max(1, System.currentTimeMillis() - startMs);
        MireTro.LOGGER.info("[Catchup] Terminé : {} ticks rejoués en {} ms (~{} ticks/s).",
                executed, elapsedMs, executed * 1000L / elapsedMs);
        // incomplete is true only when the wall-clock budget cut the loop short.
        lastStats = new CatchupStats(System.currentTimeMillis(), offlineMs / 1000, executed, targetTicks, elapsedMs, executed < targetTicks);
        return executed;
    }

    /**
     * Tente un spawn naturel à une position horizontale aléatoire de chaque chunk
     * ciblé, sauf si le chunk compte déjà {@code MAX_MOBS_PER_CHUNK} mobs.
     */
    private static void trySpawnNaturally(class_3218 world, List<class_2818> chunks, List<class_1297> entities) {
        for (class_2818 chunk : chunks) {
            class_1923 chunkPos = chunk.method_12004();

            long mobCount = 0;
            for (class_1297 e : entities) {
                // Only mobs count toward the cap; items, minecarts and other entities do not.
                if (e instanceof class_1308 && !e.method_31481() && e.method_31476().equals(chunkPos)) {
                    mobCount++;
                }
            }
            if (mobCount >= MAX_MOBS_PER_CHUNK) {
                continue;
            }

            // One random column per chunk per attempt, so at most one spawn per chunk every 20
            // ticks.
            int localX = world.field_9229.method_43048(16);
            int localZ = world.field_9229.method_43048(16);
            int x = chunkPos.method_8326() + localX;
            int z = chunkPos.method_8328() + localZ;
            int y = chunk.method_12005(class_2902.class_2903.field_13203, localX, localZ) + 1;
            // A spawn height at or below the world bottom means an empty column, so there is
            // nothing to stand on.
            if (y <= world.method_31607()) {
                continue;
            }

            class_2338 pos = new class_2338(x, y, z);
            // Monsters are chosen only when the position has no light and it is not daytime;
            // otherwise the creature pool is used.
            class_1311 group = (world.method_22339(pos) <= 0 && !world.method_8530())
                    ? class_1311.field_6302 // MONSTER : obscurité totale, hors journée
                    : class_1311.field_6294; // CREATURE

            var biome = world.method_23753(pos);
            var pool = biome.comp_349().method_30966().method_31004(group);
            Optional<class_5483.class_1964> entryOpt = pool.method_34992(world.field_9229);
            if (entryOpt.isEmpty()) {
                continue;
            }
            class_1299<?> type = entryOpt.get().field_9389;

            class_2680 state = world.method_8320(pos);
            class_3610 fluidState = world.method_8316(pos);
            if (!class_1948.method_8662(world, pos, state, fluidState, type)) {
                continue;
            }

            class_1297 spawned = type.method_5883(world);
            if (spawned == null) {
                continue;
            }
            spawned.method_5808(x + 0.5, y, z + 0.5, world.field_9229.method_43057() * 360f, 0f);

            if (spawned instanceof class_1308 mob) {
                // Both the world check and the spawn-rules check must pass, or the entity is
                // dropped without being added.
                if (!mob.method_5957(world) || !mob.method_5979(world, class_3730.field_16459)) {
                    continue;
                }
                // Initialization runs only after the checks so rejected mobs are never set up.
                mob.method_5943(world, world.method_8404(pos), class_3730.field_16459, null, null);
            }

            world.method_8649(spawned);
            entities.add(spawned);
        }
    }

    private static void tickBlockEntities(class_3218 world, class_2818 chunk) {
        for (var entry : chunk.method_12214().entrySet()) {
            class_2586 be = entry.getValue();
            // Removed block entities are skipped so a stale entry is never ticked.
            if (be.method_11015()) {
                continue;
            }
            class_2338 pos = entry.getKey();
            class_2680 state = world.method_8320(pos);
            // The ticker is looked up from the block currently at the position, so a block entity
            // whose block has changed gets no tick.
            if (state.method_26204() instanceof class_2343 provider) {
                @SuppressWarnings("unchecked")
                class_5558<class_2586> ticker = (class_5558<class_2586>) provider.method_31645(world, state, be.method_11017());
                if (ticker != null) {
                    ticker.tick(world, pos, state, be);
                }
            }
        }
    }

    /**
     * Traite les ticks planifiés arrivés à échéance : d'abord les blocs, puis les
     * fluides, chacun plafonné à {@code MAX_SCHEDULED_TICKS_PER_CALL}.
     */
    private static void tickScheduledBlocksAndFluids(class_3218 world) {
        // Blocks are drained before fluids. Each call handles at most 65536 due entries; the rest
        // wait for later ticks.
        world.method_14196().method_39377(world.method_8510(), MAX_SCHEDULED_TICKS_PER_CALL, (pos, block) -> tickScheduledBlock(world, pos, block));
        world.method_14179().method_39377(world.method_8510(), MAX_SCHEDULED_TICKS_PER_CALL, (pos, fluid) -> tickScheduledFluid(world, pos, fluid));
    }

    private static void tickScheduledBlock(class_3218 world, class_2338 pos, class_2248 block) {
        class_2680 state = world.method_8320(pos);
        // A scheduled tick is ignored when the block there has changed since it was scheduled.
        if (state.method_27852(block)) {
            state.method_26192(world, pos, world.field_9229);
        }
    }

    private static void tickScheduledFluid(class_3218 world, class_2338 pos, class_3611 fluid) {
        class_3610 fluidState = world.method_8316(pos);
        // Same rule for fluids: the tick only runs if the same fluid is still present.
        if (fluidState.method_39360(fluid)) {
            fluidState.method_15770(world, pos);
        }
    }

    /** Liste des entités dans les chunks ciblés (sur toute la hauteur du monde). */
    private static List<class_1297> collectEntities(class_3218 world, List<class_1923> targets) {
        List<class_1297> result = new ArrayList<>();
        Set<class_1297> seen = new HashSet<>(); // évite les doublons
        for (class_1923 pos : targets) {
            class_238 box = new class_238(
                    pos.method_8326(), world.method_31607(), pos.method_8328(),
                    pos.method_8326() + 16, world.method_31600(), pos.method_8328() + 16);
            // An entity whose bounding box reaches into neighbouring chunks can match several
            // boxes; the seen set keeps it to one entry.
            for (class_1297 entity : world.method_8390(class_1297.class, box, e -> true)) {
                if (seen.add(entity)) {
                    result.add(entity);
                }
            }
        }
        return result;
    }

    private static Map<String, ChunkSnapshot> captureAll(Map<String, Map<class_3218, List<class_1923>>> ownerChunksByWorld) {
        Map<String, ChunkSnapshot> snapshots = new HashMap<>();
        for (var entry : ownerChunksByWorld.entrySet()) {
            snapshots.put(entry.getKey(), ChunkSnapshot.capture(entry.getValue()));
        }
        return snapshots;
    }

    /** Transforme les diffs before/after de chaque joueur en résumé texte, stocké dans pendingReports sous son uuid. */
    private static void buildReports(Map<String, ChunkSnapshot> before, Map<String, ChunkSnapshot> after,
            long offlineSeconds, long executedTicks, long targetTicks) {
        // Formate le temps hors-ligne en heures + minutes.
        long hours = offlineSeconds / 3600;
        // Example: 3725 seconds gives 1 h and 2 min; under an hour, only the minutes are shown.
        long minutes = (offlineSeconds % 3600) / 60;
        boolean incomplete = executedTicks < targetTicks;

        for (var entry : after.entrySet()) {
            String uuid = entry.getKey();
            // A missing before snapshot is handled by diff, which then reports no growth or
            // maturing.
            ChunkSnapshot.Diff diff = ChunkSnapshot.diff(before.get(uuid), entry.getValue());

            StringBuilder sb = new StringBuilder();
            sb.append("§6[Offline Progression] §ePendant votre absence (");
            if (hours > 0) {
                sb.append(hours).append("h");
            }
            sb.append(minutes).append("min) :\n");
            if (diff.itemsGained() > 0) {
                sb.append("§7  • Conteneurs : §a+").append(diff.itemsGained()).append(" items\n");
            }
            if (diff.blocksAged() > 0) {
                sb.append("§7  • Cultures/blocs : §a+").append(diff.blocksAged()).append(" ont poussé\n");
            }
            if (diff.babiesMatured() > 0) {
                sb.append("§7  • Animaux : §a+").append(diff.babiesMatured()).append(" devenus adultes\n");
            }
            if (diff.isEmpty()) {
                sb.append("§7  • Rien à signaler dans vos chunks.\n");
            }
            if (incomplete) {
                sb.append("§7  • (rattrapage partiel, limite de temps atteinte)\n");
            }

            // A later catch-up overwrites any report still pending under the same uuid.
            ChunkLoaderManager.pendingReports.put(uuid, sb.toString().trim());
        }
    }
}
