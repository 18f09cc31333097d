/*
 * Runs a disguise power in three stages. prepare stamps the current overworld game tick. execute
 * starts a cast only if it is called within that same tick. tick finishes the cast ten ticks later
 * by applying one of eight face forms for 1200 ticks. Per-player state lives in three static
 * UUID-keyed maps: prepared stamps, pending casts and active masks. tick rechecks the cast and the
 * mask against epoch, dimension, ability and world permission, and cancels or clears on a
 * mismatch, while secondary cycles or removes the face.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class FacelessPowers {
    public static final String MASK = "fool_6_disfarce_corporal";
    /**
     * The stored epoch and dimension let valid drop the mask once the player's state epoch changes
     * or they move dimension, and until is an absolute overworld game time.
     */
    private record Mask (ServerPlayer actor, long epoch, String dimension, long until, int face) {}
    private static final Map<UUID, Mask> MASKS = new HashMap<>();
    private record Cast(ServerPlayer actor, long at, long epoch, String dimension) {}
    private static final Map<UUID, Long> PREPARED = new HashMap<>();
    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    /**
     * All timing reads overworld game time, so stamps stay comparable whichever dimension the
     * player is in.
     */
    private static long now(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }

    public static boolean handles(String id) { return MASK.equals(id); }
    public static String prepare(ServerPlayer p) {
        // Removing first means a refused prepare leaves no stale stamp that a later execute could
        // match.
        PREPARED.remove(p.getUUID());
        if (!ExpansionPowers.canAct(p) || !ExpansionPowers.acquired(p, MASK) || ExpansionPowers.isChanneling(p.getUUID())) return "lotm.p08.busy";
        PREPARED.put(p.getUUID(), now(p)); return null;
    }
    public static void execute(ServerPlayer p) {
        // Only proceeds when prepared in this same game tick.
        if (!Objects.equals(PREPARED.remove(p.getUUID()), now(p))) return;
        // at is the completion tick: a cast started at tick 500 completes once now reaches 510.
        CASTS.put(p.getUUID(), new Cast(p, now(p)+10, PlayerService.state(p).epoch(), p.level().dimension().identifier().toString()));
        SkillFeedback.begin(p, MASK, 10);
    }
    public static boolean busy(UUID id) { return CASTS.containsKey(id); }
    public static boolean active(ServerPlayer p) { return valid(p, MASKS.get(p.getUUID())); }
    private static boolean valid(ServerPlayer p, Mask m) {
        // actor()==p compares identity, so a mask held by a different player object with the same
        // UUID fails the check.
        return m != null && m.actor()==p && m.until() > now(p) && m.epoch()==PlayerService.state(p).epoch()
            && m.dimension().equals(p.level().dimension().identifier().toString()) && p.isAlive() && !p.isSpectator()
            && WorldService.mayUse(p, p.blockPosition()) && ExpansionPowers.acquired(p, MASK);
    }
    public static void tick(ServerPlayer p) {
        Cast cast = CASTS.get(p.getUUID());
        if (cast != null) {
            if (cast.actor() != p || cast.epoch() != PlayerService.state(p).epoch()
                || !cast.dimension().equals(p.level().dimension().identifier().toString()) || !ExpansionPowers.canAct(p)
                || !ExpansionPowers.acquired(p, MASK)) { cancel(p); return; }
            if (now(p) >= cast.at()) {
                // floorMod keeps face within 0 to 7 even for a negative hash, e.g. -3 gives 5, and
                // a given UUID always starts on the same face.
                CASTS.remove(p.getUUID()); int face = Math.floorMod(p.getUUID().hashCode(), 8);
                Mask mask = new Mask(p, PlayerService.state(p).epoch(), p.level().dimension().identifier().toString(), now(p)+1200, face);
                // The mask is stored only when PowerForms.set reports success; otherwise the cast
                // ends with no mask active.
                if (PowerForms.set(p, "faceless_" + face, mask.until())) {
                    MASKS.put(p.getUUID(), mask); SkillFeedback.success(p, MASK, p.position());
                    p.sendSystemMessage(Component.translatable("lotm.p08.mask_on"));
                }
            }
        }
        Mask m = MASKS.get(p.getUUID()); if (m != null && !valid(p, m)) clear(p.getUUID());
    }
    public static boolean secondary(ServerPlayer p, String id, boolean auxiliary) {
        // Without auxiliary the player must be sneaking, which leads to removal, so cycling faces
        // needs auxiliary input while not sneaking.
        if (!ExpansionPowers.canAct(p) || !handles(id) || !active(p) || (!auxiliary && !p.isShiftKeyDown())) return false;
        Mask m = MASKS.get(p.getUUID());
        if (p.isShiftKeyDown()) { clear(p.getUUID()); p.sendSystemMessage(Component.translatable("lotm.p08.mask_off")); }
        else { m = new Mask(p, m.epoch(), m.dimension(), m.until(), (m.face()+1)%8); MASKS.put(p.getUUID(), m); PowerForms.set(p, "faceless_" + m.face(), m.until()); p.sendSystemMessage(Component.translatable("lotm.p08.mask_face", m.face() + 1)); }
        return true;
    }
    public static void cancel(ServerPlayer p) { if (CASTS.remove(p.getUUID()) != null) SkillFeedback.cancel(p, MASK, "lotm.p08.interrupted"); PREPARED.remove(p.getUUID()); }
    /**
     * PowerForms is cleared only if a mask was actually stored.
     */
    public static void clear(UUID id) { PREPARED.remove(id); CASTS.remove(id); if (MASKS.remove(id) != null) PowerForms.clear(id); }
    private FacelessPowers() {}
}
