package com.miretro.chunk;

/**
 * Représente un chunk persistant appartenant à un joueur.
 *
 * @param x        coordonnée X du chunk dans la dimension
 * @param z        coordonnée Z du chunk dans la dimension
 * @param dimension identifiant de la dimension (ex: minecraft:overworld)
 * @param addedAt  timestamp epoch ms lors de l'ajout
 * @param lastSeenAt timestamp epoch ms de la dernière connexion du joueur (renouvelé à chaque join)
 */
public class PersistentChunk {
    /**
     * Coordinates are chunk coordinates, passed straight to the world's force-load call.
     */
    public final int    x;
    public final int    z;
    public final String dimension;
    public final long   addedAt;
    /**
     * The only mutable field; onPlayerJoin updates it and load() uses it to decide expiry.
     */
    public long         lastSeenAt;

    public PersistentChunk(int x, int z, String dimension, long addedAt, long lastSeenAt) {
        this.x          = x;
        this.z          = z;
        this.dimension  = dimension;
        this.addedAt    = addedAt;
        this.lastSeenAt = lastSeenAt;
    }
}
