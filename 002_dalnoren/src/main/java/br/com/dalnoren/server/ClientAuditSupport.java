/*
 * Gates optional client audit modes. Each method returns true only when its JVM system property is
 * set to true and the normalized absolute game directory equals a fixed experiment directory.
 * Boolean.getBoolean reads a system property, not an environment variable, so the flag must be
 * passed as a -D option. The sun audit accepts either of two directories.
 */
package br.com.dalnoren.server;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class ClientAuditSupport {
    public static boolean enabled() {
        // The property is checked before the path, so the path lookup is skipped when the flag is
        // absent.
        if (!Boolean.getBoolean("lotm.clientAudit")) return false;
        Path actual = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
        // Both sides are made absolute and normalized, so redundant path segments do not cause a
        // mismatch.
        Path expected = Path.of("E:/AI/MinecraftAgentStation/experiments/lotm-0731-client").toAbsolutePath().normalize();
        return actual.equals(expected);
    }

    public static boolean sanityEnabled() {
        return Boolean.getBoolean("lotm.sanityAudit") && FMLPaths.GAMEDIR.get().toAbsolutePath().normalize()
                .equals(Path.of("E:/AI/MinecraftAgentStation/experiments/lotm-0740-client").toAbsolutePath().normalize());
    }

    public static boolean portalEnabled() {
        return Boolean.getBoolean("lotm.portalAudit") && FMLPaths.GAMEDIR.get().toAbsolutePath().normalize()
                .equals(Path.of("E:/AI/MinecraftAgentStation/experiments/lotm-portal-client").toAbsolutePath().normalize());
    }

    /**
     * Like the other sequence 4 client audits, it also runs from the unified s4 directory.
     */
    public static boolean sunEnabled() {
        Path actual = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
        return Boolean.getBoolean("lotm.sunAudit") && (actual.equals(Path.of("E:/AI/MinecraftAgentStation/experiments/lotm-sun-s4/client").toAbsolutePath().normalize())
                || actual.equals(Path.of("E:/AI/MinecraftAgentStation/experiments/lotm-s4-unified-0810/client").toAbsolutePath().normalize()));
    }

    private ClientAuditSupport() {}
}
