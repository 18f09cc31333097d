/*
 * Lets a player study a nearby mob to record one trait (resistance, strength or speed) in a
 * per-player JSON ledger, then later spend that trait for a short effect. A skill runs in three
 * steps: prepare checks preconditions and stores a Plan, execute (same game tick) promotes it into
 * CASTS, and tick finishes it after 10 or 40 ticks unless the cast is interrupted. Each ledger
 * text is cached per player in BOOKS, and that cache is dropped after any storage error so the
 * next access rereads the file.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.server.FinitePowerArchive;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.storage.LevelResource;

public final class AnalystPowers {
    public static final String STUDY = "white_tower_6_imitacao_compreendida";
    public static final String ADVANCED = "white_tower_5_r2_assimilar_tratado";
    public static final String REPLAY = "white_tower_6_r2_reflexo_da_tese";
    private static final Gson GSON = new Gson();
    /**
     * Persisted analysis state: a trait is usable only while until is in the future and epoch
     * matches the player's current epoch.
     */
    private static final class Ledger {
        long revision;
        long until;
        long epoch;
        String trait = "";
    }
    private record Book(FinitePowerArchive archive, String expected) {}
    /**
     * Snapshot taken at prepare time; tick compares the live player against epoch, dimension and
     * hurt to detect interruption, and source is null for REPLAY.
     */
    private record Plan(String id, UUID source, String trait, long at, long epoch, String dimension, int hurt) {}

    /**
     * Weak keys let an entry vanish once its player object is no longer referenced; expected holds
     * the last text read or committed.
     */
    private static final Map<ServerPlayer, Book> BOOKS = new WeakHashMap<>();
    private static final Map<UUID, Plan> PREPARED = new HashMap<>();
    private static final Map<UUID, Plan> CASTS = new HashMap<>();

    public static boolean handles(String id) { return Set.of(STUDY, ADVANCED, REPLAY).contains(id); }
    private static long now(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
    private static String dimension(ServerPlayer p) { return p.level().dimension().identifier().toString(); }

    private static Book book(ServerPlayer p) throws IOException {
        Book value = BOOKS.get(p);
        if (value == null) {
            FinitePowerArchive a = new FinitePowerArchive(p.level().getServer().getWorldPath(LevelResource.ROOT).resolve("lotm/analysis/" + p.getUUID() + ".json"));
            value = new Book(a, a.read());
            BOOKS.put(p, value);
        }
        return value;
    }

    /**
     * Throws IOException for unparsable JSON or an unknown trait, so callers drop the cache and
     * report storage trouble.
     */
    private static Ledger read(ServerPlayer p) throws IOException {
        Book b = book(p);
        Ledger s;
        try {
            s = b.expected().isEmpty() ? new Ledger() : GSON.fromJson(b.expected(), Ledger.class);
            if (s == null || s.trait == null || !Set.of("", "resistance", "strength", "speed").contains(s.trait)) throw new IllegalArgumentException();
        } catch (RuntimeException invalid) { throw new IOException("analysis_invalid", invalid); }
        // Expired or foreign ledgers read as empty: with now 5000, until 5000 clears the trait,
        // until 7401 (beyond the 2400-tick window) clears it, and until 6000 keeps it.
        if (s.until <= now(p) || s.until > now(p) + 2400L || s.epoch != PlayerService.state(p).epoch()) s.trait = "";
        return s;
    }

    /**
     * revision grows on each save, so every committed text differs from the one passed as
     * expected; the cache is updated only after commit returns.
     */
    private static void store(ServerPlayer p, Ledger s) throws IOException {
        Book b = book(p); s.revision++; String next = GSON.toJson(s); b.archive().commit(b.expected(), next); BOOKS.put(p, new Book(b.archive(), next));
    }

    private static Holder<MobEffect> effect(String t) { return switch (t) { case "resistance" -> MobEffects.RESISTANCE; case "strength" -> MobEffects.STRENGTH; default -> MobEffects.SPEED; }; }

    /**
     * Armor is checked first: armor 4 gives resistance even with high attack; armor 2 with attack
     * damage 5 gives strength; a mob without the attack attribute gives speed.
     */
    private static String trait(LivingEntity e) {
        return e.getArmorValue() >= 4 ? "resistance" : e.getAttribute(Attributes.ATTACK_DAMAGE) != null && e.getAttributeValue(Attributes.ATTACK_DAMAGE) >= 4.0 ? "strength" : "speed";
    }

    /**
     * 256 is 16 blocks squared, matching the 16-block look range used in prepare; bosses and
     * entities carrying any of the four tags never qualify.
     */
    private static boolean source(ServerPlayer player, LivingEntity entity) {
        return entity instanceof Mob && !SkillTargets.boss(entity) && entity.isAlive() && entity.level() == player.level()
                && player.distanceToSqr(entity) <= 256.0 && player.hasLineOfSight(entity)
                && ExpansionPowers.lineAllowed(player, player.getEyePosition(), entity.getEyePosition())
                && Collections.disjoint(entity.entityTags(), Set.of("lotm_owned", "lotm_summoned", "lotm_training", "lotm_service_npc"));
    }

    /**
     * 160 ticks equals the duration REPLAY grants, so replay is refused while an equal or longer
     * effect is still running.
     */
    private static boolean protectedBy(ServerPlayer player, String trait) {
        var current = player.getEffect(effect(trait));
        return current != null && current.getDuration() >= 160;
    }

    /**
     * Returns null on success or a translation key explaining the refusal; any earlier prepared
     * plan is discarded first.
     */
    public static String prepare(ServerPlayer p, String id) {
        PREPARED.remove(p.getUUID());
        if (!ExpansionPowers.canAct(p) || !ExpansionPowers.acquired(p, id) || ExpansionPowers.isChanneling(p.getUUID())) return "lotm.p08.busy";
        try {
            Ledger s = read(p);
            UUID source = null; String trait = s.trait;
            if (id.equals(REPLAY)) {
                if (trait.isEmpty()) return "lotm.p08.analysis_empty";
                if (protectedBy(p, trait)) return "lotm.scribe.protected";
            } else {
                LivingEntity target = ExpansionPowers.looked(p, 16.0, false);
                if (!source(p, target)) return "lotm.scribe.aim_source";
                source = target.getUUID(); trait = trait(target);
            }
            PREPARED.put(p.getUUID(), new Plan(id, source, trait, now(p), PlayerService.state(p).epoch(), dimension(p), p.getLastHurtByMobTimestamp()));
            return null;
        } catch (IOException invalid) { BOOKS.remove(p); return "lotm.p08.storage"; }
    }

    public static void execute(ServerPlayer p, String id) {
        Plan plan = PREPARED.remove(p.getUUID());
        // A plan is honoured only when execute runs in the same game tick as prepare and for the
        // same skill id.
        if (plan == null || !plan.id().equals(id) || plan.at() != now(p)) return;
        CASTS.put(p.getUUID(), plan); SkillFeedback.begin(p, id, id.equals(REPLAY) ? 10 : 40);
    }

    public static boolean busy(UUID id) { return CASTS.containsKey(id); }

    /**
     * Any change in epoch, dimension or last-hurt timestamp since prepare cancels the cast, as
     * does a studied mob that moved out of reach or whose trait changed.
     */
    public static void tick(ServerPlayer p) {
        Plan plan = CASTS.get(p.getUUID()); if (plan == null) return;
        if (!ExpansionPowers.canAct(p) || !ExpansionPowers.acquired(p, plan.id()) || plan.epoch() != PlayerService.state(p).epoch()
                || !plan.dimension().equals(dimension(p)) || plan.hurt() != p.getLastHurtByMobTimestamp()) { cancel(p); return; }
        LivingEntity target = plan.source() == null ? null : ExpansionPowers.entity(p, plan.source());
        if (plan.source() != null && (!source(p, target) || !trait(target).equals(plan.trait()))) { cancel(p); return; }
        // REPLAY completes after 10 ticks, studies after 40, matching the durations given to
        // SkillFeedback.begin.
        if (now(p) - plan.at() < (plan.id().equals(REPLAY) ? 10 : 40)) return;
        // Removed before the ledger work so a storage failure or refusal below still ends the
        // cast.
        CASTS.remove(p.getUUID());
        try {
            Ledger s = read(p);
            if (plan.id().equals(REPLAY)) {
                // The ledger is reread because it may have changed during the wait; a mismatch or
                // new protection ends silently with no success feedback.
                if (!s.trait.equals(plan.trait()) || s.trait.isEmpty() || protectedBy(p, s.trait)) return;
                // The trait is cleared and saved before the effect is applied, so a failed save
                // never grants the effect.
                String t = s.trait; s.trait = ""; store(p, s); p.addEffect(new MobEffectInstance(effect(t), 160, 0));
            } else {
                // A study overwrites any earlier trait and restarts the 2400-tick window from
                // completion time.
                s.trait = plan.trait(); s.epoch = plan.epoch(); s.until = now(p) + 2400L; store(p, s); p.sendSystemMessage(Component.translatable("lotm.p08.analysis_ready", Component.translatable("effect.minecraft." + s.trait)));
            }
            SkillFeedback.success(p, plan.id(), p.position());
        } catch (IOException invalid) { BOOKS.remove(p); p.sendSystemMessage(Component.translatable("lotm.p08.storage")); }
    }

    public static void clear(UUID id) { PREPARED.remove(id); CASTS.remove(id); }
    /**
     * Interruption feedback reports the id of the skill that was cast.
     */
    public static void cancel(ServerPlayer p) { Plan plan = CASTS.remove(p.getUUID()); if (plan != null) SkillFeedback.cancel(p, plan.id(), "lotm.p08.interrupted"); PREPARED.remove(p.getUUID()); }
    /**
     * Wipes the stored trait on death, then always drops the cache so the next access reloads from
     * disk.
     */
    public static void death(ServerPlayer p) { clear(p.getUUID()); try { Ledger s = read(p); s.trait = ""; store(p, s); } catch (IOException invalid) { BOOKS.remove(p); p.sendSystemMessage(Component.translatable("lotm.p08.storage")); } BOOKS.remove(p); }
    private AnalystPowers() {}
}
