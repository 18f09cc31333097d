package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.MobDespawnEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Sessions live only in the in-memory maps below. What persists across a restart is the data
 * written into entities: receipts, sleep flags and clone flags.
 */
public final class DreamRealm {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("lotm", "dream_realm"));
    /**
     * These are persistent-data keys. RECEIPT holds the return record written by
     * Participant.receipt, CLONE marks mob copies made for the arena, and SLEEP marks the entity
     * left at an origin.
     */
    static final String RECEIPT = "lotm_dream_return_v2";
    static final String CLONE = "lotm_dream_avatar";
    static final String SLEEP = "lotm_dream_body";
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");
    public static final DeferredHolder<EntityType<?>, EntityType<DreamBody>> BODY = TYPES.register("dream_body", () ->
            EntityType.Builder.of(DreamBody::new, MobCategory.MISC).sized(0.6F, 1.8F).clientTrackingRange(10).updateInterval(2)
                    .noLootTable().build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("lotm", "dream_body"))));
    /**
     * ticket() uses this ticket type to keep origin and arena chunks loaded, and tick renews those
     * tickets every 20 ticks.
     */
    private static final DeferredRegister<TicketType> TICKETS = DeferredRegister.create(Registries.TICKET_TYPE, "lotm");
    private static final DeferredHolder<TicketType, TicketType> TICKET = TICKETS.register("dream_body",
            () -> new TicketType(60L, 14));
    /**
     * Keyed by the UUID of the player who began the session, so one player owns at most one
     * session.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * AVATARS maps the UUID of each entity fighting in the arena to its Participant, and BODIES
     * does the same for each entity left at an origin. begin fills both before anything moves, and
     * close clears both before anything is restored.
     */
    private static final Map<UUID, Participant> AVATARS = new HashMap<>();
    private static final Map<UUID, Participant> BODIES = new HashMap<>();
    /**
     * Holds the UUIDs of players this class is teleporting right now, so its own teleport and
     * travel handlers let those moves through.
     */
    private static final Set<UUID> TRANSFERRING = new HashSet<>();
    /**
     * Holds realm and slot pairs whose arena blocks are already placed, so prepare builds each
     * arena only once.
     */
    private static final Set<String> PREPARED = new HashSet<>();
    /**
     * FLOOR is the arena floor height, RADIUS the radius of the floor disk, MAX_SESSIONS the slot
     * count per realm, and DURATION the session length in ticks.
     */
    private static final int FLOOR = 96;
    private static final int RADIUS = 24;
    private static final int MAX_SESSIONS = 16;
    private static final int DURATION = 600;

    /**
     * Registers the entity and ticket types on the given bus. It also gives DreamBody a 20-health
     * attribute set with zero movement speed so the body stays where it is put, and subscribes
     * this class's static handlers on the game bus.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        TICKETS.register(bus);
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(BODY.get(),
                Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 20.0).add(Attributes.MOVEMENT_SPEED, 0.0)
                        .add(Attributes.ARMOR, 0.0).add(Attributes.ARMOR_TOUGHNESS, 0.0).build()));
        NeoForge.EVENT_BUS.register(DreamRealm.class);
    }

    /**
     * True for any entity currently fighting inside a session; null gives false.
     */
    public static boolean active(LivingEntity entity) { return entity != null && AVATARS.containsKey(entity.getUUID()); }
    /**
     * Maps a combatant back to the entity it stands for. A mob clone yields its source mob's UUID,
     * a player fights as itself and yields its own, and an entity outside any session also yields
     * its own.
     */
    public static UUID sourceId(LivingEntity entity) {
        Participant actor = AVATARS.get(entity.getUUID());
        return actor == null ? entity.getUUID() : actor.real.getUUID();
    }
    /**
     * Reads the flag begin puts on each origin entity; close and restore remove it.
     */
    public static boolean sleeping(Mob entity) { return entity.getPersistentData().getBooleanOr(SLEEP, false); }
    public static boolean owned(ServerPlayer player) { return SESSIONS.containsKey(player.getUUID()); }
    /**
     * Returns the combatant facing this player as owner, or null when the player owns no session.
     * A target player never owns the session, so a target gets null here.
     */
    public static LivingEntity target(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return session == null ? null : session.second.avatar;
    }

    /**
     * Every clause must hold. The clauses reject a player already in the realm, anyone already
     * fighting or left as a body, riders and ridden targets, a player viewing through another
     * camera, controlled or soul-owned entities, clone targets, and spots the player may not use.
     * Because && binds tighter than ||, the last clause lets a non-player through outright. A
     * player target must also be neither creative nor spectator, see through its own camera, allow
     * harm both ways, and be free of the same controls.
     */
    public static boolean canEnter(ServerPlayer player, LivingEntity target) {
        return target != null && player.level() != player.level().getServer().getLevel(DIMENSION)
                && !active(player) && !active(target)
                && !BODIES.containsKey(target.getUUID())
                && !player.isPassenger() && !target.isPassenger()
                && !target.isVehicle()
                && player.getCamera() == player
                && !InfectedControl.controlling(player)
                && !InfectedControl.busy(player)
                && !SpiritSession.entered(player)
                && InfectedControl.controller(target) == null
                && !player.getPersistentData().contains("lotm_infected_controller")
                && !target.getPersistentData().contains("lotm_infected_controller")
                && !player.getPersistentData().contains("lotm_soul_owner")
                && !target.getPersistentData().contains("lotm_soul_owner")
                && !target.getPersistentData().getBooleanOr(CLONE, false)
                && WorldService.mayUse(player, player.blockPosition())
                && WorldService.mayUse(player, target.blockPosition())
                && (!(target instanceof ServerPlayer visitor) || !visitor.isCreative() && !visitor.isSpectator()
                && visitor.getCamera() == visitor && player.canHarmPlayer(visitor) && visitor.canHarmPlayer(player)
                && !SpiritSession.entered(visitor) && !InfectedControl.controlling(visitor)
                && !InfectedControl.busy(visitor) && WorldService.mayUse(visitor, visitor.blockPosition()));
    }

    /**
     * Every key gets the lotm.dream. prefix, so the reason strings that close passes in also serve
     * as message keys.
     */
    private static void say(ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(Component.translatable("lotm.dream." + key, args));
    }

    public static boolean begin(ServerPlayer player, LivingEntity target) {
        ServerLevel realm = player.level().getServer().getLevel(DIMENSION);
        if (realm == null || !canEnter(player, target)) {
            say(player, "unavailable");
            return false;
        }
        // Picks the lowest slot that no session in this realm uses. With slots 0 and 2 taken it
        // chooses 1; with all sixteen taken the loop ends at MAX_SESSIONS. candidate exists
        // because the lambda needs an effectively final copy of slot.
        int slot = 0;
        while (slot < MAX_SESSIONS) {
            int candidate = slot;
            if (SESSIONS.values().stream().noneMatch(active -> active.realm == realm && active.slot == candidate)) break;
            slot++;
        }
        if (slot == MAX_SESSIONS) {
            say(player, "busy");
            return false;
        }

        // The Participant constructors snapshot health, effects, position and aggressors here,
        // before any later step puts a body to sleep or changes its AI.
        Session session = new Session(player, realm, slot);
        session.first = new Participant(session, player);
        session.second = new Participant(session, target);
        // Builds the arena on first use of this slot and tickets its chunk before anything is
        // spawned into it.
        prepare(session);
        // A player fights as itself, so its avatar is the real player and its body is a DreamBody
        // left behind. A null from playerBody fails without cleanup because nothing was added to a
        // level.
        session.first.avatar = player;
        session.first.body = playerBody(player);
        if (session.first.body == null) return false;
        // A player target is handled like the owner. A mob target stays in place as its own
        // sleeping body while a clone fights in the arena. Any other LivingEntity leaves the
        // avatar null and fails the next check.
        if (target instanceof ServerPlayer enemy) {
            session.second.avatar = enemy;
            session.second.body = playerBody(enemy);
        } else if (target instanceof Mob mob) {
            session.second.body = mob;
            session.second.avatar = cloneMob(mob, realm);
        }
        // Fails when the target is neither player nor mob, its body could not be spawned, or the
        // clone could not be made; the owner's already-spawned DreamBody is then discarded.
        if (session.second.avatar == null || session.second.body == null) {
            if (session.first.body != player) session.first.body.discard();
            return false;
        }
        var cost = RevampModules.get("revamp_escuridao_pesadelo").cost();
        var payment = OccultService.refundable(player, cost);
        if (!ArcaneGeometry.charge(player, "revamp_escuridao_pesadelo", cost) || !RevampSupport.usable(player)) {
            discardUncommitted(session);
            return false;
        }

        // Map entries are written before move because the join handler cancels any living entity
        // entering the realm unless it is active. The clone must therefore already be in AVATARS
        // when it arrives.
        SESSIONS.put(player.getUUID(), session);
        for (Participant actor : session.people()) {
            AVATARS.put(actor.avatar.getUUID(), actor);
            BODIES.put(actor.body.getUUID(), actor);
            actor.receipt();
            // Keeps the origin chunk loaded while the real entity is away, so tick can keep
            // checking the body there.
            ticket(actor.source, actor.origin);
            // Each origin entity is frozen in place. SLEEP marks it, a mob body loses its AI,
            // target and path, and the real entity drops any item in use and any open container.
            actor.body.getPersistentData().putBoolean(SLEEP, true);
            if (actor.body instanceof Mob body) {
                body.setNoAi(true);
                body.setTarget(null);
                body.getNavigation().stop();
            }
            actor.body.setDeltaMovement(Vec3.ZERO);
            actor.real.stopUsingItem();
            if (actor.real instanceof ServerPlayer actorPlayer) actorPlayer.closeContainer();
        }
        // The try/finally also covers exceptions thrown by teleporting or spawning. If either move
        // fails or throws, close undoes the session with reason veto and the payment is refunded
        // before any exception continues.
        boolean accepted = false;
        try {
            // Places the combatants 14 blocks apart on the z axis. Yaw 0 faces positive z and yaw
            // 180 faces negative z, so the two face each other across the center.
            accepted = move(session.first, session.center.add(0.0, 0.0, -7.0), 0.0F)
                    && move(session.second, session.center.add(0.0, 0.0, 7.0), 180.0F);
        } finally {
            if (!accepted) {
                close(session, "veto");
                OccultService.refund(player, payment);
            }
        }
        if (!accepted) return false;
        // close calls RevampSupport.endCooldown only for committed sessions, so a vetoed start
        // never reaches it.
        session.committed = true;
        // The clone's AI is switched on and aimed at the owner only after both moves have
        // succeeded.
        if (session.second.avatar instanceof Mob mob) {
            mob.setNoAi(false);
            mob.setTarget(player);
        }
        for (Participant actor : session.people()) {
            if (actor.real instanceof ServerPlayer participant) {
                // The 30 equals DURATION's 600 ticks at twenty ticks per second. It is a literal,
                // so it does not follow a change to DURATION.
                say(participant, "entered", 30);
                OccultService.sync(participant, false, "");
            }
        }
        return true;
    }

    private static LivingEntity playerBody(ServerPlayer player) {
        DreamBody body = BODY.get().create(player.level(), EntitySpawnReason.EVENT);
        if (body == null) return null;
        body.owner(player.getUUID());
        body.snapTo(player.position());
        body.setYRot(player.getYRot());
        body.setCustomName(player.getDisplayName());
        body.setCustomNameVisible(true);
        for (Holder<Attribute> attribute : List.of(Attributes.MAX_HEALTH, Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS)) {
            AttributeInstance destination = body.getAttribute(attribute);
            if (destination != null) destination.setBaseValue(attribute == Attributes.MAX_HEALTH
                    ? player.getMaxHealth()
                    : player.getAttributeBaseValue(attribute));
        }
        body.setHealth(player.getHealth());
        body.setAbsorptionAmount(player.getAbsorptionAmount());
        // Copies are used, so the body's gear is separate from the player's own stacks.
        for (EquipmentSlot slot : EquipmentSlot.values()) body.setItemSlot(slot, player.getItemBySlot(slot).copy());
        return player.level().addFreshEntity(body) ? body : null;
    }

    /**
     * Copies a mob into the realm by saving it without an id, dropping the UUID so the copy can
     * coexist with the original, and loading that data into a fresh entity of the same type. The
     * copy gets a random UUID, loses any inherited receipt so recovery never acts on it, is tagged
     * CLONE for the drops and join handlers, and can neither pick up nor drop equipment. It is not
     * added to any level here; move does that.
     */
    private static LivingEntity cloneMob(Mob source, ServerLevel realm) {
        Entity candidate = source.getType().create(realm, EntitySpawnReason.EVENT);
        if (!(candidate instanceof Mob clone)) return null;
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, source.registryAccess());
        source.saveWithoutId(output);
        CompoundTag data = output.buildResult();
        data.remove("UUID");
        clone.load(TagValueInput.create(ProblemReporter.DISCARDING, realm.registryAccess(), data));
        clone.setUUID(UUID.randomUUID());
        clone.getPersistentData().remove(RECEIPT);
        clone.getPersistentData().putBoolean(CLONE, true);
        clone.setCanPickUpLoot(false);
        for (EquipmentSlot slot : EquipmentSlot.values()) clone.setDropChance(slot, 0.0F);
        return clone;
    }

    /**
     * A player avatar is teleported while listed in TRANSFERRING, and the finally clears the
     * listing even if the teleport throws. A clone is positioned first, then gets its block
     * position stored under three home keys and the owner and session end time under the
     * retaliation keys. Only then is it added to the realm. The result is whether the level
     * accepted it.
     */
    private static boolean move(Participant actor, Vec3 destination, float yaw) {
        if (actor.avatar instanceof ServerPlayer player) {
            TRANSFERRING.add(player.getUUID());
            try {
                return player.teleportTo(actor.session.realm, destination.x, destination.y, destination.z, Set.of(), yaw, 0.0F, false);
            } finally {
                TRANSFERRING.remove(player.getUUID());
            }
        }
        actor.avatar.snapTo(destination.x, destination.y, destination.z, yaw, 0.0F);
        CompoundTag data = actor.avatar.getPersistentData();
        long home = actor.avatar.blockPosition().asLong();
        for (String key : List.of("lotm_origin", "lotm_wild_power_home", "lotm_bestiary_origin")) data.putLong(key, home);
        data.putString("lotm_wild_retaliation", actor.session.owner.getUUID().toString());
        data.putLong("lotm_wild_retaliation_until", actor.session.until);
        return actor.session.realm.addFreshEntity(actor.avatar);
    }

    private static void discardUncommitted(Session session) {
        for (Participant actor : session.people()) {
            if (actor.body instanceof DreamBody) actor.body.discard();
            if (actor.avatar != actor.real) actor.avatar.discard();
        }
    }

    /**
     * Adds a ticket of radius 2 around the chunk that holds the position; tick calls this again
     * every 20 ticks for each origin and for the arena.
     */
    private static void ticket(ServerLevel level, Vec3 position) {
        level.getChunkSource().addTicketWithRadius(TICKET.get(), ChunkPos.containing(BlockPos.containing(position)), 2);
    }

    /**
     * Always tickets the arena chunk, but places blocks only the first time a realm and slot pair
     * is seen. The pair is keyed by the realm's identity hash and the slot number.
     */
    private static void prepare(Session session) {
        ticket(session.realm, session.center);
        String key = System.identityHashCode(session.realm) + ":" + session.slot;
        if (!PREPARED.add(key)) return;
        // For slot 3 the center is at x 768.5, z 0.5, which gives cx 768 and cz 0.
        int cx = (int)Math.floor(session.center.x);
        int cz = (int)Math.floor(session.center.z);
        // Covers the disk where x² + z² is at most 576, and ring is the larger of |x| and |z|. The
        // floor layer is polished blackstone on both diagonals and on the lines |x| = 7 and |z| =
        // 7, chiseled quartz where ring exceeds 21, and smooth quartz elsewhere. So (7, 3) is
        // blackstone, (22, 5) with 509 ≤ 576 is chiseled quartz, and (10, 3) is smooth quartz.
        // Calcite goes one block below everywhere, and blackstone two below only where ring is
        // under 15.
        for (int x = -RADIUS; x <= RADIUS; x++) for (int z = -RADIUS; z <= RADIUS; z++) {
            if (x * x + z * z > RADIUS * RADIUS) continue;
            int ring = Math.max(Math.abs(x), Math.abs(z));
            Block floor = Math.abs(x) == Math.abs(z) || Math.abs(x) == 7 || Math.abs(z) == 7
                    ? Blocks.POLISHED_BLACKSTONE : ring > 21 ? Blocks.CHISELED_QUARTZ_BLOCK : Blocks.SMOOTH_QUARTZ;
            // Flag 2 sends the change to clients without neighbour updates.
            session.realm.setBlock(new BlockPos(cx + x, FLOOR, cz + z), floor.defaultBlockState(), 2);
            session.realm.setBlock(new BlockPos(cx + x, FLOOR - 1, cz + z), Blocks.CALCITE.defaultBlockState(), 2);
            if (ring < 15) session.realm.setBlock(new BlockPos(cx + x, FLOOR - 2, cz + z), Blocks.BLACKSTONE.defaultBlockState(), 2);
        }
        // Places eight pillars at 45° steps on a radius of 19. The int casts truncate toward zero:
        // index 1 gives 19·cos 45° ≈ 13.43, so offset (13, 13), and index 2 has a near-zero
        // cosine, so (0, 19). Each pillar is three quartz blocks with a sea lantern at FLOOR + 4.
        for (int index = 0; index < 8; index++) {
            double angle = index * Math.PI / 4.0;
            int x = cx + (int)(Math.cos(angle) * 19.0);
            int z = cz + (int)(Math.sin(angle) * 19.0);
            for (int height = 1; height <= 3; height++)
                session.realm.setBlock(new BlockPos(x, FLOOR + height, z), Blocks.QUARTZ_PILLAR.defaultBlockState(), 2);
            session.realm.setBlock(new BlockPos(x, FLOOR + 4, z), Blocks.SEA_LANTERN.defaultBlockState(), 2);
        }
    }

    /**
     * This is the per-owner entry point; a target player's call finds no session. tick(Session)
     * skips a second call in the same game tick, so calling this alongside serverTick does not
     * double the work.
     */
    public static void tick(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session != null) tick(session);
    }

    /**
     * All session times use overworld game time, whichever level the session or entity is in.
     */
    private static long time(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /**
     * Runs at most once per game tick per session, guarded by lastTick. It checks flags and global
     * end conditions first, then each participant's liveness and range, then upkeep. A session
     * closed by an earlier check returns before upkeep is charged.
     */
    private static void tick(Session session) {
        long now = time(session.realm.getServer());
        if (session.closed || session.lastTick == now) return;
        session.lastTick = now;
        // The damage and death handlers and the edge check set ending, and their stored reason is
        // used. Expiry, the owner's death, loss of usability or a changed player-state epoch end
        // the session with reason ended.
        if (session.ending || now >= session.until || !session.owner.isAlive()
                || !RevampSupport.usable(session.owner)
                || PlayerService.state(session.owner).epoch() != session.epoch) {
            close(session, session.ending ? session.reason : "ended");
            return;
        }
        // Re-checks harm permission both ways every tick, so a duel against a player ends as soon
        // as either side can no longer harm the other.
        if (session.second.real instanceof ServerPlayer enemy
                && (!session.owner.canHarmPlayer(enemy) || !enemy.canHarmPlayer(session.owner))) {
            close(session, "ended");
            return;
        }
        for (Participant actor : session.people()) {
            // A dead or removed body or avatar ends the session, and so does an avatar that has
            // left the arena level or a real player who switched to spectator or creative.
            if (!actor.body.isAlive() || actor.body.isRemoved() || !actor.avatar.isAlive()
                    || actor.avatar.isRemoved() || actor.avatar.level() != session.realm) {
                close(session, "ended");
                return;
            }
            if (actor.real instanceof ServerPlayer player && (player.isSpectator() || player.isCreative())) {
                close(session, "ended");
                return;
            }
            // The edge rule ends the session if a combatant drops below FLOOR - 8 (y 88) or strays
            // more than 70 blocks from the center. The distance test compares squares, against
            // 4900.
            if (actor.avatar.getY() < FLOOR - 8 || actor.avatar.position().distanceToSqr(session.center) > 70.0 * 70.0) {
                session.ending = true;
                session.reason = "edge";
                close(session, "edge");
                return;
            }
            // Clears any target, path or motion a mob body has picked up since the last tick.
            if (actor.body instanceof Mob sleeping) {
                sleeping.setTarget(null);
                sleeping.getNavigation().stop();
                sleeping.setDeltaMovement(Vec3.ZERO);
            }
            // mobs that were after the real entity keep attacking the sleeping body
            for (Mob foe : actor.aggressors) {
                if (foe.isAlive() && !sleeping(foe) && foe.level() == actor.source
                        && foe.distanceToSqr(actor.body) < 32.0 * 32.0
                        && (foe.getTarget() == null || foe.getTarget() == actor.real || foe.getTarget() == actor.body)) {
                    foe.setTarget(actor.body);
                }
            }
            // Every 20 game ticks both chunk tickets are renewed and the receipt is rewritten. The
            // stored debt then tracks current dream damage even if the session never reaches
            // close.
            if (now % 20 == 0) {
                ticket(actor.source, actor.origin);
                ticket(session.realm, session.center);
                actor.receipt();
            }
        }
        // Upkeep is charged every 20 ticks, starting 20 ticks after begin; a failed spend ends the
        // session.
        if (now >= session.nextUpkeep) {
            session.nextUpkeep = now + 20;
            if (!RevampSupport.spend(session.owner, RevampModules.referenceCost(7, 1.0))) {
                close(session, "ended");
                return;
            }
        }
        // Every 10 ticks, each real player in the session is synced.
        if (now % 10 == 0) {
            for (Participant actor : session.people()) if (actor.real instanceof ServerPlayer player) OccultService.sync(player, false, "");
        }
    }

    /**
     * Closes the session of any entity found as a combatant or a body. A player's avatar UUID is
     * its own, so a combatant player logging out ends the session, and that includes the owner,
     * who is always the first avatar.
     */
    public static void end(LivingEntity actor) {
        Participant participant = AVATARS.get(actor.getUUID());
        if (participant == null) participant = BODIES.get(actor.getUUID());
        if (participant != null) close(participant.session, "ended");
    }

    private static void close(Session session, String reason) {
        if (session.closed) return;
        // Prints a diagnostic line only when the JVM system property lotm.smoke is true.
        if (Boolean.getBoolean("lotm.smoke")) {
            System.out.println("DreamRealm close reason=" + reason
                    + " remaining=" + (session.until - time(session.realm.getServer()))
                    + " ownerUsable=" + RevampSupport.usable(session.owner)
                    + " ownerEpoch=" + PlayerService.state(session.owner).epoch()
                    + " capturedEpoch=" + session.epoch
                    + " hp=" + session.first.avatar.getHealth() + "/" + session.second.avatar.getHealth());
        }
        session.closed = true;
        SESSIONS.remove(session.owner.getUUID());
        for (Participant actor : session.people()) {
            AVATARS.remove(actor.avatar.getUUID());
            BODIES.remove(actor.body.getUUID());
        }
        for (Participant actor : session.people()) {
            if (actor.body instanceof DreamBody) actor.body.discard();
            if (actor.avatar != actor.real) actor.avatar.discard();
            // This final receipt captures the damage totals at close; restore reads it back and
            // removes it immediately.
            actor.receipt();
            // For a mob the real entity is its own body, so this clears the sleep flag that begin
            // set.
            actor.real.getPersistentData().remove(SLEEP);
            DamageSource cause = actor.externalSource;
            if (cause == null && actor.dreamDamage > 0.0F) {
                Participant opponent = actor == session.first ? session.second : session.first;
                cause = actor.real.damageSources().indirectMagic(opponent.real, opponent.real);
            }
            restore(actor.real, cause);
            // Mobs that were redirected onto the body turn back to the real entity if it is alive
            // and in their level; otherwise they drop their target.
            for (Mob foe : actor.aggressors) {
                if (foe.isAlive() && foe.getTarget() == actor.body) foe.setTarget(actor.real.isAlive()
                        && actor.real.level() == foe.level() ? actor.real : null);
            }
            if (actor.real instanceof ServerPlayer player) {
                // Reports the carried-over damage rounded to two decimals. Dream damage 10.01
                // gives 2.5025; times 100 is 250.25, which rounds to 250 and shows as 2.5.
                say(player, reason, Math.round(actor.dreamDamage * 0.25F * 100.0F) / 100.0F);
                OccultService.sync(player, false, "");
            }
        }
        if (session.committed) RevampSupport.endCooldown(session.owner, "revamp_escuridao_pesadelo");
    }

    /**
     * Returns a non-combatant that still carries a receipt. It runs after login, for entities
     * loaded from disk, and from the periodic scan. Restore deletes the receipt on success, so
     * repeated calls do nothing.
     */
    public static void recover(LivingEntity actor) {
        if (active(actor) || !actor.getPersistentData().contains(RECEIPT)) return;
        restore(actor);
    }

    private static void restore(LivingEntity actor) { restore(actor, null); }

    /**
     * Applies a receipt and then removes it, and without a receipt it does nothing. If a player's
     * teleport fails, it returns early with the receipt intact, so serverTick's next 20-tick scan
     * tries again.
     */
    private static void restore(LivingEntity actor, DamageSource cause) {
        CompoundTag receipt = actor.getPersistentData().getCompoundOrEmpty(RECEIPT);
        if (receipt.isEmpty()) return;
        MinecraftServer server = ((ServerLevel)actor.level()).getServer();
        String dimension = receipt.getStringOr("dimension", "");
        ServerLevel destination = null;
        // Matches the saved dimension id against the loaded levels; a missing or unknown id falls
        // back to the overworld.
        for (ServerLevel level : server.getAllLevels()) if (level.dimension().identifier().toString().equals(dimension)) {
            destination = level;
            break;
        }
        if (destination == null) destination = server.overworld();
        // Missing coordinates default to (0, 100, 0), and so do non-finite values or an |x| or |z|
        // beyond 29,999,900.
        Vec3 position = new Vec3(receipt.getDoubleOr("x", 0.0), receipt.getDoubleOr("y", 100.0), receipt.getDoubleOr("z", 0.0));
        if (!Double.isFinite(position.x) || !Double.isFinite(position.y) || !Double.isFinite(position.z)
                || Math.abs(position.x) > 29_999_900.0 || Math.abs(position.z) > 29_999_900.0) {
            position = new Vec3(0.0, 100.0, 0.0);
        }
        // Teleports a player only if it is in another level or at least 0.1 blocks away (squared
        // distance 0.01). The destination chunk is loaded first, and TRANSFERRING lets the move
        // past this class's teleport handlers.
        if (actor instanceof ServerPlayer player && (player.level() != destination || player.position().distanceToSqr(position) >= 0.01)) {
            destination.getChunk(BlockPos.containing(position));
            TRANSFERRING.add(player.getUUID());
            boolean returned;
            try {
                returned = player.teleportTo(destination, position.x, position.y, position.z, Set.of(),
                        receipt.getFloatOr("yaw", 0.0F), receipt.getFloatOr("pitch", 0.0F), false);
            } finally {
                TRANSFERRING.remove(player.getUUID());
            }
            if (!returned) return;
            // The camera is pointed back at the player, and fall distance gathered before the
            // return is cleared.
            player.setCamera(player);
            player.fallDistance = 0.0;
        }
        // A mob gets back the AI flag it had before begin switched its AI off.
        if (actor instanceof Mob mob) {
            mob.setNoAi(receipt.getBooleanOr("noAi", false));
            mob.setTarget(null);
        }
        // For players, effects are rebuilt from the start-of-session copy and aged by the elapsed
        // game time. Effects gained in the meantime are dropped, infinite ones (negative duration)
        // stay infinite, and expired ones are skipped. With 400 ticks saved and 250 elapsed an
        // effect returns with 150; with 500 elapsed it is gone. Fire ticks are aged the same way,
        // while frozen ticks come back unaged.
        if (actor instanceof ServerPlayer) {
            long elapsed = Math.max(0L, time(server) - receipt.getLongOr("began", time(server)));
            actor.removeAllEffects();
            ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, actor.registryAccess(), receipt);
            List<MobEffectInstance> effects = input.read("effects", MobEffectInstance.CODEC.listOf()).orElse(List.of());
            for (MobEffectInstance effect : effects) {
                int duration = effect.getDuration() < 0 ? -1 : (int)Math.max(0L, effect.getDuration() - elapsed);
                if (duration == 0) continue;
                actor.addEffect(new MobEffectInstance(effect.getEffect(), duration, effect.getAmplifier(),
                        effect.isAmbient(), effect.isVisible(), effect.showIcon()));
            }
            actor.setRemainingFireTicks((int)Math.max(0L, receipt.getIntOr("fire", 0) - elapsed));
            actor.setTicksFrozen(Math.max(0, receipt.getIntOr("frozen", 0)));
        }
        // Health is the saved value minus the debt, clamped to the current maximum. Saved health
        // 18 with dream damage 12 and no external hits gives debt 3 and health 15. A 5-point hit
        // on the body raises the debt to 8 and leaves health 10.
        float health = Math.clamp(receipt.getFloatOr("health", actor.getHealth())
                - Math.max(0.0F, receipt.getFloatOr("debt", 0.0F)), 0.0F, actor.getMaxHealth());
        actor.getPersistentData().remove(RECEIPT);
        actor.getPersistentData().remove(SLEEP);
        actor.getPersistentData().putLong("lotm_dream_resist", time(server) + 200);
        actor.setAbsorptionAmount(Math.max(0.0F, receipt.getFloatOr("absorption", 0.0F)));
        actor.setHealth(health);
        actor.setDeltaMovement(Vec3.ZERO);
        actor.setInvulnerableTime(0);
        actor.damageCooldownTime = 0;
        // The recorded attacker becomes the last hurter, and a mob is provoked against it only if
        // both are in the same level.
        if (cause != null && cause.getEntity() instanceof LivingEntity attacker) {
            actor.setLastHurtByMob(attacker);
            if (actor instanceof Mob mob && attacker.level() == actor.level()) BeyonderActors.provoke(mob, attacker);
        }
        // When the debt brings health to zero, the entity dies with the recorded cause, or with a
        // generic kill when no cause was recorded.
        if (health <= 0.0F) actor.die(cause == null ? actor.damageSources().genericKill() : cause);
    }

    /**
     * Runs at lowest priority so it sees the final amount after other handlers. A combatant's
     * damage is zeroed and subtracted by hand from the avatar's health instead, floored at 0.01 so
     * this path never kills, and added to dreamDamage. Only a null or non-living source, the
     * avatar itself, or another combatant of the same session can deal it. Damage to a body is
     * also zeroed, but it is added in full to the debt and interrupts the session.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent.Pre event) {
        if (event.getNewDamage() <= 0.0F) return;
        Participant avatar = AVATARS.get(event.getEntity().getUUID());
        if (avatar != null) {
            Entity attacker = event.getSource().getEntity();
            // If harm permission between the two players has lapsed, this hit is absorbed and the
            // session ends with its current reason.
            if (avatar.session.second.real instanceof ServerPlayer enemy
                    && (!avatar.session.owner.canHarmPlayer(enemy) || !enemy.canHarmPlayer(avatar.session.owner))) {
                event.setNewDamage(0.0F);
                avatar.session.ending = true;
                return;
            }
            // only damage from inside the same session counts
            if (attacker instanceof LivingEntity other && (other != avatar.avatar
                    && (AVATARS.get(other.getUUID()) == null || AVATARS.get(other.getUUID()).session != avatar.session))) {
                event.setNewDamage(0.0F);
                return;
            }
            // Example: an avatar at 6 health taking 10 records dealt 6, drops to 0.01 and marks
            // the session defeated; the next tick closes it.
            float dealt = Math.min(avatar.avatar.getHealth(), event.getNewDamage());
            event.setNewDamage(0.0F);
            if (!Float.isFinite(dealt) || dealt <= 0.0F) return;
            avatar.dreamDamage += dealt;
            avatar.avatar.setHealth(Math.max(0.01F, avatar.avatar.getHealth() - dealt));
            avatar.receipt();
            if (avatar.avatar.getHealth() <= 0.011F) {
                avatar.session.ending = true;
                avatar.session.reason = "defeated";
            }
            return;
        }
        Participant real = BODIES.get(event.getEntity().getUUID());
        if (real == null) return;
        Entity attacker = event.getSource().getEntity();
        // A player who may not use the body's spot, or may not harm the sleeping player, deals
        // nothing and does not interrupt the session.
        if (attacker instanceof ServerPlayer player && (!WorldService.mayUse(player, real.body.blockPosition())
                || real.real instanceof ServerPlayer protectedPlayer && !player.canHarmPlayer(protectedPlayer))) {
            event.setNewDamage(0.0F);
            return;
        }
        // Otherwise the full amount goes into externalDamage for restore to subtract, and the body
        // itself takes nothing.
        real.externalDamage += event.getNewDamage();
        real.externalSource = event.getSource();
        event.setNewDamage(0.0F);
        real.receipt();
        real.session.ending = true;
        real.session.reason = "interrupted";
    }

    /**
     * Runs first. A dying combatant is kept at 0.01 health, its remaining health is added to
     * dreamDamage, and the session is marked defeated. A dying DreamBody is kept alive too, with
     * the participant's whole starting health added to externalDamage. That makes the debt at
     * restore reach zero health, so the real entity dies then. Other deaths, including a sleeping
     * mob body's, pass through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        Participant avatar = AVATARS.get(event.getEntity().getUUID());
        if (avatar != null) {
            event.setCanceled(true);
            avatar.dreamDamage += Math.max(0.0F, avatar.avatar.getHealth());
            avatar.avatar.setHealth(0.01F);
            avatar.receipt();
            avatar.session.ending = true;
            avatar.session.reason = "defeated";
            return;
        }
        if (!(event.getEntity() instanceof DreamBody)) return;
        event.setCanceled(true);
        Participant real = BODIES.get(event.getEntity().getUUID());
        if (real != null) {
            real.externalDamage += real.health;
            real.receipt();
            real.session.ending = true;
            real.session.reason = "interrupted";
        }
        event.getEntity().setHealth(0.01F);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void drops(LivingDropsEvent event) {
        if (event.getEntity() instanceof DreamBody || event.getEntity().getPersistentData().getBooleanOr(CLONE, false)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void despawn(MobDespawnEvent event) {
        // Sleeping mob bodies, combatants and DreamBodies are kept from despawning; tick would end
        // the session if one were removed.
        if (sleeping(event.getEntity()) || active(event.getEntity()) || event.getEntity() instanceof DreamBody) {
            event.setResult(MobDespawnEvent.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Combatants cannot interact with entities, and no one can interact with an origin body.
        if (active(event.getEntity()) || BODIES.containsKey(event.getTarget().getUUID())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * The arena cannot be edited. Breaking, placing and right-clicking blocks are all refused in
     * the realm dimension.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BreakBlockEvent event) {
        if (event.getPlayer().level().dimension().equals(DIMENSION)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void place(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension().equals(DIMENSION)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void blocks(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity().level().dimension().equals(DIMENSION)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void teleport(EntityTeleportEvent event) {
        // Moves made by this class pass. Otherwise a combatant cannot teleport, and nothing can
        // teleport into the realm.
        if (TRANSFERRING.contains(event.getEntity().getUUID())) return;
        if (AVATARS.containsKey(event.getEntity().getUUID()) || event.getTargetLevel().dimension().equals(DIMENSION)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void travel(EntityTravelToDimensionEvent event) {
        // Applies the same rule to dimension changes.
        if (!TRANSFERRING.contains(event.getEntity().getUUID()) && (AVATARS.containsKey(event.getEntity().getUUID()) || event.getDimension().equals(DIMENSION))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosion(ExplosionEvent.Detonate event) {
        // Emptying the affected block list leaves the arena's blocks untouched by explosions.
        if (event.getLevel().dimension().equals(DIMENSION)) event.getAffectedBlocks().clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pickup(ItemEntityPickupEvent.Pre event) {
        // No player in the realm dimension picks up items.
        if (event.getPlayer().level().dimension().equals(DIMENSION)) event.setCanPickup(TriState.FALSE);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void toss(ItemTossEvent event) {
        // A combatant cannot drop items into the arena. The toss is cancelled and the stack goes
        // back into the inventory. Whatever stays in the stack after add is spawned at the
        // player's origin in the source level, then the stack is emptied and the tossed entity
        // discarded.
        Participant avatar = AVATARS.get(event.getPlayer().getUUID());
        if (avatar == null) return;
        event.setCanceled(true);
        ItemStack stack = event.getEntity().getItem();
        event.getPlayer().getInventory().add(stack);
        if (!stack.isEmpty()) {
            avatar.source.addFreshEntity(new ItemEntity(avatar.source, avatar.origin.x, avatar.origin.y, avatar.origin.z, stack.copy()));
            stack.setCount(0);
        }
        event.getEntity().discard();
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Server side only. DreamBodies and clones read from disk belong to sessions that existed
        // only in memory, so they are cancelled and discarded.
        if (event.getLevel().isClientSide()) return;
        Entity entity = event.getEntity();
        if (event.loadedFromDisk() && (entity instanceof DreamBody || entity.getPersistentData().getBooleanOr(CLONE, false))) {
            event.setCanceled(true);
            entity.discard();
            return;
        }
        // A living entity loaded from disk with a receipt is recovered in a task queued on the
        // server, not during the join itself.
        if (event.loadedFromDisk() && entity instanceof LivingEntity living && living.getPersistentData().contains(RECEIPT)) {
            ((ServerLevel)event.getLevel()).getServer().execute(() -> recover(living));
        }
        // only session participants and returning players may enter the realm
        if (event.getLevel().dimension().equals(DIMENSION) && entity instanceof LivingEntity visitor
                && !active(visitor)
                && (!(visitor instanceof ServerPlayer) || !visitor.getPersistentData().contains(RECEIPT))) {
            // Players with a receipt may still enter so they can be sent home; non-living entities
            // are not checked.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Queues recover for the player; recover returns at once if there is no receipt.
        if (event.getEntity() instanceof ServerPlayer player) player.level().getServer().execute(() -> recover(player));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out ends any session in which the player fights or left a body.
        end(event.getEntity());
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        // Iterates over a copy because tick can close sessions and remove them from SESSIONS. Only
        // sessions whose realm belongs to this server are ticked.
        for (Session session : List.copyOf(SESSIONS.values())) if (session.realm.getServer() == event.getServer()) tick(session);
        // Every 20 ticks, any player who holds a receipt while not fighting is recovered, which
        // also retries failed teleports home.
        if (time(event.getServer()) % 20 != 0) return;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (ServerPlayer player : List.copyOf(level.players())) {
                if (!active(player) && player.getPersistentData().contains(RECEIPT)) recover(player);
            }
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Closes every session so all participants are returned before shutdown. PREPARED keys
        // contain a level's identity hash, which means nothing once this server stops.
        for (Session session : List.copyOf(SESSIONS.values())) if (session.realm.getServer() == event.getServer()) close(session, "ended");
        PREPARED.clear();
    }

    /**
     * Fills a status object. linked says whether the player owns a session, so a target player
     * reads false. The other fields are written only for combatants: victim is true for the second
     * participant, and realDamage is the quarter of dream damage that becomes debt, without
     * external damage to the body.
     */
    public static void snapshot(ServerPlayer player, JsonObject object) {
        Participant actor = AVATARS.get(player.getUUID());
        object.addProperty("linked", owned(player));
        if (actor == null) return;
        object.addProperty("dreamTicks", Math.max(0L, actor.session.until - time(player.level().getServer())));
        object.addProperty("victim", actor != actor.session.first);
        object.addProperty("dreamDamage", actor.dreamDamage);
        object.addProperty("realDamage", actor.dreamDamage * 0.25F);
        object.addProperty("dreamRealm", true);
    }

    /**
     * One duel. until is DURATION ticks after creation. epoch snapshots the owner's player-state
     * epoch so tick can end the session if it changes. lastTick starts at Long.MIN_VALUE so the
     * first tick always runs.
     */
    private static final class Session {
        final ServerPlayer owner; final ServerLevel realm; final long until; final long epoch; final int slot; final Vec3 center;
        Participant first, second; long nextUpkeep; long lastTick = Long.MIN_VALUE;
        boolean ending; boolean closed; boolean committed; String reason = "ended";
        Session(ServerPlayer owner, ServerLevel realm, int slot) {
            this.owner = owner; this.realm = realm; this.slot = slot;
            // Arenas sit 256 blocks apart along x at height FLOOR + 1: slot 0 is centred on (0.5,
            // 97, 0.5) and slot 2 on (512.5, 97, 0.5).
            this.center = new Vec3(slot * 256.0 + 0.5, FLOOR + 1.0, 0.5);
            this.until = time(realm.getServer()) + DURATION; this.nextUpkeep = time(realm.getServer()) + 20L;
            this.epoch = PlayerService.state(owner).epoch();
        }
        /**
         * first is the owner and second the target; snapshot's victim flag and close's choice of
         * opponent depend on this order.
         */
        List<Participant> people() { return List.of(first, second); }
    }


    /**
     * One side of a duel. The final fields snapshot the real entity when the session is created
     * and are what restore puts back. For a player, the avatar is the player and the body a
     * DreamBody; for a mob, the avatar is a clone and the body the mob itself.
     */
    private static final class Participant {
        final Session session;
        final LivingEntity real; final ServerLevel source; final Vec3 origin; final float yaw;
        final float pitch; final float health; final float absorption; final boolean noAi;
        final int fire; final int frozen; final long began;
        final List<MobEffectInstance> effects; final List<Mob> aggressors;
        LivingEntity avatar; LivingEntity body;
        float dreamDamage; float externalDamage; DamageSource externalSource;
        Participant(Session session, LivingEntity real) {
            this.session = session; this.real = real; this.source = (ServerLevel)real.level();
            this.origin = real.position(); this.yaw = real.getYRot(); this.pitch = real.getXRot();
            this.health = real.getHealth(); this.absorption = real.getAbsorptionAmount();
            this.noAi = real instanceof Mob mob && mob.isNoAi(); this.fire = real.getRemainingFireTicks();
            this.frozen = real.getTicksFrozen();
            this.began = time(source.getServer());
            // Each effect is copied, so later changes on the entity do not alter the saved list.
            this.effects = real.getActiveEffects().stream().map(MobEffectInstance::new).toList();
            // Aggressors are the mobs within 24 blocks of the real entity's box that target it at
            // capture time; tick redirects them to the body and close turns them back.
            this.aggressors = List.copyOf(source.getEntitiesOfClass(Mob.class, real.getBoundingBox().inflate(24.0),
                    mob -> mob.getTarget() == real));
        }
        /**
         * Rebuilds the whole receipt each time from the snapshot plus the current damage totals,
         * so repeated calls change only the debt.
         */
        void receipt() {
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, real.registryAccess());
            output.store("effects", MobEffectInstance.CODEC.listOf(), effects);
            CompoundTag data = output.buildResult();
            data.putLong("began", began); data.putInt("fire", fire);
            data.putInt("frozen", frozen); data.putString("dimension", source.dimension().identifier().toString());
            data.putDouble("x", origin.x); data.putDouble("y", origin.y); data.putDouble("z", origin.z);
            data.putFloat("yaw", yaw); data.putFloat("pitch", pitch);
            data.putFloat("health", health); data.putFloat("absorption", absorption);
            // a quarter of the dream damage carries over to the real body
            data.putFloat("debt", dreamDamage * 0.25F + externalDamage); data.putBoolean("noAi", noAi);
            real.getPersistentData().put(RECEIPT, data);
        }
    }

    private DreamRealm() {}
}
