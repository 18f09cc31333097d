/*
 * Runs a player's night powers on the server: casting claims a Domain centred on the ground near
 * the player, and each player tick charges upkeep, weakens enemies' follow range, clears mob
 * targets, and rolls mishaps for marked targets. Domains, pending menus and the last input tick
 * are held in weak maps keyed by player. Menus go to the client with a random nonce, and a menu
 * command runs only if it sends that nonce back. Event handlers hide targets, bend projectiles,
 * soften or breach sun-pathway damage inside a domain, and clear all per-player state on logout,
 * dimension change, death or server stop.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class NightwatcherArts {
    /**
     * One active domain. began and until are tick times from RevampSupport.now, and mode (0, 1 or
     * 2) selects the behaviour used by sleepBonus, sanctuary and mark.
     */
    static final class Domain {
        final RevampRuntime.Context context; final Vec3 center; final long began, until;
        int mode; long upkeep;
        /**
         * Maps each enemy inside the domain to how long it has stayed there, raised by 5 on each
         * five-tick scan, so the value roughly counts ticks.
         */
        final Map<LivingEntity, Integer> exposure = new IdentityHashMap<>();
        final List<Display.ItemDisplay> sky = new ArrayList<>();
        /**
         * Maps each marked target to the tick its mark expires; mark allows at most three keys.
         */
        final Map<LivingEntity, Long> misfortune = new IdentityHashMap<>();
        final Map<LivingEntity, Display.ItemDisplay> marks = new IdentityHashMap<>();
        /**
         * Maps each breached block to the tick it expires; contains rejects points within 4 blocks
         * of a live breach.
         */
        final Map<BlockPos, Long> breaches = new HashMap<>();
        /**
         * Upkeep is first due 20 ticks after the start. The radius grows 0.7 per tick, so it is
         * 7.0 blocks 10 ticks in and reaches its 20-block cap after about 29 ticks.
         */
        Domain(ServerPlayer p, Vec3 at) { context = RevampRuntime.Context.capture(p); center = at; began = RevampSupport.now(p); until = began + NightwatcherConfig.domainTicks(); upkeep = began + 20L; }
        // The domain spreads outward from its center until it reaches 20 blocks.
        double radius(long t) { return Math.min(20.0, Math.max(0.0, (t - began) * 0.7)); }
    }
    /**
     * A pending menu. The nonce must be echoed by the command, until is 600 ticks after opening,
     * and target is the looked-at entity, or the player when nothing is looked at.
     */
    private record Menu(String nonce, String kind, RevampRuntime.Context context, long until, UUID target) {}
    /**
     * Weak keys stop these maps from holding departed players, but clear and stop still remove
     * entries explicitly so that visuals and modifiers are undone.
     */
    static final Map<ServerPlayer, Domain> DOMAINS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Menu> MENUS = new WeakHashMap<>();
    /**
     * Holds the last tick in which a rate-limited command from this player was accepted.
     */
    private static final Map<ServerPlayer, Long> INPUT = new WeakHashMap<>();
    /**
     * Modifier ids: FORCE is the attack bonus applied in darkness, and PERCEPTION is the
     * follow-range cut applied inside a domain.
     */
    static final net.minecraft.resources.Identifier FORCE = net.minecraft.resources.Identifier.fromNamespaceAndPath("lotm", "nightwatcher_dark_strength");
    static final net.minecraft.resources.Identifier PERCEPTION = net.minecraft.resources.Identifier.fromNamespaceAndPath("lotm", "night_domain_perception");

    /**
     * Adds the network listener on the mod bus and the static handlers of three classes on the
     * game bus, then loads the config.
     */
    public static void register(IEventBus bus) { bus.addListener(NightwatcherNetwork::register); NeoForge.EVENT_BUS.register(NightwatcherArts.class); NeoForge.EVENT_BUS.register(NightBindings.class); NeoForge.EVENT_BUS.register(NightWolf.class); NightwatcherConfig.load(); }
    static void say(ServerPlayer p, String key, Object... args) { p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("lotm.nightwatcher." + key, args)); }
    /**
     * Every gate must pass, including a spell-silence time in persistent data that must not lie in
     * the future.
     */
    static boolean permitted(ServerPlayer p, String id) {
        return RevampSupport.usable(p) && NightwatcherAbilities.acquired(PlayerService.state(p)) && !RevampLaw.blocks(p, id) && !RevampTransfers.blocked(p, id)
                && !p.isSleeping() && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p);
    }
    /**
     * Range is compared squared. Tagged service, owned, summoned or training entities and tame
     * animals are excluded. Beyond that, the entity must be an Enemy, a non-creative player the
     * owner may harm with PvP on, or a mob that targets the owner or is ranked.
     */
    static boolean enemy(ServerPlayer p, LivingEntity e, double range) {
        return e != null && e != p && e.isAlive() && !e.isRemoved() && e.level() == p.level() && !e.isInvulnerable() && !e.isSpectator()
                && p.distanceToSqr(e) <= range * range && p.level().isPositionEntityTicking(e.blockPosition()) && WorldService.mayUse(p, e.blockPosition())
                && !RevampSupport.friendly(p, e) && Collections.disjoint(e.entityTags(), Set.of("lotm_service_npc", "lotm_owned", "lotm_summoned", "lotm_training"))
                && !(e instanceof TamableAnimal t && t.isTame()) && (e instanceof Enemy
                || e instanceof ServerPlayer q && !q.isCreative() && p.canHarmPlayer(q) && p.level().getGameRules().get(GameRules.PVP)
                || e instanceof Mob m && (m.getTarget() == p || BeyonderActors.ranked(m)));
    }
    /**
     * The 400.0 limit is 20 blocks squared, and the player counts as their own ally.
     */
    static boolean ally(ServerPlayer p, LivingEntity e) { return e != null && e.isAlive() && e.level() == p.level() && (e == p || p.isAlliedTo(e) || e instanceof TamableAnimal t && t.isOwnedBy(p)) && p.distanceToSqr(e) <= 400.0 && WorldService.mayUse(p, e.blockPosition()); }
    static int rank(LivingEntity e) { return PsychologicalSuggestions.rank(e); }
    /**
     * Example: rank 4, 60% acting and 500 spirituality give 6*16 + 6 + 5 = 107; the spirituality
     * term is capped at 12.
     */
    static int authority(ServerPlayer p) { return (10 - rank(p)) * 16 + PlayerService.state(p).actingPercent() / 10 + (int) Math.min(12.0, PlayerService.state(p).spirituality() / 100.0); }
    /**
     * Example: a rank 6 non-boss mob gives 4*14 = 56. Bosses add 160 and players add a tenth of
     * their sanity.
     */
    static int resistance(LivingEntity e) { return (10 - rank(e)) * 14 + (SkillTargets.boss(e) ? 160 : 0) + (e instanceof ServerPlayer q ? (int) (OccultService.state(q).sanity / 10.0) : 0); }

    /**
     * The cooldown is checked before charging, so no cost is taken while the ability is cooling.
     */
    static boolean pay(ServerPlayer p, String id, double cost) {
        if (PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p)) > 0) { say(p, "cooldown"); return false; }
        return ArcaneGeometry.charge(p, id, cost);
    }
    /**
     * The whole cost must be available before anything is spent.
     */
    static boolean maintain(ServerPlayer p, double cost) { return PlayerService.state(p).spirituality() >= cost && RevampSupport.spend(p, cost); }
    /**
     * The cooldown is extended and saved only when the id is among the player's available
     * abilities.
     */
    static void cooldown(ServerPlayer p, String id, int ticks) { var c = PlayerService.state(p); if (c.availableAbilityIds().contains(id)) { c.extendCooldown(id, RevampSupport.now(p) + ticks); PlayerService.save(p, c); } }
    public static boolean busy(ServerPlayer p) { return NightWolf.preparing(p); }
    public static boolean active(ServerPlayer p) { return DOMAINS.containsKey(p) || NightBindings.active(p) || NightWolf.active(p) || busy(p); }

    /**
     * The wolf ability skips every gate here. Recasting the domain while one exists opens its menu
     * when sneaking and otherwise ends it. A failed gate still returns true, so the id counts as
     * handled.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!NightwatcherAbilities.ids().contains(id)) return false;
        if (id.equals("darkness_4_incomplete_wolf")) { NightWolf.cast(p); return true; }
        if (id.equals("darkness_4_night_domain") && DOMAINS.containsKey(p)) { if (p.isShiftKeyDown()) open(p, "domain"); else endDomain(p); return true; }
        if (!permitted(p, id) || PlayerService.channeling(p)) { say(p, "unavailable"); return true; }
        if (id.equals("darkness_4_night_manifestations")) { if (p.isShiftKeyDown()) open(p, "bindings"); else NightBindings.cast(p); return true; }
        // The centre sits on top of the floor block found by ArcaneGeometry.floor, or at the
        // player's feet when that returns null.
        var floor = ArcaneGeometry.floor(p, 20); Vec3 center = floor == null ? p.position() : Vec3.atBottomCenterOf(floor.above());
        // Payment comes last, so a failed chunk or permission check costs nothing.
        if (!p.level().hasChunkAt(BlockPos.containing(center)) || !WorldService.mayUse(p, BlockPos.containing(center)) || !pay(p, id, NightwatcherConfig.domainCost())) return true;
        Domain d = new Domain(p, center); DOMAINS.put(p, d);
        // Sixteen curtain visuals are turned in 22.5-degree steps to close a full circle; tick
        // moves them outward as the radius grows.
        for (int i = 0; i < 16; i++) { double a = i * Math.PI / 8.0; var v = NightwatcherVisuals.create(p, "curtain", center.add(0.0, 3.0, 0.0), 1.0F); if (v != null) { v.setYRot((float) (-i * 22.5)); d.sky.add(v); } }
        say(p, "domain_on"); syncWorld(p); return true;
    }
    public static boolean secondary(ServerPlayer p, String id) {
        if (!NightwatcherAbilities.ids().contains(id)) return false;
        if (id.equals("darkness_4_incomplete_wolf")) NightWolf.howl(p); else open(p, id.equals("darkness_4_night_domain") ? "domain" : "bindings");
        return true;
    }
    static String nonce(ServerPlayer p) { var menu = MENUS.get(p); return menu == null ? "" : menu.nonce; }
    /**
     * The permission check uses the ability that matches the menu kind. A fresh nonce replaces any
     * earlier menu, so commands from an older menu no longer match.
     */
    static void open(ServerPlayer p, String kind) {
        if (!permitted(p, kind.equals("domain") ? "darkness_4_night_domain" : "darkness_4_night_manifestations")) return;
        var target = RevampSupport.looked(p, 20.0);
        var menu = new Menu(UUID.randomUUID().toString(), kind, RevampRuntime.Context.capture(p), RevampSupport.now(p) + 600L, target == null ? p.getUUID() : target.getUUID());
        MENUS.put(p, menu); var payload = new JsonObject(); payload.addProperty("open", true); payload.addProperty("nonce", menu.nonce);
        payload.addProperty("kind", kind); payload.addProperty("mode", DOMAINS.containsKey(p) ? DOMAINS.get(p).mode : 0);
        NightBindings.snapshot(p, payload); SoulHosting.snapshot(p, payload); payload.addProperty("capacity", spiritCapacity(p));
        NightwatcherNetwork.send(p, payload.toString());
    }
    public static void command(ServerPlayer p, NightwatcherNetwork.Command c) {
        // Dream selection may claim the command first. Hold and release come next and skip the
        // one-per-tick limit.
        if (NightDreamSelection.command(p, c)) return;
        if (c.action().equals("hold")) { NightWolf.hold(p); return; }
        if (c.action().equals("release")) { NightWolf.release(p); return; }
        // Accept at most one command per tick.
        if (INPUT.getOrDefault(p, -1L) == RevampSupport.now(p)) return; INPUT.put(p, RevampSupport.now(p));
        // These actions act at once and need no open menu.
        switch (c.action()) {
            case "claw" -> { NightWolf.claw(p); return; } case "howl" -> { NightWolf.howl(p); return; }
            case "leap" -> { NightWolf.leap(p); return; } case "mark" -> { mark(p); return; }
            case "manifest_cast" -> { if (permitted(p, "darkness_4_night_manifestations")) NightBindings.cast(p); return; }
            case "inspect" -> { NightBindings.inspect(p); return; } default -> {}
        }
        // A menu action needs a matching, unexpired nonce, a valid captured context and
        // permission. The menu is removed before acting, so each nonce works once.
        var menu=MENUS.get(p);if(menu==null||!menu.nonce.equals(c.nonce())||menu.until<RevampSupport.now(p)||!menu.context.valid(p)||!permitted(p,menu.kind.equals("domain")?"darkness_4_night_domain":"darkness_4_night_manifestations"))return;MENUS.remove(p);
        // Only "0", "1" or "2" are accepted, so parseInt cannot throw. Arrow cases do not fall
        // through.
        switch(c.action()){case"mode"->{var d=DOMAINS.get(p);if(d!=null&&Set.of("0","1","2").contains(c.argument())){d.mode=Integer.parseInt(c.argument());say(p,"mode."+d.mode);}}case"end"->endDomain(p);
            // For appearance and connections, the target saved when the menu opened must still be
            // present and still an ally.
            case"hair"->NightBindings.mode(p,0);case"veil"->NightBindings.mode(p,1);case"appearance","connections"->{if(p.level().getEntity(menu.target)instanceof LivingEntity l&&ally(p,l))NightBindings.veil(p,l,c.action().equals("connections"));}
            case"remove"->NightBindings.remove(p,c.argument());case"spirit"->SoulHosting.manifestSelected(p,c.argument());default->{}}
    }
    /**
     * Example: 1000 max spirituality and 60% acting give 8 + 5 + 3 = 16, clamped to 8..32. Without
     * the ability, capacity is 3.
     */
    public static int spiritCapacity(ServerPlayer p) { var c = PlayerService.state(p); return NightwatcherAbilities.acquired(c) ? Math.clamp(8 + (int) (c.maxSpirituality() / 200.0) + c.actingPercent() / 20, 8, 32) : 3; }
    /**
     * The domain is a cylinder: within 12 blocks vertically of the centre and within the current
     * radius horizontally. It must be unexpired with a valid context, the point's chunk must be
     * loaded and usable, and the point must be at least 4 blocks (16 squared) from any unexpired
     * breach.
     */
    public static boolean contains(ServerPlayer owner, Vec3 at) { var d = DOMAINS.get(owner); if (d == null || !d.context.valid(owner) || RevampSupport.now(owner) >= d.until || Math.abs(at.y - d.center.y) > 12.0 || at.multiply(1.0, 0.0, 1.0).distanceToSqr(d.center.multiply(1.0, 0.0, 1.0)) > Math.pow(d.radius(RevampSupport.now(owner)), 2)) return false; if(!owner.level().hasChunkAt(BlockPos.containing(at))||!WorldService.mayUse(owner,BlockPos.containing(at)))return false; return d.breaches.entrySet().stream().noneMatch(e -> e.getValue() > RevampSupport.now(owner) && Vec3.atCenterOf(e.getKey()).distanceToSqr(at) < 16.0); }
    /**
     * A raw brightness of 7 or less counts as dark even outside a domain.
     */
    public static boolean dark(ServerPlayer p) { return contains(p, p.position()) || p.level().getMaxLocalRawBrightness(p.blockPosition()) <= 7; }
    public static boolean sanctuary(ServerPlayer p, LivingEntity e) { var d = DOMAINS.get(p); return d != null && d.mode == 1 && e.level() == p.level() && contains(p, e.position()); }
    /**
     * Example: an exposure of 150 gives a bonus of 15. Only mode 0 gives a bonus, capped at 30.
     */
    public static int sleepBonus(ServerPlayer p, LivingEntity e) { var d = DOMAINS.get(p); return d != null && d.mode == 0 ? Math.min(30, d.exposure.getOrDefault(e, 0) / 10) : 0; }
    static boolean senses(LivingEntity e) { return SkillTargets.boss(e) || rank(e) <= 5 || e.getType() == net.minecraft.world.entity.EntityTypes.WARDEN; }
    /**
     * Any domain that holds m as the owner's enemy within 48 blocks hides targets farther than 6
     * blocks, or 16 for entities that sense. If no domain hides the target, NightBindings decides.
     */
    static boolean obscures(Mob m, LivingEntity target) { if (target == null) return false; for (var pair : DOMAINS.entrySet()) { var p = pair.getKey(); if (p.level() == m.level() && enemy(p, m, 48.0) && contains(p, m.position())) { double distance = senses(m) ? 16.0 : 6.0; if (m.distanceToSqr(target) > distance * distance) return true; } } return NightBindings.obscures(m, target); }
    /**
     * Works only in mode 2. A fourth new target is refused, but marking an already marked target
     * renews its 240-tick timer. Each mark costs 15 spirituality, and the visual is created once
     * per target. Fortune-pathway or wolf-active players are warned.
     */
    static void mark(ServerPlayer p) { var d = DOMAINS.get(p); var e = RevampSupport.looked(p, 32.0); if (d == null || d.mode != 2 || !permitted(p, "darkness_4_night_domain") || !enemy(p, e, 32.0) || !contains(p, e.position()) || d.misfortune.size() >= 3 && !d.misfortune.containsKey(e) || !RevampSupport.spend(p, 15)) return; d.misfortune.put(e, RevampSupport.now(p) + 240L); d.marks.computeIfAbsent(e, target -> NightwatcherVisuals.create(p, "mark", target.position().add(0.0, 0.04, 0.0), 1.0F)); say(p, "marked", e.getDisplayName()); if (e instanceof ServerPlayer q && (fortune(q) || NightWolf.active(q))) say(q, "fortune_warning"); }
    private static boolean fortune(ServerPlayer p) { Catalog.Sequence s = PlayerService.state(p).currentSequence(); return s != null && s.pathwayId().equals("wheel_of_fortune"); }
    // Decides whether a marked target suffers a mishap; each target gets at most one roll every 40 ticks.
    static boolean opportunity(ServerPlayer p, LivingEntity e, String kind) {
        var d = DOMAINS.get(p); if (d == null || d.misfortune.getOrDefault(e, 0L) <= RevampSupport.now(p) || !contains(p, e.position()) || !enemy(p, e, 48.0)) return false;
        // This per-entity gate lives in the target's persistent data, so it is shared by every
        // domain and every kind of roll.
        long ready = e.getPersistentData().getLongOr("lotm_night_fate_ready", 0L); if (ready > RevampSupport.now(p)) return false; e.getPersistentData().putLong("lotm_night_fate_ready", RevampSupport.now(p) + 40L);
        // Fortune-pathway or wolf-active players lower the contest by 25 plus up to 20 more from
        // their spirituality.
        int contest = authority(p) - resistance(e); if (e instanceof ServerPlayer q && (fortune(q) || NightWolf.active(q))) { contest -= 25 + (int) Math.min(20.0, PlayerService.state(q).spirituality() / 100.0); FortuneInsight.coincidence(q); }
        if (contest < -20) return false; int attempt = e.getPersistentData().getIntOr("lotm_night_fate_attempt", 0) + 1; e.getPersistentData().putInt("lotm_night_fate_attempt", attempt);
        // The counter rises on every attempt, so for one kind the value mod 4 steps through
        // residues. Above a contest of 30, three of the four residues succeed; otherwise only one
        // does.
        return Math.floorMod(e.getUUID().hashCode() + attempt + kind.hashCode(), 4) < (contest > 30 ? 3 : 1); }
    /**
     * The old modifier is removed first so that a reapply never stacks. The total multiplier cuts
     * follow range by 70%, or by 25% for entities that sense.
     */
    private static void perception(LivingEntity e, boolean on) { var a = e.getAttribute(Attributes.FOLLOW_RANGE); if (a == null) return; a.removeModifier(PERCEPTION); if (on) a.addTransientModifier(new AttributeModifier(PERCEPTION, senses(e) ? -0.25 : -0.7, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)); }
    /**
     * The 18% attack bonus is added only when it is missing and removed when its conditions fail.
     */
    private static void presence(ServerPlayer p) { var a = p.getAttribute(Attributes.ATTACK_DAMAGE); if (a == null) return; boolean on = NightwatcherAbilities.acquired(PlayerService.state(p)) && RevampSupport.usable(p) && dark(p); if (!on) a.removeModifier(FORCE); else if (!a.hasModifier(FORCE)) a.addTransientModifier(new AttributeModifier(FORCE, 0.18, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)); }
    public static void tick(ServerPlayer p) {
        // Presence and the bindings and wolf ticks run for every player, even one without a
        // domain.
        presence(p); NightBindings.tick(p); NightWolf.tick(p); var d = DOMAINS.get(p); if (d == null) return;
        // The 4096.0 limit is 64 blocks squared; straying farther, or leaving the centre unticked,
        // ends the domain.
        if (!d.context.valid(p) || !permitted(p, "darkness_4_night_domain") || RevampSupport.now(p) >= d.until || p.distanceToSqr(d.center) > 4096.0 || !p.level().isPositionEntityTicking(BlockPos.containing(d.center))) { endDomain(p); return; }
        // Upkeep is charged once per 20 ticks, and a failed charge ends the domain.
        if (RevampSupport.now(p) >= d.upkeep) { d.upkeep = RevampSupport.now(p) + 20L; if (!maintain(p, NightwatcherConfig.domainUpkeep())) { endDomain(p); return; } }
        d.breaches.values().removeIf(t -> t <= RevampSupport.now(p));
        // A mark is dropped on expiry, or when its target stops being an enemy within 64 blocks or
        // leaves the domain.
        d.misfortune.entrySet().removeIf(entry -> entry.getValue() <= RevampSupport.now(p) || !enemy(p, entry.getKey(), 64.0) || !contains(p, entry.getKey().position()));
        // Iterates over a copy so visuals can be removed while marks stay in step with misfortune.
        for (var e : List.copyOf(d.marks.keySet())) if (!d.misfortune.containsKey(e)) NightwatcherVisuals.remove(d.marks.remove(e)); else NightwatcherVisuals.update(d.marks.get(e), "mark", e.position().add(0.0, 0.04, 0.0), RevampSupport.now(p) * 0.15F, 0.0F);
        if (RevampSupport.now(p) % 5L == 0L) {
            // The box matches the domain's 20-block maximum radius and 12-block height, and at
            // most 64 entities are handled per scan.
            var inside = p.level().getEntitiesOfClass(LivingEntity.class, new AABB(d.center, d.center).inflate(20.0, 12.0, 20.0), e -> enemy(p, e, 64.0) && contains(p, e.position())).stream().limit(64L).toList();
            // Entities that left the domain get their follow range back and their exposure reset.
            for (var e : List.copyOf(d.exposure.keySet())) if (!inside.contains(e)) { perception(e, false); d.exposure.remove(e); }
            // A mob's target is cleared once exposure reaches 20, which is four scans.
            for (var e : inside) { int age = d.exposure.merge(e, 5, Integer::sum); perception(e, true); if (e instanceof Mob m && m.getTarget() != null && obscures(m, m.getTarget()) && age >= 20) { m.setTarget(null); m.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET); }
                // Example: exposure rises by 5, so the first hit lands at 120 (100 is not a
                // multiple of 40), then at 160, 200 and so on. Each hit is at most 0.5 and never
                // takes health below 1.
                if (d.mode == 0 && age >= 100 && age % 40 == 0 && authority(p) > resistance(e) && e.getHealth() > 1.0F) PowerDamage.tagged("darkness_4_night_domain", () -> e.hurtServer(p.level(), p.damageSources().indirectMagic(p, p), Math.min(0.5F, e.getHealth() - 1.0F)));
                if (e instanceof Mob caster && e.getPersistentData().contains("lotm_wild_power_cast") && opportunity(p, e, "focus")) WildBeyonderPowers.interrupted(caster);
                // A successful roll keeps 35% of a moving grounded entity's horizontal speed and
                // disrupts it.
                if (e.onGround() && e.getDeltaMovement().horizontalDistanceSqr() > 0.02 && opportunity(p, e, "step")) { e.setDeltaMovement(e.getDeltaMovement().multiply(0.35, 1, 0.35)); e.syncVelocity = true; NightmareArts.disrupt(p, e, 4); } }
        }
        // Curtain i stands at angle i*pi/8 on the current radius, 3 blocks up, and moves only into
        // loaded, usable positions. Its height scale grows over the first 30 ticks.
        for (int i = 0; i < d.sky.size(); i++) { double a = i * Math.PI / 8.0; var v = d.sky.get(i); Vec3 at = d.center.add(Math.cos(a) * d.radius(RevampSupport.now(p)), 3.0, Math.sin(a) * d.radius(RevampSupport.now(p))); if(p.level().hasChunkAt(BlockPos.containing(at))&&WorldService.mayUse(p,BlockPos.containing(at)))v.setPos(at); NightwatcherVisuals.scale(v, 2.7F, 2.0F * Math.min(1F,(RevampSupport.now(p)-d.began)/30F), 1F); }
        // Particles and a client sync happen every 10 ticks.
        if (RevampSupport.now(p) % 10L == 0L) { ambient(p, d); syncWorld(p); }
    }
    /**
     * Three points 2.094 rad apart circle the centre. Their radius cycles from 4 to 16, capped at
     * 80% of the domain radius, and the first point adds an end-rod particle every 20 ticks.
     */
    private static void ambient(ServerPlayer p, Domain d) { for (int i = 0; i < 3; i++) { double angle = RevampSupport.now(p) * 0.13 + i * 2.094; double radius = Math.min(d.radius(RevampSupport.now(p)) * 0.8, 4 + Math.floorMod(RevampSupport.now(p) / 10L + i * 5, 13)); Vec3 at = d.center.add(Math.cos(angle) * radius, 0.18, Math.sin(angle) * radius); if (contains(p, at)) { p.level().sendParticles(new DustParticleOptions(0x192947, 2.4F), at.x, at.y, at.z, 1, 0.3, 0.08, 0.3, 0.0); if (i == 0 && RevampSupport.now(p) % 20L == 0L) p.level().sendParticles(ParticleTypes.END_ROD, at.x, at.y + 3.2, at.z, 1, 0.0, 0.0, 0.0, 0.002); } } }
    /**
     * The domain leaves the map first, so the final sync reports no domain. Follow range is
     * restored, every visual is removed, and a 1200-tick cooldown starts.
     */
    static void endDomain(ServerPlayer p) { var d = DOMAINS.remove(p); if (d == null) return; d.exposure.keySet().forEach(e -> perception(e, false)); d.sky.forEach(NightwatcherVisuals::remove); d.marks.values().forEach(NightwatcherVisuals::remove); cooldown(p, "darkness_4_night_domain", 1200); syncWorld(p); }
    static void syncWorld(ServerPlayer p) {
        var o = new JsonObject(); o.addProperty("world", true); o.addProperty("owner", p.getUUID().toString()); var d = DOMAINS.get(p); o.addProperty("domain", d != null);
        if (d != null) { o.addProperty("x", d.center.x); o.addProperty("y", d.center.y); o.addProperty("z", d.center.z); o.addProperty("radius", d.radius(RevampSupport.now(p))); o.addProperty("mode", d.mode); var breaches = new JsonArray(); for (var at : d.breaches.keySet()) { var b = new JsonArray(); b.add(at.getX()); b.add(at.getY()); b.add(at.getZ()); breaches.add(b); } o.add("breaches", breaches); }
        // Goes to the owner and to players within 160 blocks (25,600 squared) in the same level.
        for (var q : p.level().players()) if (q == p || q.distanceToSqr(p) < 25_600.0) NightwatcherNetwork.send(q, o.toString()); }
    /**
     * Applies only while the target channels. The first other owner whose focus roll succeeds
     * disrupts the target, and the rest are skipped.
     */
    public static void castingOpportunity(ServerPlayer target) { if (!PlayerService.channeling(target)) return; for (var p : List.copyOf(DOMAINS.keySet())) if (p != target && p.level() == target.level() && opportunity(p, target, "focus")) { NightmareArts.disrupt(p, target, 6); return; } }
    public static void cancel(ServerPlayer p) { NightWolf.cancelPreparation(p); NightBindings.cancelPlacement(p); }
    public static void clear(ServerPlayer p) { var a = p.getAttribute(Attributes.ATTACK_DAMAGE); if (a != null) a.removeModifier(FORCE); NightDreamSelection.clear(p); endDomain(p); NightBindings.clear(p); NightWolf.clear(p); MENUS.remove(p); INPUT.remove(p); }
    @SubscribeEvent public static void target(LivingChangeTargetEvent e) { if (e.getEntity() instanceof Mob m && obscures(m, e.getNewAboutToBeSetTarget())) e.setNewAboutToBeSetTarget(null); }
    /**
     * Only the first owner in the same level whose shot roll on the shooter succeeds acts. That
     * owner turns the projectile 0.12 rad and drops it 0.08, provided it is moving.
     */
    @SubscribeEvent public static void projectile(EntityJoinLevelEvent e) { if (e.getLevel().isClientSide() || !(e.getEntity() instanceof Projectile shot) || !(shot.getOwner() instanceof LivingEntity owner)) return; for (var p : List.copyOf(DOMAINS.keySet())) { if (p.level() != e.getLevel() || !opportunity(p, owner, "shot")) continue; var v = shot.getDeltaMovement(); if (v.lengthSqr() > 0.001) { shot.setDeltaMovement(v.yRot(0.12F).add(0.0, -0.08, 0.0)); shot.syncVelocity = true; shot.getPersistentData().putBoolean("lotm_night_deflected", true); } return; } }
    /**
     * Runs at low priority on damage from sun_ or revamp_sol_ abilities caused by a player, and
     * only the first domain holding the victim is checked. If the owner's authority is not lower
     * and 2 spirituality can be spent, damage drops 15%, or 30% above a margin of 10. Otherwise an
     * 80-tick breach opens at the victim's block.
     */
    @SubscribeEvent(priority = EventPriority.LOW) public static void light(LivingDamageEvent.Pre e) { if (e.getNewDamage() <= 0.0F || !(PowerDamage.ability().startsWith("sun_")||PowerDamage.ability().startsWith("revamp_sol_"))) return; if (!(e.getSource().getEntity() instanceof ServerPlayer sun)) return; for (var p : List.copyOf(DOMAINS.keySet())) { if (p.level() != sun.level() || !contains(p, e.getEntity().position())) continue; var d = DOMAINS.get(p); int margin = authority(p) - authority(sun); if (margin >= 0 && RevampSupport.spend(p, 2.0)) e.setNewDamage(e.getNewDamage() * (margin > 10 ? 0.7F : 0.85F)); else { d.breaches.put(e.getEntity().blockPosition().immutable(), RevampSupport.now(p) + 80L); syncWorld(p); } return; } }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    /**
     * Nightwatcher visuals loaded from disk are discarded, and any follow-range modifier is
     * removed from living entities loaded from disk.
     */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent e) { if (e.loadedFromDisk() && e.getEntity().getPersistentData().getBooleanOr("lotm_nightwatcher_visual", false)) { e.setCanceled(true); e.getEntity().discard(); } if (e.loadedFromDisk() && e.getEntity() instanceof LivingEntity l) perception(l, false); }
    /**
     * Only domains on the stopping server are cleared, and the helper and menu state is then
     * reset.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e) { for (var p : List.copyOf(DOMAINS.keySet())) if (p.level().getServer() == e.getServer()) clear(p); NightBindings.stop(); NightWolf.stop(); MENUS.clear(); INPUT.clear(); }
    private NightwatcherArts() {}
}
