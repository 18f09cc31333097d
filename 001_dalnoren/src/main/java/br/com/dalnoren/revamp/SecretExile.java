/*
 * Runs a two-stage banishment. begin starts a channel on the looked-at target. tick checks that
 * channel on each call and orbits three door displays around the target. Once 30 has elapsed on
 * the SecretsSorcerer clock, banish moves the target into an arena slot in the secret dimension
 * under a return receipt. While the target is exiled, tick drives periodic ruptures, a countdown
 * for players, boundary recovery and the return when the receipt expires. Static maps keyed by
 * UUID hold channels by caster, ruptures and decor by exiled entity, and interrupts by boss;
 * contain reads them to restrict movement.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Dimensional Exile: a channelled banishment of the looked-at target into the caster's arena
 * in the secret dimension; bosses are only briefly interrupted.
 */
public final class SecretExile {
    /**
     * Live channel state. anchor is the target's position when the channel began and bounds how
     * far it may drift. began is the clock value from which both the 30-tick completion and the
     * door orbit are measured.
     */
    private record Channel(ServerPlayer owner, LivingEntity target, RevampRuntime.Context context, Vec3 anchor,
                           long began, List<Display.ItemDisplay> doors) {}
    /**
     * Pending explosion marker. The point is fixed when the rupture is scheduled, so the victim
     * can step out of its 1.8-block radius before the explodes time is reached.
     */
    private record Rupture(ServerLevel level, UUID actor, Vec3 at, long explodes) {}
    /**
     * Keyed by caster UUID; begin caps its size at 16.
     */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    private static final Map<UUID, Rupture> RUPTURES = new HashMap<>();
    /**
     * Ring decor spawned by decorate, keyed by the exiled entity and discarded by cleanup.
     */
    private static final Map<UUID, List<Display.ItemDisplay>> ARENAS = new HashMap<>();
    /**
     * Maps a boss UUID to the clock value until which contain strips its horizontal movement; tick
     * purges expired entries at its end.
     */
    private static final Map<UUID, Long> INTERRUPTS = new HashMap<>();

