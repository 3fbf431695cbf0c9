// Stand-in for Minecraft's ServerWorld (class_3218): a world held in memory, with its clock, chunks,
// forced chunks, entities, one biome and the block and fluid tick schedulers.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    public final class_5819 field_9229 = new class_5819();

    private final MinecraftServer server;
    private final class_5321<class_1937> key;
    private final Map<class_1923, class_2818> chunks = new HashMap<>();
    private final Set<class_1923> forcedChunks = new HashSet<>();
    private final List<class_1297> entities = new ArrayList<>();
    private final class_6880<class_1959> biome = new class_6880<>(new class_1959());
    private final class_6757<class_2248> blockTicks = new class_6757<>();
    private final class_6757<class_3611> fluidTicks = new class_6757<>();
    private final class_3215 chunkManager = new class_3215();
    private long time;

    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        this.server = server;
        this.key = key;
    }

    /** tickTime */
    protected void method_29203() { time++; }

    public long method_8510() { return time; }

    public boolean method_17988(int x, int z, boolean forced) {
        class_1923 pos = new class_1923(x, z);
        return forced ? forcedChunks.add(pos) : forcedChunks.remove(pos);
    }

    public Set<class_1923> getForcedChunks() { return forcedChunks; }

    public class_5321<class_1937> method_27983() { return key; }

    public class_2818 method_8497(int x, int z) {
        return chunks.computeIfAbsent(new class_1923(x, z), class_2818::new);
    }

    public class_3215 method_14178() { return chunkManager; }

    public class_1928 method_8450() { return server.method_3767(); }

    /** Random ticks: randomTickSpeed random blocks of each 16-high section, each handed to its block. */
    public void method_18203(class_2818 chunk, int randomTickSpeed) {
        class_1923 pos = chunk.method_12004();
        // All 24 sections from -64 to 320 get randomTickSpeed picks each, 72 per chunk at speed 3,
        // even sections holding only air, which the game skips.
        for (int sectionY = class_2791.BOTTOM_Y; sectionY < class_2791.TOP_Y; sectionY += 16) {
            for (int i = 0; i < randomTickSpeed; i++) {
                class_2338 block = new class_2338(pos.method_8326() + field_9229.method_43048(16),
                    sectionY + field_9229.method_43048(16), pos.method_8328() + field_9229.method_43048(16));
                class_2680 state = chunk.method_8320(block);
                state.method_26204().randomTick(state, this, block, field_9229);
            }
        }
    }

    public void method_18762(class_1297 entity) { entity.tick(); }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : entities) {
            // Only the entity's position point is tested, where the game intersects the entity's
            // bounding box with the box.
            if (type.isInstance(entity) && box.contains(entity.x, entity.y, entity.z) && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public int method_31607() { return class_2791.BOTTOM_Y; }

    public int method_31600() { return class_2791.TOP_Y; }

    /** Sky light only: full by day, none by night. */
    public int method_22339(class_2338 pos) { return method_8530() ? 15 : 0; }

    /**
     * Day is the first 12000 of each 24000 ticks of the tick count; the game instead decides it
     * from the sky darkness of the time of day.
     */
    public boolean method_8530() { return time % 24000 < 12000; }

    public class_6880<class_1959> method_23753(class_2338 pos) { return biome; }

    public class_2680 method_8320(class_2338 pos) { return chunkAt(pos).method_8320(pos); }

    public class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26204().getFluidState(); }

    public class_1266 method_8404(class_2338 pos) { return new class_1266(); }

    /**
     * Adding never fails, not even for an entity already present; the game refuses an entity whose
     * UUID is already in the world.
     */
    public boolean method_8649(class_1297 entity) { return entities.add(entity); }

    public class_6757<class_2248> method_14196() { return blockTicks; }

    public class_6757<class_3611> method_14179() { return fluidTicks; }

    public void setBlockState(class_2338 pos, class_2680 state) {
        chunkAt(pos).blocks.put(new class_2338(pos.x, pos.y, pos.z), state);
    }

    public void addBlockEntity(class_2586 blockEntity) {
        chunkAt(blockEntity.getPos()).method_12214().put(blockEntity.getPos(), blockEntity);
    }

    private class_2818 chunkAt(class_2338 pos) { return method_8497(pos.x >> 4, pos.z >> 4); }
}
