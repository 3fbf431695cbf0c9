// Stand-in for Minecraft's ServerPlayerEntity (class_3222): an offline-mode player in a world, whose
// messages print as [NAME] text.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_3222 extends class_1297 {
    public final class_3218 world;
    public final List<String> messages = new ArrayList<>();
    private final String name;

    public class_3222(class_3218 world, String name) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.world = world;
        this.name = name;
    }

    public void method_43496(class_2561 message) {
        messages.add(message.getString());
        System.out.println("[" + name + "] " + message.getString());
    }
}
