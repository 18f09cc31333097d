/*
 * Applies passive combat bonuses through damage and death event handlers, each gated by has and by
 * a per-passive cooldown in ready. Per-player State holds those cooldowns and the last attacker.
 * defend records the attacker, and deducao and dossie later compare against it. State is rebuilt
 * whenever its captured context stops being valid, which resets every cooldown.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class PracticalPassives {
    /**
     * The handlers in this class act on six of these ids; contains and ids expose the whole set.
     */
    private static final Set<String> IDS=Set.of("revamp_black_emperor_brecha","revamp_fool_visao","revamp_sol_olhos","revamp_escuridao_visao","revamp_morte_visao","revamp_tirano_leitura","revamp_wheel_leitura","revamp_wheel_alerta","revamp_visionary_observar","revamp_visionary_dossie","revamp_visionary_emocao","revamp_visionary_aviso","revamp_white_tower_deducao","revamp_white_tower_forense","revamp_justiciar_procedimento","revamp_justiciar_rastro","revamp_paragon_arqueologia","revamp_paragon_avaliacao","revamp_paragon_astronomia","revamp_mother_clima","revamp_mother_estudo","revamp_abyss_ritual","revamp_moon_diagnostico","revamp_chained_sentidos","revamp_mother_clinica","revamp_hermit_visao","revamp_sacerdote_vermelho_rastreio","revamp_hanged_man_segredo","revamp_hanged_man_escuta");
    public static boolean contains(String id){return IDS.contains(id);}
    public static Set<String> ids(){return IDS;}
    private static boolean has(ServerPlayer p,String id){return RevampSupport.usable(p)&&RevampModules.acquired(PlayerService.state(p),id)&&!RevampTransfers.blocked(p,id)&&!RevampLaw.blocks(p,id);}
    private static final Map<ServerPlayer,State> STATES=new WeakHashMap<>();
    /**
     * A State whose context is no longer valid is replaced, resetting cooldowns and lastAttacker.
     */
    private static State state(ServerPlayer p){State s=STATES.get(p);if(s==null||!s.context.valid(p)){s=new State(p);STATES.put(p,s);}return s;}
    // per-passive cooldown: true and re-armed when the passive may fire now
    private static boolean ready(ServerPlayer p,String id,int ticks){State s=state(p);if(s.ready.getOrDefault(id,0L)>RevampSupport.now(p))return false;s.ready.put(id,RevampSupport.now(p)+ticks);return true;}
    /**
     * Only uncancelled, positive hits on a player from a living enemy within 32 blocks count.
     * Damage that bypasses invulnerability is ignored.
     */
    @SubscribeEvent public static void defend(LivingIncomingDamageEvent e){if(e.isCanceled()||e.getAmount()<=0||!(e.getEntity() instanceof ServerPlayer p)||!(e.getSource().getEntity() instanceof LivingEntity attacker)||attacker==p||e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)||!ArcaneGeometry.enemy(p,attacker,32))return;State s=state(p);
        // Reductions stack: 10 damage becomes 7.5 here and 5.25 if deducao also fires.
        if(has(p,"revamp_visionary_observar")&&ready(p,"revamp_visionary_observar",160))e.setAmount(e.getAmount()*.75F);
        // Fires only on a repeat hit from the stored attacker; short-circuiting arms its cooldown
        // only then.
        if(has(p,"revamp_white_tower_deducao")&&attacker.getUUID().equals(s.lastAttacker)&&ready(p,"revamp_white_tower_deducao",80))e.setAmount(e.getAmount()*.7F);
        if(has(p,"revamp_visionary_aviso")&&ready(p,"revamp_visionary_aviso",200)){p.addEffect(new MobEffectInstance(MobEffects.SPEED,60,0));for(ServerPlayer q:p.level().players())if(q!=p&&q.distanceToSqr(p)<=64&&(RevampSupport.friendly(p,q)||MentalPowers.consent(p,q))&&p.hasLineOfSight(q))q.addEffect(new MobEffectInstance(MobEffects.SPEED,60,0));}
        // lastAttacker is set after the checks, so deducao compares against the previous hit.
        if(has(p,"revamp_justiciar_rastro")&&ready(p,"revamp_justiciar_rastro",160))p.addEffect(new MobEffectInstance(MobEffects.SPEED,80,0));s.lastAttacker=attacker.getUUID();}
    /**
     * Counts only direct hits by the player, not scripted damage or projectiles, on an enemy
     * within 6 blocks. Adds 3 when the target was p's last attacker.
     */
    @SubscribeEvent public static void retaliate(LivingIncomingDamageEvent e){if(e.isCanceled()||e.getAmount()<=0||PowerDamage.scripted()||!(e.getSource().getEntity() instanceof ServerPlayer p)||e.getSource().getDirectEntity()!=p||!has(p,"revamp_visionary_dossie")||!ArcaneGeometry.enemy(p,e.getEntity(),6))return;State s=state(p);if(e.getEntity().getUUID().equals(s.lastAttacker)&&ready(p,"revamp_visionary_dossie",160))e.setAmount(e.getAmount()+3);}
    /**
     * Heals 3 on kills of ordinary targets where p may use the world, at most once per 100 ticks.
     */
    @SubscribeEvent public static void aftermath(LivingDeathEvent e){if(e.isCanceled()||!(e.getSource().getEntity() instanceof ServerPlayer p)||e.getEntity()==p||!has(p,"revamp_white_tower_forense")||!ArcaneGeometry.ordinaryTarget(p,e.getEntity())||!WorldService.mayUse(p,e.getEntity().blockPosition()))return;if(ready(p,"revamp_white_tower_forense",100))p.heal(3);}
    public static void clear(ServerPlayer p){STATES.remove(p);}
    /**
     * ready maps a passive id to the tick from which it may fire again.
     */
    private static final class State{final RevampRuntime.Context context;final Map<String,Long>ready=new HashMap<>();UUID lastAttacker;State(ServerPlayer p){context=RevampRuntime.Context.capture(p);}}
    private PracticalPassives(){}
}
