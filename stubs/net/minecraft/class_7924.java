// Stand-in for Minecraft's RegistryKeys (class_7924): the key of the dimension registry.
package net.minecraft;

public class class_7924 {
    public static final class_5321<?> field_41223 =
        new class_5321<>(new class_2960("minecraft", "root"), new class_2960("minecraft", "dimension"));
}
