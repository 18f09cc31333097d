package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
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
import net.minecraft.world.phys.AABB;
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

public final class DreamRealm {
    /**
     * Event handlers compare against this key to tell whether an entity, player or level is inside
     * the arena dimension.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(
            Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("lotm", "dream_realm"));
    /**
     * Persistent-data key for the receipt compound; an entity that has it but is not an active
     * avatar is still owed a return trip.
     */
    static final String RECEIPT = "lotm_dream_return_v2";
    /**
     * Flag on mob copies so their drops are cancelled and they are discarded if ever loaded back
     * from disk.
     */
    static final String CLONE = "lotm_dream_avatar";
    /**
     * Flag on a body while its session runs; sleeping() reads it, and despawn denies despawning
     * for flagged mobs.
     */
    static final String SLEEP = "lotm_dream_body";
    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");
    public static final DeferredHolder<EntityType<?>, EntityType<DreamBody>> BODY = TYPES.register("dream_body", () ->
            EntityType.Builder.of(DreamBody::new, MobCategory.MISC).sized(.6f, 1.8f).clientTrackingRange(10)
                    .updateInterval(2).noLootTable().build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("lotm", "dream_body"))));
    private static final DeferredRegister<TicketType> TICKETS =
            DeferredRegister.create(Registries.TICKET_TYPE, "lotm");
    /**
     * ticket() adds this ticket type to keep origin and arena chunks loaded.
     */
    private static final DeferredHolder<TicketType, TicketType> TICKET =
            TICKETS.register("dream_body", () -> new TicketType(60, 14));
    /**
     * Keyed by owner UUID, so an owner can run only one session at a time.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Keyed by avatar UUID; a player participant is its own avatar, so active(player) is true
     * while that player is inside.
     */
    private static final Map<UUID, Participant> AVATARS = new HashMap<>();
    /**
     * Keyed by body UUID: the DreamBody for players, the real mob itself for mobs.
     */
    private static final Map<UUID, Participant> BODIES = new HashMap<>();
    /**
     * UUIDs whose teleports are being issued by this class; the teleport and travel handlers let
     * them through instead of cancelling.
     */
    private static final Set<UUID> TRANSFERRING = new HashSet<>();
    /**
     * Holds "identityHashCode:slot" keys so each arena is built once per realm object; stopping()
     * clears it.
     */
    private static final Set<String> PREPARED = new HashSet<>();
    /**
     * Y level of the arena floor; tick ends a session with "edge" once an avatar drops below 88.
     */
    private static final int FLOOR = 96;
    /**
     * Arena disc radius, also used as the reach for collecting aggressors when a participant is
     * snapshotted.
     */
    private static final int RADIUS = 24;
    /**
     * Number of arena slots per realm, which caps how many sessions can run at once.
     */
    private static final int MAX_SESSIONS = 16;
    /**
     * Session length in ticks, 30 seconds at the standard 20 ticks per second.
     */
    private static final int DURATION = 600;

    /**
     * Every timestamp here comes from overworld game time, so sessions in the realm and restores
     * in other dimensions share one clock.
     */
    private static long time(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /**
     * Snapshot of one entity taken when the session is built, before anyone moves; restore later
     * relies on these values.
     */
    private static final class Participant {
        final Session session;
        final LivingEntity real;
        final ServerLevel source;
        final Vec3 origin;
        final float yaw, pitch;
        final float health, absorption;
        final boolean noAi;
        final int fire, frozen;
        final long began;
        final List<MobEffectInstance> effects;
        final List<Mob> aggressors;
        LivingEntity avatar;
        LivingEntity body;
        float dreamDamage, externalDamage;
        DamageSource externalSource;

        /**
         * Position, rotation, health, fire, freeze and AI state are read while the entity is still
         * at its origin.
         */
        Participant(Session s, LivingEntity e) {
            session = s; real = e; source = (ServerLevel) e.level(); origin = e.position();
            yaw = e.getYRot(); pitch = e.getXRot(); health = e.getHealth(); absorption = e.getAbsorptionAmount();
            noAi = e instanceof Mob m && m.isNoAi(); fire = e.getRemainingFireTicks(); frozen = e.getTicksFrozen();
            // The copy constructor keeps the saved effects separate from whatever happens to the
            // live ones during the dream.
            began = time(source.getServer()); effects = e.getActiveEffects().stream().map(MobEffectInstance::new).toList();
            // Mobs within RADIUS that are targeting this entity at entry; tick keeps them
            // attacking the body and close points them back at the real entity.
            aggressors = List.copyOf(source.getEntitiesOfClass(Mob.class, e.getBoundingBox().inflate(RADIUS), foe -> foe.getTarget() == e));
        }

        // Stores the pre-dream state plus the damage owed, so the entity can be restored even after a restart.
        void receipt() {
            var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, real.registryAccess());
            out.store("effects", MobEffectInstance.CODEC.listOf(), effects);
            CompoundTag tag = out.buildResult(); tag.putLong("began", began); tag.putInt("fire", fire);
            tag.putInt("frozen", frozen); tag.putString("dimension", source.dimension().identifier().toString());
            tag.putDouble("x", origin.x); tag.putDouble("y", origin.y); tag.putDouble("z", origin.z);
            tag.putFloat("yaw", yaw); tag.putFloat("pitch", pitch); tag.putFloat("health", health);
            // Debt counts a quarter of dream damage plus all external damage: 12 dream and 2
            // external gives 12*0.25+2 = 5.
            tag.putFloat("absorption", absorption); tag.putFloat("debt", dreamDamage * .25f + externalDamage);
            tag.putBoolean("noAi", noAi); real.getPersistentData().put(RECEIPT, tag);
        }
    }

    /**
     * One running arena: the owner, the arena slot, the timing, and the participants in fixed
     * roles.
     */
    private static final class Session {
        final ServerPlayer owner;
        final ServerLevel realm;
        final String skill;
        final long until;
        final long epoch;
        final int slot;
        final Vec3 center;
        Participant first, second;
        final List<Participant> guests = new ArrayList<>();
        /**
         * ending is set by event handlers and acted on at the next tick, with reason as the
         * message key; lastTick stops two ticks in the same game time; committed is set only after
         * every move succeeds.
         */
        long nextUpkeep; long lastTick = Long.MIN_VALUE; boolean ending, closed, committed, loadedOnly; String reason = "ended";

        Session(ServerPlayer p, ServerLevel l, int n, String skill) {
            // Slots sit 256 blocks apart on x: slot 3 centers at (768.5, 97, 0.5), one block above
            // the floor.
            this.skill = skill; owner = p; realm = l; slot = n; center = new Vec3(n * 256 + .5, FLOOR + 1, .5);
            until = time(l.getServer()) + DURATION; nextUpkeep = time(l.getServer()) + 20;
            // The owner's epoch is captured so tick can close the session if the player's state
            // epoch changes.
            epoch = PlayerService.state(p).epoch();
        }

        /**
         * Always lists the owner first and the first enemy second, then guests; loops and the
         * opponent choice in close depend on this order.
         */
        List<Participant> people() {
            ArrayList<Participant> list = new ArrayList<>();
            list.add(first);
            list.add(second);
            list.addAll(guests);
            return list;
        }
    }

    /**
     * Registers the entity and ticket types on the mod bus, gives bodies a zero-speed mob
     * attribute set, and subscribes the static handlers below on the game bus.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        TICKETS.register(bus);
        bus.addListener((EntityAttributeCreationEvent e) -> e.put(BODY.get(), Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20).add(Attributes.MOVEMENT_SPEED, 0).add(Attributes.ARMOR, 0)
                .add(Attributes.ARMOR_TOUGHNESS, 0).build()));
        NeoForge.EVENT_BUS.register(DreamRealm.class);
    }

    /**
     * Null-safe check for whether the entity is currently an avatar in some session.
     */
    public static boolean active(LivingEntity e) {
        return e != null && AVATARS.containsKey(e.getUUID());
    }

    /**
     * Returns the real entity's UUID for a mob copy, and the entity's own UUID for players and
     * non-participants.
     */
    public static UUID sourceId(LivingEntity e) {
        Participant a = AVATARS.get(e.getUUID());
        return a == null ? e.getUUID() : a.real.getUUID();
    }

    public static boolean sleeping(Mob e) {
        return e.getPersistentData().getBooleanOr(SLEEP, false);
    }

    public static boolean owned(ServerPlayer p) {
        return SESSIONS.containsKey(p.getUUID());
    }

    /**
     * Returns the avatar of the first enemy, or null when the player owns no session.
     */
    public static LivingEntity target(ServerPlayer p) {
        Session s = SESSIONS.get(p.getUUID());
        return s == null ? null : s.second.avatar;
    }

    /**
     * Both sides must be outside the realm and outside any session or body role, not riding or
     * ridden, and free of the listed control and soul markers. Both positions must pass
     * WorldService.mayUse. A player target must also be in survival or adventure mode, viewing
     * from itself, and mutually harmable with the owner.
     */
    public static boolean canEnter(ServerPlayer p, LivingEntity e) {
        return e != null && p.level() != p.level().getServer().getLevel(DIMENSION) && !active(p) && !active(e)
                && !BODIES.containsKey(e.getUUID()) && !p.isPassenger() && !e.isPassenger() && !e.isVehicle()
                && p.getCamera() == p && !InfectedControl.controlling(p) && !InfectedControl.busy(p)
                && !SpiritSession.entered(p) && InfectedControl.controller(e) == null
                && !p.getPersistentData().contains("lotm_infected_controller")
                && !e.getPersistentData().contains("lotm_infected_controller")
                && !p.getPersistentData().contains("lotm_soul_owner")
                && !e.getPersistentData().contains("lotm_soul_owner")
                && !e.getPersistentData().getBooleanOr(CLONE, false)
                && WorldService.mayUse(p, p.blockPosition()) && WorldService.mayUse(p, e.blockPosition())
                && (!(e instanceof ServerPlayer q)
                        || !q.isCreative() && !q.isSpectator() && q.getCamera() == q
                                && p.canHarmPlayer(q) && q.canHarmPlayer(p)
                                && !SpiritSession.entered(q) && !InfectedControl.controlling(q)
                                && !InfectedControl.busy(q) && WorldService.mayUse(q, q.blockPosition()));
    }

    /**
     * Message keys are prefixed with "lotm.dream." and the session reasons ("ended", "edge",
     * "defeated", "interrupted", "veto") are used as suffixes.
     */
    private static void say(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.dream." + key, args));
    }

    public static boolean begin(ServerPlayer p, LivingEntity enemy) {
        return begin(p, enemy, "revamp_escuridao_pesadelo");
    }

    public static boolean begin(ServerPlayer p, LivingEntity enemy, String skill) {
        return beginMany(p, List.of(enemy), skill);
    }

    /**
     * Allows 1 to 8 targets, each of which must pass the NightwatcherArts.enemy check with the
     * argument 1000.
     */
    public static boolean beginGroup(ServerPlayer p, List<LivingEntity> enemies) {
        if (!NightwatcherAbilities.acquired(PlayerService.state(p)) || enemies.isEmpty() || enemies.size() > 8
                || enemies.stream().anyMatch(e -> !NightwatcherArts.enemy(p, e, 1000))) {
            return false;
        }
        return beginMany(p, enemies, "revamp_escuridao_pesadelo");
    }

    private static boolean beginMany(ServerPlayer p, List<LivingEntity> enemies, String skill) {
        // Comparing the distinct count with the size rejects any target listed twice, which would
        // otherwise get two Participants.
        if (enemies.isEmpty() || enemies.stream().distinct().count() != enemies.size()
                || enemies.stream().anyMatch(e -> !canEnter(p, e))) {
            return false;
        }
        LivingEntity enemy = enemies.getFirst();
        // Only the two listed skill ids are accepted, and the owner must have acquired the one
        // given.
        if (!Set.of("revamp_escuridao_pesadelo", "revamp_visionary_sonho").contains(skill)
                || !RevampModules.acquired(PlayerService.state(p), skill)) {
            return false;
        }
        ServerLevel realm = p.level().getServer().getLevel(DIMENSION);
        // realm is null when the dimension is not loaded; canEnter is checked again for the first
        // enemy right before the session is built.
        if (realm == null || !canEnter(p, enemy)) {
            say(p, "unavailable");
            return false;
        }
        // Each session gets its own arena slot, offset along the x axis.
        int slot;
        // Picks the lowest slot not used by another session in this realm; if all 16 are taken,
        // the loop leaves slot at MAX_SESSIONS.
        for (slot = 0; slot < MAX_SESSIONS; slot++) {
            int candidate = slot;
            if (SESSIONS.values().stream().noneMatch(existing -> existing.realm == realm && existing.slot == candidate)) {
                break;
            }
        }
        if (slot == MAX_SESSIONS) {
            say(p, "busy");
            return false;
        }
        Session s = new Session(p, realm, slot, skill);
        // Sessions marked loadedOnly hold chunk tickets only at the origins their players leave
        // for the realm, not at a mob's; they close as soon as an origin stops entity ticking.
        s.loadedOnly = NightwatcherAbilities.acquired(PlayerService.state(p));
        // Every Participant is built before anything moves, so each snapshot records the pre-dream
        // position and state.
        s.first = new Participant(s, p);
        s.second = new Participant(s, enemy);
        for (int i = 1; i < enemies.size(); i++) {
            s.guests.add(new Participant(s, enemies.get(i)));
        }
        prepare(s); s.first.avatar = p; s.first.body = playerBody(p);
        // At this point no other body or copy has been created yet, so there is nothing to
        // discard.
        if (s.first.body == null) {
            return false;
        }
        for (Participant a : s.people()) {
            if (a == s.first) {
                continue;
            }
            // Players fight in person and leave a DreamBody behind; a mob stays behind as its own
            // body while a copy fights in the realm.
            if (a.real instanceof ServerPlayer q) {
                a.avatar = q;
                a.body = playerBody(q);
            } else if (a.real instanceof Mob m) {
                a.body = m;
                a.avatar = cloneMob(m, realm);
            }
            // Any failure removes the bodies and copies made so far; avatars that are the real
            // entity are left untouched.
            if (a.avatar == null || a.body == null) {
                discardUncommitted(s); return false;
            }
        }
        // Base skill cost plus 8 per extra target: a base cost of 20 with 3 targets gives 20 + 2*8
        // = 36.
        double entryCost = RevampModules.get(skill).cost() + Math.max(0, enemies.size() - 1) * 8.0;
        // The refund token is taken before charging so the payment can be returned if a later step
        // fails.
        OccultService.Refund payment = OccultService.refundable(p, entryCost);
        if (!ArcaneGeometry.charge(p, skill, entryCost)) {
            discardUncommitted(s); return false;
        }
        if (!RevampSupport.usable(p)) {
            discardUncommitted(s); OccultService.refund(p, payment); return false;
        }
        // Everyone is registered and receipted before any teleport, so recover can still send each
        // entity home if the process stops partway.
        SESSIONS.put(p.getUUID(), s);
        for (Participant a : s.people()) {
            AVATARS.put(a.avatar.getUUID(), a); BODIES.put(a.body.getUUID(), a); a.receipt();
            // A loadedOnly session tickets only player origins; mob origins are left to load or
            // unload on their own, and tick closes the session when one unloads.
            if (!s.loadedOnly || a.real instanceof ServerPlayer) {
                ticket(a.source, a.origin);
            }
            // Bodies are flagged and frozen in place so they stand idle while the avatars fight.
            a.body.getPersistentData().putBoolean(SLEEP, true);
            if (a.body instanceof Mob m) {
                m.setNoAi(true);
                m.setTarget(null);
                m.getNavigation().stop();
            }
            a.body.setDeltaMovement(Vec3.ZERO);
            a.real.stopUsingItem();
            if (a.real instanceof ServerPlayer q) {
                q.closeContainer();
            }
        }
        boolean accepted = false;
        try {
            // The owner lands 7 blocks north of center facing yaw 0. Each other participant is
            // placed on a radius-8 circle facing 180; with one enemy, angle 0 puts it 8 blocks
            // south.
            accepted = move(s.first, s.center.add(0, 0, -7), 0);
            int index = 0;
            for (Participant a : s.people()) {
                // Once a move fails, the remaining participants are not moved.
                if (a == s.first || !accepted) {
                    continue;
                }
                double angle = index++ * Math.PI * 2 / enemies.size();
                accepted = move(a, s.center.add(Math.sin(angle) * 8, 0, Math.cos(angle) * 8), 180);
            }
        } finally { if (!accepted) {
            close(s, "veto"); OccultService.refund(p, payment);
        } }
        if (!accepted) {
            return false;
        }
        s.committed = true;
        for (Participant a : s.people()) {
            // Mob copies were made from the live mob before its AI was turned off; here they get
            // AI and target the owner only once everything is committed.
            if (a != s.first && a.avatar instanceof Mob m) {
                m.setNoAi(false);
                m.setTarget(p);
            }
        }
        for (Participant a : s.people()) {
            if (a.real instanceof ServerPlayer q) {
                // The argument 30 matches DURATION in seconds.
                say(q, "entered", 30);
                OccultService.sync(q, false, "");
            }
        }
        return true;
    }

    private static LivingEntity playerBody(ServerPlayer p) {
        DreamBody b = BODY.get().create(p.level(), EntitySpawnReason.EVENT);
        if (b == null) {
            return null;
        }
        b.owner(p.getUUID());
        b.snapTo(p.position());
        b.setYRot(p.getYRot());
        b.setCustomName(p.getDisplayName());
        b.setCustomNameVisible(true);
        for (Holder<Attribute> attr : List.of(Attributes.MAX_HEALTH, Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS)) {
            AttributeInstance dst = b.getAttribute(attr);
            if (dst != null) {
                // Max health copies the player's effective maximum, while armor and toughness copy
                // only base values.
                dst.setBaseValue(attr == Attributes.MAX_HEALTH ? p.getMaxHealth() : p.getAttributeBaseValue(attr));
            }
        }
        b.setHealth(p.getHealth());
        b.setAbsorptionAmount(p.getAbsorptionAmount());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            b.setItemSlot(slot, p.getItemBySlot(slot).copy());
        }
        return p.level().addFreshEntity(b) ? b : null;
    }

    /**
     * Makes an unspawned copy of the mob in the realm from its saved data; move adds it to the
     * world. Returns null for types that do not create a Mob.
     */
    private static LivingEntity cloneMob(Mob source, ServerLevel realm) {
        var clone = source.getType().create(realm, EntitySpawnReason.EVENT);
        if (!(clone instanceof Mob mob)) {
            return null;
        }
        var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, source.registryAccess());
        source.saveWithoutId(out);
        CompoundTag tag = out.buildResult();
        // Removing the saved UUID and assigning a random one keeps the copy from colliding with
        // the original.
        tag.remove("UUID");
        mob.load(TagValueInput.create(ProblemReporter.DISCARDING, realm.registryAccess(), tag));
        mob.setUUID(UUID.randomUUID());
        // Dropping the copied receipt stops recover from treating the copy as an entity that is
        // owed a return.
        mob.getPersistentData().remove(RECEIPT);
        mob.getPersistentData().putBoolean(CLONE, true);
        // No loot pickup and zero drop chances on every slot mean the copy neither gains nor loses
        // items.
        mob.setCanPickUpLoot(false);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            mob.setDropChance(slot, 0);
        }
        return mob;
    }

    /**
     * Players are teleported under TRANSFERRING so the teleport and travel handlers do not cancel
     * the move; the finally block clears the mark even if teleporting throws.
     */
    private static boolean move(Participant a, Vec3 to, float yaw) {
        if (a.avatar instanceof ServerPlayer p) {
            TRANSFERRING.add(p.getUUID());
            try {
                return p.teleportTo(a.session.realm, to.x, to.y, to.z, Set.of(), yaw, 0, false);
            } finally {
                TRANSFERRING.remove(p.getUUID());
            }
        }
        // A non-player avatar is placed and then spawned. Its home-style keys are set to its arena
        // block position, and the retaliation keys get the owner's UUID and the session end time.
        a.avatar.snapTo(to.x, to.y, to.z, yaw, 0);
        CompoundTag tag = a.avatar.getPersistentData();
        long home = a.avatar.blockPosition().asLong();
        for (String key : List.of("lotm_origin", "lotm_wild_power_home", "lotm_bestiary_origin")) {
            tag.putLong(key, home);
        }
        tag.putString("lotm_wild_retaliation", a.session.owner.getUUID().toString());
        tag.putLong("lotm_wild_retaliation_until", a.session.until);
        return a.session.realm.addFreshEntity(a.avatar);
    }

    /**
     * Only removes spawned entities; the maps and receipts are left alone because nothing has been
     * registered at its call sites.
     */
    private static void discardUncommitted(Session s) {
        for (Participant a : s.people()) {
            if (a.body instanceof DreamBody) {
                a.body.discard();
            }
            if (a.avatar != null && a.avatar != a.real) {
                a.avatar.discard();
            }
        }
    }

    /**
     * Tickets the chunk that contains the position, with radius 2.
     */
    private static void ticket(ServerLevel level, Vec3 at) {
        level.getChunkSource().addTicketWithRadius(TICKET.get(), ChunkPos.containing(BlockPos.containing(at)), 2);
    }

    // Builds the circular arena for a slot once per realm instance.
    private static void prepare(Session s) {
        ticket(s.realm, s.center);
        // The key pairs the identity of the realm object with the slot, so a new realm instance
        // builds its arenas again.
        String key = System.identityHashCode(s.realm) + ":" + s.slot;
        // The center is ticketed on every call, but blocks are placed only the first time a key is
        // added.
        if (!PREPARED.add(key)) {
            return;
        }
        // Arenas are centered on z 0 and on the slot's x, matching the session center.
        int r = RADIUS, cx = (int) Math.floor(s.center.x), cz = 0, floor = FLOOR;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                if (x * x + z * z > r * r) {
                    continue;
                }
                int dist = Math.max(Math.abs(x), Math.abs(z));
                // Polished blackstone goes on the diagonals and on the lines |x|=7 or |z|=7,
                // chiseled quartz on the outer ring where the larger of |x| and |z| exceeds 21,
                // and smooth quartz elsewhere. For example (22,5) is inside the disc (509 ≤ 576)
                // with a distance of 22, so it is chiseled quartz. Flag 2 sends the changes to
                // clients without neighbor updates.
                Block top = Math.abs(x) == Math.abs(z) || Math.abs(x) == 7 || Math.abs(z) == 7
                        ? Blocks.POLISHED_BLACKSTONE : dist > r - 3 ? Blocks.CHISELED_QUARTZ_BLOCK : Blocks.SMOOTH_QUARTZ;
                s.realm.setBlock(new BlockPos(cx + x, floor, cz + z), top.defaultBlockState(), 2);
                s.realm.setBlock(new BlockPos(cx + x, floor - 1, cz + z), Blocks.CALCITE.defaultBlockState(), 2);
                // A third layer of blackstone lies only under the inner square where the larger of
                // |x| and |z| is below 15.
                if (dist < 15) {
                    s.realm.setBlock(new BlockPos(cx + x, floor - 2, cz + z), Blocks.BLACKSTONE.defaultBlockState(), 2);
                }
            }
        }
        // Eight pillars 45° apart at radius 19, each three quartz pillars high with a sea lantern
        // on top: n=1 gives (int)(0.707*19) = 13 on both axes.
        for (int n = 0; n < 8; n++) {
            double angle = n * Math.PI / 4;
            int x = cx + (int) (Math.cos(angle) * (r - 5)), z = (int) (Math.sin(angle) * (r - 5));
            for (int y = 1; y <= 3; y++) {
                s.realm.setBlock(new BlockPos(x, floor + y, z), Blocks.QUARTZ_PILLAR.defaultBlockState(), 2);
            }
            s.realm.setBlock(new BlockPos(x, floor + 4, z), Blocks.SEA_LANTERN.defaultBlockState(), 2);
        }
    }

    /**
     * Per-player entry point; lastTick makes it harmless if serverTick also ticks the same session
     * in the same game time.
     */
    public static void tick(ServerPlayer p) {
        Session s = SESSIONS.get(p.getUUID());
        if (s != null) {
            tick(s);
        }
    }

    private static void tick(Session s) {
        long now = time(s.realm.getServer());
        if (s.closed || s.lastTick == now) {
            return;
        }
        s.lastTick = now;
        // A handler's ending flag keeps its own reason; timeout, owner death, owner no longer
        // usable and an epoch change all close with "ended".
        if (s.ending || now >= s.until || !s.owner.isAlive() || !RevampSupport.usable(s.owner)
                || PlayerService.state(s.owner).epoch() != s.epoch) {
            close(s, s.ending ? s.reason : "ended");
            return;
        }
        // Closes if the owner and any participating player can no longer harm each other.
        if (s.people().stream().anyMatch(person -> person != s.first
                && person.real instanceof ServerPlayer p
                && (!s.owner.canHarmPlayer(p) || !p.canHarmPlayer(s.owner)))) {
            close(s, "ended");
            return;
        }
        for (Participant a : s.people()) {
            // Any dead or removed body or avatar, or an avatar that has left the realm, ends the
            // session.
            if (!a.body.isAlive() || a.body.isRemoved() || !a.avatar.isAlive() || a.avatar.isRemoved()
                    || a.avatar.level() != s.realm) {
                close(s, "ended");
                return;
            }
            if (a.real instanceof ServerPlayer p && (p.isSpectator() || p.isCreative())) {
                close(s, "ended");
                return;
            }
            // Below y 88, or more than 70 blocks from center (70² = 4900), counts as leaving the
            // arena.
            if (a.avatar.getY() < FLOOR - 8
                    || a.avatar.position().distanceToSqr(s.center) > 4900.0) {
                s.ending = true;
                s.reason = "edge";
                close(s, "edge");
                return;
            }
            // Mob bodies are held idle every tick in case something else gives them a target or
            // movement.
            if (a.body instanceof Mob m) {
                m.setTarget(null);
                m.getNavigation().stop();
                m.setDeltaMovement(Vec3.ZERO);
            }
            // Mobs that were chasing the participant keep attacking the sleeping body instead.
            for (Mob foe : a.aggressors) {
                if (foe.isAlive() && !sleeping(foe) && foe.level() == a.source
                        && foe.distanceToSqr(a.body) < 1024 && (foe.getTarget() == null
                                || foe.getTarget() == a.real || foe.getTarget() == a.body)) {
                    foe.setTarget(a.body);
                }
            }
            // In loadedOnly mode a session ends as soon as any origin stops entity ticking, rather
            // than keeping that chunk loaded.
            if (s.loadedOnly && !a.source.isPositionEntityTicking(BlockPos.containing(a.origin))) {
                close(s, "ended");
                return;
            }
            // Every 20 ticks the tickets are renewed and the receipt is rewritten, so saved data
            // never lags far behind the live session.
            if (now % 20 == 0) {
                if (!s.loadedOnly || a.real instanceof ServerPlayer) {
                    ticket(a.source, a.origin);
                } ticket(s.realm, s.center);
                a.receipt();
            }
        }
        // Upkeep is charged every 20 ticks, starting 20 ticks after entry, at a cost that depends
        // on the skill; failing to pay closes the session.
        if (now >= s.nextUpkeep) {
            s.nextUpkeep = now + 20;
            if (!RevampSupport.spend(s.owner, s.skill.equals("revamp_visionary_sonho")
                    ? RevampModules.referenceCost(5, .3) : RevampModules.referenceCost(7, 1.0))) {
                close(s, "ended");
                return;
            }
        }
        // Player participants are resynced every 10 ticks.
        if (now % 10 == 0) {
            for (Participant person : s.people()) {
                if (person.real instanceof ServerPlayer q) {
                    OccultService.sync(q, false, "");
                }
            }
        }
    }

    /**
     * Returns the last scene string recorded by close, or "" when there is none or when the
     * hidden-until time is later than the actor's own level time.
     */
    public static String scene(LivingEntity actor) {
        return actor.getPersistentData().getLongOr("lotm_dream_scene_hidden", 0) > actor.level().getGameTime()
                ? "" : actor.getPersistentData().getStringOr("lotm_dream_last_scene", "");
    }

    /**
     * Finds the nearest sleeping non-player entity within 64 blocks on each axis of the owner's
     * origin, excluding the owner and the first enemy.
     */
    public static LivingEntity nearbySleeper(ServerPlayer p) {
        Session s = SESSIONS.get(p.getUUID());
        if (s == null) {
            return null;
        }
        return s.first.source.getEntitiesOfClass(LivingEntity.class,
                new AABB(s.first.origin, s.first.origin).inflate(64), e -> e != s.first.real
                        && e != s.second.real && e.isAlive() && e.isSleeping() && !(e instanceof ServerPlayer)).stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(s.first.origin))).orElse(null);
    }

    /**
     * Looks the entity up first as an avatar and then as a body, so a real player, a mob copy, a
     * mob body or a DreamBody all end their session.
     */
    public static void end(LivingEntity actor) {
        Participant a = AVATARS.get(actor.getUUID());
        if (a == null) {
            a = BODIES.get(actor.getUUID());
        }
        if (a != null) {
            close(a.session, "ended");
        }
    }

    private static void close(Session s, String reason) {
        // Returning when already closed makes repeated calls harmless, such as from logout after a
        // handler has already ended the session.
        if (s.closed) {
            return;
        }
        // Diagnostic output only when the lotm.smoke system property is true.
        if (Boolean.getBoolean("lotm.smoke")) {
            System.out.println("DreamRealm close reason=" + reason + " remaining=" + (s.until - time(s.realm.getServer()))
                    + " ownerUsable=" + RevampSupport.usable(s.owner) + " ownerEpoch="
                    + PlayerService.state(s.owner).epoch() + " capturedEpoch=" + s.epoch
                    + " hp=" + s.first.avatar.getHealth() + "/" + s.second.avatar.getHealth());
        }
        // Records, for example, "minecraft:overworld 10, 64, -3 / 12 HP": origin dimension, block
        // and rounded dream damage.
        for (Participant a : s.people()) {
            a.real.getPersistentData().putString("lotm_dream_last_scene", a.source.dimension().identifier() + " "
                    + BlockPos.containing(a.origin).toShortString() + " / " + Math.round(a.dreamDamage) + " HP");
        }
        // Marking the session closed and clearing the maps before discarding and teleporting means
        // handlers fired during restore no longer see these entities as participants.
        s.closed = true;
        SESSIONS.remove(s.owner.getUUID());
        for (Participant a : s.people()) {
            AVATARS.remove(a.avatar.getUUID());
            BODIES.remove(a.body.getUUID());
        }
        for (Participant a : s.people()) {
            if (a.body instanceof DreamBody) {
                a.body.discard();
            }
            if (a.avatar != null && a.avatar != a.real) {
                a.avatar.discard();
            }
            // The receipt is rewritten with the final damage right before restore reads it.
            a.receipt();
            a.real.getPersistentData().remove(SLEEP);
            // External damage on the body takes precedence; otherwise dream damage is credited to
            // the opponent: the owner's opponent is the first enemy, and everyone else's is the
            // owner.
            DamageSource cause = a.externalSource;
            if (cause == null && a.dreamDamage > 0) {
                Participant opponent = a == s.first ? s.second : s.first;
                cause = a.real.damageSources().indirectMagic(opponent.real, opponent.real);
            }
            restore(a.real, cause);
            // Mobs that were hitting the body turn back to the real entity if it is alive in the
            // same level; otherwise they drop their target.
            for (Mob foe : a.aggressors) {
                if (foe.isAlive() && foe.getTarget() == a.body) {
                    foe.setTarget(a.real.isAlive() && a.real.level() == foe.level() ? a.real : null);
                }
            }
            if (a.real instanceof ServerPlayer q) {
                // Reports the real damage to two decimals: 13.37 dream damage gives 3.3425, which
                // shows as 3.34.
                say(q, reason, Math.round(a.dreamDamage * .25f * 100) / 100f);
                OccultService.sync(q, false, "");
            }
        }
        // A cooldown starts only for sessions that got through every move.
        if (s.committed) {
            RevampSupport.endCooldown(s.owner, s.skill);
        }
    }

    /**
     * Skips entities that are still in a live session and those that have no receipt.
     */
    public static void recover(LivingEntity actor) {
        if (!active(actor) && actor.getPersistentData().contains(RECEIPT)) {
            restore(actor);
        }
    }

    private static void restore(LivingEntity actor) {
        restore(actor, null);
    }

    // Returns the entity to its recorded origin and applies the stored health debt.
    private static void restore(LivingEntity actor, DamageSource cause) {
        // An empty or missing receipt makes this a no-op, so calling it repeatedly is harmless.
        CompoundTag tag = actor.getPersistentData().getCompoundOrEmpty(RECEIPT);
        if (tag.isEmpty()) {
            return;
        }
        MinecraftServer server = ((ServerLevel) actor.level()).getServer();
        String dimension = tag.getStringOr("dimension", "");
        ServerLevel destination = null;
        for (ServerLevel l : server.getAllLevels()) {
            if (l.dimension().identifier().toString().equals(dimension)) {
                destination = l;
                break;
            }
        }
        // An unknown dimension id falls back to the overworld.
        if (destination == null) {
            destination = server.overworld();
        }
        Vec3 at = new Vec3(tag.getDoubleOr("x", 0), tag.getDoubleOr("y", 100), tag.getDoubleOr("z", 0));

        // Non-finite coordinates, or coordinates beyond ±29,999,900 on x or z, fall back to (0,
        // 100, 0).
        if (!Double.isFinite(at.x) || !Double.isFinite(at.y) || !Double.isFinite(at.z)
                || Math.abs(at.x) > 29_999_900 || Math.abs(at.z) > 29_999_900) {
            at = new Vec3(0, 100, 0);
        }
        // Players are moved only if they are in another level or more than 0.1 blocks away
        // (squared 0.01); the target chunk is loaded first.
        if (actor instanceof ServerPlayer p && (p.level() != destination || !(p.position().distanceToSqr(at) < .01))) {
            destination.getChunk(BlockPos.containing(at));
            TRANSFERRING.add(p.getUUID());
            boolean returned;
            try {
                returned = p.teleportTo(destination, at.x, at.y, at.z, Set.of(), tag.getFloatOr("yaw", 0), tag.getFloatOr("pitch", 0), false);
            } finally {
                TRANSFERRING.remove(p.getUUID());
            }
            // If the teleport is refused, the receipt is kept, so the 20-tick sweep in serverTick
            // tries again.
            if (!returned) {
                return;
            }
            p.setCamera(p);
            p.fallDistance = 0;
        }
        if (actor instanceof Mob m) {
            m.setNoAi(tag.getBooleanOr("noAi", false));
            m.setTarget(null);
        }
        // Only players get effects, fire and freeze restored. Timed effects lose the elapsed
        // ticks, so a 200-tick effect after 600 elapsed ticks is dropped, while infinite (-1)
        // effects are kept.
        if (actor instanceof ServerPlayer) {
            long elapsed = Math.max(0, time(server) - tag.getLongOr("began", time(server)));
            actor.removeAllEffects();
            var input = TagValueInput.create(ProblemReporter.DISCARDING, actor.registryAccess(), tag);
            for (MobEffectInstance effect : input.read("effects", MobEffectInstance.CODEC.listOf()).orElse(List.of())) {
                int duration = effect.getDuration() < 0 ? -1 : (int) Math.max(0, effect.getDuration() - elapsed);
                if (duration != 0) {
                    actor.addEffect(new MobEffectInstance(effect.getEffect(), duration, effect.getAmplifier(),
                            effect.isAmbient(), effect.isVisible(), effect.showIcon()));
                }
            }
            actor.setRemainingFireTicks((int) Math.max(0, tag.getIntOr("fire", 0) - elapsed));
            actor.setTicksFrozen(Math.max(0, tag.getIntOr("frozen", 0)));
        }
        // Health comes from the stored value minus the debt, clamped to the current maximum: 20
        // stored health and a debt of 5 gives 15.
        float hp = Math.clamp(tag.getFloatOr("health", actor.getHealth())
                - Math.max(0, tag.getFloatOr("debt", 0)), 0, actor.getMaxHealth());
        // The receipt is removed before health is set, so a death below cannot lead to the debt
        // being charged again.
        actor.getPersistentData().remove(RECEIPT);
        actor.getPersistentData().remove(SLEEP);
        actor.getPersistentData().putLong("lotm_dream_resist", time(server) + 200);
        actor.setAbsorptionAmount(Math.max(0, tag.getFloatOr("absorption", 0)));
        actor.setHealth(hp);
        actor.setDeltaMovement(Vec3.ZERO);
        // Clearing the invulnerability and cooldown timers lets the next real hit land at once.
        actor.setInvulnerableTime(0);
        actor.damageCooldownTime = 0;
        // The attacker is recorded as the last hurter, and a mob is provoked only if the attacker
        // is in the same level.
        if (cause != null && cause.getEntity() instanceof LivingEntity attacker) {
            actor.setLastHurtByMob(attacker);
            if (actor instanceof Mob mob && attacker.level() == actor.level()) {
                BeyonderActors.provoke(mob, attacker);
            }
        }
        // With no cause, the death is reported as a generic kill.
        if (hp <= 0) {
            actor.die(cause == null ? actor.damageSources().genericKill() : cause);
        }
    }

    /**
     * Lowest priority so the amount seen is final after other handlers have changed it. Avatars
     * take tracked dream damage; bodies convert any hit into external debt and interrupt the
     * session.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent.Pre e) {
        if (e.getNewDamage() <= 0) {
            return;
        }
        Participant a = AVATARS.get(e.getEntity().getUUID());
        if (a != null) {
            Entity attacker = e.getSource().getEntity();
            if (a.session.people().stream().anyMatch(person -> person != person.session.first
                    && person.real instanceof ServerPlayer p
                    && (!person.session.owner.canHarmPlayer(p) || !p.canHarmPlayer(person.session.owner)))) {
                e.setNewDamage(0); a.session.ending = true; return;
            }
            // Only the avatar itself or another avatar in the same session can hurt an avatar;
            // other living attackers deal nothing.
            if (attacker instanceof LivingEntity other && other != a.avatar
                    && (AVATARS.get(other.getUUID()) == null
                            || AVATARS.get(other.getUUID()).session != a.session)) {
                e.setNewDamage(0); return;
            }
            // Dream damage is tracked separately and never kills the avatar directly.
            float dealt = Math.min(a.avatar.getHealth(), e.getNewDamage());
            e.setNewDamage(0);
            if (!Float.isFinite(dealt) || dealt <= 0) {
                return;
            }
            a.dreamDamage += dealt;
            a.avatar.setHealth(Math.max(.01f, a.avatar.getHealth() - dealt));
            a.receipt();
            if (a.avatar.getHealth() <= .011f) {
                a.session.ending = true;
                a.session.reason = "defeated";
            }
            return;
        }
        a = BODIES.get(e.getEntity().getUUID());
        if (a == null) {
            return;
        }
        Entity attacker = e.getSource().getEntity();
        // A player attacker is blocked if it may not act at the body's position, or if the body
        // stands for a player it may not harm.
        if (attacker instanceof ServerPlayer p && (!WorldService.mayUse(p, a.body.blockPosition())
                || a.real instanceof ServerPlayer q && !p.canHarmPlayer(q))) {
            e.setNewDamage(0);
            return;
        }
        // The whole hit becomes debt paid on return, and the attack source is kept as the cause
        // for restore.
        a.externalDamage += e.getNewDamage();
        a.externalSource = e.getSource();
        e.setNewDamage(0);
        a.receipt();
        a.session.ending = true;
        a.session.reason = "interrupted";
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent e) {
        // An avatar death is cancelled and counted as dream damage for its remaining health; a
        // DreamBody death is cancelled and charges the player's full pre-dream health as external
        // debt.
        Participant a = AVATARS.get(e.getEntity().getUUID());
        if (a != null) {
            e.setCanceled(true);
            a.dreamDamage += Math.max(0, a.avatar.getHealth());
            a.avatar.setHealth(.01f);
            a.receipt();
            a.session.ending = true;
            a.session.reason = "defeated";
        } else if (e.getEntity() instanceof DreamBody) {
            e.setCanceled(true);
            Participant b = BODIES.get(e.getEntity().getUUID());
            if (b != null) {
                b.externalDamage += b.health;
                b.receipt();
                b.session.ending = true;
                b.session.reason = "interrupted";
            }
            e.getEntity().setHealth(.01f);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void drops(LivingDropsEvent e) {
        if (e.getEntity() instanceof DreamBody || e.getEntity().getPersistentData().getBooleanOr(CLONE, false)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void despawn(MobDespawnEvent e) {
        // Sleeping mob bodies, avatars and DreamBodies are never despawned.
        if (sleeping(e.getEntity()) || active(e.getEntity()) || e.getEntity() instanceof DreamBody) {
            e.setResult(MobDespawnEvent.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract e) {
        // Avatars cannot interact with entities, and no one can interact with a body.
        if (active(e.getEntity()) || BODIES.containsKey(e.getTarget().getUUID())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BreakBlockEvent e) {
        // The arena's blocks cannot be broken, placed on or right-clicked.
        if (e.getPlayer().level().dimension().equals(DIMENSION)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void place(BlockEvent.EntityPlaceEvent e) {
        if (e.getLevel() instanceof ServerLevel l && l.dimension().equals(DIMENSION)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void blocks(PlayerInteractEvent.RightClickBlock e) {
        if (e.getEntity().level().dimension().equals(DIMENSION)) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void teleport(EntityTeleportEvent e) {
        // Teleports issued by this class pass. All others are cancelled for avatars, and any
        // teleport into the realm is cancelled.
        if (TRANSFERRING.contains(e.getEntity().getUUID())) {
            return;
        }
        if (AVATARS.containsKey(e.getEntity().getUUID())
                || e.getTargetLevel().dimension().equals(DIMENSION)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void travel(EntityTravelToDimensionEvent e) {
        // Applies the same rule to dimension changes.
        if (!TRANSFERRING.contains(e.getEntity().getUUID())
                && (AVATARS.containsKey(e.getEntity().getUUID()) || e.getDimension().equals(DIMENSION))) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosion(ExplosionEvent.Detonate e) {
        if (e.getLevel().dimension().equals(DIMENSION)) {
            // Explosions in the realm still happen but remove no blocks.
            e.getAffectedBlocks().clear();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pickup(ItemEntityPickupEvent.Pre e) {
        // Players in the realm cannot pick up items.
        if (e.getPlayer().level().dimension().equals(DIMENSION)) {
            e.setCanPickup(TriState.FALSE);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void toss(ItemTossEvent e) {
        // A tossed item goes back into the inventory. Inventory.add shrinks the stack by what
        // fits, so only the leftover is dropped at the real origin.
        Participant a = AVATARS.get(e.getPlayer().getUUID());
        if (a == null) {
            return;
        }
        e.setCanceled(true);
        ItemStack stack = e.getEntity().getItem();
        e.getPlayer().getInventory().add(stack);
        // Whatever no longer fits in the inventory drops at the real body's position.
        if (!stack.isEmpty()) {
            a.source.addFreshEntity(new ItemEntity(a.source,
                    a.origin.x, a.origin.y, a.origin.z, stack.copy()));
            stack.setCount(0);
        }
        e.getEntity().discard();
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide()) {
            return;
        }
        Entity entity = e.getEntity();
        if (e.loadedFromDisk() && (entity instanceof DreamBody
                || entity.getPersistentData().getBooleanOr(CLONE, false))) {
            e.setCanceled(true);
            entity.discard();
            return;
        }
        // Deferred to the server's task queue so the entity has fully joined before restore
        // teleports or kills it.
        if (e.loadedFromDisk() && entity instanceof LivingEntity living
                && living.getPersistentData().contains(RECEIPT)) {
            ((ServerLevel) e.getLevel()).getServer().execute(() -> recover(living));
        }
        // Only avatars may join the realm, plus players carrying a receipt, which lets a player
        // who logs in inside the arena load before recover sends them home.
        if (e.getLevel().dimension().equals(DIMENSION)
                && entity instanceof LivingEntity living && !active(living)
                && (!(entity instanceof ServerPlayer) || !living.getPersistentData().contains(RECEIPT))) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Deferred so the player is fully in the world before being restored.
            p.level().getServer().execute(() -> recover(p));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Logging out closes any session the player owns or takes part in, sending everyone home.
        end(e.getEntity());
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post e) {
        // Iterates a copy because tick can close a session and remove it from SESSIONS.
        for (Session s : List.copyOf(SESSIONS.values())) {
            if (s.realm.getServer() == e.getServer()) {
                tick(s);
            }
        }
        if (time(e.getServer()) % 20 != 0) {
            return;
        }
        // Every 20 ticks, sweeps for players still holding a receipt without a session, such as
        // those whose return teleport was refused.
        for (ServerLevel level : e.getServer().getAllLevels()) {
            for (ServerPlayer p : List.copyOf(level.players())) {
                if (!active(p) && p.getPersistentData().contains(RECEIPT)) {
                    recover(p);
                }
            }
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent e) {
        // Closing every session at shutdown restores participants before the world saves; clearing
        // PREPARED makes arenas be built again on the next start.
        for (Session s : List.copyOf(SESSIONS.values())) {
            if (s.realm.getServer() == e.getServer()) {
                close(s, "ended");
            }
        }
        PREPARED.clear();
    }

    /**
     * Fills status JSON: "linked" means the player owns a session, and the remaining fields are
     * added only when the player is a participant.
     */
    public static void snapshot(ServerPlayer p, JsonObject j) {
        Participant a = AVATARS.get(p.getUUID());
        j.addProperty("linked", owned(p));
        if (a != null) {
            j.addProperty("participants", a.session.people().size());
        }
        if (a == null) {
            return;
        }
        j.addProperty("dreamTicks", Math.max(0, a.session.until - time(p.level().getServer())));
        // "victim" is true for any participant other than the owner; "realDamage" is a quarter of
        // the dream damage, as applied on return.
        j.addProperty("victim", a != a.session.first);
        j.addProperty("dreamDamage", a.dreamDamage); j.addProperty("realDamage", a.dreamDamage * .25f);
        j.addProperty("dreamRealm", true);
    }

    private DreamRealm() {
    }
}
