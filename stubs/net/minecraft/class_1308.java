// Stand-in for Minecraft's MobEntity (class_1308).
package net.minecraft;

public class class_1308 extends class_1297 {
    /** canSpawn(world): not inside a fluid. */
    public boolean method_5957(class_3218 world) { return world.method_8316(getBlockPos()).isEmpty(); }

    /** canSpawn(world, reason): a plain mob has no spawn rule of its own. */
    public boolean method_5979(class_3218 world, class_3730 reason) { return true; }

    /** initialize: hands the entity data on. */
    public Object method_5943(class_3218 world, class_1266 difficulty, class_3730 reason, Object entityData, Object entityNbt) {
        return entityData;
    }
}