    public static boolean channeling(ServerPlayer p) {
        return CHANNELS.containsKey(p.getUUID());
    }
    /**
     * True when any stored exile receipt names this player as owner. begin and banish both refuse
     * on it, so a caster holds at most one exile at a time. Each call scans every receipt.
     */
    public static boolean owned(ServerPlayer p) {
        return SecretSpacesData.get(p.level().getServer()).returns.values().stream()
                .anyMatch(r -> r.kind.equals("exile") && r.owner.equals(p.getUUID().toString()));
    }
    static void begin(ServerPlayer p) {
        // Refuses silently while the caster is already channelling, while one of their exiles is
        // active, or when 16 channels are running in total.
        if (channeling(p) || owned(p) || CHANNELS.size() >= 16) return;
        LivingEntity target = RevampSupport.looked(p, 24.0);
        if (!eligible(p, target)) { SecretsSorcerer.tell(p, "target"); return; }
        List<Display.ItemDisplay> doors = new ArrayList<>();
        // Three door displays start 0.3 blocks apart along z above the target, and tick then moves
        // them into an orbit. A display that fails to spawn is left out of the list.
        for (int i = 0; i < 3; i++) { Display.ItemDisplay d = SecretVisuals.create(p.level(), "door_" + i,
                target.position().add(0, 1.2, i * 0.3), 0.8f, 0.9f, 0.8f); if (d != null) doors.add(d); }
        CHANNELS.put(p.getUUID(), new Channel(p, target, RevampRuntime.Context.capture(p), target.position(),
                SecretsSorcerer.now(p.level().getServer()), doors));
        SkillFeedback.begin(p, SecretsAbilities.EXILE, 30); CastingFocus.begin(p, 30, 0.25);
    }
    static boolean eligible(ServerPlayer p, LivingEntity e) {
        // Rejects any entity carrying one of the listed persistent data keys or a true traveller
        // transit flag, anything riding or being ridden, and anything wider than 4 or taller than
        // 6. Players must be out of creative, viewing through their own camera, able to harm and
        // be harmed by the caster, and at a position WorldService allows. Other entities must
        // count as enemies.
        return e != null && RevampSupport.visible(p, e, 24) && !RevampSupport.friendly(p, e)
                && !e.isPassenger() && !e.isVehicle() && e.getBbWidth() <= 4.0f && e.getBbHeight() <= 6.0f
                && !e.getPersistentData().contains("lotm_secret_return")
                && !e.getPersistentData().contains("lotm_dream_return_v2")
                && !e.getPersistentData().contains("lotm_infected_controller")
                && !e.getPersistentData().contains("lotm_soul_owner")
                && !e.getPersistentData().getBooleanOr("lotm_traveller_transit", false)
                && (e instanceof ServerPlayer q
                ? !q.isCreative() && q.getCamera() == q && p.canHarmPlayer(q) && q.canHarmPlayer(p)
                && WorldService.mayUse(q, q.blockPosition())
                : SkillTargets.enemy(p, e));
    }
    public static void cancel(ServerPlayer p) {
        // Removing the channel first makes a repeated cancel do nothing; only a live channel gets
        // its doors discarded and the interrupted feedback.
        Channel c = CHANNELS.remove(p.getUUID());
        if (c != null) { SecretVisuals.remove(c.doors); CastingFocus.clear(p);
            SkillFeedback.cancel(p, SecretsAbilities.EXILE, "lotm.secrets.interrupted"); }
    }
    /**
     * Given a proposed move, a channel target whose next position would lie more than 1.5 blocks
     * (squared 2.25) from the anchor gets no movement at all. That keeps it inside the squared 2.5
     * at which tick cancels the channel. An interrupted boss keeps only the vertical component, so
     * it can still fall.
     */
    static Vec3 contain(Entity e, Vec3 move) { for (Channel c : CHANNELS.values()) if (c.target == e
            && e.position().add(move).distanceToSqr(c.anchor) > 2.25) return Vec3.ZERO;
        if (e.level() instanceof ServerLevel l && INTERRUPTS.getOrDefault(e.getUUID(),0L) > SecretsSorcerer.now(l.getServer())) return new Vec3(0,move.y,0);
        return move;
    }
    /**
     * Returns true only when the target ends up living in the realm. The order matters: resist and
     * boss checks run before any slot or payment work. The receipt is saved before paying, so a
     * failed payment can forget it. The refund snapshot is taken before paying, so a failed
     * transfer can give the 70 back.
     */
    static boolean banish(ServerPlayer p, LivingEntity target) {
        if (!eligible(p, target) || owned(p)) return false;
        // A rank below 4 always resists and sets a 100-tick cooldown. Rank 4 resists with a 40%
        // chance further down, and higher ranks pass.
        int rank = RevampLaw.rank(target); if (rank < 4) { SecretsSorcerer.tell(p, "resisted");
            SecretsSorcerer.cooldown(p, SecretsAbilities.EXILE, 100); return false; }
        // Bosses are never moved. For 20, the caster freezes the boss's horizontal movement for 8
        // ticks through INTERRUPTS and stops a mob's pathing, and the full 1200 cooldown still
        // applies.
        if (SkillTargets.boss(target)) { if (!SecretsSorcerer.pay(p, 20)) return false;
            INTERRUPTS.put(target.getUUID(), SecretsSorcerer.now(p.level().getServer()) + 8);
            if (target instanceof Mob mob) mob.getNavigation().stop();
            SecretsSorcerer.cooldown(p, SecretsAbilities.EXILE, 1200);
            SecretVisuals.burst(p.level(), target.position()); SecretsSorcerer.tell(p, "boss_interrupt"); return false; }
        if (rank == 4 && target.getRandom().nextFloat() < 0.4f) {
            SecretsSorcerer.cooldown(p, SecretsAbilities.EXILE, 100);
            SecretsSorcerer.tell(p, "resisted"); return false; }
        MinecraftServer s = p.level().getServer(); ServerLevel realm = s.getLevel(SecretsSorcerer.DIMENSION);
        if (realm == null) return false;
        if (!OccultService.canPay(p, 70)) return false;
        SecretSpacesData data = SecretSpacesData.get(s); String ownerId = p.getUUID().toString();
        // A caster's first exile allocates a slot and builds its arena; later exiles reuse both.
        // The slot stays assigned even if a later step here fails.
        boolean fresh = !data.exileSlots.containsKey(ownerId);
        int slot = data.exileSlots.computeIfAbsent(ownerId, k -> data.allocate());
        // The ticket is requested for the arena center before the arena is built or a landing spot
        // is searched there.
        Vec3 center = SecretSpacesData.centerOf(slot); SecretsSorcerer.ticket(realm, center);
        if (fresh) buildArena(realm, center);
        data.setDirty(); Vec3 landing = SecretsSorcerer.safeNear(realm, target, center);
        if (landing == null) { SecretsSorcerer.tell(p, "unsafe"); return false; }
        // The receipt ends 400 ticks from now, and tick sends the target back once the clock
        // reaches until.
        SecretSpacesData.Return back = SecretsSorcerer.receipt(target, p.getUUID().toString(),
                "exile", slot, SecretsSorcerer.now(s) + 400);
        SecretsSorcerer.saveReceipt(target, back); OccultService.Refund payment = OccultService.refundable(p, 70);
        if (!SecretsSorcerer.pay(p, 70)) { SecretsSorcerer.forget(target); return false; }
        Entity moved = SecretsSorcerer.transfer(target, realm, landing);
        // Only a living result counts as success. A mob also has its current attack target cleared
        // after the move.
        if (moved instanceof LivingEntity real) { SecretsSorcerer.cooldown(p, SecretsAbilities.EXILE, 1200);
            if (real instanceof Mob mob) mob.setTarget(null); decorate(real, center);
            SecretVisuals.burst(realm, center); SecretsSorcerer.tell(p, "exiled"); return true; }
        // The transfer did not yield a living entity, so the receipt is dropped and the 70 is
        // returned through the snapshot taken before paying.
        SecretsSorcerer.forget(target); OccultService.refund(p, payment); return false;
    }
    /**
     * Clears any earlier decor and rupture for this actor, then rings eight door displays at
     * radius 10 every 45 degrees, cycling through models door_0 to door_4 and heights 2 to 4. For
     * example, i = 2 gives offset (0, 4, 10), model door_2 and yaw 180.
     */
    static void decorate(Entity actor, Vec3 center) { ServerLevel realm = (ServerLevel) actor.level();
        cleanup(actor.getUUID()); List<Display.ItemDisplay> decor = new ArrayList<>();
        for (int i = 0; i < 8; i++) { double angle = i * Math.PI / 4; Display.ItemDisplay d = SecretVisuals.create(realm,
                "door_" + (i % 5), center.add(Math.cos(angle) * 10, 2 + (i % 3), Math.sin(angle) * 10), 1.2f, 1.2f, 1.2f);
            if (d != null) { d.setYRot(i * 45 + 90); decor.add(d); } }
        ARENAS.put(actor.getUUID(), decor); }
    /**
     * Builds a 25 by 25 cell around the block below the center: a polished blackstone floor 4
     * lower, pads at center level, and tinted glass walls from -3 to 10 along the border. Sea
     * lanterns replace floor blocks where x*x+z*z is a multiple of 17, such as (0,0) and (1,4).
     * Flag 2 sends each change to clients without neighbour updates.
     */
    static void buildArena(ServerLevel l, Vec3 at) { BlockPos c = BlockPos.containing(at).below();
        for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) { l.setBlock(c.offset(x,-4,z),
                Blocks.POLISHED_BLACKSTONE.defaultBlockState(), 2);
            // Pads repeat every 7 blocks as 5-wide squares with 2-block gaps. floorMod(x+2,7) is
            // below 5 for x from -9 to -5, -2 to 2 and 5 to 9, but not for 3 or 4. Pads alternate
            // crying obsidian where (x+z)%3 is zero, including negative sums.
            if (Math.abs(x) <= 2 && Math.abs(z) <= 2 || Math.floorMod(x + 2, 7) < 5 && Math.floorMod(z + 2, 7) < 5)
                l.setBlock(c.offset(x,0,z), ((x + z) % 3 == 0 ? Blocks.CRYING_OBSIDIAN : Blocks.PURPUR_BLOCK).defaultBlockState(), 2);
            if (Math.abs(x) == 12 || Math.abs(z) == 12) for (int y = -3; y <= 10; y++) l.setBlock(c.offset(x,y,z),
                    Blocks.TINTED_GLASS.defaultBlockState(), 2);
            if ((x*x+z*z) % 17 == 0) l.setBlock(c.offset(x,-4,z), Blocks.SEA_LANTERN.defaultBlockState(), 2); } }
    static void tick(MinecraftServer s) { long t = SecretsSorcerer.now(s);
        // Iterates a copy, because cancel and completion both remove entries from CHANNELS.
        for (Channel c : List.copyOf(CHANNELS.values())) { ServerPlayer p = c.owner; LivingEntity target = c.target;
            // Skips channels whose caster's level belongs to a different server than the one being
            // ticked.
            if (p.level().getServer() != s) continue;
            // Any of these cancels the channel: the captured context is no longer valid, the
            // caster's last-hurt timestamp has changed since capture, the skill is unusable, the
            // target is ineligible, the caster is looking at another target, or the target is more
            // than about 1.58 blocks (squared 2.5) from the anchor.
            if (!c.context.valid(p) || c.context.hurt() != p.getLastHurtByMobTimestamp()
                    || !SecretsSorcerer.usable(p, SecretsAbilities.EXILE) || !eligible(p, target)
                    || RevampSupport.looked(p, 24) != target || target.position().distanceToSqr(c.anchor) > 2.5) { cancel(p); continue; }
            // Doors orbit at radius 0.6 and height 1.2. The angle advances 0.12 radians per tick,
            // the doors sit 2 radians apart, and each door's yaw turns with its angle.
            int i = 0; for (Display.ItemDisplay d : c.doors) { double a = (t - c.began) * 0.12 + i++ * 2; d.setPos(target.position()
                    .add(Math.sin(a) * 0.6, 1.2, Math.cos(a) * 0.6)); d.setYRot((float) Math.toDegrees(-a)); }
            // Removing the channel before banish means contain no longer pins the target during
            // its transfer. Resolved feedback is sent even when banish returns false.
            if (t - c.began >= 30) { CHANNELS.remove(p.getUUID()); SecretVisuals.remove(c.doors);
                CastingFocus.clear(p); banish(p, target); SkillFeedback.resolved(p, SecretsAbilities.EXILE); } }
        // Walks every exile receipt. An entity that cannot be found is skipped, and its receipt
        // stays for a later tick.
        for (SecretSpacesData.Return r : List.copyOf(SecretSpacesData.get(s).returns.values())) {
            if (!r.kind.equals("exile")) continue; Entity e = SecretsSorcerer.find(s, r.actor); if (e == null) continue;
            // An exiled entity found outside the realm is evacuated and loses its receipt and
            // visuals.
            if (!e.level().dimension().equals(SecretsSorcerer.DIMENSION)) { SecretsSorcerer.evacuate(s, r);
                SecretsSorcerer.forget(e); cleanup(e.getUUID()); continue; }
            // Only living actors are sent back. Dead ones just lose their visuals, and dead
            // non-players their receipt too; players keep theirs for clone and recovery.
            if (t >= r.until || !e.isAlive()) { if (e.isAlive()) SecretsSorcerer.recover(e, true); else if (!(e instanceof ServerPlayer)) SecretsSorcerer.forget(e); cleanup(e.getUUID()); continue; }
            if (e instanceof LivingEntity victim) {
                // Every 60 ticks a rupture is placed at the victim's current position, set to
                // explode 20 ticks later, so each one finishes before the next is scheduled. For
                // example, a rupture placed at 120 explodes at 140.
                if (t % 60 == 0) RUPTURES.put(e.getUUID(), new Rupture((ServerLevel) e.level(), e.getUUID(),
                        e.position(), t + 20));
                Rupture warning = RUPTURES.get(e.getUUID());
                // While the rupture is pending, a ring of 12 particles at radius 1.8 marks the
                // spot on each tick.
                if (warning != null) { for (int k = 0; k < 12; k++) { double a = k * Math.PI / 6;
                    warning.level.sendParticles(ParticleTypes.END_ROD, warning.at.x + Math.cos(a) * 1.8,
                            warning.at.y + 0.15, warning.at.z + Math.sin(a) * 1.8, 1, 0, 0, 0, 0); }
                    if (t >= warning.explodes) { RUPTURES.remove(e.getUUID()); SecretVisuals.burst(warning.level, warning.at);
                        // Damage requires the victim to be within 1.8 blocks (squared 3.24) of the
                        // spot and of rank at least 4. It deals 3 at rank 4 and 6 above it, tagged
                        // as exile damage.
                        if (victim.position().distanceToSqr(warning.at) < 3.24 && RevampLaw.rank(victim) >= 4)
                            PowerDamage.tagged(SecretsAbilities.EXILE, () -> victim.hurtServer(warning.level,
                                    victim.damageSources().magic(), RevampLaw.rank(victim) == 4 ? 3.0f : 6.0f)); } }
                // Every 10 ticks a player sees the seconds left, rounded up: 21 ticks left gives
                // (21 + 19) / 20 = 2.
                if (e instanceof ServerPlayer p && t % 10 == 0) p.sendOverlayMessage(Component.translatable(
                        "lotm.secrets.timer", Math.max(0, (r.until - t + 19) / 20)));
            Vec3 center = SecretSpacesData.centerOf(r.slot);
            // A victim more than 5 below the center, or more than 12 from it horizontally, is
            // placed back at a safe spot in the arena, or recovered if none is found.
            if (e.getY() < center.y - 5 || Math.abs(e.getX() - center.x) > 12 || Math.abs(e.getZ() - center.z) > 12) {
                Vec3 landing = SecretsSorcerer.safeNear((ServerLevel) e.level(), e, center);
                if (landing != null) SecretsSorcerer.transfer(e, (ServerLevel) e.level(), landing);
                else SecretsSorcerer.recover(e, false); } } }
        // Drops interrupts whose end time has passed, so the map holds only pending ones.
        INTERRUPTS.entrySet().removeIf(entry -> entry.getValue() <= t); }
    /**
     * Drops the actor's pending rupture and discards its ring decor; it does nothing when neither
     * exists.
     */
    static void cleanup(UUID id) { RUPTURES.remove(id); List<Display.ItemDisplay> visual = ARENAS.remove(id);
        if (visual != null) SecretVisuals.remove(visual); }
    private SecretExile() {}
}
