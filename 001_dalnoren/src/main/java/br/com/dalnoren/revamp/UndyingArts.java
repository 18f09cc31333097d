/*
 * Server-side entry point for the undying abilities. It picks the body a player acts through
 * (their own or a host), checks each use with one long permission test, and charges spirituality
 * and cooldowns. It also runs a menu handshake with the client. open() keeps one Menu per player
 * holding a random nonce, the body, its epoch, its dimension and an expiry, then sends a JSON
 * view. command() accepts a menu action only while all of these still match, and handles at most
 * one input per game tick. tick, cancel and clear pass on to the serpent, underworld, travel, seal
 * and cycle parts, and logout, dimension change and server stop clear per-player state.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.artifact.ArtifactData;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class UndyingArts {

    /**
     * The check uses >=, so a menu still counts as open on the very tick stored in until.
     */
    public static boolean menuOpen(ServerPlayer p){
        Menu m = MENUS.get(p);
        return m != null && m.until >= now(p);
    }

    /**
     * A body without the abilities is never restricted. For one that has them, the per-category
     * access flag in its undying state decides.
     */
    public static boolean memoryAccess(LivingEntity body, int category){
        return !acquired(body) || state(body).access(category);
    }
    /**
     * Wires the network payloads and the block/item registries, subscribes the static event
     * handlers of five classes, and reads the config file last.
     */
    public static void register(IEventBus bus){
        bus.addListener(UndyingNetwork::register);
        UndyingContent.register(bus);
        UndyingPresentation.register(bus);
        NeoForge.EVENT_BUS.register(UndyingArts.class);
        NeoForge.EVENT_BUS.register(UndyingCycle.class);
        NeoForge.EVENT_BUS.register(UndyingSerpent.class);
        NeoForge.EVENT_BUS.register(UndyingWind.class);
        UndyingConfig.load();
    }

    /**
     * Players read their saved state and mobs their body progression. Any other living entity gets
     * a new CharacterState.newState() on every call.
     */
    public static CharacterState character(LivingEntity body){
        return body instanceof ServerPlayer p ? PlayerService.state(p) : body instanceof Mob m ? BodyProgression.state(m) : CharacterState.newState();
    }

    public static boolean acquired(LivingEntity body){ return body != null && UndyingAbilities.acquired(character(body)); }

    /**
     * A host is returned only while the player controls it and is not just observing. Otherwise
     * the player is their own actor.
     */
    public static LivingEntity actor(ServerPlayer p){
        LivingEntity host = InfectedControl.host(p);
        return host != null && !InfectedControl.observing(p) ? host : p;
    }

    /**
     * Every cooldown, silence and menu expiry is measured against overworld game time, so they
     * share one clock across dimensions.
     */
    public static long now(LivingEntity e){ return e.level().getServer().overworld().getGameTime(); }

    static void say(ServerPlayer p, String key, Object... args){ p.sendSystemMessage(Component.translatable("lotm.undying." + key, args)); }

    /**
     * Undying state is kept in the archive of the level the body is currently in. The cast assumes
     * a server level.
     */
    static UndyingState state(LivingEntity body){ return UndyingArchive.get((ServerLevel) body.level()).body(body); }

    static void dirty(LivingEntity body){ UndyingArchive.get((ServerLevel) body.level()).setDirty(); }

    /**
     * Bodies that are neither players nor mobs report 0, so spend() refuses any positive amount
     * for them.
     */
    static double sp(LivingEntity body){
        return body instanceof ServerPlayer p
                ? PlayerService.state(p).spirituality()
                : body instanceof Mob m ? WildBeyonderPowers.spirituality(m) : 0.0;
    }

    /**
     * Rejects NaN, infinite, negative or unaffordable amounts. Players are charged through
     * CharacterState and saved only if the spend is allowed. Other bodies have their pool
     * rewritten, for example 50 sp minus 20 stores 30.
     */
    static boolean spend(LivingEntity body, double amount){
        if (!Double.isFinite(amount) || amount < 0 || sp(body) < amount) return false;
        if (body instanceof ServerPlayer p){
            CharacterState c = PlayerService.state(p);
            if (!c.spendSpirituality(amount).allowed()) return false;
            PlayerService.save(p, c);
        } else body.getPersistentData().putDouble("lotm_wild_power_sp", sp(body) - amount);
        return true;
    }

    /**
     * Every condition must hold. The body must be the player's current actor, alive, in the
     * player's level, with the abilities. A mob host needs sanity above 0 and no corruption.
     * Undying state must be not fallen and in phase "living", and any spell silence must have
     * expired. The id must not be blocked by law or transfers, and the world must permit use at
     * the body. The player needs no open container, positive occult sanity and control. Acting in
     * their own body also requires no spirit session or link.
     */
    static boolean permitted(ServerPlayer p, LivingEntity body, String id){
        return body != null && body == actor(p) && body.isAlive() && !body.isSpectator()
                && body.level() == p.level() && acquired(body)
                && (!(body instanceof Mob m) || BeyonderActors.sanity(m) > 0 && !BeyonderActors.corrupted(m))
                && !state(body).fallen && state(body).phase.equals("living")
                && body.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= now(body)
                && !body.isSleeping() && !RevampLaw.blocks(body, id)
                && !RevampTransfers.blocked(body, id) && WorldService.mayUse(p, body.blockPosition())
                && p.isAlive() && !p.isSpectator() && p.containerMenu == p.inventoryMenu
                && OccultService.state(p).sanity > 0 && !OccultService.state(p).uncontrolled()
                && (body != p || (!SpiritSession.entered(p) && !OccultService.linked(p)));
    }

    /**
     * Checks run as permission, then cooldown, then payment, so spirituality is only spent once
     * the first two pass. The cooldown starts only after a successful spend. Any failure sends a
     * single "not_ready" message.
     */
    static boolean pay(ServerPlayer p, LivingEntity body, String id, double cost, int cooldown){
        if (!permitted(p, body, id) || remaining(body, id) > 0 || !spend(body, cost)){
            say(p, "not_ready"); return false;
        }
        cooldown(body, id, cooldown); return true;
    }

    /**
     * Returns the ticks left, for example an expiry of 1000 at tick 940 gives 60. A missing key or
     * a past expiry gives 0.
     */
    static long remaining(LivingEntity body, String id){
        return Math.max(0L, body.getPersistentData().getLongOr("lotm_undying_cd_" + id, 0L) - now(body));
    }

    /**
     * The expiry tick goes into persistent data. For a player using an undying ability id, the
     * character's own cooldown is extended to the same tick, but only when that ability is among
     * the player's available ids.
     */
    static void cooldown(LivingEntity body, String id, int ticks){
        body.getPersistentData().putLong("lotm_undying_cd_" + id, now(body) + ticks);
        if (body instanceof ServerPlayer p && UndyingAbilities.ids().contains(id)){
            CharacterState c = PlayerService.state(p);
            if (!c.availableAbilityIds().contains(id)) return;
            c.extendCooldown(id, now(body) + ticks);
            PlayerService.save(p, c);
        }
    }

    /**
     * Casts a ray from the eyes that stops at the first collider block and ignores fluids.
     * Candidates are taken from the box around that segment, grown by 1. An entity counts if its
     * own box, grown by 0.15, crosses the segment. The one nearest the body wins, and null is
     * returned when none does.
     */
    static LivingEntity looked(ServerPlayer p, LivingEntity body, double range){
        Vec3 from = body.getEyePosition();
        BlockHitResult hit = body.level().clip(new ClipContext(
                from, from.add(body.getLookAngle().scale(range)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, body));
        Vec3 end = hit.getLocation();
        return (LivingEntity) body.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(1), e -> e != body && e != p && e.isAlive()
                        && e.getBoundingBox().inflate(0.15).clip(from, end).isPresent())
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(body))).orElse(null);
    }

    /**
     * Range is compared squared, so a range of 8 accepts distances up to 64. Owned, summoned,
     * service and training tags, allies, tamed animals and funeral echoes are excluded. The target
     * must also be a monster, or a mob that is targeting the body or the player or is ranked, or a
     * non-creative player the owner may harm with the PVP rule on.
     */
    static boolean enemy(ServerPlayer p, LivingEntity body, LivingEntity e, double range){
        return e != null && e != body && e != p && e.isAlive() && !e.isRemoved() && !e.isSpectator()
                && !e.isInvulnerable() && !e.getPersistentData().contains("lotm_funeral_echo")
                && e.level() == body.level() && e.distanceToSqr(body) <= range * range
                && body.hasLineOfSight(e) && WorldService.mayUse(p, e.blockPosition())
                && Collections.disjoint(e.entityTags(),
                        Set.of("lotm_owned", "lotm_summoned", "lotm_service_npc", "lotm_training"))
                && !body.isAlliedTo(e) && !p.isAlliedTo(e)
                && (!(e instanceof TamableAnimal t) || !t.isTame())
                && (e instanceof Enemy
                        || e instanceof Mob m && (m.getTarget() == body || m.getTarget() == p || BeyonderActors.ranked(m))
                        || e instanceof ServerPlayer q && !q.isCreative() && p.canHarmPlayer(q)
                                && p.level().getGameRules().get(GameRules.PVP));
    }

    /**
     * The body's box is moved to pos. Each block from just under the feet (0.01 below) to the top
     * must be loaded, inside the border, permitted, free of fluid and free of fire, soul fire,
     * magma or cactus. The block under pos must have a sturdy top face, and the box must not
     * collide with anything.
     */
    static boolean safe(ServerPlayer owner, LivingEntity body, ServerLevel level, Vec3 pos){
        AABB box = body.getBoundingBox().move(pos.subtract(body.position()));
        if (level != owner.level() || pos.y < level.getMinY() + 1 || box.maxY >= level.getMaxY()) return false;
        for (BlockPos at : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY - 0.01, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))){
            if (!level.hasChunkAt(at) || !level.getWorldBorder().isWithinBounds(at)
                    || !WorldService.mayUse(owner, at) || !level.getFluidState(at).isEmpty()) return false;
            BlockState block = level.getBlockState(at);
            if (block.is(Blocks.FIRE) || block.is(Blocks.SOUL_FIRE) || block.is(Blocks.MAGMA_BLOCK)
                    || block.is(Blocks.CACTUS)) return false;
        }
        BlockPos floor = BlockPos.containing(pos).below();
        return level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
                && level.noCollision(body, box);
    }

    public static boolean busy(ServerPlayer p){
        return UndyingSerpent.preparing(actor(p)) || UndyingTravel.preparing(p);
    }

    public static boolean active(ServerPlayer p){
        return UndyingSerpent.active(actor(p)) || UndyingUnderworld.active(p) || UndyingTravel.active(p)
                || busy(p);
    }

    /**
     * Returns false only for ids outside the undying set, and true otherwise, even when the body
     * lacks the abilities and nothing happens. The serpent skips the permission check here.
     * Underworld authority ends an active domain unless the player is sneaking. Every other id
     * opens a menu.
     */
    public static boolean cast(ServerPlayer p, String id){
        if (!UndyingAbilities.ids().contains(id)) return false;
        LivingEntity body = actor(p);
        if (!acquired(body)) return true;
        if (id.equals("death_4_feathered_serpent")){ UndyingSerpent.cast(p, body); return true; }
        if (id.equals("death_4_underworld_authority") && UndyingUnderworld.active(p) && !p.isShiftKeyDown()){
            UndyingUnderworld.end(p); return true;
        }
        if (!permitted(p, body, id)){ say(p, "not_ready"); return true; }
        open(p, id.equals("death_4_reincarnation") ? "registry" : "authority", null); return true;
    }

    /**
     * No checks are made here, because open() runs the permission test itself.
     */
    public static boolean secondary(ServerPlayer p, String id){
        if (!UndyingAbilities.ids().contains(id)) return false;
        open(p, id.equals("death_4_reincarnation") ? "registry" : "authority", null); return true;
    }

    public static void hold(ServerPlayer p){ UndyingSerpent.hold(actor(p)); UndyingTravel.hold(p); }

    public static void release(ServerPlayer p){
        UndyingUnderworld.cancelPreparation(p);
        UndyingSerpent.release(p, actor(p));
        UndyingTravel.release(p);
    }

    /**
     * Holds what command() must see unchanged before acting. grave is set only when open()
     * receives a position, and item is the id of the artifact held when the menu opened.
     */
    private record Menu(String nonce, String kind, UUID body, long epoch, String dimension, long until,
                BlockPos grave, UUID item){}
    /**
     * One menu per player, so opening another replaces the previous nonce. Weak keys let a
     * discarded player object drop out, though clear() also removes entries.
     */
    private static final Map<ServerPlayer, Menu> MENUS = new WeakHashMap<>();
    // Game tick of each player's last handled menu input, to accept one per tick.
    private static final Map<ServerPlayer, Long> INPUT = new WeakHashMap<>();

    /**
     * The offhand is preferred only when it holds artifact data. Otherwise the main hand is
     * returned, whatever it holds.
     */
    static ItemStack artifact(LivingEntity body){
        return ArtifactData.read(body.getOffhandItem()) != null ? body.getOffhandItem() : body.getMainHandItem();
    }

    /**
     * registry, memories and grave menus need reincarnation permission, and every other kind needs
     * underworld authority. The expiry is 600 ticks ahead, which is 30 seconds at 20 ticks per
     * second.
     */
    static void open(ServerPlayer p, String kind, BlockPos grave){
        LivingEntity body = actor(p);
        if (!permitted(p, body, kind.equals("registry") || kind.equals("memories") || kind.equals("grave")
                ? "death_4_reincarnation" : "death_4_underworld_authority")) return;
        ArtifactData item = ArtifactData.read(artifact(body));
        Menu m = new Menu(UUID.randomUUID().toString(), kind, body.getUUID(),
                character(body).epoch(), body.level().dimension().identifier().toString(), now(body) + 600,
                grave, item == null ? null : item.id());
        MENUS.put(p, m);
        JsonObject o = view(p);
        o.addProperty("open", true); o.addProperty("kind", kind); o.addProperty("nonce", m.nonce);
        o.addProperty("grave", grave != null); o.addProperty("artifact", item != null);
        if (item != null){ o.addProperty("artifactName", artifact(body).getHoverName().getString());
            o.addProperty("artifactSequence", item.sequence()); o.addProperty("artifactId", item.id().toString()); }
        UndyingNetwork.send(p, o.toString());
    }

    /**
     * hold and release skip the throttle, so a press and its release are never lost. After them
     * only the first input per tick counts. Combat and travel actions then run without any menu;
     * everything after needs the stored menu.
     */
    public static void command(ServerPlayer p, UndyingNetwork.Command c){
        LivingEntity body = actor(p);
        if (c.action().equals("hold")){ hold(p); return; }
        if (c.action().equals("release")){ release(p); return; }
        if (INPUT.getOrDefault(p, -1L) == now(p)) return;
        INPUT.put(p, now(p));
        if (c.action().equals("close")){ MENUS.remove(p); return; }
        if (c.action().equals("claw")){ UndyingSerpent.claw(p, body); return; }
        if (c.action().equals("wind")){ UndyingWind.cast(p, body); return; }
        if (c.action().equals("embrace")){ UndyingSerpent.embrace(p, body); return; }
        if (c.action().equals("mark")){ UndyingUnderworld.mark(p); return; }
        if (c.action().equals("aim")){ UndyingUnderworld.confirm(p); return; }
        if (c.action().equals("travel_start")){ UndyingTravel.start(p); return; }
        if (c.action().equals("passage")){ UndyingTravel.openExit(p); return; }
        Menu m = MENUS.get(p);
        // Every menu action is gated by the same permission that opened its menu kind, as in
        // open().
        if (m == null || !m.nonce.equals(c.nonce()) || m.until < now(body)
                || !m.body.equals(body.getUUID()) || m.epoch != character(body).epoch()
                || !m.dimension.equals(body.level().dimension().identifier().toString())
                || !permitted(p, body, m.kind.equals("registry") || m.kind.equals("memories") || m.kind.equals("grave")
                        ? "death_4_reincarnation" : "death_4_underworld_authority")) return;
        // The menu is removed before dispatch, so each nonce works once. The navigation actions
        // issue a new nonce by reopening.
        MENUS.remove(p);
        // Most actions check m.kind so they only work from the menu that offered them. recall
        // checks the reincarnation permission again, because an authority menu also passes the
        // gate above. expel runs from any menu kind.
        switch (c.action()){
            case "registry","memories","marks","authority","seal","routes" -> open(p, c.action(), null);
            case "grave_help" -> say(p, "grave_help");
            case "grave_confirm" -> { if (m.kind.equals("grave") && m.grave != null) UndyingCycle.anchor(p, body, m.grave); }
            case "recall" -> { if (permitted(p, body, "death_4_reincarnation")) UndyingCycle.ritual(p, body); }
            case "domain" -> { if (m.kind.equals("authority")) UndyingUnderworld.prepare(p); }
            case "travel" -> { if (m.kind.equals("authority")) UndyingTravel.prepare(p); }
            case "route" -> { if (m.kind.equals("routes")) UndyingTravel.route(p, c.argument()); }
            case "exit" -> { if (m.kind.equals("exit")) UndyingTravel.exit(p); }
            case "seal_apply" -> { if (m.kind.equals("seal") && m.item != null) UndyingSeal.apply(p, body, m.item); }
            case "manifest" -> { if (m.kind.equals("authority")) UndyingUnderworld.manifest(p, c.argument()); }
            case "expel" -> UndyingCycle.expel(p, body);
            default -> {}
        }
    }

    /**
     * trueSequence comes from the player's own state, while sequence comes from the acting body.
     * remaining is never below 0, for example 72000 − 71950 gives 50. Places and the anchor need
     * access 2, spirits (searched across all levels) need 3, history needs 4, and memories are
     * always sent. An anchor shows "" when unset and "?" without access.
     */
    static JsonObject view(ServerPlayer p){
        LivingEntity body = actor(p);
        UndyingState s = state(body);
        JsonObject o = new JsonObject();
        o.addProperty("body", body.getUUID().toString());
        o.addProperty("bodyName", body.getDisplayName().getString());
        o.addProperty("trueSequence", PlayerService.state(p).sequenceId());
        o.addProperty("sequence", character(body).sequenceId());
        o.addProperty("age", s.ageSeconds);
        o.addProperty("remaining", Math.max(0L, UndyingConfig.cycleSeconds() - s.ageSeconds));
        o.addProperty("integrity", s.integrity);
        o.addProperty("marks", s.marks); o.addProperty("stability", s.stability); o.addProperty("phase", s.phase);
        o.addProperty("fallen", s.fallen); o.addProperty("cycles", s.cycles);
        o.addProperty("risk", UndyingConfig.risk(s.marks));
        o.addProperty("anchor", s.anchor == null ? "" : !s.access(2) ? "?"
                : s.anchor.dimension() + " / " + (int) s.anchor.x() + ", " + (int) s.anchor.y() + ", " + (int) s.anchor.z());
        var memories = new JsonArray(); for (int n : s.memories) memories.add(n); o.add("memories", memories);
        o.add("history", new Gson().toJsonTree(s.access(4) ? s.history : List.of()));
        var places = new JsonArray(); if (s.access(2)) for (UndyingState.Place place : s.places.values()) places.add(new Gson().toJsonTree(place)); o.add("places", places);
        var spirits = new JsonArray();
        if (s.access(3)) for (ServerLevel l : p.level().getServer().getAllLevels()) for (FuneralRecords.Trace t : FuneralRecords.get(l).owned(body.getUUID())){
            JsonObject r = new JsonObject(); r.addProperty("id", t.id); r.addProperty("kind", t.kind); r.addProperty("stability", t.stability); spirits.add(r);
        }
        o.add("spirits", spirits);
        UndyingTravel.snapshot(p, o);
        return o;
    }

    /**
     * The key is added only when the acting body has the abilities.
     */
    public static void snapshot(ServerPlayer p, JsonObject out){
        if (acquired(actor(p))) out.add("undying", view(p));
    }

    /**
     * The player's own cycle always ticks. A possessed host is ticked as well, separately.
     */
    public static void tick(ServerPlayer p){
        UndyingCycle.tick(p, p);
        LivingEntity body = actor(p);
        if (body != p) UndyingCycle.tick(p, body);
        UndyingSerpent.tick(p, body);
        UndyingUnderworld.tick(p);
        UndyingTravel.tick(p);
        UndyingSeal.tick(p);
    }

    /**
     * Drops the menu and anything held or in preparation, but leaves summoned creatures and an
     * active underworld in place. clear() ends those too and resets the input throttle.
     */
    public static void cancel(ServerPlayer p){
        MENUS.remove(p); UndyingSerpent.release(p, actor(p));
        UndyingTravel.release(p);
        UndyingUnderworld.cancelPreparation(p);
    }
    public static void clear(ServerPlayer p){
        cancel(p); UndyingSerpent.clearOwned(p); UndyingUnderworld.end(p);
        UndyingTravel.clear(p);
        INPUT.remove(p);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }
    /**
     * Each online player is cleared first, then both maps are emptied completely.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e){
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) clear(p);
        MENUS.clear(); INPUT.clear();
    }

    private UndyingArts(){}
}
