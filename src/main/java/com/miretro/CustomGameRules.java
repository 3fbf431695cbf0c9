/*
 * Registers the integer gamerule offlineCatchupSpeed, default 1, during class initialization;
 * register() only logs, but calling it from mod setup forces that initialization so the rule
 * exists before anything reads it.
 */
package com.miretro;

import net.fabricmc.fabric.api.gamerule.v1.GameRuleFactory;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleRegistry;
import net.minecraft.class_1928;

public class CustomGameRules {

    /**
     * Gamerule "offlineCatchupSpeed" : vitesse du rattrapage hors-ligne
     * au redémarrage du serveur.
     * Défaut : 1
     */
    public static final class_1928.class_4313<class_1928.class_4312> OFFLINE_CATCHUP_SPEED =
        GameRuleRegistry.register(
            "offlineCatchupSpeed",
            class_1928.class_5198.field_24100,
            GameRuleFactory.createIntRule(1)
        );

    public static void register() {
        MireTro.LOGGER.info("Gamerule offlineCatchupSpeed enregistrée (défaut : 1).");
    }
}
