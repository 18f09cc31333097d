/*
 * Runs a timed potion-drinking ritual at a nearby altar. A player starts it either with the
 * "start" action or by shift-right-clicking an altar with a potion, and it only begins once every
 * check in the list passes. Active sessions, per-altar locks and inspection views live in three
 * static maps keyed by player UUID or altar site. Each call to tick re-runs the checks and cancels
 * on any failure; once DURATION calls have passed, it frees the lock and drinks the held potion.
 * appendSnapshot reports the checks and progress to the client, and event handlers cancel the
 * ritual on damage and free its state on logout, respawn and server stop.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.ProgressionPolicy;
import br.com.dalnoren.item.BeyonderPotionItem;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class RitualCeremony {
    /**
     * Number of tick calls a session must survive before the potion is drunk, so 60 successful
     * calls.
     */
    public static final int DURATION = 60;
    /**
     * Records compare by value, so two Site instances built from the same level and position find
     * the same LOCKS entry.
     */
    private record Site(ServerLevel level, BlockPos pos) {}
    private record Check(String key, boolean complete) {}
    private static final class Session {
        final Site site;
        final PotionAltarEntity altar;
        final String target;
        final String identity;
        /**
         * Holds the exact stack held at start; tick compares it by reference, so swapping or
         * replacing the held stack cancels the ritual.
         */
        final ItemStack token;
        final Vec3 origin;
        /**
         * Captured at start; tick cancels the session if the player's state epoch differs from
         * this value.
         */
        final long epoch;
        int ticks;

        Session(ServerPlayer p, PotionAltarEntity a, String target) {
            site = new Site((ServerLevel)p.level(), a.getBlockPos().immutable());
            altar = a;
            this.target = target;
            token = p.getMainHandItem();
            identity = token.get(LotmMod.POTION_IDENTITY.get());
            origin = p.position();
            epoch = PlayerService.state(p).epoch();
        }
    }

    /**
     * VIEWS holds the sequence a player chose to inspect, SESSIONS the running ritual per player,
     * and LOCKS which player holds each altar site, so one altar serves one player at a time.
     */
    private static final Map<UUID, String> VIEWS = new HashMap<>();
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<Site, UUID> LOCKS = new HashMap<>();

    public static boolean busy(ServerPlayer p) {
        return SESSIONS.containsKey(p.getUUID());
    }

    /**
     * Derives the next step as the current pathway one level down, e.g. pathway "fool" at level 8
     * gives "fool_7"; with no current sequence it falls back to the held potion's id, then to
     * "fool_9".
     */
    public static String next(ServerPlayer p) {
        var c = PlayerService.state(p).currentSequence();
        if (c != null) return c.pathwayId()+"_"+(c.level()-1);
        if (p.getMainHandItem().getItem() instanceof BeyonderPotionItem potion) return potion.sequenceId();
        return "fool_9";
    }

    /**
     * A running session's target wins, then an inspected view, then the derived next step.
     */
    private static String target(ServerPlayer p) {
        Session s = SESSIONS.get(p.getUUID());
        return s == null ? VIEWS.getOrDefault(p.getUUID(), next(p)) : s.target;
    }

    /**
     * Only levels 5 to 9 can be inspected; an id counts as known if it is the next step, its
     * recipe book is known, or it is the held potion.
     */
    private static boolean known(ServerPlayer p, String id) {
        Catalog.Sequence s = Catalog.INSTANCE.sequence(id);
        if (s == null || s.level() < 5 || s.level() > 9) return false;
        return id.equals(next(p))
            || PlayerService.state(p).knownBooks().contains(Catalog.INSTANCE.recipe(s.recipeId()).bookItemId())
            || p.getMainHandItem().getItem() instanceof BeyonderPotionItem item && item.sequenceId().equals(id);
    }

    /**
     * "cancel" and "close" run before the alive, spectator and occult gates, so a player can
     * always stop a ritual or close the view.
     */
    public static void action(ServerPlayer p, String argument) {
        if (argument.equals("cancel")) { cancel(p); return; }
        if (argument.equals("close")) { VIEWS.remove(p.getUUID()); return; }
        if (!p.isAlive() || p.isSpectator() || OccultService.linked(p) || OccultService.state(p).uncontrolled()) return;
        if (argument.startsWith("inspect:")) {
            // Strips the eight-character "inspect:" prefix.
            String id = argument.substring(8);
            // The view only changes while idle and for a known id, but the sync is sent either way
            // so the client refreshes.
            if (!busy(p) && known(p, id)) VIEWS.put(p.getUUID(), id);
            PlayerService.sync(p, "");
        } else if (argument.equals("refresh")) PlayerService.sync(p, "");
        else if (argument.equals("start") && !busy(p)) begin(p, target(p), find(p));
    }

    /**
     * The session is built before locking because its Site is the lock key; putIfAbsent returns an
     * existing holder, in which case nothing is stored and the player is told the altar is
     * occupied.
     */
    private static void begin(ServerPlayer p, String id, PotionAltarEntity altar) {
        List<Check> checks = checks(p, id, altar);
        if (checks.stream().anyMatch(c -> !c.complete) || PlayerService.channeling(p)) {
            tell(p, "not_ready"); PlayerService.sync(p, ""); return;
        }
        Session s = new Session(p, altar, id);
        if (LOCKS.putIfAbsent(s.site, p.getUUID()) != null) { tell(p, "occupied"); return; }
        SESSIONS.put(p.getUUID(), s);
        SkillFeedback.trackAccepted(p, id);
        SkillFeedback.beginRitual(p, id, Vec3.atCenterOf(s.site.pos), DURATION);
        SkillFeedback.channels(p, true);
        tell(p, "channel");
        PlayerService.sync(p, "");
    }

    @SubscribeEvent
    public static void worldUse(PlayerInteractEvent.RightClickBlock e) {
        // Only a main-hand, sneaking use of a potion on an altar block entity is handled; any
        // other use passes through untouched.
        if (e.getHand() != InteractionHand.MAIN_HAND || !e.getEntity().isShiftKeyDown()
            || !(e.getItemStack().getItem() instanceof BeyonderPotionItem potion)
            || !(e.getLevel().getBlockEntity(e.getPos()) instanceof PotionAltarEntity altar)) return;
        // The event is cancelled even when the ritual cannot start, so the altar's normal use
        // never runs for this gesture.
        e.setCanceled(true); e.setCancellationResult(InteractionResult.SUCCESS);
        if (e.getEntity() instanceof ServerPlayer p && !busy(p) && p.isAlive() && !p.isSpectator() && !OccultService.linked(p)) {
            begin(p, potion.sequenceId(), altar);
        }
    }

    /**
     * Scans a 13x13x7 box; starting distance at 37 admits only altars within squared distance 36
     * (six blocks) and keeps the nearest, with the first found winning ties.
     */
    private static PotionAltarEntity find(ServerPlayer p) {
        PotionAltarEntity best = null; double distance = 37;
        for (BlockPos pos : BlockPos.betweenClosed(p.blockPosition().offset(-6,-3,-6), p.blockPosition().offset(6,3,6))) {
            double d = pos.distSqr(p.blockPosition());
            if (d < distance && p.level().hasChunkAt(pos) && WorldService.mayUse(p, pos)
                && p.level().getBlockEntity(pos) instanceof PotionAltarEntity altar) { best = altar; distance = d; }
        }
        return best;
    }
    private static boolean identity(ItemStack stack) {
        String id = stack.get(LotmMod.POTION_IDENTITY.get());
        if (id == null) return false;
        // The round trip rejects ids that parse but are not canonical, e.g. an uppercase UUID,
        // since toString yields lowercase.
        try { return UUID.fromString(id).toString().equals(id); } catch (IllegalArgumentException e) { return false; }
    }
    /**
     * Requires the altar to still be loaded and to be the same block entity at its position, and
     * both positions to be usable by the player.
     */
    private static boolean access(ServerPlayer p, PotionAltarEntity altar) {
        if (altar == null || altar.isRemoved() || !p.level().hasChunkAt(altar.getBlockPos())
            || p.level().getBlockEntity(altar.getBlockPos()) != altar || !WorldService.mayUse(p, p.blockPosition())
            || !WorldService.mayUse(p, altar.getBlockPos())) return false;
        BlockHitResult ray = p.level().clip(new ClipContext(p.getEyePosition(), Vec3.atCenterOf(altar.getBlockPos()),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // Line of sight holds when the eye-to-centre ray hits nothing or its first hit is the
        // altar block itself.
        return ray.getType() == HitResult.Type.MISS || ray.getBlockPos().equals(altar.getBlockPos());
    }

    /**
     * Builds the named checks in a fixed order that the snapshot sends as is; s, r and altar may
     * be null, so each check guards what it reads.
     */
    private static List<Check> checks(ServerPlayer p, String id, PotionAltarEntity altar) {
        Catalog.Sequence s = Catalog.INSTANCE.sequence(id);
        CharacterState state = PlayerService.state(p);
        Catalog.Recipe r = s == null ? null : Catalog.INSTANCE.recipe(s.recipeId());
        ItemStack stack = p.getMainHandItem();
        ArrayList<Check> values = new ArrayList<>();
        boolean minor = s != null && s.level() >= 5 && s.level() <= 9;
        // Besides access, the player must stand within squared distance 36 of the altar, and the
        // altar must not report itself busy.
        values.add(new Check("site", access(p, altar) && altar.getBlockPos().distSqr(p.blockPosition()) <= 36 && !altar.busy()));
        // The recipe's book must sit in altar slot 0.
        values.add(new Check("book", altar != null && r != null && altar.getItem(0).is(LotmMod.item(r.bookItemId()))));
        values.add(new Check("potion", stack.getItem() instanceof BeyonderPotionItem potion
            && potion.sequenceId().equals(id) && identity(stack)));
        // A first ritual (level 9 with no current sequence) passes the previous and digestion
        // checks outright.
        boolean opening = s != null && s.level() == 9 && state.currentSequence() == null;
        // Otherwise the target must be in the same pathway exactly one level below the current
        // one, e.g. current 8 allows only 7.
        values.add(new Check("previous", opening || minor && state.currentSequence() != null
            && state.currentSequence().pathwayId().equals(s.pathwayId())
            && state.currentSequence().level() == s.level() + 1));
        values.add(new Check("digestion", opening || state.currentSequence() != null && state.actingPercent() >= 80));
        // Level 9 needs no known book; higher levels require the recipe's book in the player's
        // known books.
        values.add(new Check("formula", s != null && (s.level() == 9
            || state.knownBooks().contains(r.bookItemId()))));
        values.add(new Check("advancements", minor && (!ProgressionPolicy.requiresRitual(s)
            || AdvancementRituals.satisfied(p, id))));
        values.add(new Check("server", minor && PlayerService.canDrink(p, id, false) && !p.isUsingItem()
            && p.containerMenu == p.inventoryMenu && !PlayerService.abilityChanneling(p)
            && !OccultService.linked(p) && !OccultService.state(p).uncontrolled()));
        // Passes when the site is free or locked by this same player, so a running session's own
        // lock does not fail its re-check in tick.
        values.add(new Check("lease", altar != null && (!LOCKS.containsKey(new Site((ServerLevel)p.level(), altar.getBlockPos()))
            || p.getUUID().equals(LOCKS.get(new Site((ServerLevel)p.level(), altar.getBlockPos()))))));
        // A lit candle must stand two blocks from the altar on each side.
        String[] names = { "north", "east", "south", "west" };
        // Offsets are x and z; north is negative z, matching the names above.
        int[][] offsets = { {0,-2}, {2,0}, {0,2}, {-2,0} };
        for (int index = 0; index < 4; index++) {
            BlockPos pos = altar == null ? null : altar.getBlockPos().offset(offsets[index][0], 0, offsets[index][1]);
            // Each candle must be loaded, usable along with the block beneath it, a candle block,
            // and lit.
            boolean lit = pos != null && p.level().hasChunkAt(pos) && WorldService.mayUse(p, pos) && WorldService.mayUse(p, pos.below())
                && p.level().getBlockState(pos).getBlock() instanceof CandleBlock
                && p.level().getBlockState(pos).getValue(CandleBlock.LIT);
            values.add(new Check(names[index], lit));
        }
        return List.copyOf(values);
    }

    /**
     * Re-validates identity, level, epoch, held stack and every check on every call, cancelling on
     * the first failure.
     */
    public static void tick(ServerPlayer p) {
        Session session = SESSIONS.get(p.getUUID());
        if (session == null) return;
        boolean valid = p.isAlive() && !p.isSpectator() && p.level() == session.site.level
            && PlayerService.state(p).epoch() == session.epoch && p.getMainHandItem() == session.token
            && session.identity.equals(p.getMainHandItem().get(LotmMod.POTION_IDENTITY.get()))
            && !OccultService.linked(p);
        if (!valid || checks(p, session.target, session.altar).stream().anyMatch(c -> !c.complete)) { cancel(p); return; }
        // Pre-increment means the 60th successful call falls through to ingestion.
        if (++session.ticks < DURATION) return;
        // Releasing first clears the session and lock whether or not the drink succeeds.
        release(p);
        if (PlayerService.drink(p, session.target, session.token)) {
            // Consumes one potion from the original stack and pushes the change to the client.
            session.token.shrink(1); p.containerMenu.broadcastChanges();
            SkillFeedback.ritual(p, session.target, "lotm.ritual.ingested"); tell(p, "ingested");
        } else SkillFeedback.cancel(p, session.target, "lotm.ritual.not_ready");
        SkillFeedback.channels(p, false);
    }

    /**
     * remove with both key and value frees the lock only if this player still holds it; the view
     * is cleared too, and no message is sent, so logout and respawn can use it quietly.
     */
    private static Session release(ServerPlayer p) {
        Session session = SESSIONS.remove(p.getUUID());
        if (session != null) LOCKS.remove(session.site, p.getUUID());
        VIEWS.remove(p.getUUID());
        return session;
    }

    /**
     * Feedback and sync are sent only when a session actually existed.
     */
    public static void cancel(ServerPlayer p) {
        Session session = release(p);
        if (session != null) {
            SkillFeedback.cancel(p, session.target, "lotm.ritual.interrupted");
            SkillFeedback.channels(p, false);
            tell(p, "interrupted"); PlayerService.sync(p, "");
        }
    }

    /**
     * Always writes target and availability; the check list and progress follow only while
     * inspecting or running, using the session's altar or else the nearest one.
     */
    public static void appendSnapshot(ServerPlayer p, JsonObject out) {
        JsonObject o = new JsonObject();
        String id = target(p); o.addProperty("target", id);
        boolean active = VIEWS.containsKey(p.getUUID()) || busy(p);
        o.addProperty("available", active); out.add("ceremony", o);
        if (!active) return;
        Session session = SESSIONS.get(p.getUUID());
        PotionAltarEntity altar = session == null ? find(p) : session.altar;
        List<Check> values = checks(p, id, altar);
        JsonArray checks = new JsonArray();
        for (Check value : values) { JsonObject row = new JsonObject(); row.addProperty("id", value.key); row.addProperty("complete", value.complete); checks.add(row); }
        o.add("checks", checks); o.addProperty("ready", values.stream().allMatch(Check::complete));
        o.addProperty("busy", session != null); o.addProperty("ticks", session == null ? 0 : session.ticks);
        o.addProperty("duration", DURATION);
        // Coordinates are exposed only when the altar is loaded and usable by the player.
        o.addProperty("site", altar != null && p.level().hasChunkAt(altar.getBlockPos()) && WorldService.mayUse(p, altar.getBlockPos()));
        if (o.get("site").getAsBoolean()) { o.addProperty("x", altar.getBlockPos().getX()); o.addProperty("y", altar.getBlockPos().getY()); o.addProperty("z", altar.getBlockPos().getZ()); }
    }
    private static void tell(ServerPlayer p, String key) { p.sendSystemMessage(Component.translatable("lotm.ritual."+key)); }

    @SubscribeEvent
    public static void damaged(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post e) {
        // Any damage that reduces health interrupts the ritual.
        if (e.getEntity() instanceof ServerPlayer p && e.getHealthDamage() > 0) cancel(p);
    }
    @SubscribeEvent
    public static void logout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) release(p);
    }
    @SubscribeEvent
    public static void respawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) release(p);
    }
    @SubscribeEvent
    public static void stopped(net.neoforged.neoforge.event.server.ServerStoppedEvent e) {
        // The static maps outlive a server, so sessions and locks bound to the stopped server are
        // dropped, and views are kept only for players still in its list.
        MinecraftServer server = e.getServer(); SESSIONS.entrySet().removeIf(entry -> entry.getValue().site.level.getServer() == server);
        LOCKS.keySet().removeIf(site -> site.level.getServer() == server); VIEWS.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
    }
    private RitualCeremony() {}
}
