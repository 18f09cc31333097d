/*
 * Keeps entities recorded in the infection archive under control as they tick, load and unload. A
 * bound mob is frozen in standby whenever it is dominated and no controller or commander is
 * steering it. Its earlier no-AI flag is saved in persistent data so that release can restore it.
 * Snapshots go to the archive on join, on leave and every 100 ticks. The owner-facing JSON fills
 * each body row from the live entity, or from the last snapshot when the body is not loaded. The
 * static getters treat mobs and server players alike, and `register` must run before any handler
 * fires.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class PersistentBodies {
    /**
     * Persistent flag marking a mob as parked in standby; `dominated` falls back to it when the
     * archive cannot be read.
     */
    private static final String WAIT = "lotm_body_standby";
    /**
     * Persistent key holding the mob's `isNoAi` value from before it was first bound, read back by
     * `released`.
     */
    private static final String PRIOR = "lotm_body_prior_ai";
    public static void register() { NeoForge.EVENT_BUS.register(PersistentBodies.class); }

    /**
     * Registers `allow` and `deny` subcommands that set the consent flag on the calling player;
     * `deny` also stops any item in use, and both fail for non-player sources.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("lotm_body_progression")
                .then(Commands.literal("allow").executes(c -> { var p = c.getSource().getPlayerOrException();
                    p.getPersistentData().putBoolean("lotm_body_progression_consent", true);
                    BodyProgression.message(p, "consent_on"); return 1; }))
                .then(Commands.literal("deny").executes(c -> { var p = c.getSource().getPlayerOrException();
                    p.getPersistentData().putBoolean("lotm_body_progression_consent", false);
                    p.stopUsingItem(); BodyProgression.message(p, "consent_off"); return 1; })));
    }

    /**
     * Only these two skill ids count as parasite infections, which decides whether a body is
     * reported as observable.
     */
    public static boolean parasite(InfectedArchive.Infection row) { return row.skill().equals("error_4_parasitism") || row.skill().equals("error_4_time_worms"); }
    /**
     * True only on the server when a live archive row exists whose stage is not "hidden"; if the
     * archive throws, the entity's own standby flag decides instead.
     */
    public static boolean dominated(LivingEntity e) {
        if (!(e.level() instanceof ServerLevel l)) return false;
        try { var a = InfectedArchive.get(l.getServer()); var row = a.find(e.getUUID());
            return row != null && !row.dead() && !a.stage(row.body()).equals("hidden");
        } catch (IOException ex) { return e.getPersistentData().getBooleanOr(WAIT, false); }
    }

    /**
     * Binds a newly infected body: marks it bound, records the owner's rank, makes a mob
     * persistent and starts its progression, then snapshots it and parks it unless the stage is
     * "hidden".
     */
    public static void acquired(ServerPlayer owner, LivingEntity body, InfectedArchive.Infection row, String stage) throws IOException {
        body.getPersistentData().putBoolean("lotm_infection_bound", true);
        body.getPersistentData().putInt("lotm_fragment_owner_rank", rank(owner));
        if (body instanceof Mob m) { m.setPersistenceRequired();
            // The contains check keeps the first recorded value, so rebinding a body that is
            // already frozen does not overwrite its original AI setting with true.
            if (!m.getPersistentData().contains(PRIOR)) m.getPersistentData().putBoolean(PRIOR, m.isNoAi());
            BodyProgression.initialize(m); }
        snapshot(body, stage); if (!stage.equals("hidden")) standby(body);
    }
    /**
     * Only dominated mobs are parked; players and undominated bodies are left alone, though
     * progression is cancelled on every call that gets past the guard.
     */
    public static void standby(LivingEntity body) {
        if (!(body instanceof Mob m) || !dominated(body)) return;
        // The change check runs before the writes below, so a mob that is already flagged,
        // AI-less, untargeted and not mid-cast skips the movement and power reset on repeated
        // per-tick calls.
        boolean changed = !m.getPersistentData().getBooleanOr(WAIT, false) || !m.isNoAi() || m.getTarget() != null
                || m.getPersistentData().contains("lotm_wild_power_cast");
        m.getPersistentData().putBoolean(WAIT, true); m.setNoAi(true);
        if (changed) { m.setTarget(null); m.getNavigation().stop();
            m.setZza(0); m.setXxa(0); m.setYya(0);
            WildBeyonderPowers.resetTransient(m); }
        BodyProgression.cancel(m);
    }
    /**
     * Undoes binding: clears the flags, cancels progression, and restores the saved AI setting
     * only when one was recorded, so a body bound without a record keeps its current AI state.
     */
    public static void released(LivingEntity body) {
        body.getPersistentData().remove("lotm_infection_bound"); body.getPersistentData().remove(WAIT);
        if (body instanceof Mob m) { BodyProgression.cancel(m);
            if (m.getPersistentData().contains(PRIOR)) m.setNoAi(m.getPersistentData().getBooleanOr(PRIOR, false));
            m.getPersistentData().remove(PRIOR); }
    }
    /**
     * Frees a body for good: the archive row is released with a ready time 1,200 ticks ahead of
     * overworld time, any controller and marionette link are dropped, and the mob is corrupted or
     * flagged uncontrolled.
     */
    public static void uncontrolled(Mob body) throws IOException {
        var a = InfectedArchive.get(body.level().getServer()); var row = a.find(body.getUUID());
        if (row != null && !row.dead()) a.release(row, false, body.level().getServer().overworld().getGameTime() + 1_200L);
        var c = InfectedControl.controller(body); if (c != null) InfectedControl.clear(c);
        BizarroMarionettes.released(body); released(body);
        if (body instanceof WildBeyonderEntity w) w.becomeCorrupted();
        else body.getPersistentData().putBoolean("lotm_uncontrolled", true);
        // Runs after `released`, so AI is switched on even if the restored prior value had it off.
        body.setNoAi(false);
    }
    /**
     * Returns an empty string when a player has no current sequence or the entity is neither a mob
     * nor a player.
     */
    public static String path(LivingEntity b) { if (b instanceof Mob m) return BeyonderActors.pathway(m);
        if (b instanceof ServerPlayer p) { var c = PlayerService.state(p).currentSequence();
            return c == null ? "" : c.pathwayId(); } return ""; }
    /**
     * 10 stands for unranked: an unranked mob, a player with no sequence and any other entity all
     * give 10.
     */
    public static int rank(LivingEntity b) { if (b instanceof Mob m) return BeyonderActors.ranked(m) ? BeyonderActors.sequence(m) : 10;
        if (b instanceof ServerPlayer p) { var c = PlayerService.state(p).currentSequence();
            return c == null ? 10 : c.level(); } return 10; }
    /**
     * Unranked mobs and entities that are neither mobs nor players report 0 maximum spirituality.
     */
    public static double maxSp(LivingEntity b) { if (b instanceof Mob m)
        return BeyonderActors.ranked(m) ? WildBeyonderSpellbook.maxSpirituality(BeyonderActors.sequence(m)) : 0;
        return b instanceof ServerPlayer p ? PlayerService.state(p).maxSpirituality() : 0; }
    /**
     * Follows the same shape as `maxSp`: ranked mobs read their current wild spirituality, players
     * their state, and everything else 0.
     */
    public static double sp(LivingEntity b) { return b instanceof Mob m ? (BeyonderActors.ranked(m) ? WildBeyonderPowers.spirituality(m) : 0)
        : (b instanceof ServerPlayer p ? PlayerService.state(p).spirituality() : 0); }
    /**
     * Mobs read acting percent from their progression state and players from their player state;
     * other entities report 0.
     */
    public static int digestion(LivingEntity b) { return b instanceof Mob m ? BodyProgression.state(m).actingPercent()
        : (b instanceof ServerPlayer p ? PlayerService.state(p).actingPercent() : 0); }

    /**
     * Saves the body under whatever stage the archive currently holds for its UUID.
     */
    public static void checkpoint(LivingEntity body) throws IOException {
        var a = InfectedArchive.get(body.level().getServer());
        snapshot(body, a.stage(body.getUUID()));
    }
    /**
     * Skips client levels and missing or dead rows. Health is floored at 0 so a dying entity is
     * not saved negative, and sanity defaults to 100 for entities that are neither mob nor player
     * before being clamped to 0–100.
     */
    private static void snapshot(LivingEntity body, String stage) throws IOException {
        if (!(body.level() instanceof ServerLevel l)) return; var a = InfectedArchive.get(l.getServer());
        var row = a.find(body.getUUID()); if (row == null || row.dead()) return;
        double sanity = body instanceof Mob m ? BeyonderActors.sanity(m)
                : (body instanceof ServerPlayer p ? OccultService.state(p).sanity : 100.0);
        a.snapshot(row, new InfectedArchive.Body(stage, body.getType().getDescriptionId(), body.getX(), body.getY(), body.getZ(),
                Math.max(0, body.getHealth()), body.getMaxHealth(), sp(body), maxSp(body), digestion(body),
                Math.clamp(sanity, 0, 100), l.getServer().overworld().getGameTime()),
                path(body), rank(body), l.dimension().identifier().toString());
    }
    /**
     * Searches every server level and returns the first alive, unremoved match; null means the
     * body is not loaded anywhere.
     */
    public static LivingEntity resolve(ServerPlayer owner, InfectedArchive.Infection row) {
        for (ServerLevel level : owner.level().getServer().getAllLevels()) {
            Entity e = level.getEntity(row.body());
            if (e instanceof LivingEntity living && living.isAlive() && !living.isRemoved()) return living;
        }
        return null;
    }
    /**
     * Flat JSON view of any living entity built from the shared getters, so mobs and players
     * produce the same keys.
     */
    public static JsonObject profile(LivingEntity body) {
        var out = new JsonObject(); out.addProperty("id", body.getUUID().toString()); out.addProperty("name", body.getName().getString());
        out.addProperty("path", path(body)); out.addProperty("sequence", rank(body)); out.addProperty("health", body.getHealth());
        out.addProperty("maxHealth", body.getMaxHealth()); out.addProperty("sp", sp(body)); out.addProperty("maxSp", maxSp(body));
        out.addProperty("digestion", digestion(body)); out.addProperty("species", body.getType().getDescriptionId());
        out.addProperty("dimension", body.level().dimension().identifier().toString()); out.addProperty("x", body.getX());
        out.addProperty("y", body.getY()); out.addProperty("z", body.getZ()); return out;
    }
    /**
     * Enriches a response that must already contain a "bodies" array of objects with an "id"
     * field. Rows whose id has no archive record are left untouched, and an archive read failure
     * sends the owner a storage message instead.
     */
    public static void snapshot(ServerPlayer owner, JsonObject out) {
        out.add("trueBody", profile(owner)); var active = InfectedControl.host(owner);
        out.add("currentBody", profile(active == null ? owner : active));
        out.addProperty("observing", InfectedControl.observing(owner));
        out.addProperty("parasite", ParasiteAbilities.acquired(PlayerService.state(owner)));
        try { var a = InfectedArchive.get(owner.level().getServer());
            for (var element : out.getAsJsonArray("bodies")) { var row = element.getAsJsonObject();
                UUID id = UUID.fromString(row.get("id").getAsString()); var receipt = a.find(id); if (receipt == null) continue;
                var e = resolve(owner, receipt); var saved = a.detail(id);
                // Loaded bodies report live values; unloaded ones fall back to the last saved snapshot.
                if (e != null) { var p = profile(e); p.entrySet().forEach(v -> row.add(v.getKey(), v.getValue())); }
                else if (saved != null) { row.addProperty("species", saved.species()); row.addProperty("x", saved.x());
                    row.addProperty("y", saved.y()); row.addProperty("z", saved.z()); row.addProperty("health", saved.health());
                    row.addProperty("maxHealth", saved.maxHealth()); row.addProperty("sp", saved.spirituality());
                    row.addProperty("maxSp", saved.maxSpirituality()); row.addProperty("digestion", saved.digestion()); }
                String stage = a.stage(id); row.addProperty("stage", stage);
                // The current host reads "observing" or "active"; otherwise a hidden stage wins,
                // then an unloaded body is "unavailable" and a loaded one is "standby".
                row.addProperty("bodyState", e != null && e == active ? (InfectedControl.observing(owner) ? "observing" : "active") : (stage.equals("hidden") ? "hidden" : (e == null ? "unavailable" : "standby")));
                // Selectable only when the body is loaded in the owner's own level, its ready time
                // has passed and its stage is not hidden.
                row.addProperty("available", e != null && e.level() == owner.level() && receipt.readyAt() <= RevampSupport.now(owner) && !stage.equals("hidden"));
                row.addProperty("observable", e != null && e.level() == owner.level() && parasite(receipt));
                // The next sequence id lowers the level by one, for example a pathway at level 9
                // gives pathwayId_8; no current sequence gives an empty id and no ritual check.
                if (e instanceof Mob m) { var c = BodyProgression.state(m); String next = c.currentSequence() == null ? ""
                        : c.currentSequence().pathwayId() + "_" + (c.currentSequence().level() - 1);
                    row.addProperty("next", next); row.addProperty("ritual", !next.isEmpty() && BodyProgression.ritual(m, next));
                    row.addProperty("bagSlots", BodyProgression.inventory(m).size());
                    row.addProperty("progressionAllowed", !stage.equals("hidden")); }
                var skills = new JsonArray();
                // Builds skill entries from the host's skills, falling back to the raw id, zero
                // cost and zero cooldown when the catalog has no ability for it.
                if (e != null) for (var skill : InfectedControl.hostSkills(e)) { var s = new JsonObject(); s.addProperty("id", skill);
                    var ab = Catalog.INSTANCE.ability(skill); s.addProperty("name", ab == null ? skill : ab.name());
                    s.addProperty("cost", ab == null ? 0 : ab.cost()); s.addProperty("cooldown", ab == null ? 0 : ab.cooldownTicks()); skills.add(s); }
                // A skills array already present on the row is kept, and the built list is
                // discarded.
                if (!row.has("skills")) row.add("skills", skills);
                // The active host mirrors the owner's live skill list; other loaded mobs have cost
                // and cooldown overridden by the matching wild spell for their pathway and
                // sequence.
                if (e != null && e == active && out.has("skills")) row.add("skills", out.getAsJsonArray("skills").deepCopy());
                else if (e instanceof Mob m) for (var value : row.getAsJsonArray("skills")) { var s = value.getAsJsonObject();
                    String skillId = s.get("id").getAsString();
                    var spell = WildBeyonderPowers.spells(BeyonderActors.pathway(m), BeyonderActors.sequence(m))
                            .stream().filter(v -> v.id().equals(skillId)).findFirst().orElse(null);
                    if (spell != null) { s.addProperty("cost", spell.cost()); s.addProperty("cooldown", spell.cooldown()); } }
            }}
        catch (IOException ex) { BodyProgression.message(owner, "storage"); }
    }
    /**
     * Acts only on bound mobs in server levels; a corrupted body not held by a theatre capture is
     * set uncontrolled and handled no further this tick.
     */
    @SubscribeEvent public static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob body) || !(body.level() instanceof ServerLevel)
                || !body.getPersistentData().getBooleanOr("lotm_infection_bound", false)) return;
        if (BeyonderActors.corrupted(body) && !body.getPersistentData().getBooleanOr("lotm_theatre_corrupted_capture", false)) {
            try { uncontrolled(body); } catch (IOException ex) { error(ex); } return; }
        // Re-parks idle dominated bodies every tick. Checkpoints land when both values share a
        // remainder, so an entity with id 237 saves at tick counts 37, 137, 237 and so on.
        if (dominated(body) && InfectedControl.controller(body) == null && BizarroMarionettes.commander(body) == null) standby(body);
        // Spread periodic saves across entities by offsetting with the entity id.
        if (Math.floorMod(body.tickCount, 100) == Math.floorMod(body.getId(), 100))
            try { checkpoint(body); } catch (IOException ex) { error(ex); }
    }
    /**
     * Lowest priority lets other join handlers run first. Any failure logs the error, and a body
     * already flagged as standing by gets its AI forced off again.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void joined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel l) || !(event.getEntity() instanceof LivingEntity body)) return;
        try { var a = InfectedArchive.get(l.getServer()); var row = a.find(body.getUUID()); if (row == null) return;
            // A dead non-player row whose ready time is `Long.MAX_VALUE` cancels the join so the
            // entity is not added; other dead rows just release the body.
            if (row.dead()) { if (row.readyAt() == Long.MAX_VALUE && !row.player()) event.setCanceled(true); else released(body); return; }
            if (body instanceof Mob m) { m.setPersistenceRequired(); BodyProgression.initialize(m); }
            // Standby runs before the checkpoint, so the snapshot records the parked state.
            body.getPersistentData().putBoolean("lotm_infection_bound", true); standby(body); checkpoint(body);
        } catch (IOException | RuntimeException ex) { if (body.getPersistentData().getBooleanOr(WAIT, false) && body instanceof Mob m) m.setNoAi(true); error(ex); } }
    /**
     * On unload the body is saved, any controller link is cleared and it is parked, so it comes
     * back frozen.
     */
    @SubscribeEvent public static void leaving(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel) || !(event.getEntity() instanceof LivingEntity body)
                || !body.getPersistentData().getBooleanOr("lotm_infection_bound", false)) return;
        try { checkpoint(body); } catch (IOException ex) { error(ex); }
        var c = InfectedControl.controller(body); if (c != null) InfectedControl.clear(c); standby(body);
    }
    /**
     * Lowest priority lets progression drops be applied after other drop handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void drops(LivingDropsEvent event) {
        if (event.getEntity() instanceof Mob m && m.level() instanceof ServerLevel l) BodyProgression.drops(m, l);
    }
    /**
     * Blocks retargeting only for dominated bodies that no controller or commander is currently
     * steering.
     */
    @SubscribeEvent public static void targeting(LivingChangeTargetEvent event) {
        if (!dominated(event.getEntity()) || InfectedControl.controller(event.getEntity()) != null
                || BizarroMarionettes.commander(event.getEntity()) != null) return;
        event.setNewAboutToBeSetTarget(null);
    }
    /**
     * Logs to the "lotm.bodies" system logger; callers carry on after logging.
     */
    private static void error(Exception ex) { System.getLogger("lotm.bodies").log(System.Logger.Level.ERROR,
            "Persistent body state could not be updated; no replacement entity created", ex); }
    /**
     * Static-only holder; never instantiated.
     */
    private PersistentBodies() {}
}
