package br.com.dalnoren.server;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class ClientAuditSupport {
    /**
     * Needs both the system property and the game directory to match one fixed directory. Both
     * paths are made absolute and normalized before comparing.
     */
    public static boolean enabled() {
        if (!Boolean.getBoolean("lotm.clientAudit")) return false;
        Path actual = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
        Path expected = Path.of("E:/AI/MinecraftAgentStation/experiments/lotm-0731-client").toAbsolutePath().normalize();
        return actual.equals(expected);
    }

    public static boolean sanityEnabled() {
        return Boolean.getBoolean("lotm.sanityAudit") && FMLPaths.GAMEDIR.get().toAbsolutePath().normalize()
                .equals(Path.of("E:/AI/MinecraftAgentStation/experiments/lotm-0740-client").toAbsolutePath().normalize());
    }

    private ClientAuditSupport() {}
}
