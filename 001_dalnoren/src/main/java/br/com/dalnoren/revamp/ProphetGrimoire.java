/*
 * Runs a set of prophet formulas: mirrors that stop projectiles and rays, fire wards, seals that
 * contest one named power, fragment extermination on infected bodies, and imitated or synthesized
 * bolts that also consume a sheet of paper. ready gathers every precondition, and execute pays,
 * stamps cooldowns, then either stores a Mirror, Ward or Seal in the static weak maps or launches
 * a bolt. tick, called with a player and its body, expires and drives those stored effects,
 * auto-casts mirror slots against incoming projectiles, and lets the mirror absorb, reflect or
 * discard what crosses it. blocksRay applies the same mirrors to ray attacks, and beforeCast lets
 * a seal cancel a matching power as it is cast. Mirrors and wards are keyed by caster body and
 * seals by their target.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.CastAim;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.SpellBolts;
import br.com.dalnoren.server.PlayerService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Grimoire formulas: mirrors, fire wards, seals and fragment extermination. */
public final class ProphetGrimoire {
    /**
     * Adapter for "star" fragments: fragment, fragmentRank and exterminate consult registered
     * adapters in order, and the first whose manifestation matches answers.
     */
    public interface StarFragment {
        boolean manifestation(LivingEntity entity);
        int authorityRank(LivingEntity entity);
        boolean severOne(ServerPlayer owner, LivingEntity entity);
    }
    /**
     * One mirror per caster body, with 24 integrity that absorb wears down; it lives 100 ticks and
     * sits 0.8 blocks out along the caster's look direction.
     */
    private static final class Mirror {
        final net.minecraft.server.level.ServerPlayer owner; final LivingEntity body; final Vec3 at, normal; final long until; final boolean reflect; Display.ItemDisplay visual; double integrity = 24;
        /**
         * The reflect flag is copied from the caster's state at cast time, so later state changes
         * do not affect an existing mirror; the visual is only rotated when ProphetVisuals
         * returned one.
         */
        Mirror(net.minecraft.server.level.ServerPlayer p, LivingEntity b, Vec3 origin) { owner = p; body = b; normal = b.getLookAngle().normalize(); at = origin.add(normal.scale(.8)); until = ProphetArts.now(b) + 100; reflect = ProphetArts.state(b).reflect; visual = ProphetVisuals.create(p, "mirror", at, 2.4F); if (visual != null) { visual.setYRot(b.getYRot()); visual.setXRot(b.getXRot()); } }
    }
    private record Ward(net.minecraft.server.level.ServerPlayer owner, LivingEntity body, Vec3 at, long until) {}
    private record Seal(net.minecraft.server.level.ServerPlayer owner, LivingEntity body, String power, long until) {}
    private static final Map<LivingEntity, Ward> WARDS = new WeakHashMap<>();
    private static final Map<LivingEntity, Mirror> MIRRORS = new WeakHashMap<>();
    /**
     * Seals are keyed by the target, not the caster, so a target holds at most one seal and a new
     * one replaces the old.
     */
    private static final Map<LivingEntity, Seal> SEALS = new WeakHashMap<>();
    private static final List<StarFragment> STAR = new ArrayList<>();
    // Guards against contesting casts that happen while a contest is already running.
    private static int counterDepth;
    /**
     * Registration is capped at 16 adapters; the size check runs first, so a seventeenth call
     * throws IllegalStateException even for a null adapter.
     */
    public static void registerStarFragment(StarFragment adapter) { if (STAR.size() >= 16) throw new IllegalStateException("fragment adapter bound"); STAR.add(Objects.requireNonNull(adapter)); }
    static boolean supported(String id) { return id != null && (Set.of("mirror","worms","seal","heat_line","frost_line","fire_ward","revamp_fool_ar","revamp_demonia_geada","vanilla_blaze_fireball").contains(id) || ExpansionPowers.imitates(id)); }
    /**
     * The default branch applies 1.2 times the module cost, or PowerDefinitions.effectiveCost when
     * no module exists, with a floor of 8; the blaze fireball is a flat 12 with no multiplier.
     * Example: a module cost of 5 gives 6, raised to 8; a cost of 20 gives 24.
     */
    static double cost(String id) { return switch (id) { case "mirror" -> 30; case "worms" -> 45; case "seal" -> 35; case "heat_line", "frost_line", "fire_ward" -> RevampModules.get("revamp_white_tower_sintese").cost(); default -> { RevampModules.Definition d=RevampModules.get(id); yield Math.max(8,(id.equals("vanilla_blaze_fireball")?12:(d==null?PowerDefinitions.effectiveCost(id):d.cost())*1.2)); } }; }
    /**
     * Catalog cooldowns are clamped to 100..12000 ticks, and an unknown ability falls back to 120.
     */
    static int cooldown(String id) { return switch (id) { case "mirror" -> 360; case "worms" -> 700; case "seal" -> 500; case "heat_line", "frost_line", "fire_ward" -> 400; default -> { var a=Catalog.INSTANCE.ability(id); yield (int)Math.min(12000,Math.max(100,a==null?120:a.cooldownTicks())); } }; }
    /**
     * Players casting non-native formulas (anything except mirror, worms and seal) also wait on a
     * shared PlayerService cooldown: "revamp_white_tower_sintese" for heat_line, frost_line and
     * fire_ward, "revamp_white_tower_imitar" for the rest. Whichever end time is later wins, and
     * the result never goes below 0.
     */
    static long remaining(LivingEntity b,String id){ long common=b.getPersistentData().getLongOr("lotm_prophet_cd_"+id,0); String shared=Set.of("heat_line","frost_line","fire_ward").contains(id)?"revamp_white_tower_sintese":"revamp_white_tower_imitar"; if(b instanceof net.minecraft.server.level.ServerPlayer p && !Set.of("mirror","worms","seal").contains(id)) common=Math.max(common,ProphetArts.now(b)+PlayerService.state(p).cooldownRemaining(shared,ProphetArts.now(b))); return Math.max(0,common-ProphetArts.now(b)); }
    /**
     * Mirror and fire_ward return before the enemy check, so they accept a null target. Worms need
     * the target's fragment kind to be studied and its fragment rank to be at least the caster's
     * rank. Seal needs a studied seal power and an expired seal-resist stamp on the target.
     */
    static boolean ready(net.minecraft.server.level.ServerPlayer p, LivingEntity b, String id, LivingEntity target) { if(!supported(id)||!ProphetArts.permitted(p,b)||!ProphetArts.formulas(p,b).contains(id)||remaining(b,id)>0||ProphetArts.sp(b)<cost(id)||RevampLaw.blocks(b,id)||RevampTransfers.blocked(b,id))return false; ProphetState s=ProphetArts.state(b); if(id.equals("mirror")||id.equals("fire_ward"))return true; if(!ProphetArts.enemy(p,b,target))return false; if(id.equals("worms"))return s.fragments.contains(fragment(target))&&ProphetArts.readable(p,b,target)&&fragmentRank(target)>=PersistentBodies.rank(b); if(id.equals("seal"))return !s.sealPower.isEmpty()&&s.studiedPowers.contains(s.sealPower)&&target.getPersistentData().getLongOr("lotm_prophet_seal_resist",0)<=ProphetArts.now(b); return SpellBolts.room(p)&&ExpansionPowers.imitationRoom(p); }
    /**
     * Payment comes before shrinking the first paper stack found, so a failed payment keeps the
     * paper. The cooldown is stamped before dispatch, so a worms cast that hits nothing still goes
     * on cooldown. For the default bolts, damage scales with potency, and ignition only follows if
     * the hurt call actually lowered health.
     */
    static boolean execute(net.minecraft.server.level.ServerPlayer p, LivingEntity b, String id, int slot, LivingEntity target) { if(!ready(p,b,id,target)||ProphetArts.beforeCast(b,id))return false; Vec3 origin=slot<0?b.getEyePosition():ProphetVisuals.position(b,slot,ProphetArts.state(b).orbit); if(!ExpansionPowers.lineAllowed(p,b.getEyePosition(),origin))return false; if(!Set.of("mirror","worms","seal").contains(id)){ItemStack paper=null; for(int i=0;i<p.getInventory().getContainerSize();i++) if(p.getInventory().getItem(i).is(Items.PAPER)){paper=p.getInventory().getItem(i);break;} if(paper==null)return false; if(!ProphetArts.pay(b,cost(id)))return false; paper.shrink(1);}else if(!ProphetArts.pay(b,cost(id)))return false; b.getPersistentData().putLong("lotm_prophet_cd_"+id,ProphetArts.now(b)+cooldown(id)); if(b instanceof net.minecraft.server.level.ServerPlayer q&&!Set.of("mirror","worms","seal").contains(id)){var c=PlayerService.state(q);c.extendCooldown(Set.of("heat_line","frost_line","fire_ward").contains(id)?"revamp_white_tower_sintese":"revamp_white_tower_imitar",ProphetArts.now(b)+cooldown(id));PlayerService.save(q,c);} if(id.equals("mirror")){clearMirror(b);MIRRORS.put(b,new Mirror(p,b,origin));return true;} if(id.equals("fire_ward")){WARDS.put(b,new Ward(p,b,origin,ProphetArts.now(b)+400));return true;} if(id.equals("worms")){boolean hit=exterminate(p,b,target);if(hit&&!ProphetArts.state(b).reduced)ArcaneGeometry.particles(p,origin,target.getEyePosition(),0xD8C68A);return hit;} if(id.equals("seal")){SEALS.put(target,new Seal(p,b,ProphetArts.state(b).sealPower,ProphetArts.now(b)+200));return true;} var aim=new CastAim(target.getUUID(),target.getEyePosition(),target.getEyePosition().subtract(origin).normalize());double c=ProphetState.potency(ProphetArts.character(b).actingPercent()); if(id.equals("heat_line")||id.equals("frost_line")) return SpellBolts.launchFrom(p,b,"revamp_white_tower_sintese",origin,aim,20,1.2,t->FinalLoreArts.synthesisImpact(p,id,t)); if(ExpansionPowers.imitates(id)) return ExpansionPowers.imitateFrom(p,b,id,origin,aim,c); return SpellBolts.launchFrom(p,b,id,origin,aim,id.equals("revamp_demonia_geada")?14:24,1.8,t->{if(id.equals("revamp_fool_ar")) MagicianArts.airImpact(p,t,(float)(4.5*c)); else if(id.equals("revamp_demonia_geada")) WitchArts.frostImpact(p,t,c); else {float hp=t.getHealth(); PowerDamage.hurt(p,id,t,(float)(5.0*c)); if(t.getHealth()<hp)t.igniteForSeconds(3);}}); }
    /**
     * A live archive row makes the target "time" if it is a parasite, or "spirit" if its
     * marionette has grants. Storage errors are swallowed, and the star adapters are still tried,
     * so the fallback is "".
     */
    static String fragment(LivingEntity e) { if(e==null||!(e.level() instanceof net.minecraft.server.level.ServerLevel l)) return ""; try { InfectedArchive a=InfectedArchive.get(l.getServer()); var r=a.find(e.getUUID()); if(r!=null&&!r.dead()){ if(PersistentBodies.parasite(r)) return "time"; var m=a.marionette(e.getUUID()); if(m!=null&&!m.grants().isEmpty()) return "spirit"; } } catch (IOException ignored) {} for(StarFragment x:STAR) if(x.manifestation(e)) return "star"; return ""; }
    /**
     * For a live row, the stored owner rank is clamped to the owner's current rank whenever the
     * owner is online, and written back, so it can fall but never rise. With the owner offline,
     * the stored tag is returned, or 0 when absent.
     */
    static int fragmentRank(LivingEntity e){ try{var r=InfectedArchive.get(e.level().getServer()).find(e.getUUID());if(r!=null&&!r.dead()){var owner=e.level().getServer().getPlayerList().getPlayer(r.owner());int stored=e.getPersistentData().getIntOr("lotm_fragment_owner_rank",owner==null?0:PersistentBodies.rank(owner));if(owner!=null){stored=Math.min(stored,PersistentBodies.rank(owner));e.getPersistentData().putInt("lotm_fragment_owner_rank",stored);}return stored;}}catch(IOException ignored){}for(StarFragment x:STAR) if(x.manifestation(e)) return x.authorityRank(e); return 0;}
    /**
     * Time integrity starts at 4 for the "error_4_time_worms" skill, otherwise 1. Each hit removes
     * one, so the fourth hit severs. Spirit worms only ever work on the first grant. Each counter
     * is deleted after severing, so a new parasite or a regranted power starts fresh.
     */
    private static boolean exterminate(net.minecraft.server.level.ServerPlayer p, LivingEntity body, LivingEntity e) { String kind=fragment(e); if(kind.isEmpty()||!ProphetArts.state(body).fragments.contains(kind)||fragmentRank(e)<PersistentBodies.rank(body))return false; try { InfectedArchive a=InfectedArchive.get(p.level().getServer()); var row=a.find(e.getUUID()); if(kind.equals("time")&&row!=null) { int n=e.getPersistentData().getIntOr("lotm_prophet_time_integrity",row.skill().equals("error_4_time_worms")?4:1)-1; e.getPersistentData().putInt("lotm_prophet_time_integrity",n); if(n<=0){ServerPlayer controller=InfectedControl.controller(e);if(controller!=null)InfectedControl.clear(controller);a.severParasite(row);PersistentBodies.released(e);e.getPersistentData().remove("lotm_prophet_time_integrity");} return true; } if(kind.equals("spirit")&&row!=null) { var m=a.marionette(e.getUUID()); if(m==null||m.grants().isEmpty())return false; String id=m.grants().getFirst(); int n=e.getPersistentData().getIntOr("lotm_prophet_spirit_integrity_"+id,BizarroPowers.get(id).worms())-1; e.getPersistentData().putInt("lotm_prophet_spirit_integrity_"+id,n); if(n<=0){a.severGrant(row,id);e.getPersistentData().remove("lotm_prophet_spirit_integrity_"+id);} return true; } for(StarFragment x:STAR) if(x.manifestation(e)) return x.severOne(p,e); return false; } catch(IOException ex){ProphetArts.say(p,"storage");return false;} }
    /**
     * A nested call made while a contest is running returns false, meaning "not cancelled". The
     * finally block keeps the depth balanced even when contestCast throws.
     */
    public static boolean beforeCast(LivingEntity target,String id){if(counterDepth>0)return false;counterDepth++;try{return contestCast(target,id);}finally{counterDepth--;}}
    /**
     * A stale seal is dropped first. Without one, the first eligible hostile player in the level
     * whose seal power equals id gets to seal through a slot in mode 3. A seal matching id is
     * always consumed and gives the target 200 ticks of seal resistance. The cast is cancelled
     * only when the target's rank is at least the sealer's; a seal for another power stays in
     * place.
     */
    private static boolean contestCast(LivingEntity target,String id){long now=ProphetArts.now(target);Seal s=SEALS.get(target);if(s!=null&&(s.until<now||!ProphetArts.permitted(s.owner,s.body)||!ProphetArts.enemy(s.owner,s.body,target))){SEALS.remove(target);s=null;}if(s==null&&target.level() instanceof ServerLevel l)for(var p:l.players()){var b=ProphetArts.actor(p);if(!ProphetArts.acquired(b)||!ProphetArts.permitted(p,b)||ProphetArts.busy(p)||PlayerService.channeling(p)||!ProphetArts.enemy(p,b,target))continue;var st=ProphetArts.state(b);if(!st.books||!id.equals(st.sealPower)||!st.studiedPowers.contains(id))continue;for(int i=0;i<4;i++)if(st.mode[i]==3&&st.formula[i].equals("seal")&&execute(p,b,"seal",i,target)){ProphetVisuals.flash(b,i);s=SEALS.get(target);break;}if(s!=null)break;}if(s!=null&&s.power.equals(id)){SEALS.remove(target);target.getPersistentData().putLong("lotm_prophet_seal_resist",now+200);return PersistentBodies.rank(target)>=PersistentBodies.rank(s.body);}return false;}
    private static boolean mirrorHostile(net.minecraft.server.level.ServerPlayer p,LivingEntity body,LivingEntity source){return InfectedControl.mayAttack(p,body,source);}
    private static boolean crossing(Mirror m,Vec3 from,Vec3 to) { Vec3 a=from.subtract(m.at), b=to.subtract(m.at); return ProphetState.intercept(a.x,a.y,a.z,b.x,b.y,b.z,m.normal.x,m.normal.y,m.normal.z,1.2); }
    /**
     * Overpowered hits shatter the mirror and are not blocked; otherwise at least 2 integrity is
     * lost. From 24: power 10 leaves 14, power 1 leaves 22, power 24 leaves 0 and is blocked, and
     * power 30 sets 0 and passes through.
     */
    private static boolean absorb(Mirror m,double power) { if(!Double.isFinite(power)||power<0)return false; if(power>m.integrity){m.integrity=0;return false;} m.integrity-=Math.max(2,power);return true; }
    /**
     * The loop runs over a copy because clearMirror removes entries. The first mirror that
     * qualifies decides the result, and no later mirror is tried.
     */
    public static boolean blocksRay(ServerLevel level,LivingEntity source,Vec3 from,Vec3 to,double power) { for(Mirror m:List.copyOf(MIRRORS.values()))if(m.body.level()==level&&m.until>ProphetArts.now(m.body)&&m.integrity>0&&source!=m.body&&mirrorHostile(m.owner,m.body,source)&&crossing(m,from,to)&&PersistentBodies.rank(source)>=PersistentBodies.rank(m.body)){boolean blocked=absorb(m,power);if(m.integrity<=0)clearMirror(m.body);return blocked;}return false; }
    /**
     * Seal pruning is global and runs every 20 ticks; the ward pulses every 20 ticks, and the
     * mirror ends beyond 8 blocks (64 squared). Auto-mirror needs a projectile within 7 blocks
     * that is moving toward the caster's eye and lies in front of its look direction. Only the
     * first mob targeting the caster triggers a response. Mirror power is 6 plus twice the speed,
     * so speed 3 costs 12. Reflection mirrors the velocity across the normal and records the
     * original owner; a projectile that was already reflected is discarded instead.
     */
    static void tick(net.minecraft.server.level.ServerPlayer p, LivingEntity b) { if(ProphetArts.now(b)%20==0)SEALS.entrySet().removeIf(e->e.getValue().until<=ProphetArts.now(b)||!e.getKey().isAlive()); Ward w=WARDS.get(b); if(w!=null){if(w.until<=ProphetArts.now(b)||!ProphetArts.permitted(p,b))WARDS.remove(b);else if(ProphetArts.now(b)%20==0)FinalLoreArts.synthesisWard(p,b,w.at);} Mirror m=MIRRORS.get(b); if(m!=null&&(m.until<=ProphetArts.now(b)||!ProphetArts.permitted(p,b)||b.distanceToSqr(m.at)>64||m.integrity<=0)){clearMirror(b);m=null;} ProphetState st=ProphetArts.state(b); if(st.books&&!ProphetArts.busy(p)&&!PlayerService.channeling(p)&&ProphetArts.now(b)%5==0){ if(m==null) for(Projectile pr:b.level().getEntitiesOfClass(Projectile.class,b.getBoundingBox().inflate(7),q->q.getOwner()!=b&&q.getDeltaMovement().lengthSqr()>.01)){ Vec3 v=pr.getDeltaMovement(); if(v.dot(b.getEyePosition().subtract(pr.position()))<=0||pr.position().subtract(b.getEyePosition()).dot(b.getLookAngle())<=0)continue; for(int i=0;i<4;i++)if(st.mode[i]==1&&st.formula[i].equals("mirror")&&execute(p,b,"mirror",i,null)){ProphetVisuals.flash(b,i);m=MIRRORS.get(b);break;} if(m!=null)break;} for(Mob mob:b.level().getEntitiesOfClass(Mob.class,b.getBoundingBox().inflate(20),e->e.getTarget()==b)){ProphetArts.response(b,mob);break;} } if(m==null)return; Mirror mir=m; for(Projectile pr:b.level().getEntitiesOfClass(Projectile.class,new AABB(mir.at,mir.at).inflate(5),q->q.getOwner()!=b&&q.getDeltaMovement().lengthSqr()>.001)){ LivingEntity owner=pr.getOwner() instanceof LivingEntity lv?lv:null; if(owner!=null&&(!mirrorHostile(p,b,owner)||PersistentBodies.rank(owner)<PersistentBodies.rank(b)))continue; Vec3 v=pr.getDeltaMovement(); if(!crossing(mir,pr.position(),pr.position().add(v)))continue; double power=6+v.length()*2; if(!absorb(mir,power))break; if(mir.reflect&&!pr.getPersistentData().getBooleanOr("lotm_prophet_reflected",false)){pr.getPersistentData().putBoolean("lotm_prophet_reflected",true);if(owner!=null)pr.getPersistentData().putString("lotm_prophet_original_owner",owner.getUUID().toString());pr.setDeltaMovement(v.subtract(mir.normal.scale(2*v.dot(mir.normal))));pr.syncVelocity=true;}else pr.discard(); if(mir.integrity<=0)break; } if(mir.integrity<=0)clearMirror(b); }
    /**
     * Identity comparison on the owner removes every mirror, ward and seal that this player cast,
     * wherever it sits.
     */
    static void clearOwner(net.minecraft.server.level.ServerPlayer p) {for(Mirror m:List.copyOf(MIRRORS.values()))if(m.owner==p)clearMirror(m.body);WARDS.entrySet().removeIf(e->e.getValue().owner==p);SEALS.entrySet().removeIf(e->e.getValue().owner==p);}
    /**
     * The display entity is discarded together with the map entry, so no floating visual outlives
     * its mirror.
     */
    private static void clearMirror(LivingEntity b) { Mirror m=MIRRORS.remove(b); if(m!=null&&m.visual!=null)m.visual.discard(); }
    /**
     * Removes both the seals placed on b and the seals cast through b's body.
     */
    static void clear(LivingEntity b) { WARDS.remove(b); clearMirror(b); SEALS.entrySet().removeIf(e->e.getKey()==b||e.getValue().body==b); }
    private ProphetGrimoire() {}
}
