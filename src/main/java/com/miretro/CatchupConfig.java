package com.miretro;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Configuration persistante du rattrapage hors-ligne.
 * Fichier : config/miretro.json — régénéré avec les valeurs par défaut
 * si absent ou illisible.
 */
@SuppressWarnings("CanBeFinal")
public class CatchupConfig {

    /** Nombre maximum de jours simulés lors du rattrapage. */
    public int maxCatchupDays = 2;

    /**
     * Temps réel maximum (secondes) passé à rejouer l'absence
     * au démarrage du serveur.
     */
    public int maxCatchupWallClockSeconds = 1200; // 20 minutes

    /**
     * Created lazily by get(); no lock, so the first call is expected from a single thread.
     */
    private static CatchupConfig instance;

    public static CatchupConfig get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    /** Plafond de rattrapage en ticks Minecraft (20 ticks/s). */
    public long maxCatchupTicks() {
        // Values below 1 day are raised to 1, and the long cast prevents int overflow: 2 days
        // gives 2 × 86400 × 20 = 3,456,000 ticks.
        return (long) Math.max(1, maxCatchupDays) * 24 * 60 * 60 * 20;
    }

    /** Plafond de rattrapage en temps réel (millisecondes). */
    public long maxWallClockMillis() {
        // Floor of 10 seconds; the default 1200 s gives 1,200,000 ms.
        return Math.max(10, maxCatchupWallClockSeconds) * 1000L;
    }

    // ─── Chargement / écriture résiliente ───────────────────────────────────

    private static CatchupConfig load() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve("miretro.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        if (Files.exists(path)) {
            try {
                CatchupConfig cfg = gson.fromJson(Files.readString(path), CatchupConfig.class);
                // Gson returns null for an empty file; in that case the defaults below are used
                // and written back.
                if (cfg != null) return cfg;
            } catch (Exception e) {
                MireTro.LOGGER.warn(
                    "[Config] Lecture échouée, valeurs par défaut utilisées : {}", e.getMessage());
            }
        }

        CatchupConfig defaults = new CatchupConfig();
        try {
            // The config directory may not exist yet on first launch.
            Files.createDirectories(path.getParent());
            // This overwrites an unreadable file with the defaults, so hand edits that broke the
            // JSON are lost.
            Files.writeString(path, gson.toJson(defaults));
        } catch (IOException e) {
            MireTro.LOGGER.warn(
                "[Config] Écriture de la config par défaut échouée : {}", e.getMessage());
        }
        // Returned even when the write fails, so the server still starts with defaults.
        return defaults;
    }
}
