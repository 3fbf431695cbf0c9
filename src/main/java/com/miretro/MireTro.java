package com.miretro;

import com.miretro.catchup.CatchupEngine;
import com.miretro.chunk.ChunkLoaderManager;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MireTro implements ModInitializer {

    public static final String MOD_ID = "miretro";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Indique qu'un rattrapage hors-ligne est en cours.
     * volatile pour rester visible d'un thread à l'autre.
     */
    public static volatile boolean catchingUp = false;

    @Override
    public void onInitialize() {
        LOGGER.info("MireTro initialisé !");

        // Enregistrement des gamerules custom
        CustomGameRules.register();

        // Enregistrement des commandes
        ChunkLoaderCommand.register();

        // Au démarrage : charger les chunks persistants + déclencher le rattrapage
        ServerLifecycleEvents.SERVER_STARTED.register(this::onServerStart);

        // À l'arrêt : prévenir le gestionnaire de chunks
        ServerLifecycleEvents.SERVER_STOPPING.register(this::onServerStop);

        // À chaque connexion joueur : prévenir le gestionnaire de chunks
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            var player = handler.method_32311();
            // Called on each connection: the manager renews that player's chunks for 7 days
            // (lastSeenAt) and sends the catch-up report waiting for them.
            ChunkLoaderManager.onPlayerJoin(player, server);
        });
    }

    private void onServerStart(MinecraftServer server) {
        // The order matters: the saved chunks are loaded, then force-loaded, before the catch-up
        // runs, so that the catch-up can tick them.
        ChunkLoaderManager.load(server);
        ChunkLoaderManager.forceLoadAll(server);
        CatchupEngine.run(server);
    }

    private void onServerStop(MinecraftServer server) {
        ChunkLoaderManager.onServerStop(server);
    }
}
