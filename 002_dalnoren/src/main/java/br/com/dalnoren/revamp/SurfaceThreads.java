/*
 * Lets a player stretch threads between two sturdy block faces, and has each thread act on enemies
 * that cross it. A cast opens a 600-tick window in which right-clicks on blocks are consumed as
 * anchors. The second valid anchor spends string and power and creates a wire. Per-player State is
 * cached in a weak map and rebuilt when the player's epoch or dimension changes. It is mirrored as
 * JSON in the player's persistent data under a per-dimension key, so save must follow any change
 * that should persist. tick enforces binds on every call, and checks, draws and triggers wires
 * only on ticks divisible by four.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class SurfaceThreads {
  enum Mode { BIND, CUT, DETECT, FROST, FLAME }
  private record Anchor(BlockPos block, Direction face) {
    /**
     * Pushes the block centre 0.505 blocks along the face normal, just outside the face; for block
     * (0,64,0) and UP this gives (0.5, 65.005, 0.5).
     */
    Vec3 point() { return Vec3.atCenterOf(block).add(face.getStepX()*.505, face.getStepY()*.505, face.getStepZ()*.505); }
  }
  private static final class Wire {
    /**
     * Integrity starts at 12 and the wire is dropped once it reaches zero. Tension is the strain
     * of the last hit, capped at 12 and decaying in tick. until is the expiry tick, and touched
     * maps entity UUIDs to the tick their hit cooldown ends. The knot and four strand displays are
     * recreated whenever missing or dead.
     */
    String id = UUID.randomUUID().toString(); Anchor a,b; Mode mode = Mode.BIND; float integrity = 12F; float tension; long until; final Map<UUID,Long> touched = new HashMap<>(); Display.ItemDisplay first, second; final Display.ItemDisplay[] strands = new Display.ItemDisplay[4];
    Wire(Anchor a, Anchor b, long until) { this.a=a; this.b=b; this.until=until; }
  }
  /**
   * Records the epoch and dimension it was built for so state() can detect staleness; pending is
   * the first anchor of a pair and placing the tick the placement window closes.
   */
  private static final class State { final long epoch; final String dimension; Anchor pending; long placing; final List<Wire> wires = new ArrayList<>(); State(ServerPlayer p) { epoch = PlayerService.state(p).epoch(); dimension = p.level().dimension().identifier().toString(); } }
  private record Bind(ServerPlayer owner, LivingEntity body, long until) {}
  private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
  /**
   * Holds at most one Bind per entity, so a new hit replaces the earlier owner and end tick.
   */
  private static final Map<LivingEntity, Bind> BOUND = new WeakHashMap<>();
  /**
   * A fixed modifier id makes re-binding update the slow instead of stacking it, and lets unbind
   * remove exactly that modifier.
   */
  private static final Identifier SLOW = Identifier.fromNamespaceAndPath("lotm", "surface_thread_bind");
  private static final String KEY = "lotm_surface_threads_v3";
  /**
   * Appends the dimension id, so each dimension keeps its own saved wire set.
   */
  private static String key(String dimension) { return KEY + "_" + dimension; }
  public static void register() { NeoForge.EVENT_BUS.register(SurfaceThreads.class); }

  private static State state(ServerPlayer p) {
    // The cached state is reused only while both epoch and dimension still match.
    State old = STATES.get(p); if (old != null && old.epoch == PlayerService.state(p).epoch() && old.dimension.equals(p.level().dimension().identifier().toString())) return old;
    // clear saves the stale state under its own dimension key and removes its visuals before the
    // replacement is stored.
    if (old != null) clear(p); State s = new State(p); STATES.put(p, s);
    // Loads saved wires, rejecting the whole payload if it exceeds 12000 characters, holds over 6
    // rows, or names another epoch or dimension. A row is skipped if it has over 128 touched
    // entries or non-finite values. It is also skipped once expired, if it expires more than 12000
    // ticks ahead, or if its anchors are over 16 blocks apart (256 squared). Touched cooldowns
    // survive only if they end within the next 20 ticks. Any parse failure discards every wire.
    String raw = p.getPersistentData().getStringOr(key(s.dimension), ""); if (raw.isEmpty() || raw.length() > 12000) return s; try { var j = JsonParser.parseString(raw).getAsJsonObject(); if (j.get("epoch").getAsLong() != s.epoch || !j.get("dimension").getAsString().equals(s.dimension)) return s; var rows = j.getAsJsonArray("wires"); if (rows.size() > 6) return s; for (var row : rows) { var r = row.getAsJsonObject(); Wire w = new Wire(read(r.getAsJsonObject("a")), read(r.getAsJsonObject("b")), r.get("until").getAsLong()); w.id = UUID.fromString(r.get("id").getAsString()).toString(); w.mode = Mode.valueOf(r.get("mode").getAsString()); w.integrity = Math.clamp(r.get("integrity").getAsFloat(),0,12F); w.tension = r.has("tension") ? Math.clamp(r.get("tension").getAsFloat(),0,12F) : 0; if (!Float.isFinite(w.tension) || !Float.isFinite(w.integrity)) continue; if (r.has("touched")) { var touched = r.getAsJsonObject("touched"); if (touched.size() > 128) continue; for (var entry : touched.entrySet()) { long until = entry.getValue().getAsLong(); if (until > RevampSupport.now(p) && until <= RevampSupport.now(p)+20) w.touched.put(UUID.fromString(entry.getKey()), until); } } if (w.integrity>0 && w.until>RevampSupport.now(p) && w.until<=RevampSupport.now(p)+12000 && w.a.point().distanceToSqr(w.b.point())<=256) s.wires.add(w); } } catch (RuntimeException bad) { s.wires.clear(); } return s; }
  private static Anchor read(com.google.gson.JsonObject j) { return new Anchor(new BlockPos(j.get("x").getAsInt(),j.get("y").getAsInt(),j.get("z").getAsInt()), Direction.valueOf(j.get("face").getAsString())); }
  private static com.google.gson.JsonObject write(Anchor a) { var j = new com.google.gson.JsonObject(); j.addProperty("x",a.block.getX()); j.addProperty("y",a.block.getY()); j.addProperty("z",a.block.getZ()); j.addProperty("face",a.face.name()); return j; }
  /**
   * length is informational; the loader ignores it and recomputes distance from the anchors. Only
   * unexpired touched entries are written, capped at 128 to match the loader's limit.
   */
  private static void save(ServerPlayer p, State s) { var j = new com.google.gson.JsonObject(); j.addProperty("epoch", s.epoch); j.addProperty("dimension", s.dimension); var rows = new com.google.gson.JsonArray(); for (Wire w : s.wires) { var r = new com.google.gson.JsonObject(); r.addProperty("id",w.id); r.add("a",write(w.a)); r.add("b",write(w.b)); r.addProperty("mode",w.mode.name()); r.addProperty("integrity",w.integrity); r.addProperty("tension",w.tension); r.addProperty("length",w.a.point().distanceTo(w.b.point())); var touched = new com.google.gson.JsonObject(); w.touched.entrySet().stream().filter(v -> v.getValue() > RevampSupport.now(p)).limit(128).forEach(v -> touched.addProperty(v.getKey().toString(), v.getValue())); r.add("touched", touched); r.addProperty("until",w.until); rows.add(r);} j.add("wires",rows); p.getPersistentData().putString(key(s.dimension), j.toString()); }
  /**
   * An anchor holds only while its chunk is loaded, the player may use the block, and that face is
   * sturdy.
   */
  private static boolean supported(ServerPlayer p, Anchor a) { return p.level().hasChunkAt(a.block) && WorldService.mayUse(p,a.block) && p.level().getBlockState(a.block).isFaceSturdy(p.level(), a.block, a.face); }

  /** Begins anchor placement, or opens the thread list while sneaking. */
  public static boolean cast(ServerPlayer p, String id) {
    if (!id.equals("revamp_demonia_fios")) return false;
    if (!ArcaneGeometry.canCast(p,id)) { RevampSupport.tell(p,"unavailable"); return true; }
    if (p.isShiftKeyDown()) { list(p); return true; }
    // Discards any half-made pair and opens a 600-tick window in which anchorClick captures block
    // clicks.
    State s = state(p); s.pending = null; s.placing = RevampSupport.now(p) + 600L; p.sendSystemMessage(Component.translatable("lotm.interactive.thread_anchor")); return true;
  }
  /**
   * The first valid click only stores pending. The second must differ, lie within 16 blocks of the
   * first and have a clear line to it. The first must still be supported, and the wire count must
   * stay under the cap of 6 when rank is at most 5, otherwise 3. Power is spent before string is
   * taken, so a failed spend costs no string. The new wire lasts 12000 ticks and the placement
   * window closes.
   */
  static boolean anchor(ServerPlayer p, BlockPos block, Direction face) { State s=state(p); Anchor a=new Anchor(block.immutable(),face); if (!RevampSupport.usable(p) || !RevampModules.acquired(PlayerService.state(p),"revamp_demonia_fios") || !supported(p,a) || p.getEyePosition().distanceToSqr(a.point())>144) return false; if (s.pending==null) { s.pending=a; return true; } Anchor first=s.pending; if (first.equals(a) || !supported(p,first) || first.point().distanceToSqr(a.point())>256 || s.wires.size()>=(RevampLaw.rank(p)<=5?6:3) || !ArcaneGeometry.line(p,first.point(),a.point()) || ArcaneGeometry.count(p,Items.STRING)<1) return false; if (!RevampSupport.spend(p,8.0)) return false; ArcaneGeometry.take(p,Items.STRING,1); s.wires.add(new Wire(first,a,RevampSupport.now(p)+12000L)); s.pending=null; s.placing=0; save(p,s); return true; }
  /**
   * STATES.get is used instead of state() so ordinary clicks never create or load state.
   */
  @SubscribeEvent public static void anchorClick(PlayerInteractEvent.RightClickBlock e) { if (!(e.getEntity() instanceof ServerPlayer p) || e.getHand()!=InteractionHand.MAIN_HAND) return; State s = STATES.get(p); if (s==null || s.placing <= RevampSupport.now(p)) return; // Consume the click while a placement is pending.
    // After a successful anchor, a null pending means this click completed a wire.
    e.setCanceled(true); e.setCancellationResult(InteractionResult.SUCCESS); if (!anchor(p,e.getPos(),e.getFace())) RevampSupport.tell(p,"unavailable"); else p.sendSystemMessage(Component.translatable(s.pending==null?"lotm.interactive.thread_done":"lotm.interactive.thread_second")); }
  /**
   * Each row shows endpoints, mode, length, integrity and tension; picking one opens the mode menu
   * for that wire id.
   */
  private static void list(ServerPlayer p) { State s=state(p); var rows=new ArrayList<InteractionMenus.Choice>(); for (Wire w:s.wires) rows.add(new InteractionMenus.Choice(w.id,w.a.block.toShortString()+" -> "+w.b.block.toShortString(),w.mode+" | "+String.format(Locale.ROOT,"%.1f m | %.1f HP | tension %.1f",w.a.point().distanceTo(w.b.point()),w.integrity,w.tension),true)); InteractionMenus.open(p,"lotm.interactive.threads","lotm.interactive.thread_modes",rows,id->modes(p,id)); }
  /**
   * The callback re-checks usability, the module and that the wire still exists, since the menu
   * can be answered after the wire expired or was removed. Removing gives no refund.
   */
  private static void modes(ServerPlayer p,String id) { State s=state(p); Wire w=s.wires.stream().filter(v->v.id.equals(id)).findFirst().orElse(null); if (w==null) return; var rows=new ArrayList<InteractionMenus.Choice>(); for (Mode m:Mode.values()) rows.add(new InteractionMenus.Choice(m.name(),"lotm.interactive.thread."+m.name().toLowerCase(Locale.ROOT),"lotm.interactive.thread_modes",true)); rows.add(new InteractionMenus.Choice("remove","lotm.interactive.remove","lotm.interactive.no_refund",true)); InteractionMenus.open(p,"lotm.interactive.threads","lotm.interactive.thread_modes",rows,choice->{ if (!RevampSupport.usable(p) || !RevampModules.acquired(PlayerService.state(p),"revamp_demonia_fios") || !s.wires.contains(w)) return; if (choice.equals("remove")) { s.wires.remove(w); visualRemove(w); } else w.mode=Mode.valueOf(choice); save(p,s); }); }

  /**
   * Clears both knot displays and every strand slot.
   */
  private static void visualRemove(Wire w) { WitchVisuals.remove(w.first); WitchVisuals.remove(w.second); for (var part : w.strands) WitchVisuals.remove(part); }
  /**
   * Sag is 0.035 at zero tension and shrinks to 0 at tension 12; each point drops by sin(t·π)·sag,
   * so the ends stay fixed and the middle sags most. The sideways wave oscillates with the tick
   * count at half the sag. Yaw and pitch orient each of the four strands along its own segment.
   */
  private static void filament(ServerPlayer p, Wire w) { Vec3 from=w.a.point(), delta=w.b.point().subtract(from); double sag=0.035*(1f-w.tension/12F); double wave=Math.sin(RevampSupport.now(p)*.15)*sag*0.5; for (int i=0;i<4;++i) { double a=i/4D,b=(i+1)/4D; Vec3 begin=from.add(delta.scale(a)).add(0,-Math.sin(a*Math.PI)*sag,Math.sin(a*Math.PI)*wave), end=from.add(delta.scale(b)).add(0,-Math.sin(b*Math.PI)*sag,Math.sin(b*Math.PI)*wave); Vec3 segment=end.subtract(begin), mid=begin.add(end).scale(.5); float yaw=(float)Math.toDegrees(Math.atan2(-segment.x,segment.z)); float pitch=(float)-Math.toDegrees(Math.atan2(segment.y,Math.sqrt(segment.x*segment.x+segment.z*segment.z))); if (w.strands[i]==null || !w.strands[i].isAlive()) w.strands[i]=WitchVisuals.create(p,"thread",mid,1,1,(float)segment.length()); WitchVisuals.update(w.strands[i],"thread",mid,yaw,pitch);} }
  /**
   * Losing the module wipes any live state, saving it first.
   */
  public static void tick(ServerPlayer p) { if (!RevampModules.acquired(PlayerService.state(p),"revamp_demonia_fios")) { if (STATES.containsKey(p)) clear(p); return; }
    // Runs every tick: a bound body has its mob navigation stopped and horizontal velocity cut to
    // 5%. A bind ends once expired, when the owner is unusable, or when the body dies or changes
    // level.
    State s=state(p); for (Bind bind:List.copyOf(BOUND.values())) if (bind.owner==p) { if (RevampSupport.now(p)<bind.until && RevampSupport.usable(p) && bind.body.isAlive() && bind.body.level()==p.level()) { if (bind.body instanceof net.minecraft.world.entity.Mob m) m.getNavigation().stop(); bind.body.setDeltaMovement(bind.body.getDeltaMovement().multiply(.05,1,.05)); bind.body.syncVelocity=true; } else unbind(bind.body); }
    // Wire work happens only every fourth tick; copies let wires be removed while iterating.
    if (RevampSupport.now(p)%4!=0 || !RevampSupport.usable(p)) return; boolean changed=false; for (Wire w:List.copyOf(s.wires)) {
      // Wires with unloaded anchor chunks are kept but skipped. Lost support or a blocked line
      // removes the wire at once.
      if (RevampSupport.now(p)>=w.until || w.integrity<=0) { s.wires.remove(w); visualRemove(w); changed=true; continue; } if (!p.level().hasChunkAt(w.a.block) || !p.level().hasChunkAt(w.b.block)) continue; if (!supported(p,w.a) || !supported(p,w.b) || !ArcaneGeometry.line(p,w.a.point(),w.b.point())) { s.wires.remove(w); visualRemove(w); changed=true; continue; }
      // Particle colour follows mode. Tension decays 0.2 per pass, about 60 passes from 12 to 0.
      if (w.first==null || !w.first.isAlive()) w.first=WitchVisuals.create(p,"knot",w.a.point(),.2f,.2f,.2f); if (w.second==null || !w.second.isAlive()) w.second=WitchVisuals.create(p,"knot",w.b.point(),.2f,.2f,.2f); filament(p,w); ArcaneGeometry.particles(p,w.a.point(),w.b.point(),w.mode==Mode.FLAME?0xB65C91:w.mode==Mode.FROST?0xB5EAF2:0x8E8099); if (w.tension>0) { w.tension=Math.max(0,w.tension-0.2F); changed=true; }
      // Candidates are enemies in the inflated anchor box whose slightly inflated hitbox actually
      // intersects the thread segment.
      for (LivingEntity e:p.level().getEntitiesOfClass(LivingEntity.class,new net.minecraft.world.phys.AABB(w.a.point(),w.b.point()).inflate(.5),c->MartialPowers.enemy(p,c) && c.getBoundingBox().inflate(.12).clip(w.a.point(),w.b.point()).isPresent())) {
        // Each entity triggers a wire at most once per 20 ticks. Tension is 2 + width×2 + speed×4,
        // capped at 12; width 0.6 and speed 0.5 give 5.2, so integrity drops from 12 to 6.8.
        if (w.touched.getOrDefault(e.getUUID(),0L)>RevampSupport.now(p)) continue; w.touched.entrySet().removeIf(v->v.getValue()<=RevampSupport.now(p)); w.touched.put(e.getUUID(),RevampSupport.now(p)+20L); w.tension=(float)Math.min(12.0,2.0F+e.getBbWidth()*2.0F+e.getDeltaMovement().length()*4.0); w.integrity-=w.tension; changed=true;
        // Stronger, oversized or burning targets snap the thread.
        if (RevampLaw.rank(e)<RevampLaw.rank(p) || e.getBbWidth()>2.0F) { w.integrity=0; continue; } if (e.isOnFire()) { w.integrity=0; continue; }
        // A zeroed wire is removed on the next pass. BIND applies a −95% speed multiplier and a
        // 30-tick bind; FROST sets frozen ticks to at least 100 without lowering a higher value.
        switch(w.mode){case BIND->{var a=e.getAttribute(Attributes.MOVEMENT_SPEED); if(a!=null)a.addOrUpdateTransientModifier(new AttributeModifier(SLOW,-0.95,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)); BOUND.put(e,new Bind(p,e,RevampSupport.now(p)+30L));} case CUT->PowerDamage.hurt(p,"revamp_demonia_fios",e,3.0F); case DETECT->p.sendSystemMessage(Component.translatable("lotm.interactive.thread_detect",e.getDisplayName(),e.blockPosition().toShortString())); case FROST->e.setTicksFrozen(Math.max(e.getTicksFrozen(),100)); case FLAME->WitchArts.conduct(p,e);} } }
    if (changed) save(p,s); }
  /**
   * Removes the modifier by its fixed id; also used when a bind lapses.
   */
  private static void unbind(LivingEntity e) { BOUND.remove(e); var a=e.getAttribute(Attributes.MOVEMENT_SPEED); if(a!=null)a.removeModifier(SLOW); }
  /**
   * Shears clicked within 6 blocks (36 squared) break every wire, from any player in the same
   * level, anchored on that block. The event is not cancelled, and removal happens on the owner's
   * next wire pass.
   */
  @SubscribeEvent public static void cut(PlayerInteractEvent.RightClickBlock e) { if (!(e.getEntity() instanceof ServerPlayer p) || !e.getItemStack().is(Items.SHEARS) || p.distanceToSqr(Vec3.atCenterOf(e.getPos()))>36 || !WorldService.mayUse(p,e.getPos())) return; for (var pair:STATES.entrySet()) if (pair.getKey().level()==p.level()) for (Wire w:pair.getValue().wires) if (w.a.block.equals(e.getPos()) || w.b.block.equals(e.getPos())) { w.integrity=0; save(pair.getKey(),pair.getValue()); } }
  /**
   * Uses STATES.get, so players without cached state are left untouched.
   */
  public static void cancelPlacement(ServerPlayer p) { State s=STATES.get(p); if (s!=null) { s.pending=null; s.placing=0; } }
  /**
   * May load saved wires as a side effect of state().
   */
  static int count(ServerPlayer p) { return state(p).wires.size(); }
  /**
   * Saves before removing visuals and releases every body this player had bound.
   */
  public static void clear(ServerPlayer p) { State s=STATES.remove(p); if (s!=null) { save(p,s); s.wires.forEach(SurfaceThreads::visualRemove); } for (Bind b:List.copyOf(BOUND.values())) if (b.owner==p) unbind(b.body); }
  private SurfaceThreads() {}
}
