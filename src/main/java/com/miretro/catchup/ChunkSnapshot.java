package com.miretro.catchup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1263;
import net.minecraft.class_1296;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2758;
import net.minecraft.class_2769;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

/**
 * Photo légère de l'état des chunks d'un joueur (cultures, items, animaux bébés).
 * Utilisé pour calculer le diff before/after du rattrapage.
 *
 * On ne snapshot que les propriétés qui varient naturellement (age des blocs, slots
 * des conteneurs, boolean baby des animaux) pour rester performant.
 */
public class ChunkSnapshot {

    /** Nombre total d'items dans tous les conteneurs des chunks capturés. */
    private final long totalContainerItems;

    /** Map pos -> valeur de la propriété "age" des blocs, pour détecter les pousses. */
    private final Map<class_2338, Integer> ageByPos;

    /** UUID entité -> isBaby, pour détecter les maturations. */
    private final Map<UUID, Boolean> babyByEntity;

    private ChunkSnapshot(long totalContainerItems, Map<class_2338, Integer> ageByPos, Map<UUID, Boolean> babyByEntity) {
        this.totalContainerItems = totalContainerItems;
        this.ageByPos = ageByPos;
        this.babyByEntity = babyByEntity;
    }

    /**
     * Capture l'état des chunks donnés. À appeler sur le thread serveur principal.
     *
     * @param positionsByWorld chunks à inspecter, regroupés par dimension.
     */
    public static ChunkSnapshot capture(Map<class_3218, List<class_1923>> positionsByWorld) {
        long items = 0;
        Map<class_2338, Integer> ages = new HashMap<>();
        Map<UUID, Boolean> babies = new HashMap<>();

        for (var worldEntry : positionsByWorld.entrySet()) {
            class_3218 world = worldEntry.getKey();
            for (class_1923 pos : worldEntry.getValue()) {
                class_2818 chunk;
                try {
                    // Charge le chunk si nécessaire
                    chunk = world.method_8497(pos.field_9181, pos.field_9180);
                } catch (ClassCastException e) {
                    continue;
                }
                if (chunk == null) continue;

                // BlockEntities -> items dans les conteneurs
                for (class_2586 be : chunk.method_12214().values()) {
                    if (be instanceof class_1263 inv) {
                        for (int i = 0; i < inv.method_5439(); i++) {
                            // Stack counts are summed without regard to item type, so the figure
                            // is a raw total.
                            items += inv.method_5438(i).method_7947();
                        }
                    }
                }

                // Blocs : scan.
                int bottomY = chunk.method_31607();
                int topY = chunk.method_31600();
                int startX = pos.method_8326(); // chunk x * 16
                int startZ = pos.method_8328(); // chunk z * 16
                class_2338.class_2339 mPos = new class_2338.class_2339();
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        // Every block in the chunk's full height is visited, which dominates the
                        // cost of a capture on tall worlds.
                        for (int y = bottomY; y < topY; y++) {
                            mPos.method_10103(startX + x, y, startZ + z);
                            class_2680 state = chunk.method_8320(mPos);

                            // Propriété "age" (cultures, etc.)
                            class_2758 ageProp = findAgeProperty(state);
                            if (ageProp != null) {
                                // The mutable position is copied to an immutable one before being
                                // used as a key; storing mPos itself would make every key the same
                                // changing object.
                                ages.put(mPos.method_10062(), state.method_11654(ageProp));
                            }
                        }
                    }
                }

                // Entités : animaux + leur état baby.
                class_238 box = new class_238(startX, world.method_31607(), startZ,
                        startX + 16, world.method_31600(), startZ + 16);
                // Entities are keyed by UUID so the same animal can be matched between the two
                // snapshots even if it moved inside the targeted chunks.
                for (class_1296 entity : world.method_8390(class_1296.class, box, e -> true)) {
                    babies.put(entity.method_5667(), entity.method_6109());
                }
            }
        }

        return new ChunkSnapshot(items, ages, babies);
    }

    /**
     * Calcule la diff entre deux snapshots.
     */
    public static Diff diff(ChunkSnapshot before, ChunkSnapshot after) {
        if (before == null) {
            // With no earlier snapshot, the item total is copied from after so the gain is 0, and
            // the empty maps mean nothing counts as aged or matured.
            before = new ChunkSnapshot(after.totalContainerItems, Map.of(), Map.of());
        }

        // Clamped to 0 so items taken out during the replay never show as a negative gain.
        long itemsGained = Math.max(0, after.totalContainerItems - before.totalContainerItems);

        // Ages qui ont avancé
        int blocksAged = 0;
        for (var entry : after.ageByPos.entrySet()) {
            Integer prev = before.ageByPos.get(entry.getKey());
            // Only positions present in both snapshots count; blocks placed or broken during the
            // replay are ignored.
            if (prev != null && entry.getValue() > prev) {
                blocksAged++;
            }
        }

        // Baby -> adult
        int babiesMatured = 0;
        for (var entry : after.babyByEntity.entrySet()) {
            Boolean wasBaby = before.babyByEntity.get(entry.getKey());
            // An animal that left the targeted chunks or died is absent from after and so is never
            // counted.
            if (Boolean.TRUE.equals(wasBaby) && Boolean.FALSE.equals(entry.getValue())) {
                babiesMatured++;
            }
        }

        return new Diff(itemsGained, blocksAged, babiesMatured);
    }

    private static class_2758 findAgeProperty(class_2680 state) {
        for (class_2769<?> prop : state.method_28501()) {
            // Only an integer property literally named "age" is used; blocks without one are
            // ignored.
            if (prop.method_11899().equals("age") && prop instanceof class_2758 ip) {
                return ip;
            }
        }
        return null;
    }

    public record Diff(long itemsGained, int blocksAged, int babiesMatured) {
        public boolean isEmpty() {
            return itemsGained <= 0 && blocksAged <= 0 && babiesMatured <= 0;
        }
    }
}
