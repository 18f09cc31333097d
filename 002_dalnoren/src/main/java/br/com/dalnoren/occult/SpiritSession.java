/*
 * Runs per-player spirit sessions on the server: sight, immersion and corporeal ones, kept in one
 * static map keyed by player UUID. toggle, toggleUnified and beginCorporeal open a session and
 * exit closes it. tick closes it when the player's level, epoch or sequence changes, the deadline
 * passes or upkeep cannot be paid. During a session the player can open a menu on a nearby entity,
 * then observe, enter or possess its soul, or attack it. Entering points the camera at the target
 * and pins the body, possession freezes a mob and lets drive steer it, and leaveTarget undoes
 * these; snapshot reports it all as JSON.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.revamp.DreamRealm;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.revamp.PerceptionPowers;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.revamp.SolarArts;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.ResourceBlock;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.expansion.ExpansionSourceBlock;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

public final class SpiritSession {
    /**
     * One session per player UUID; put replaces any earlier entry, and each opener either calls
     * exit first or runs only when no session exists.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();

    /**
     * State of one open session; world, epoch and sequence are fixed at creation so valid can tell
     * when the player has moved on.
     */
    private static final class Session {
        final ServerLevel world;
        final long epoch;
        final String sequence;
        boolean immersion;
        /**
         * Deadline on the OccultService.now clock; tick ends the session once now reaches it.
         */
        long until;
        /**
         * UUID of the entity whose soul the player is inside; null while the player stays in their
         * own body.
         */
        UUID target;
        boolean possess;
        /**
         * Saved before possession disables a mob's AI, so leaveTarget can restore the mob's AI
         * setting and its attack target.
         */
        boolean priorNoAi;
        UUID priorTarget;
        /**
         * Where the player stood on entering a soul; tick pulls the player back here and drops the
         * visit if the host strays more than 24 blocks from it.
         */
        Vec3 body;
        /**
         * Where a possessed player host is held; drive moves it, and tick teleports the host back
         * to it.
         */
        Vec3 hostPosition;
        long targetUntil;
        /**
         * Time of the last accepted drive packet; drive ignores packets that come less than 3
         * after it.
         */
        long lastDrive;
        /**
         * Entity chosen in the interaction menu, open until menuUntil.
         */
        UUID menuTarget;
        long menuUntil;
        /**
         * Last result of inspect, sent in snapshot; openInteraction clears it.
         */
        JsonObject inspection;
        /**
         * The body that walks the spirit world in person during a corporeal session; null for
         * sight and immersion.
         */
        LivingEntity corporeal;

        Session(ServerPlayer p, boolean immersed, long deadline) {
            world = p.level();
            immersion = immersed;
            until = deadline;
            epoch = PlayerService.state(p).epoch(); sequence = PlayerService.state(p).sequenceId();
        }

        /**
         * False once the player is in another level object or their epoch or sequence id has
         * changed, which makes tick close the session.
         */
        boolean valid(ServerPlayer p) {
            return p.level() == world && PlayerService.state(p).epoch() == epoch
                    && PlayerService.state(p).sequenceId().equals(sequence);
        }
    }

    public static boolean active(ServerPlayer p) { return ACTIVE.containsKey(p.getUUID()); }
    /**
     * True only while the player is inside a soul, not merely in the spirit world.
     */
    public static boolean entered(ServerPlayer p) { Session s = ACTIVE.get(p.getUUID()); return s != null && s.target != null; }

    /**
     * Opens a corporeal session: the body itself travels, so the camera stays on the player and no
     * soul is entered. It has no deadline and no drain; the art that opened it pays its own upkeep
     * and ends it with endCorporeal. Any other session is closed first.
     */
    public static void beginCorporeal(ServerPlayer p, LivingEntity body) {
        exit(p);
        // Long.MAX_VALUE as deadline means the tick check now >= until never fires, so only
        // endCorporeal or another end condition closes it.
        Session s = new Session(p, false, Long.MAX_VALUE); s.corporeal = body;
        ACTIVE.put(p.getUUID(), s); OccultService.sync(p,false,"");
    }
    public static boolean corporeal(ServerPlayer p) {
        Session s = ACTIVE.get(p.getUUID());
        // A corporeal session counts only while its body is alive and not removed, and while the
        // session is still valid.
        return s != null && s.corporeal != null && s.valid(p) && s.corporeal.isAlive() && !s.corporeal.isRemoved();
    }
    /**
     * Closes only a corporeal session, so a sight or immersion opened since is left alone.
     */
    public static void endCorporeal(ServerPlayer p) {
        Session s = ACTIVE.get(p.getUUID());
        // exit is skipped when the open session is a sight or immersion one.
        if (s != null && s.corporeal != null) { exit(p); OccultService.sync(p,false,""); }
    }

    /**
     * Opens or closes sight (immersion false) or immersion. Sight for fool and sun, and at revamp
     * revision 11 or more for hermit and door, goes to those pathways' own casts and opens no
     * session here.
     */
    public static void toggle(ServerPlayer p, boolean immersion) {
        CharacterState c = PlayerService.state(p); Catalog.Sequence s = c.currentSequence(); if (s == null) return;
        if (!immersion && Set.of("fool", "sun").contains(s.pathwayId())) {
            PerceptionPowers.cast(p, s.pathwayId().equals("fool") ? "revamp_fool_visao" : "revamp_sol_olhos");
            return;
        }
        if (!immersion && c.revampRevision() >= 11 && Set.of("hermit", "door").contains(s.pathwayId())) {
            RevampRuntime.cast(p, s.pathwayId().equals("hermit") ? "revamp_hermit_visao" : "revamp_door_astrologia");
            return;
        }
        OccultPolicy.Access a = OccultPolicy.access(c);
        // Sight and immersion are checked against the policy separately for the current sequence
        // level.
        if (immersion ? !a.immersion(s.level()) : !a.sight(s.level())) { OccultService.tell(p,"access_denied"); return; }
        // Pressing the mode that is already open closes it; asking for the other mode falls
        // through, pays and replaces the old session.
        Session old = ACTIVE.get(p.getUUID()); if (old != null && old.immersion == immersion) { exit(p); OccultService.sync(p,false,""); return; }
        // The location check runs before payment, so a denied spot costs nothing; immersion costs
        // 12 and sight costs 4.
        if (!WorldService.mayUse(p, p.blockPosition()) || !OccultService.pay(p, immersion ? 12 : 4)) return;
        exit(p); ACTIVE.put(p.getUUID(), new Session(p, immersion, OccultService.now(p) + 1_200L));
        OccultService.tell(p, immersion ? "entered_spirit" : "sight_on"); OccultService.sync(p,false,"");
    }

    /**
     * Single key that closes any open session, corporeal included, or else opens one. It opens
     * immersion when the policy allows it and sight otherwise, so access to attack alone still
     * opens a sight session; opening costs 12 either way.
     */
    public static void toggleUnified(ServerPlayer p) {
        if (active(p)) { exit(p); OccultService.sync(p,false,""); return; }
        CharacterState c = PlayerService.state(p); Catalog.Sequence s = c.currentSequence();
        // No session while the player is dead, spectating, linked, channeling or isolated in a
        // dream or infected state.
        if (s == null || !p.isAlive() || p.isSpectator() || OccultService.linked(p) || PlayerService.channeling(p) || isolated(p)) return;
        OccultPolicy.Access a = OccultPolicy.access(c); if (!(a.sight(s.level()) || a.immersion(s.level()) || a.attack(s.level()))) return;
        if (!WorldService.mayUse(p, p.blockPosition()) || !OccultService.pay(p,12)) return;
        PerceptionPowers.leave(p); ACTIVE.put(p.getUUID(), new Session(p, a.immersion(s.level()), OccultService.now(p)+1_200L));
        p.sendSystemMessage(Component.translatable("lotm.spirit.on")); OccultService.sync(p,false,"");
    }

    /**
     * True for entities in a dream realm, marked as a dream body or avatar, waiting on a dream
     * return, under an infected controller, or players who are controlling or busy with infected
     * control; none of these can take part in a soul interaction.
     */
    private static boolean isolated(LivingEntity e) {
        return DreamRealm.active(e) || e.getPersistentData().getBooleanOr("lotm_dream_body", false)
                || e.getPersistentData().getBooleanOr("lotm_dream_avatar", false)
                || e.getPersistentData().contains("lotm_dream_return_v2")
                || e.getPersistentData().contains("lotm_infected_controller")
                || e instanceof ServerPlayer parasite && (InfectedControl.controlling(parasite)
                || InfectedControl.busy(parasite));
    }

    public static boolean validInteraction(ServerPlayer p, LivingEntity e) {
        // 144 is 12 squared, so the target must be within 12 blocks, in sight, visible, in the
        // same level, and both positions must be usable; an uncontrolled player never qualifies.
        return e != null && e != p && !isolated(p) && !isolated(e) && p.isAlive() && !p.isSpectator() && e.isAlive()
                && !e.isSpectator() && e.level() == p.level() && p.distanceToSqr(e) <= 144D
                && p.hasLineOfSight(e) && !e.isInvisibleTo(p) && WorldService.mayUse(p, p.blockPosition())
                && WorldService.mayUse(p, e.blockPosition()) && !OccultService.state(p).uncontrolled();
    }

    public static boolean openInteraction(ServerPlayer p, LivingEntity e) {
        // A menu cannot open while the player is already inside a soul.
        Session s = ACTIVE.get(p.getUUID()); if (s == null || !s.valid(p) || s.target != null || !validInteraction(p,e)) return false;
        // The menu lasts 1,200 on the now clock, and any earlier inspection is dropped so the
        // client does not show the old target's data.
        s.inspection = null; s.menuTarget = e.getUUID(); s.menuUntil = OccultService.now(p)+1_200L;
        OccultService.sync(p,true,"soul"); return true;
    }

    public static void interact(ServerPlayer p, String action) {
        Session s0 = ACTIVE.get(p.getUUID());
        // Actions need a live, unexpired menu, and are refused while any container screen other
        // than the player's own inventory is open.
        if (s0 == null || !s0.valid(p) || s0.menuTarget == null || OccultService.now(p) > s0.menuUntil
                || p.containerMenu != p.inventoryMenu) return;
        Entity raw = s0.world.getEntity(s0.menuTarget);
        // If the menu target is gone or no longer valid, the menu is cleared and the client
        // resynced; unknown actions fall to the empty default.
        if (!(raw instanceof LivingEntity e) || !validInteraction(p,e)) { s0.menuTarget = null; OccultService.sync(p,false,""); return; }
        CharacterState c = PlayerService.state(p); Catalog.Sequence s = c.currentSequence(); if (s == null) return;
        switch (action) {
            case "observe" -> { s0.inspection = inspect(e); OccultService.sync(p,true,"soul"); }
            case "enter" -> enter(p,false,e);
            case "possess" -> enter(p,true,e);
            case "attack" -> attack(p,e);
            default -> {}
        }
    }

    public static boolean hasInteraction(ServerPlayer p) {
        Session s = ACTIVE.get(p.getUUID());
        return s != null && s.valid(p) && s.menuTarget != null && OccultService.now(p) <= s.menuUntil;
    }

    /**
     * Targets the living entity the player looks at within 12 blocks.
     */
    public static void enter(ServerPlayer p, boolean possess) { enter(p,possess,OccultService.looked(p,12)); }
    /**
     * Calling this while already inside a soul leaves it instead. Otherwise the checks run in
     * order, each stopping with a message, and only after all pass is 20 (possess) or 8 (enter)
     * paid.
     */
    private static void enter(ServerPlayer p, boolean possess, LivingEntity target) {
        Session s = ACTIVE.get(p.getUUID()); CharacterState c = PlayerService.state(p); Catalog.Sequence seq = c.currentSequence();
        if (seq == null || s == null || !s.valid(p) || !s.immersion) { OccultService.tell(p,"need_immersion"); return; }
        if (s.target != null) { leaveTarget(p,s); OccultService.sync(p,false,""); return; }
        // The Wither and the Ender Dragon never let a soul be entered.
        if (!validInteraction(p,target) || target instanceof WitherBoss
                || target instanceof EnderDragon) {
            OccultService.tell(p,"no_soul"); return;
        }
        // Possession needs the policy's possess right at the player's level and canPossess for the
        // target's rank.
        if (possess && (!OccultPolicy.access(c).possess(seq.level()) || !OccultPolicy.canPossess(seq.level(),rank(target)))) {
            OccultService.tell(p,"soul_resists"); return;
        }
        if (target instanceof ServerPlayer targetPlayer && possess && !pvp(p,targetPlayer)) {
            OccultService.tell(p,"pvp_denied"); return;
        }
        // A soul cannot be taken while the immunity that leaveTarget grants on release (300 past
        // now) lasts, or while any player's owner tag is on it.
        if (target.getPersistentData().getLongOr("lotm_possession_immune",0L) > OccultService.now(p)
                || !target.getPersistentData().getStringOr("lotm_soul_owner","").isEmpty()) {
            OccultService.tell(p,"soul_resists"); return;
        }
        if (target instanceof TamableAnimal pet && pet.isTame() && !pet.isOwnedBy(p)) {
            OccultService.tell(p,"soul_resists"); return;
        }
        // A contested entry stops here before payment.
        if (SolarArts.contestsEntry(p,target)) return;
        if (!OccultService.pay(p,possess?20:8)) return;
        s.target = target.getUUID(); s.possess = possess; s.body = p.position();
        s.hostPosition = target.position();
        // A visit lasts 160 when possessing and 100 when only entering.
        s.targetUntil = OccultService.now(p)+(possess?160:100);
        s.inspection = inspect(target);
        if (possess) {
            // The owner tag marks the host; tick ends the visit if it ever names someone else.
            target.getPersistentData().putString("lotm_soul_owner",p.getUUID().toString());
            target.getPersistentData().putLong("lotm_soul_until",s.targetUntil);
            // The mob's AI is turned off, its target cleared and navigation stopped so it stands
            // still except when drive moves it.
            if (target instanceof Mob mob) { s.priorNoAi = mob.isNoAi();
                target.getPersistentData().putBoolean("lotm_soul_prior_noai",s.priorNoAi);
                s.priorTarget = mob.getTarget() == null ? null : mob.getTarget().getUUID(); mob.setNoAi(true); mob.setTarget(null); mob.getNavigation().stop(); }
        }
        camera(p,target); OccultService.tell(p,possess?"possession_on":"inspection_on",target.getDisplayName());
        // Origin is shown as "x / y / z" only when known, else "?"; alive time is divided by 20,
        // so 2,400 ticks reads as 120.
        JsonObject i = s.inspection; String origin = i.get("originKnown").getAsBoolean()
                ? i.get("x").getAsInt()+" / "+i.get("y").getAsInt()+" / "+i.get("z").getAsInt() : "?";
        String path = i.get("pathway").getAsString();
        // An empty pathway id is shown as ordinary instead of a catalog pathway name.
        OccultService.tell(p,"soul_info",target.getDisplayName(), path.isEmpty()
                ? Component.translatable("lotm.occult.ordinary")
                : L10n.component(Catalog.INSTANCE.pathway(path).name()),
                i.get("sequence").getAsInt(), i.get("aliveTicks").getAsLong()/20, origin);
        OccultService.sync(p,false,"");
    }

    /**
     * Rank is the sequence level, with 10 for a player without a sequence and for any mob that is
     * not ranked; attack refuses targets ranked lower than the attacker's level.
     */
    public static int rank(LivingEntity e) {
        if (e instanceof ServerPlayer p) { Catalog.Sequence s=PlayerService.state(p).currentSequence(); return s==null?10:s.level(); }
        return e instanceof Mob m && BeyonderActors.ranked(m) ? BeyonderActors.sequence(m) : 10;
    }

    private static boolean pvp(ServerPlayer attacker, ServerPlayer victim) {
        // Needs the PvP game rule, the attacker's permission to harm the victim, and a victim who
        // is neither creative nor spectating.
        return attacker.level().getGameRules().get(GameRules.PVP)
                && attacker.canHarmPlayer(victim) && !victim.isCreative() && !victim.isSpectator();
    }

    /**
     * Origin comes from the entity's tags and falls back to its current block and dimension. Alive
     * time is overworld game time minus the birth tag; a missing tag gives 0, and the value never
     * drops below 0.
     */
    public static JsonObject inspect(LivingEntity e) {
        CompoundTag tags=e.getPersistentData(); JsonObject o=new JsonObject();
        boolean known=tags.getBooleanOr("lotm_origin_known",false); o.addProperty("originKnown",known);
        BlockPos origin=BlockPos.of(tags.getLongOr("lotm_origin",e.blockPosition().asLong()));
        o.addProperty("x",origin.getX()); o.addProperty("y",origin.getY()); o.addProperty("z",origin.getZ());
        o.addProperty("dimension",tags.getStringOr("lotm_origin_dimension",e.level().dimension().identifier().toString()));
        long now=e.level().getServer().overworld().getGameTime(); o.addProperty("aliveTicks", Math.max(0,now-tags.getLongOr("lotm_birth",now)));
        o.addProperty("name", e.getDisplayName().getString());
        String path=""; int seq=10; double sp=0;
        // Players report their own sequence, ranked mobs their actor data; any other spiritual
        // entity gets spirituality 10, and the rest keep pathway "", sequence 10 and spirituality
        // 0.
        if(e instanceof ServerPlayer p){CharacterState sc=PlayerService.state(p); if(sc.currentSequence()!=null){path=sc.currentSequence().pathwayId();seq=sc.currentSequence().level();sp=sc.spirituality();}}
        else if(e instanceof Mob m&&BeyonderActors.ranked(m)){path=BeyonderActors.pathway(m);seq=BeyonderActors.sequence(m);sp=WildBeyonderPowers.spirituality(m);}
        else if(OccultService.spiritual(e)) sp=10; o.addProperty("pathway",path); o.addProperty("sequence",seq); o.addProperty("spirituality",sp); return o;
    }

    /**
     * Runs each tick for a player with a session; end conditions close the whole session, and the
     * checks below only end the soul visit.
     */
    public static void tick(ServerPlayer p) {
        Session s = ACTIVE.get(p.getUUID()); if (s == null) return;
        if (!s.valid(p) || !p.isAlive() || p.isSpectator() || PlayerService.state(p).currentSequence()==null
                || s.world != p.level() || OccultService.state(p).uncontrolled() || OccultService.now(p) >= s.until) { exit(p); return; }
        // Once per second the session drains 2 for immersion or 1 for sight. The session closes
        // when the player cannot pay. A corporeal session is paid by the art that opened it.
        if (s.corporeal == null && p.tickCount % 20 == 0 && !OccultService.pay(p,s.immersion ? 2 : 1)) { exit(p); return; }
        // Nothing more to hold in place unless the player is inside a soul.
        if (s.target == null) return;
        Entity raw = p.level().getEntity(s.target);
        // 576 is 24 squared, so a host more than 24 blocks from the pinned body ends the visit, as
        // does losing the owner tag or PvP permission during possession.
        if (!(raw instanceof LivingEntity e) || !e.isAlive() || e.isSpectator() || e.level() != p.level()
                || OccultService.now(p) >= s.targetUntil || e.distanceToSqr(s.body) > 576
                || !WorldService.mayUse(p,e.blockPosition())
                || (s.possess && !e.getPersistentData().getStringOr("lotm_soul_owner","").equals(p.getUUID().toString()))
                || (s.possess && e instanceof ServerPlayer target && !pvp(p,target))) { leaveTarget(p,s); return; }
        // 0.04 is 0.2 squared; if the player moves more than 0.2 from where they entered, they are
        // teleported back.
        if (p.position().distanceToSqr(s.body) > .04) p.connection.teleport(s.body.x,s.body.y,s.body.z,p.getYRot(),p.getXRot());
        // A possessed player host is held still at hostPosition, snapped back after drifting more
        // than about 0.03 blocks.
        if (s.possess && e instanceof ServerPlayer target) {
            target.setDeltaMovement(Vec3.ZERO);
            if (target.position().distanceToSqr(s.hostPosition) > 0.001)
                target.connection.teleport(s.hostPosition.x,s.hostPosition.y,s.hostPosition.z,
                        target.getYRot(),target.getXRot());
        }
        p.setDeltaMovement(Vec3.ZERO);
        // Harm from a mob within the last 3 ticks ends the soul visit, while the session itself
        // stays open.
        if (p.getLastHurtByMobTimestamp() > 0 && p.tickCount - p.getLastHurtByMobTimestamp() < 3) {
            leaveTarget(p,s); OccultService.tell(p,"body_hurt");
        }
    }

    /**
     * Steers a possessed host from a packet "forward,side,jump,yaw". Example: "1,0,0,0" gives yaw
     * 0 and move (0,0,1), scaled to 0.22 along +z; yaw 90 gives (-1,0,0).
     */
    public static void drive(ServerPlayer p, String packet) {
        Session s = ACTIVE.get(p.getUUID());
        // Packets longer than 60 characters, or sent less than 3 after the last accepted one, are
        // ignored.
        if (s == null || !s.valid(p) || !s.possess || s.target == null || OccultService.now(p)-s.lastDrive < 3
                || packet.length() > 60) return;
        Entity raw = p.level().getEntity(s.target);
        if (!(raw instanceof LivingEntity target) || !target.isAlive() || OccultService.now(p) >= s.targetUntil) return;
        String[] v = packet.split(",");
        if (v.length != 4) return;
        // Any field that fails to parse as a number drops the packet without a message.
        try {
            int forward=Integer.parseInt(v[0]), side=Integer.parseInt(v[1]), jump=Integer.parseInt(v[2]);
            float yaw=Float.parseFloat(v[3]);
            // forward and side must be -1, 0 or 1, jump 0 or 1, and yaw finite.
            if (Math.abs(forward) > 1 || Math.abs(side) > 1 || (jump != 0 && jump != 1) || !Float.isFinite(yaw)) return;
            // The time is stored once the values pass, so a move later refused for collision still
            // uses up the 3 gap.
            s.lastDrive=OccultService.now(p);
            double r=Math.toRadians(yaw);
            Vec3 move=new Vec3(-Math.sin(r)*forward+Math.cos(r)*side,0,Math.cos(r)*forward+Math.sin(r)*side);
            // Diagonal input is normalized: "1,1,0,0" gives (1,0,1), length squared 2, which
            // becomes about (0.707,0,0.707) and then 0.156 per axis after scaling.
            if (move.lengthSqr() > 1) move=move.normalize();
            move=move.scale(0.22);
            Vec3 to=target.position().add(move);
            // The 24-block limit is checked at the host's current position; the target block must
            // be usable and the moved box free of collision.
            if (target.distanceToSqr(s.body) > 576 || !WorldService.mayUse(p,BlockPos.containing(to))
                    || !p.level().noCollision(target,target.getBoundingBox().move(move))) return;
            target.setYRot(yaw); target.setYHeadRot(yaw);
            // A player host is teleported and hostPosition moved with it, so tick does not pull it
            // back; a mob gets velocity, plus 0.35 upward only when jumping from the ground.
            if (target instanceof ServerPlayer targetPlayer) {
                if (!pvp(p,targetPlayer)) return;
                s.hostPosition=to;
                targetPlayer.connection.teleport(to.x,to.y,to.z,yaw,targetPlayer.getXRot());
            } else
                target.setDeltaMovement(move.x,jump==1 && target.onGround()?.35:target.getDeltaMovement().y,move.z);
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Strikes the soul the player is inside, or else the entity looked at within 12 blocks.
     */
    public static void attack(ServerPlayer p) {
        Session s = ACTIVE.get(p.getUUID());
        attack(p, s != null && s.target != null && p.level().getEntity(s.target) instanceof LivingEntity e
                ? e : OccultService.looked(p, 12));
    }

    /**
     * Needs attack access and an open session, and costs 16. Damage is 4 plus (9 minus level), so
     * level 9 deals 4 and level 5 deals 8.
     */
    private static void attack(ServerPlayer p, LivingEntity e) {
        CharacterState c=PlayerService.state(p); Catalog.Sequence s=c.currentSequence();
        if(s==null||!OccultPolicy.access(c).attack(s.level())||!active(p)) { OccultService.tell(p,"access_denied"); return; }
        // While the cooldown runs the call returns silently.
        long now=OccultService.now(p); if(now<OccultService.state(p).soulAttackUntil) return;
        if(!validInteraction(p,e)||(e instanceof ServerPlayer target&&!pvp(p,target))) { OccultService.tell(p,"no_soul"); return; }
        if(rank(e)<s.level()) { OccultService.tell(p,"soul_resists"); return; }
        if(!OccultService.pay(p,16)) return;
        float before=e.getHealth(); boolean hit=e.hurtServer(p.level(),p.level().damageSources().indirectMagic(p,p),4+(9-s.level()));
        // Strain of 8 is applied only when health actually dropped, to a player's saved state or
        // to a wild beyonder.
        if(hit && e.getHealth()<before) {
            if(e instanceof ServerPlayer victim) { OccultState vs=OccultService.state(victim); vs.strain(8,now); OccultService.save(victim,vs); }
            else if(e instanceof WildBeyonderEntity npc) OccultService.strain(npc,8);
            OccultService.tell(p,"soul_hit");
        }
        // Once paid, the 160 cooldown starts whether or not the hit landed.
        OccultState st=OccultService.state(p); st.soulAttackUntil=now+160; OccultService.save(p,st); OccultService.sync(p,false,"");
    }

    private static void leaveTarget(ServerPlayer p, Session s) {
        Entity raw=s.target==null?null:s.world.getEntity(s.target);
        // Host changes are undone only while the host's owner tag still names this player; the
        // release then grants 300 of immunity.
        if(raw instanceof LivingEntity e && e.getPersistentData().getStringOr("lotm_soul_owner","").equals(p.getUUID().toString())) {
            e.getPersistentData().remove("lotm_soul_owner"); e.getPersistentData().putLong("lotm_possession_immune",OccultService.now(p)+300); e.getPersistentData().remove("lotm_soul_until"); e.getPersistentData().remove("lotm_soul_prior_noai");
            // The earlier target is restored only if it still exists and is alive.
            if(e instanceof Mob m){m.setNoAi(s.priorNoAi); m.setTarget(s.priorTarget!=null&&s.world.getEntity(s.priorTarget) instanceof LivingEntity r&&r.isAlive()?r:null);} }
        // The camera goes back to the player; hostPosition and targetUntil stay as they are until
        // the next enter sets them again.
        s.target=null; s.possess=false; s.body=null; camera(p,p);
    }

    private static void camera(ServerPlayer p, Entity e) { p.connection.send(new ClientboundSetCameraPacket(e)); }
    /**
     * Drops the soul visit but keeps the session open.
     */
    public static void bodyHurt(ServerPlayer p) { Session s=ACTIVE.get(p.getUUID()); if(s!=null&&s.target!=null){leaveTarget(p,s);OccultService.tell(p,"body_hurt");} }
    /**
     * Removes the session before releasing any host, so tick sees no session afterward.
     */
    public static void exit(ServerPlayer p) { Session s=ACTIVE.remove(p.getUUID()); if(s!=null)leaveTarget(p,s); else if(p.getCamera()==p) camera(p,p); }

    /**
     * Writes the session state into n. soulCooldown is always written; the rest goes in only when
     * a session exists, and the inspection is deep-copied so later changes to n do not reach the
     * session.
     */
    public static void snapshot(ServerPlayer p, JsonObject n) {
        Session s=ACTIVE.get(p.getUUID());
        n.addProperty("soulCooldown",Math.max(0,OccultService.state(p).soulAttackUntil-OccultService.now(p)));
        n.addProperty("spirit",s!=null); n.addProperty("immersion",s!=null&&s.immersion); n.addProperty("inSoul",s!=null&&s.target!=null); n.addProperty("possessing",s!=null&&s.possess); if(s!=null&&s.inspection!=null)n.add("inspection",s.inspection.deepCopy());
        // The menu goes in only while it is live and its target still valid; its enter, attack and
        // possess flags repeat the checks that enter and attack apply.
        if(s!=null&&hasInteraction(p)&&s.world.getEntity(s.menuTarget) instanceof LivingEntity e&&validInteraction(p,e)) {
            JsonObject menu=new JsonObject(); menu.addProperty("uuid",e.getUUID().toString()); menu.addProperty("name",e.getDisplayName().getString());
            CharacterState c=PlayerService.state(p); Catalog.Sequence seq=c.currentSequence(); OccultPolicy.Access a=OccultPolicy.access(c); int level=seq==null?10:seq.level();
            menu.addProperty("enter",s.immersion); menu.addProperty("attack",a.attack(level)&&rank(e)>=level&&(!(e instanceof ServerPlayer other)||pvp(p,other)));
            menu.addProperty("possess",s.immersion&&a.possess(level)&&OccultPolicy.canPossess(level,rank(e))&&(!(e instanceof ServerPlayer other)||pvp(p,other))); n.add("soulTarget",menu);
        }
        if(s==null)return; JsonArray glow=new JsonArray(); int count=0;
        // Scans spiritual entities within 40 blocks. The counter rises before the usability check,
        // so at most 64 are examined and fewer may be listed.
        for(Entity e:p.level().getEntities(p,p.getBoundingBox().inflate(40),OccultService::spiritual)) { if(++count>64) break; if(!WorldService.mayUse(p,e.blockPosition()))continue; JsonObject g=new JsonObject(); g.addProperty("entity",e.getId()); g.addProperty("uuid",e.getUUID().toString()); glow.add(g); }
        n.add("spiritGlows",glow);
        JsonArray blocks=new JsonArray();
        // Scans a 25 by 9 by 25 block box around the player, skipping unloaded chunks, and lists
        // up to 16 expansion source or resource blocks in usable positions.
        for(BlockPos pos:BlockPos.betweenClosed(p.blockPosition().offset(-12,-4,-12),p.blockPosition().offset(12,4,12))) {
            if(blocks.size()>=16) break; if(!p.level().hasChunkAt(pos)) continue; Block b=p.level().getBlockState(pos).getBlock();
            if(!(b instanceof ExpansionSourceBlock||b instanceof ResourceBlock)||!WorldService.mayUse(p,pos)) continue;
            JsonObject g=new JsonObject(); g.addProperty("x",pos.getX()); g.addProperty("y",pos.getY()); g.addProperty("z",pos.getZ()); blocks.add(g);
        }
        n.add("spiritBlocks",blocks);
    }
    /**
     * Only static members; the class is never instantiated.
     */
    private SpiritSession() {}
}
