/*
 * Checks that a join is refused with a message while the static MireTro.catchingUp flag is set,
 * and accepted once it is cleared; the flag is set by hand on a started host, so no catch-up has
 * to run.
 */
package com.miretro.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretro.MireTro;
import com.miretro.chunk.TestServer;

import java.nio.file.Path;

import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionBlockMixinTest {

    @Test
    void loginIsRefusedOnlyWhileCatchingUp(@TempDir Path dir) {
        Main host = TestServer.start(dir);
        MireTro.catchingUp = true;
        var refused = assertThrows(IllegalStateException.class, () -> host.console("join alice 0 0"));
        assertEquals("§6[Offline Progression] §eLe serveur est en train de rattraper le temps offline, "
            + "reconnectez-vous dans quelques instants.", refused.getMessage());
        // The refused player is not added to the host.
        assertTrue(host.players.isEmpty());

        MireTro.catchingUp = false;
        host.console("join alice 0 0");
        assertTrue(host.players.containsKey("alice"));
    }
}
