// Stand-in for Minecraft's Pool (class_6012): entries drawn at random, all of the same weight.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class class_6012<E> {
    private final List<E> entries = new ArrayList<>();

    public void add(E entry) { entries.add(entry); }

    public Optional<E> method_34992(class_5819 random) {
        return entries.isEmpty() ? Optional.empty() : Optional.of(entries.get(random.method_43048(entries.size())));
    }
}
