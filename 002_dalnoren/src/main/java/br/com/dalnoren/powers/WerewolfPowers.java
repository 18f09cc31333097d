/*
 * Runs five werewolf abilities for server players: a timed wolf form, poison claws, taking over a
 * weakened hostile mob as a temporary helper, a feral leap, and scent tracking. Each use goes
 * through prepare, which checks the request and stores a Plan, then execute, which must run in the
 * same game tick and starts a channel, then tick, which resolves the channel after 14 or 16 ticks
 * and drives the ongoing effects. Per-player State sits in a static map keyed by UUID and is
 * thrown away when the player's epoch or dimension changes. Event handlers count claw hits, limit
 * the helper's targets and damage, break the form on two reagent items, and strip leftover helper
 * tags from mobs that load.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class WerewolfPowers {
    public static final String FORM = "chained_7_forma_lupina";
    public static final String CLAWS = "chained_7_garras_e_dentes_venenosos";
    public static final String SUBORDINATE = "chained_7_subordinacao_por_veneno";
    public static final String LEAP = "chained_7_salto_feral";
    public static final String SCENT = "chained_7_faro_sanguineo";
    /**
     * Gates prepare, and lets tick drop all state for a player who holds none of these abilities.
     */
    private static final Set<String> IDS = Set.of(FORM, CLAWS, SUBORDINATE, LEAP, SCENT);
    private static final Identifier SPEED = Identifier.fromNamespaceAndPath("lotm", "werewolf_speed");
    /**
     * The tag marks the controlled helper mob; the two persistent keys store its end tick and its
     * earlier no-AI flag, so loaded can restore that flag if the mob comes back with no State to
     * release it.
     */
    private static final String AUX_TAG = "lotm_werewolf_auxiliary";
    private static final String AUX_UNTIL = "lotm_werewolf_aux_until";
    private static final String AUX_NO_AI = "lotm_werewolf_original_no_ai";
    /**
     * epoch and time tie a plan to one prepare call; pos is set only for LEAP and target only for
     * SUBORDINATE and SCENT.
     */
    private record Plan(String id, long epoch, long time, Vec3 start, Vec3 pos, UUID target) {}
    /**
     * Entries carry an expiry tick and are pruned every 100 ticks in tick.
     */
    private record Venom(UUID caster, long until) {}
    public record Visual(UUID entity, String form, long until) {}
    /**
     * end is the tick the form stops (0 when off), to is non-null while a jump is in flight, and
     * points holds at most 20 scent samples.
     */
    private static final class State {
        final ServerPlayer p;
        final long epoch;
        final ResourceKey<Level> dimension;
        Plan channel; long channelUntil; long end; long lastDrain; long clawsUntil; long lastHit;
        long start; long auxUntil; long lastAux; long scentUntil; long lastSample; int claws; int arcs;
        UUID clawMob; Mob aux; Mob scent; UUID oldTarget; boolean nonMobile; boolean defend = true;
        Vec3 from; Vec3 to; float scentLast; final Deque<Vec3> points = new ArrayDeque<>();
        /**
         * Epoch and dimension are captured once so state can tell when this record has gone stale.
         */
        State(ServerPlayer p) { this.p = p; this.epoch = PlayerService.state(p).epoch(); this.dimension = p.level().dimension(); }
    }
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Map<UUID, Plan> PREPARED = new HashMap<>();
    private static final Map<UUID, Venom> VENOM = new HashMap<>();
    private WerewolfPowers() {}
    public static Set<String> implemented() { return IDS; }
    /**
     * All timings use the overworld clock, so every dimension shares one tick count and plan.time
     * compares across calls.
     */
    private static long now(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
    private static boolean acquired(ServerPlayer p, String id) { return PlayerService.state(p).availableAbilityIds().contains(id); }
    private static State state(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        // A stale record is fully cleared first, which ends the form and releases the helper,
        // before a fresh one replaces it.
        if (s != null && (s.epoch != PlayerService.state(p).epoch() || !s.dimension.equals(p.level().dimension()))) { clear(p.getUUID()); s = null; }
        if (s == null) { s = new State(p); STATES.put(p.getUUID(), s); }
        return s;
    }
    /**
     * These readers look up STATES without creating an entry, so polling them never starts state
     * for a player.
     */
    public static boolean form(ServerPlayer p) { State s = STATES.get(p.getUUID()); return s != null && s.end > now(p); }
    public static long formRemaining(ServerPlayer p) { State s = STATES.get(p.getUUID()); return s == null ? 0L : Math.max(0L, s.end - now(p)); }
    public static UUID auxiliary(ServerPlayer p) { State s = STATES.get(p.getUUID()); return s == null || s.aux == null ? null : s.aux.getUUID(); }
    static int scentSamples(ServerPlayer p) { State s = STATES.get(p.getUUID()); return s == null ? 0 : s.points.size(); }
    /**
     * Lists the player form and a live helper in this level with their end ticks; an entry appears
     * only while its end tick is still ahead.
     */
    public static List<Visual> publicVisuals(ServerLevel level) {
        List<Visual> out = new ArrayList<>();
        long g = level.getServer().overworld().getGameTime();
        for (State s : STATES.values()) {
            if (s.p.level() != level) continue;
            if (s.end > g) out.add(new Visual(s.p.getUUID(), "werewolf_player", s.end));
            if (s.aux != null && s.aux.isAlive() && !s.aux.isRemoved() && s.auxUntil > g) out.add(new Visual(s.aux.getUUID(), "werewolf_auxiliary", s.auxUntil));
        }
        return List.copyOf(out);
    }
    /**
     * A player counts as busy while a channel waits or a jump is still moving.
     */
    public static boolean isChanneling(UUID id) { State s = STATES.get(id); return s != null && (s.channel != null || s.to != null); }
    /**
     * Unlike cancel, clear also ends the form and gives the helper back its own behaviour.
     */
    public static void clear(UUID id) { PREPARED.remove(id); State s = STATES.remove(id); if (s != null) { endForm(s); releaseAux(s); s.channel = null; s.to = null; } }
    public static void cancel(ServerPlayer p) { PREPARED.remove(p.getUUID()); State s = STATES.get(p.getUUID()); if (s != null) { s.channel = null; s.to = null; } }
    /**
     * Handles menu actions; with no State nothing happens. wolf_attack needs a helper and a
     * looked-at hostile within 18 blocks, and switches the helper out of defend mode.
     */
    public static void option(ServerPlayer p, String id) {
        State s = STATES.get(p.getUUID()); if (s == null || !p.isAlive() || p.isSpectator()) return;
        if (id.equals("end_werewolf")) { endForm(s); say(p, "Forma lupina encerrada; a pressão acumulada permanece."); }
        else if (id.equals("wolf_defend")) { s.defend = true; say(p, "Auxiliar: defender. Ele enfrenta apenas hostis que atacam você."); }
        else if (id.equals("wolf_attack")) { Mob m = looked(p, 18); if (s.aux != null && m != null && m != s.aux) { s.defend = false; s.aux.setTarget(m); say(p, "Auxiliar: atacar o hostil observado."); } }
        else if (id.equals("wolf_arc")) arc(p, s);
        else if (id.equals("wolf_jump") && form(p) && s.to == null && s.channel == null && p.onGround()) {
            // The hop runs 4 blocks along the horizontal part of the view, with an arc height of
            // 1.
            Vec3 t = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(4));
            if (safeJump(p, p.position(), t, 1.0)) { s.from = p.position(); s.to = t; s.start = now(p); }
        }
    }

    /**
     * Returns null on success and otherwise a message text or key; the old plan is removed first,
     * so a refused request leaves no plan behind.
     */
    public static String prepare(ServerPlayer p, String id) {
        PREPARED.remove(p.getUUID());
        if (!IDS.contains(id) || !p.isAlive() || p.isSpectator() || p.isSleeping() || p.isPassenger() || !acquired(p, id) || !WorldService.mayUse(p, p.blockPosition())) return "Técnica indisponível.";
        if (isChanneling(p.getUUID())) return "Termine a técnica atual.";
        State s = state(p); Mob target = null; Vec3 dest = null;
        switch (id) {
            case FORM -> {
                if (form(p)) return "A forma já está ativa; use suas ações de arco/salto ou encerre-a no menu.";
                // Pressure 60 blocks starting the form, while tick ends a running form at 80.
                if (sealed(p) || MadmanPowers.pressure(p) >= 60) return "Um selo ou pressão de 60 impede a transformação; recue até sua âncora.";
            }
            case CLAWS -> { if (!p.getMainHandItem().isEmpty()) return "Esvazie a mão para preparar garras; serão necessários dois golpes reais distintos."; }
            // The target must be looked at within 8 blocks, hostile, not a boss, and at or below
            // half its max health.
            case SUBORDINATE -> { if (s.aux != null && !s.aux.isRemoved() && s.auxUntil > now(p)) return "Você já possui um auxiliar temporário."; target = looked(p, 8); if (target == null || !subordinateEligible(p, target)) return "lotm.skills.revised.wolf_subordinate"; }
            // The leap goes 8 blocks with arc height 2; safeJump refuses anything past about 8
            // blocks.
            case LEAP -> { if (!p.onGround() || p.getForcedPose() != null) return "Comece em solo firme, sem outra postura forçada."; dest = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(8)); if (!safeJump(p, p.position(), dest, 2.0)) return "O arco de oito blocos precisa de espaço físico, aterrissagem sólida e permissão."; }
            case SCENT -> { target = looked(p, 18); if (target == null || !hostile(p, target)) return "lotm.skills.revised.wolf_scent"; }
        }
        PREPARED.put(p.getUUID(), new Plan(id, s.epoch, now(p), p.position(), dest, target == null ? null : target.getUUID()));
        return null;
    }

    /**
     * Runs only when the plan matches the id, the current tick and the current epoch, so prepare
     * and execute must come in the same tick. SUBORDINATE and SCENT channel for 16 ticks, the rest
     * for 14.
     */
    public static void execute(ServerPlayer p, String id) {
        Plan plan = PREPARED.remove(p.getUUID());
        if (plan == null || !plan.id.equals(id) || plan.time != now(p) || plan.epoch != PlayerService.state(p).epoch()) return;
        State s = state(p); s.channel = plan; s.channelUntil = now(p) + (id.equals(SUBORDINATE) || id.equals(SCENT) ? 16 : 14);
    }

    public static void tick(ServerPlayer p) {
        // Holding none of the abilities wipes all state, including an active form or helper.
        if (IDS.stream().noneMatch(id -> acquired(p, id))) { clear(p.getUUID()); return; }
        State s = state(p); long g = now(p);
        if (!p.isAlive() || p.isSpectator() || !WorldService.mayUse(p, p.blockPosition())) { clear(p.getUUID()); return; }
        if (s.channel != null) {
            Plan plan = s.channel;
            // Opening any container other than the player's own inventory drops the channel.
            if (p.containerMenu != p.inventoryMenu) { s.channel = null; say(p, "Preparo interrompido; custo e recarga mantidos."); }
            else if (g >= s.channelUntil) { s.channel = null; resolve(p, s, plan); }
        }
        // While the form runs, it is checked every tick and charged once per 20 ticks.
        if (s.end > 0) {
            if (g >= s.end || sealed(p) || MadmanPowers.pressure(p) >= 80) endForm(s);
            else if (g - s.lastDrain >= 20) {
                // The charge is 2% of max spirituality per second, e.g. 2 for a max of 100; a
                // refused spend ends the form.
                s.lastDrain = g; CharacterState d = PlayerService.state(p);
                if (!OccultService.spend(p, d, d.maxSpirituality() * 0.02).allowed()) endForm(s);
                else { PlayerService.save(p, d); long time = p.level().getOverworldClockTime();
                    // full moon night under open sky in the overworld doubles the pressure gain
                    boolean full = p.level().dimension() == Level.OVERWORLD && p.level().canSeeSky(p.blockPosition()) && Math.floorMod(time / 24000L, 8) == 0 && Math.floorMod(time, 24000) >= 13000 && Math.floorMod(time, 24000) <= 23000;
                    // Pressure rises by 2 per second, or 4 on a full-moon night, i.e. day index
                    // divisible by 8 and time of day 13000 to 23000; reaching 80 ends the form at
                    // once.
                    MadmanPowers.adjustPressure(p, full ? 4 : 2); if (MadmanPowers.pressure(p) >= 80) endForm(s); }
            }
        }
        if (s.to != null) {
            // k runs from 0 to 1 over 20 ticks; at tick 10, k is 0.5 and sin(π·0.5) is 1, so the
            // point is raised by the full h, which is 2 for jumps longer than 6 blocks and 1
            // otherwise.
            double k = Math.min(1.0, (g - s.start) / 20.0); double h = s.from.distanceTo(s.to) > 6 ? 2.0 : 1.0; Vec3 target = jumpPoint(s.from, s.to, k, h);
            // The step is swept in 0.125-block slices before moving; any blocked slice or failed
            // move abandons the jump. On landing, up to 3 hostiles within 3 blocks are pushed 0.4
            // outward.
            if (sweep(p, p.position(), target) && PowerMovement.move(p, target)) { if (k >= 1.0) { s.to = null; for (Mob m : nearby(p,3,3)) { Vec3 road = m.position().subtract(p.position()).multiply(1,0,1).normalize().scale(0.4); m.setDeltaMovement(m.getDeltaMovement().add(road)); m.syncVelocity=true; } p.level().sendParticles(ParticleTypes.POOF,p.getX(),p.getY()+0.1,p.getZ(),12,0.7,0.1,0.7,0.01);} }
            else s.to = null;
        }
        tickAux(p,s,g); tickScent(p,s,g); if (g % 100 == 0) VENOM.values().removeIf(v -> v.until <= g);
    }

    /**
     * Conditions are checked again because the world may change during the channel.
     */
    private static void resolve(ServerPlayer p, State s, Plan plan) {
        long g = now(p);
        switch (plan.id) {
            // 400 ticks is 20 seconds; the form grants 3 arcs and a movement speed bonus of 20% of
            // base, added only if not already there.
            case FORM -> { if (sealed(p) || MadmanPowers.pressure(p) >= 60) return; if (!PowerForms.set(p, "werewolf_player", g + 400)) return; s.end = g + 400; s.lastDrain = g; s.arcs = 3; var a = p.getAttribute(Attributes.MOVEMENT_SPEED); if (a != null && !a.hasModifier(SPEED)) a.addTransientModifier(new AttributeModifier(SPEED, 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_BASE)); say(p, "Forma lupina: até 20 s, manutenção de 2 espiritualidade/s; três arcos de garras e salto curto pelo menu. Lua cheia aumenta a pressão."); }
            // Restarts the hit count and opens a 160-tick window for the two claw hits.
            case CLAWS -> { s.claws = 0; s.clawMob = null; s.clawsUntil = g + 160; say(p, "Garras prontas por oito segundos. Acerte o mesmo hostil com duas mãos vazias distintas para aplicar veneno e rasgar guarda leve."); }
            // 64 is 8 blocks squared. The mob's earlier no-AI flag and target are saved, then AI
            // is turned off so tickAux moves it by hand, and its poison and venom record are
            // removed.
            case SUBORDINATE -> { Entity e = p.level().getEntity(plan.target); if (e instanceof Mob m && subordinateEligible(p,m) && p.hasLineOfSight(m) && p.distanceToSqr(m) <= 64) { if (!PowerForms.set(m, "werewolf_auxiliary", g + 200)) return; s.aux = m; s.auxUntil = g + 200; s.nonMobile = m.isNoAi(); m.getPersistentData().putBoolean(AUX_NO_AI,s.nonMobile); m.setNoAi(true); s.oldTarget = m.getTarget() == null ? null : m.getTarget().getUUID(); s.defend = true; m.addTag(AUX_TAG); m.getPersistentData().putLong(AUX_UNTIL,s.auxUntil); m.getNavigation().stop(); m.setTarget(null); m.removeEffect(MobEffects.POISON); VENOM.remove(m.getUUID()); say(p,"Auxiliar lupino por dez segundos: o mesmo ser e a mesma vida. Escolha defender ou atacar; a dominação termina ao afastar-se 24 blocos."); } }
            // The landing is tested again from the current position, since the player may have
            // moved during the channel.
            case LEAP -> { if (safeJump(p,p.position(),plan.pos,2.0)) { s.from = p.position(); s.to = plan.pos; s.start=g; p.level().sendParticles(ParticleTypes.CLOUD,plan.pos.x,plan.pos.y+0.1,plan.pos.z,12,0.4,0.1,0.4,0.0); } }
            // 324 is 18 blocks squared; the first sample is taken now and the trail lasts 200
            // ticks.
            case SCENT -> { Entity e = p.level().getEntity(plan.target); if (e instanceof Mob m && hostile(p,m) && p.hasLineOfSight(m) && p.distanceToSqr(m) <= 324) { s.scent=m; s.scentUntil=g+200; s.lastSample=g; s.scentLast=m.getHealth(); s.points.clear(); s.points.add(m.position()); say(p,"lotm.skills.revised.wolf_scent"); } }
        }
    }

    /**
     * Needs the form, arcs left, an empty hand and 20 ticks since lastHit. It hits up to 3 of the
     * nearest hostiles within 3.5 blocks whose horizontal direction has a dot product above 0.2
     * with the view; 7 damage is split, so two mobs take 3.5 each.
     */
    private static void arc(ServerPlayer p, State s) { if (!form(p) || s.arcs <= 0 || s.channel != null || s.to != null || !p.getMainHandItem().isEmpty() || now(p) < s.lastHit + 20) return; List<Mob> pack = nearby(p,3.5,Integer.MAX_VALUE).stream().filter(m -> p.getLookAngle().multiply(1,0,1).normalize().dot(m.position().subtract(p.position()).multiply(1,0,1).normalize()) > 0.2).limit(3).toList(); if (pack.isEmpty()) return; s.arcs--; s.lastHit = now(p); float part = 7f / pack.size(); for (Mob m : pack) PowerDamage.hurt(p,m,part); p.level().sendParticles(ParticleTypes.SWEEP_ATTACK,p.getX(),p.getY()+1,p.getZ(),2,0.5,0,0.5,0); }
    /**
     * Safe to call repeatedly: it zeroes end and arcs and removes the speed modifier even when
     * none is set.
     */
    private static void endForm(State s) { PowerForms.clear(s.p.getUUID()); s.end = 0; s.arcs = 0; var a = s.p.getAttribute(Attributes.MOVEMENT_SPEED); if (a != null) a.removeModifier(SPEED); }

    /**
     * The helper is released on death, removal, level change, expiry, distance over 24 blocks
     * (576), a denied position or a seal. In defend mode, or without a valid hostile target within
     * 18 blocks, it takes the nearest hostile within 12 blocks that targets the player. It deals 2
     * damage once per 20 ticks within 2 blocks, else steps 0.2 blocks a tick toward the target or
     * the player.
     */
    private static void tickAux(ServerPlayer p, State s, long g) { Mob m=s.aux; if (m==null) return; if(!m.isAlive()||m.isRemoved()||m.level()!=p.level()||g>=s.auxUntil||p.distanceToSqr(m)>576||!WorldService.mayUse(p,m.blockPosition())||sealed(p)){releaseAux(s);return;} LivingEntity target=m.getTarget(); if(s.defend||!(target instanceof Mob hostileTarget)||!hostile(p,hostileTarget)||p.distanceToSqr(target)>324){target=nearby(p,12,16).stream().filter(x->x!=m&&x.getTarget()==p).findFirst().orElse(null);m.setTarget(target);} if(target!=null&&(!p.hasLineOfSight(target)||!WorldService.mayUse(p,target.blockPosition()))){m.setTarget(null);target=null;} Vec3 goal=target==null?p.position():target.position(); if(target!=null&&m.distanceToSqr(target)<=4&&m.hasLineOfSight(target)){ if(g-s.lastAux>=20){s.lastAux=g;target.hurtServer(p.level(),p.level().damageSources().mobAttack(m),2f);} } else if(m.position().distanceToSqr(goal)>(target==null?9:4)){Vec3 v=goal.subtract(m.position()).multiply(1,0,1).normalize().scale(0.2);AABB b=m.getBoundingBox().move(v);if(mobSpace(p,m,b)) m.move(MoverType.SELF,v);} }
    /**
     * Same block checks as space, but collision and floor are tested for the mob's box.
     */
    private static boolean mobSpace(ServerPlayer p,Mob m,AABB b){for(BlockPos q:BlockPos.betweenClosed(BlockPos.containing(b.minX,b.minY,b.minZ),BlockPos.containing(b.maxX,b.maxY,b.maxZ))){if(!p.level().hasChunkAt(q)||!WorldService.mayUse(p,q)||!p.level().getWorldBorder().isWithinBounds(q)||!p.level().getFluidState(q).isEmpty())return false;}Optional<BlockPos>floor=p.level().findSupportingBlock(m,b.move(0,-0.15,0));return p.level().noCollision(m,b)&&floor.isPresent()&&WorldService.mayUse(p,floor.get());}
    /**
     * aux is cleared first so later ticks skip it; the mob's earlier no-AI flag and target come
     * back, the target only if it still lives and can be attacked.
     */
    private static void releaseAux(State s) { Mob m=s.aux; s.aux=null; if(m==null)return; PowerForms.clear(m.getUUID()); m.removeTag(AUX_TAG); m.getPersistentData().remove(AUX_UNTIL); m.getPersistentData().remove(AUX_NO_AI); m.setNoAi(s.nonMobile); m.getNavigation().stop(); m.setTarget(null); if(!m.isRemoved()&&m.isAlive()&&s.oldTarget!=null){Entity e=s.p.level().getEntity(s.oldTarget);if(e instanceof LivingEntity l&&l.isAlive()&&m.canAttack(l))m.setTarget(l);} s.oldTarget=null; }
    /**
     * Samples the mob's position every 10 ticks and keeps the newest 20, so about 200 ticks of
     * trail; every 10 ticks, samples within 18 blocks are shown as particles sent to this player
     * alone.
     */
    private static void tickScent(ServerPlayer p,State s,long g){Mob m=s.scent;if(m==null)return;if(g>=s.scentUntil||!m.isAlive()||m.isRemoved()||m.level()!=p.level()||p.distanceToSqr(m)>324||!WorldService.mayUse(p,m.blockPosition())){s.scent=null;s.points.clear();return;}s.scentLast=m.getHealth();if(g-s.lastSample>=10){s.lastSample=g;s.points.addLast(m.position());while(s.points.size()>20)s.points.removeFirst();}if(g%10==0)for(Vec3 v:s.points)if(v.distanceToSqr(p.position())<=324&&WorldService.mayUse(p,BlockPos.containing(v)))p.level().sendParticles(p,ParticleTypes.CRIT,false,false,v.x,v.y+0.1,v.z,1,0.05,0.02,0.05,0);}

    /**
     * Damage from the helper is set to 0 unless a current owner exists and the victim is a hostile
     * mob for that owner. An attacker holding either reagent while the player is in form loses one
     * item and ends the form.
     */
    @SubscribeEvent public static void incoming(LivingIncomingDamageEvent e){
        if(e.getSource().getEntity() instanceof LivingEntity actor&&actor.entityTags().contains(AUX_TAG)){State s=STATES.values().stream().filter(x->x.aux==actor).findFirst().orElse(null);if(s==null||!(e.getEntity() instanceof Mob m)||!hostile(s.p,m))e.setAmount(0f);}
        if(e.getEntity() instanceof ServerPlayer p&&form(p)&&e.getSource().getEntity() instanceof LivingEntity a){String item=BuiltInRegistries.ITEM.getKey(a.getMainHandItem().getItem()).toString();if(Set.of("lotm:reagent_twilight_giant_6","lotm:reagent_justiciar_6").contains(item)){a.getMainHandItem().shrink(1);endForm(state(p));say(p,"A prata ritual rompeu a forma lupina.");}}
    }
    /**
     * Any real health damage to the player drops a channel. Claw hits count only when bare-handed,
     * direct, not scripted and in different ticks; switching mobs restarts the count. The second
     * hit poisons for 80 ticks, strips Resistance only at amplifier 0, and records venom for 600
     * ticks.
     */
    @SubscribeEvent public static void damage(LivingDamageEvent.Post e){if(e.getHealthDamage()<=0)return;if(e.getEntity() instanceof ServerPlayer p){State s=STATES.get(p.getUUID());if(s!=null)s.channel=null;}if(!PowerDamage.scripted()&&e.getSource().getEntity() instanceof ServerPlayer p&&e.getSource().getDirectEntity()==p&&e.getEntity() instanceof Mob m&&hostile(p,m)&&p.getMainHandItem().isEmpty()){State s=STATES.get(p.getUUID());long g=now(p);if(s==null||s.clawsUntil<=g||g==s.lastHit)return;if(!m.getUUID().equals(s.clawMob)){s.clawMob=m.getUUID();s.claws=0;}s.lastHit=g;s.claws++;if(s.claws>=2){s.clawsUntil=0;m.addEffect(new MobEffectInstance(MobEffects.POISON,80));var res=m.getEffect(MobEffects.RESISTANCE);if(res!=null&&res.getAmplifier()==0)m.removeEffect(MobEffects.RESISTANCE);VENOM.put(m.getUUID(),new Venom(p.getUUID(),g+600));p.level().sendParticles(ParticleTypes.SNEEZE,m.getX(),m.getEyeY(),m.getZ(),8,0.2,0.2,0.2,0);}}}
    /**
     * A helper may take only targets that are hostile mobs for its owner; any other new target is
     * set to null.
     */
    @SubscribeEvent public static void target(LivingChangeTargetEvent e){if(!(e.getEntity() instanceof Mob m)||!m.entityTags().contains(AUX_TAG))return;State s=STATES.values().stream().filter(x->x.aux==m).findFirst().orElse(null);if(s==null||!(e.getNewAboutToBeSetTarget() instanceof Mob target)||!hostile(s.p,target))e.setNewAboutToBeSetTarget(null);}
    /**
     * A tagged mob loaded into a server level belongs to no State, so its tag and keys are removed
     * and its earlier no-AI flag is restored.
     */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent e){if(e.getEntity() instanceof Mob m&&m.entityTags().contains(AUX_TAG)&&e.getLevel() instanceof ServerLevel){m.removeTag(AUX_TAG);m.getPersistentData().remove(AUX_UNTIL);m.setNoAi(m.getPersistentData().getBooleanOr(AUX_NO_AI,false));m.getPersistentData().remove(AUX_NO_AI);m.setTarget(null);}}

    private static boolean subordinateEligible(ServerPlayer p,Mob m){return hostile(p,m)&&!SkillTargets.boss(m)&&m.getHealth()<=m.getMaxHealth()*0.5f;}
    /**
     * Sealed means the seal tag, or Weakness at amplifier 2 or higher.
     */
    private static boolean sealed(ServerPlayer p){return p.entityTags().contains("lotm_sealed")||p.hasEffect(MobEffects.WEAKNESS)&&p.getEffect(MobEffects.WEAKNESS).getAmplifier()>=2;}
    /**
     * Hostile means an enemy or ecology threat that is alive, vulnerable, not allied, free of
     * every service, owned, summoned, training and helper tag, not a warden, wither or ender
     * dragon, and on a position the player may use.
     */
    private static boolean hostile(ServerPlayer p,Mob m){return(m instanceof Enemy||WorldService.isEcologyThreat(p,m))&&m.isAlive()&&!m.isInvulnerable()&&!m.isAlliedTo(p)&&Collections.disjoint(m.entityTags(),Set.of("lotm_service_npc","lotm_owned","lotm_summoned","lotm_training",AUX_TAG))&&!Set.of("warden","wither","ender_dragon").contains(BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).getPath())&&WorldService.mayUse(p,m.blockPosition());}
    /**
     * Keeps hostiles within a sphere of the range that are in line of sight, nearest first, up to
     * max.
     */
    private static List<Mob> nearby(ServerPlayer p,double range,int max){return p.level().getEntitiesOfClass(Mob.class,p.getBoundingBox().inflate(range),m->hostile(p,m)&&p.distanceToSqr(m)<=range*range&&p.hasLineOfSight(m)).stream().sorted(Comparator.comparingDouble(p::distanceToSqr)).limit(max).toList();}
    /**
     * looked picks the nearest hostile whose box, grown by 0.2, crosses the view ray. safeJump
     * needs a landing with floor within about 8 blocks and checks 65 points along the sine arc;
     * sweep checks slices of 0.125 blocks; space rejects unloaded, denied, out-of-border or fluid
     * blocks, and collisions.
     */
    private static Mob looked(ServerPlayer p,double range){Vec3 eye=p.getEyePosition(),end=eye.add(p.getLookAngle().scale(range));return nearby(p,range,32).stream().filter(m->m.getBoundingBox().inflate(0.2).clip(eye,end).isPresent()).findFirst().orElse(null);}    private static Vec3 jumpPoint(Vec3 a,Vec3 b,double k,double h){return a.lerp(b,k).add(0,Math.sin(Math.PI*k)*h,0);} private static boolean safeJump(ServerPlayer p,Vec3 a,Vec3 b,double h){if(b==null||a.distanceToSqr(b)>64.01||!space(p,p.getDimensions(Pose.STANDING).makeBoundingBox(b),true))return false;for(int i=0;i<=64;i++)if(!space(p,p.getDimensions(Pose.STANDING).makeBoundingBox(jumpPoint(a,b,i/64.0,h)),false))return false;return true;} private static boolean sweep(ServerPlayer p,Vec3 a,Vec3 b){int n=Math.max(1,(int)Math.ceil(a.distanceTo(b)/0.125));for(int i=0;i<=n;i++)if(!space(p,p.getDimensions(Pose.STANDING).makeBoundingBox(a.lerp(b,i/(double)n)),false))return false;return true;} private static boolean space(ServerPlayer p,AABB b,boolean floor){for(BlockPos q:BlockPos.betweenClosed(BlockPos.containing(b.minX,b.minY,b.minZ),BlockPos.containing(b.maxX,b.maxY,b.maxZ)))if(!p.level().hasChunkAt(q)||!WorldService.mayUse(p,q)||!p.level().getWorldBorder().isWithinBounds(q)||!p.level().getFluidState(q).isEmpty())return false;if(!p.level().noCollision(p,b))return false;if(!floor)return true;Optional<BlockPos>s=p.level().findSupportingBlock(p,b.move(0,-0.15,0));return s.isPresent()&&WorldService.mayUse(p,s.get());} private static void say(ServerPlayer p,String t){p.sendSystemMessage(L10n.component(t));}
}
