/*
 * Defines the /chunkload command tree and the handlers behind it. Each player subcommand reads the
 * caller's id and current dimension, updates ChunkLoaderManager, mirrors the change on the
 * source's world through method_17988, then saves the manager's data. list only reads the manager,
 * and stats only formats CatchupEngine.lastStats. Every handler returns 1 when it did something
 * and 0 on a refusal or a missing player, which Brigadier reports as the command's result.
 */
package com.miretro;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.miretro.catchup.CatchupEngine;
import com.miretro.chunk.ChunkLoaderManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1923;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Commandes /chunkload pour gérer les chunks persistants.
 *
 * Sous-commandes :
 *   /chunkload add          → enregistre le chunk courant
 *   /chunkload remove       → retire le chunk courant
 *   /chunkload remove <x> <z> → retire le chunk aux coordonnées données
 *   /chunkload list         → liste tous les chunks du joueur
 *   /chunkload stats        → affiche les stats du dernier rattrapage
 */
public class ChunkLoaderCommand {

    /**
     * The tree is built inside the registration callback, so it is added to whichever dispatcher
     * the callback hands over each time it fires. With no arguments remove falls back to the
     * player's own chunk, while "remove x" without z has no executes and is rejected by Brigadier
     * as incomplete.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(
                class_2170.method_9247("chunkload")

                    // réservé aux joueurs
                    .requires(source -> source.method_43737())

                    // /chunkload add
                    .then(class_2170.method_9247("add")
                        .executes(ctx -> addChunk(ctx.getSource()))
                    )

                    // /chunkload remove [x z]
                    .then(class_2170.method_9247("remove")
                        .executes(ctx -> removeChunk(ctx.getSource()))
                        .then(class_2170.method_9244("x", IntegerArgumentType.integer())
                            .then(class_2170.method_9244("z", IntegerArgumentType.integer())
                                .executes(ctx -> removeChunkAt(
                                    ctx.getSource(),
                                    IntegerArgumentType.getInteger(ctx, "x"),
                                    IntegerArgumentType.getInteger(ctx, "z")
                                ))
                            )
                        )
                    )

                    // /chunkload list
                    .then(class_2170.method_9247("list")
                        .executes(ctx -> listChunks(ctx.getSource()))
                    )

                    // /chunkload stats
                    .then(class_2170.method_9247("stats")
                        .executes(ctx -> showStats(ctx.getSource()))
                    )
            );
        });
    }

    // ─── Implémentations ────────────────────────────────────────────────────

    private static int addChunk(class_2168 source) {
        class_3222 player = source.method_44023();
        if (player == null) return 0;

        String uuid = player.method_5845();
        class_1923 pos = player.method_31476();
        String dimension = dimensionId(source.method_9225());

        // The world call and the save run only after the manager accepts the entry, so a refused
        // add leaves both the world and the saved data untouched; the true passed here is the
        // counterpart of the false passed on removal.
        if (ChunkLoaderManager.addChunk(uuid, dimension, pos.field_9181, pos.field_9180)) {
            source.method_9225().method_17988(pos.field_9181, pos.field_9180, true);
            ChunkLoaderManager.save(source.method_9211());

            // Counted after the add succeeded, so a player's first chunk is reported as 1 of the
            // maximum.
            int used = ChunkLoaderManager.getChunks(uuid).size();
            source.method_9226(() -> class_2561.method_43470(
                "§a✓ Chunk [" + pos.field_9181 + ", " + pos.field_9180 + "] §7(" + dimensionLabel(dimension) + ") §aenregistré. §7(" + used + "/" + ChunkLoaderManager.MAX_CHUNKS_PER_PLAYER + " slots utilisés)"
            ), false);
            return 1;
        } else {
            // ajout impossible → soit déjà présent, soit limite atteinte
            var existing = ChunkLoaderManager.getChunks(uuid);
            // A full list is checked first, so a chunk that is both already listed and over the
            // limit is reported as the limit; any other refusal is taken to be a duplicate.
            if (existing.size() >= ChunkLoaderManager.MAX_CHUNKS_PER_PLAYER) {
                source.method_9226(() -> class_2561.method_43470(
                    "§c✗ Limite atteinte (2 chunks max par joueur)."
                ), false);
            } else {
                source.method_9226(() -> class_2561.method_43470(
                    "§e⚠ Ce chunk est déjà dans ta liste."
                ), false);
            }
            return 0;
        }
    }

    private static int removeChunk(class_2168 source) {
        class_3222 player = source.method_44023();
        if (player == null) return 0;

        // Delegates with the current chunk's coordinates, so both forms of remove share one code
        // path, one world update and one set of messages.
        class_1923 pos = player.method_31476();
        return removeChunkAt(source, pos.field_9181, pos.field_9180);
    }

    private static int removeChunkAt(class_2168 source, int x, int z) {
        class_3222 player = source.method_44023();
        if (player == null) return 0;

        String uuid = player.method_5845();
        // The dimension always comes from where the command is run, not from the stored entry, so
        // removing a chunk held in another dimension means running the command from that
        // dimension.
        String dimension = dimensionId(source.method_9225());

        if (ChunkLoaderManager.removeChunk(uuid, dimension, x, z)) {
            source.method_9225().method_17988(x, z, false);
            ChunkLoaderManager.save(source.method_9211());
            source.method_9226(() -> class_2561.method_43470(
                "§a✓ Chunk [" + x + ", " + z + "] §7(" + dimensionLabel(dimension) + ") §aretiré."
            ), false);
            return 1;
        } else {
            source.method_9226(() -> class_2561.method_43470(
                "§c✗ Ce chunk n'est pas dans ta liste (dans cette dimension)."
            ), false);
            return 0;
        }
    }

    private static int listChunks(class_2168 source) {
        class_3222 player = source.method_44023();
        if (player == null) return 0;

        String uuid = player.method_5845();
        var chunks = ChunkLoaderManager.getChunks(uuid);

        if (chunks.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470(
                "§7Aucun chunk persistant enregistré. Utilise §f/chunkload add§7."
            ), false);
            return 0;
        }

        source.method_9226(() -> class_2561.method_43470(
            "§6Tes chunks persistants (" + chunks.size() + "/" + ChunkLoaderManager.MAX_CHUNKS_PER_PLAYER + ") :"
        ), false);

        // One timestamp for the whole loop keeps the countdowns of all lines consistent with each
        // other.
        long now = System.currentTimeMillis();
        for (var c : chunks) {
            // expiration après 7 jours sans passage
            long msLeft = ChunkLoaderManager.EXPIRY_MS - (now - c.lastSeenAt);
            // Integer division floors to whole days and max clamps an expired entry to 0: with 1.5
            // days left (129,600,000 ms) the line shows 1, and an entry 3 hours overdue shows 0.
            long daysLeft = Math.max(0, msLeft / 86_400_000L);
            String dimLabel = dimensionLabel(c.dimension);
            // Shows the block at the centre of the chunk, chunk * 16 + 8: chunk 3 gives 56 and
            // chunk -1 gives -8. The trailing remove command repeats the raw chunk coordinates so
            // it can be typed back as is.
            source.method_9226(() -> class_2561.method_43470(
                "§7  • " + dimLabel + " §8~[" + (c.x * 16 + 8) + ", " + (c.z * 16 + 8) + "]"
                + " §8— expire dans ~" + daysLeft + " jour(s)"
                + " §7| §f/chunkload remove " + c.x + " " + c.z
            ), false);
        }

        return 1;
    }

    private static int showStats(class_2168 source) {
        // Not tied to the caller: anyone allowed to run /chunkload sees the same last report, and
        // null means CatchupEngine has not stored one yet.
        var stats = CatchupEngine.lastStats;

        if (stats == null) {
            source.method_9226(() -> class_2561.method_43470(
                "§7Aucun rattrapage effectué depuis le dernier démarrage du serveur."
            ), false);
            return 0;
        }

        // Times are shown in the server machine's default time zone, not the player's.
        var formatter = DateTimeFormatter
            .ofPattern("dd/MM HH:mm")
            .withZone(ZoneId.systemDefault());

        String when      = formatter.format(Instant.ofEpochMilli(stats.timestamp()));
        // Split into whole hours and leftover minutes with seconds dropped: 9,000 s gives 2h30min
        // and 59 s gives 0h0min.
        long   hours     = stats.offlineSeconds() / 3600;
        long   minutes   = (stats.offlineSeconds() % 3600) / 60;

        source.method_9226(() -> class_2561.method_43470(
            "§6[Offline Progression] §eDernier rattrapage (" + when + ") :"
        ), false);
        source.method_9226(() -> class_2561.method_43470(
            "§7  • Absence simulée : §f" + hours + "h" + minutes + "min"
        ), false);
        source.method_9226(() -> class_2561.method_43470(
            "§7  • Ticks rattrapés : §f" + stats.executedTicks() + "/" + stats.targetTicks()
            + " §8(~" + stats.ticksPerSecond() + " ticks/s)"
        ), false);
        // The partial warning depends only on the incomplete flag, not on comparing executed ticks
        // with target ticks.
        if (stats.incomplete()) {
            source.method_9226(() -> class_2561.method_43470(
                "§e  ⚠ Rattrapage partiel — limite de temps réel atteinte."
            ), false);
        }

        return 1;
    }

    // ─── Utilitaires ────────────────────────────────────────────────────────

    /** Retourne l'identifiant de dimension complet, ex: "minecraft:overworld". */
    private static String dimensionId(class_3218 world) {
        // The full string returned here is what both addChunk and removeChunkAt pass to the
        // manager, so an entry only matches when it is added and removed from the same world.
        return world.method_27983().method_29177().toString();
    }

    /** Retourne un label lisible pour les dimensions vanilla. */
    private static String dimensionLabel(String dimension) {
        return switch (dimension) {
            case "minecraft:overworld"  -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end"    -> "End";
            // Any id outside these three is shown unchanged.
            default                     -> dimension;
        };
    }
}
