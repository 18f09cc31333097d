// Stand-in for NeoForge's attachment internals: the copy a respawned or returning player gets from its old self.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.JsonOps;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public final class AttachmentInternals {
    private AttachmentInternals() {
    }

    /**
     * Copies the saved attachments of {@code from} to {@code to} (through their codec): after a death only the
     * types declared copyOnDeath, otherwise all of them. The host calls this where a player is recreated.
     */
    @SuppressWarnings("unchecked")
    public static void copyEntityAttachments(Entity from, Entity to, boolean isDeath) {
        for (Map.Entry<AttachmentType<?>, Object> e : Map.copyOf(from.attachments()).entrySet()) {
            AttachmentType<Object> type = (AttachmentType<Object>) e.getKey();
            if (!type.isSerializable() || isDeath && !type.copyOnDeath()) continue;
            var codec = type.serializer().codec();
            Object copy = codec.encodeStart(JsonOps.INSTANCE, e.getValue()).flatMap(json -> codec.parse(JsonOps.INSTANCE, json)).getOrThrow();
            to.setData(type, copy);
        }
    }
}
