// Stand-in for Minecraft's Identifier (class_2960): namespace:path, lower case only.
package net.minecraft;

public record class_2960(String namespace, String path) {
    /** tryParse: null for a malformed id. */
    public static class_2960 method_12829(String id) {
        int colon = id.indexOf(':');
        // A leading colon leaves an empty namespace and so gives null here; Minecraft reads it as
        // minecraft.
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = id.substring(colon + 1);
        boolean valid = namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]+");
        return valid ? new class_2960(namespace, path) : null;
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
