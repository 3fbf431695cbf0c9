// Stand-in for Minecraft's WorldTickScheduler (class_6757): ticks run by due time, then by scheduling order.
package net.minecraft;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.function.BiConsumer;

public class class_6757<T> {
    private record Tick<T>(long time, long order, class_2338 pos, T type) { }

    private final PriorityQueue<Tick<T>> queue =
        new PriorityQueue<>(Comparator.<Tick<T>>comparingLong(Tick::time).thenComparingLong(Tick::order));
    private long scheduled;

    /**
     * Ticks carry no priority in this stub, unlike Minecraft, which orders ticks due at the same
     * time by priority first.
     */
    public void schedule(class_2338 pos, T type, long time) { queue.add(new Tick<>(time, scheduled++, pos, type)); }

    public void method_39377(long time, int maxTicks, BiConsumer<class_2338, T> ticker) {
        for (int n = 0; n < maxTicks && !queue.isEmpty() && queue.peek().time() <= time; n++) {
            Tick<T> tick = queue.poll();
            ticker.accept(tick.pos(), tick.type());
        }
    }
}
