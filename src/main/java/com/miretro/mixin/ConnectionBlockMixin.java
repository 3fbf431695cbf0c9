package com.miretro.mixin;

import com.miretro.MireTro;

import net.minecraft.class_2561;
import net.minecraft.class_3248;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Déconnecte les joueurs en cours de login tant que le serveur rattrape le temps offline.
 */
@Mixin(class_3248.class)
public abstract class ConnectionBlockMixin {

	// Déconnexion du client avec un message
	@Shadow
	public abstract void method_14380(class_2561 reason);

	/**
	 * Runs at the start of the method on every call while the flag is set, so repeated attempts
	 * are refused until catch-up ends.
	 */
	@Inject(method = "method_18784", at = @At("HEAD"), cancellable = true)
	private void blockDuringCatchup(CallbackInfo ci) {

		// The flag is read from another class without synchronization here.
		if (MireTro.catchingUp) {
			method_14380(class_2561.method_43470(
				"§6[Offline Progression] §eLe serveur est en train de rattraper le temps offline, "
				+ "reconnectez-vous dans quelques instants."));
			ci.cancel();
		}
	}
}
