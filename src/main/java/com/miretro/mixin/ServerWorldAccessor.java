package com.miretro.mixin;

import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the world's time-advance step so it can be called outside the normal tick.
 */
@Mixin(class_3218.class)
public interface ServerWorldAccessor {

	// Appelle directement l'avancement du temps du monde
	@Invoker("method_29203")
	void invokeTickTime();
}
