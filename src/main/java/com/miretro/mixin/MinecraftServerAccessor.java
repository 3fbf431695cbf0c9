/*
 * Mixin accessor that exposes a setter for MinecraftServer's field_4571, so other code can
 * overwrite that long.
 */
package com.miretro.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {

	@Accessor("field_4571")  // timeReference
	void setTimeReference(long time);
}
