/*
 * Runs eight sun priest abilities in three steps: prepare checks the request and stores a Plan,
 * execute turns it into a timed Channel on the same tick, and tick calls complete once the channel
 * ends. The static maps are keyed by player UUID, or by the revealed entity's UUID, and hold that
 * player's state; clear wipes everything tied to one UUID. tick also ends weapon blessings, oaths,
 * reveals and pending tool breaks that the player owns. NeoForge event handlers apply the passive
 * effects: damage changes for oaths, blessings and the purifying cut, tool charge use, mining
 * fatigue blocking, and guarding the beacon stand.
 */
package br.com.dalnoren.server.sun;

import br.com.dalnoren.L10n;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

final class SunPriestPowers {
    /**
     * The ability ids this class accepts; handles and prepare both check membership here.
     */
    private static final Set<String> IDS = Set.of("sun_7_coluna_solar", "sun_7_consagracao_de_grupo",
            "sun_7_r2_corte_purificador", "sun_7_r2_juramento_de_protecao", "sun_7_r2_agua_consagrada",
            "sun_7_r2_forja_de_bencao", "sun_7_r2_farol_de_expedicao", "sun_7_r2_convocacao_do_amanhecer");
    /**
     * Key in an item's custom data under which the tool's ledger id is stored.
     */
    private static final String TOOL_ID = "lotm_sun_blessed_tool";
    /**
     * Used both as an entity tag and as a persistent-data flag on the beacon stand.
     */
    private static final String FOCUS_TAG = "lotm_sun_focus";
    static boolean handles(String id){return IDS.contains(id);}
    /**
     * True only between execute and the end or cancel of the channel.
     */
    static boolean isChanneling(UUID id){return CHANNELS.containsKey(id);}
    private static boolean acquired(ServerPlayer p, String id){
        return PlayerService.state(p).availableAbilityIds().contains(id);
    }
    private static final Map<UUID,State> STATES = new HashMap<>();
    private static final Map<UUID,Plan> PREPARED = new HashMap<>();
    private static final Map<UUID,Channel> CHANNELS = new HashMap<>();
    /**
     * Keyed by the blessed ally's UUID, so an ally can hold only one blessing at a time; the
     * caster is stored as the Weapon's owner.
     */
    private static final Map<UUID,Weapon> WEAPON_BLESSINGS = new HashMap<>();
    /**
     * Keyed by the caster's UUID, so each caster has at most one oath.
     */
    private static final Map<UUID,Oath> OATHS = new HashMap<>();
    /**
     * Keyed by the revealed entity's UUID, so reveal ignores an entity that is already revealed.
     */
    private static final Map<UUID,Revealed> REVEALS = new HashMap<>();
    /**
     * Breaks made with a charged tool that still wait to be confirmed on a later tick.
     */
    private static final List<PendingBreak> BREAKS = new ArrayList<>();
    // Set while the purifying cut's cleave deals damage, so the extra hits don't trigger it again
    private static boolean arcDamage;

    /**
     * Reuses the cached State only if it belongs to the same ServerPlayer object, epoch and
     * dimension. A respawn creates a new player object, and a dimension change alters the id; in
     * both cases clear drops every plan, blessing, oath, reveal and focus for the UUID before a
     * fresh State is built.
     */
    private static State state(ServerPlayer p){
        State s = STATES.get(p.getUUID());
        if(s != null && (s.player != p || s.epoch != PlayerService.state(p).epoch()
                || !s.dimension.equals(p.level().dimension().identifier().toString()))){clear(p.getUUID());s=null;}
        if(s == null){s=new State(p);STATES.put(p.getUUID(),s);}
        return s;
    }
    /**
     * Drops only the pending plan and channel; blessings, oaths, reveals and the focus stay.
     */
    static void cancel(ServerPlayer p){PREPARED.remove(p.getUUID());CHANNELS.remove(p.getUUID());}
    static void clear(UUID id){
        PREPARED.remove(id);CHANNELS.remove(id);State s=STATES.remove(id);
        if(s != null && s.focus != null) s.focus.discard();
        // Removes blessings the UUID holds as well as those it granted to others.
        WEAPON_BLESSINGS.entrySet().removeIf(e->e.getKey().equals(id) || e.getValue().owner.getUUID().equals(id));
        // Removes the oath owned by the UUID and any oath that targets it.
        OATHS.entrySet().removeIf(e->e.getKey().equals(id) || e.getValue().target.getUUID().equals(id));
        // An explicit iterator is used so restore can give back invisibility before each entry is
        // removed.
        Iterator<Map.Entry<UUID,Revealed>> it = REVEALS.entrySet().iterator();
        while(it.hasNext()){
            Revealed r=it.next().getValue();
            if(r.owner.getUUID().equals(id)){restore(r);it.remove();}
        }
        BREAKS.removeIf(b->b.player.getUUID().equals(id));
    }

    /**
     * Returns null on success or a message for the player. Any earlier plan is removed first, so a
     * failed prepare never leaves a stale plan behind.
     */
    static String prepare(ServerPlayer p, String id){
        PREPARED.remove(p.getUUID());
        if(!IDS.contains(id) || !acquired(p,id) || !p.isAlive() || p.isSpectator() || p.isSleeping()
                || p.isPassenger() || !WorldService.mayUse(p,p.blockPosition())) return "Habilidade sacerdotal indisponível.";
        if(SunPowers.isChanneling(p.getUUID())) return "Conclua ou cancele a canalização solar anterior.";
        State s=state(p); BlockPos block=null; UUID target=null; List<UUID> participants=List.of();
        switch(id){
            case "sun_7_coluna_solar" -> {
                block=SunPowers.lookedBlock(p,16);
                if(block == null || !p.level().canSeeSky(block.above())) return "Marque chão visível a céu aberto a até dezesseis blocos.";
            }
            case "sun_7_consagracao_de_grupo" -> {
                // Only party members within four blocks who hold a weapon and have no active
                // blessing are recorded; complete checks them again later.
                participants=SunPowers.party(p,4).stream().filter(e->weapon(e.getMainHandItem())&&!WEAPON_BLESSINGS.containsKey(e.getUUID())).map(e->e.getUUID()).toList();
                if(participants.isEmpty()) return "Segure uma arma real; aliados com bênção ativa não acumulam outra.";
            }
            case "sun_7_r2_corte_purificador" -> {
                if(!weapon(p.getMainHandItem())) return "Segure uma arma corpo a corpo real.";
                if(s.cutUntil > SunPowers.now(p)) return "Seu próximo corte já está preparado.";
            }
            case "sun_7_r2_juramento_de_protecao" -> {
                LivingEntity e=SunPowers.looked(p,8);
                if(!(e instanceof ServerPlayer t) || t==p || !SunPowers.nearFriendly(p,t,8)) return "Mire outro integrante do mesmo time a até oito blocos.";
                // Refused if the caster already owns an oath, or if any oath involves the target,
                // has the caster as its target, or is owned by the target.
                if(OATHS.containsKey(p.getUUID())||OATHS.values().stream().anyMatch(o->o.target == t||o.target==p||o.owner==t)) return "Um dos participantes já possui juramento ativo.";
                target=t.getUUID();
            }
            case "sun_7_r2_agua_consagrada" -> { if(waterCount(p)<3 || SunPowers.count(p,Items.GLOWSTONE_DUST)<1) return "Leve três water bottles e uma glowstone dust."; }
            case "sun_7_r2_forja_de_bencao" -> {
                // The ledger size limit is checked before any cost, so a full ledger charges
                // nothing.
                if(SunPowerState.get(p.level()).tools.size()>=50_000) return "O arquivo de ferramentas atingiu sua capacidade; nenhum custo será cobrado.";
                if(!p.getMainHandItem().has(DataComponents.TOOL) || !p.getMainHandItem().isDamageableItem())
                    return "Segure uma ferramenta durável real.";
                if(toolCharges(p,p.getMainHandItem())>0) return "A ferramenta já possui cargas de bênção.";
                if(SunPowers.count(p,Items.GLOWSTONE_DUST)<1) return "Leve uma glowstone dust para a bênção da ferramenta.";
            }
            case "sun_7_r2_farol_de_expedicao" -> {
                if(s.focus != null) return "O farol atual ainda está ativo.";
                block=SunPowers.lookedBlock(p,5);
                // The beacon stands on the block above the one looked at, so that space must be
                // safe to stand in; block is then moved up to it.
                if(block == null || !SunPowers.safeFeet(p,Vec3.atBottomCenterOf(block.above()))) return "Marque chão livre a até cinco blocos.";
                block=block.above();
            }
            case "sun_7_r2_convocacao_do_amanhecer" -> {
                if(apparitions(p,12,4).isEmpty()) return "Não há aparições fracas visíveis a até doze blocos.";
            }
        }
        // Records the current tick and epoch; execute accepts the plan only on this exact tick.
        PREPARED.put(p.getUUID(),new Plan(id,SunPowers.now(p),s.epoch,p.position(),p.getLookAngle(),block,target,participants));
        return null;
    }
    static void execute(ServerPlayer p,String id){
        Plan plan=PREPARED.remove(p.getUUID());
        // The plan is consumed in every case; a wrong id, a later tick or a changed epoch drops it
        // silently.
        if(plan==null || !plan.id.equals(id) || plan.at != SunPowers.now(p) || plan.epoch != PlayerService.state(p).epoch()) return;
        // The coluna solar channels for 20 ticks and every other ability for 10; the same length
        // is passed to the feedback.
        CHANNELS.put(p.getUUID(),new Channel(plan,SunPowers.now(p)+(id.equals("sun_7_coluna_solar")?20:10)));
        SkillFeedback.begin(p,id,id.equals("sun_7_coluna_solar")?20:10);
    }
    static void tick(ServerPlayer p){
        State s=STATES.get(p.getUUID()); long t=SunPowers.now(p);
        if(s != null){
            // Any invalid condition wipes everything through clear and returns, which also skips
            // the sweeps below for this tick.
            if(!p.isAlive() || p.isSpectator() || s.player != p || s.epoch != PlayerService.state(p).epoch()
                    || !s.dimension.equals(p.level().dimension().identifier().toString())
                    || !WorldService.mayUse(p,p.blockPosition())){clear(p.getUUID());return;}
            Channel c=CHANNELS.get(p.getUUID());
            if(c!=null){
                // Opening any container other than the player inventory, or losing the ability,
                // cancels the channel; otherwise it completes once its end tick is reached.
                if(p.containerMenu!=p.inventoryMenu || !acquired(p,c.plan.id)){cancel(p);}
                else if(t>=c.until){CHANNELS.remove(p.getUUID());SkillFeedback.resolved(p,c.plan.id);complete(p,s,c.plan,t);}
            }
            if(s.focus != null){
                // The focus is dismissed when it dies, expires, moves more than 16 blocks away
                // (256 is 16 squared), or stands where use is not allowed.
                if(!s.focus.isAlive() || t>=s.focusUntil || p.distanceToSqr(s.focus)>256.0
                        || !WorldService.mayUse(p,s.focus.blockPosition())){s.focus.discard();s.focus=null;}
                else if(t%10==0){
                    SunPowers.particles(p,s.focus.position().add(0,1,0),5);
                    for(LivingEntity e:apparitions(p,12,8)) if(e.distanceToSqr(s.focus)<=36
                            && SunPowers.visibleBetween(p,s.focus.getEyePosition(),e.getEyePosition()))
                        e.addEffect(new MobEffectInstance(MobEffects.GLOWING,20,0,false,false,true));
                }
            }
        }
        // A blessing this player granted ends on expiry, when the ally is no longer friendly, or
        // when the ally's main-hand stack is a different object from the blessed one.
        WEAPON_BLESSINGS.entrySet().removeIf(e->{Weapon w=e.getValue();return w.owner==p&&(t>=w.until||!SunPowers.friendly(p,w.target)||w.stack!=w.target.getMainHandItem());});
        // An oath ends on expiry or when its target is no longer a friendly within eight blocks.
        OATHS.entrySet().removeIf(e->e.getValue().owner==p&&(t>=e.getValue().until||!SunPowers.nearFriendly(p,e.getValue().target,8)));
        Iterator<Map.Entry<UUID,Revealed>> it=REVEALS.entrySet().iterator();
        while(it.hasNext()){Revealed r=it.next().getValue();if(r.owner==p&&(t>=r.until||!r.target.isAlive()||!WorldService.mayUse(p,r.target.blockPosition()))){restore(r);it.remove();}}
        // A charge is spent only once the recorded block has actually changed
        Iterator<PendingBreak> bi=BREAKS.iterator();
        // An entry is handled once its recorded tick has passed and is removed whether or not a
        // charge is spent, so a cancelled break costs nothing. The charge is taken from the ledger
        // id recorded at break time, and only if that entry still belongs to this player and has
        // charges left.
        while(bi.hasNext()){PendingBreak b=bi.next();if(b.player==p&&b.at<t){bi.remove();if(p.level().hasChunkAt(b.pos) && !p.level().getBlockState(b.pos).equals(b.prior)){SunPowerState st=SunPowerState.get(p.level());SunPowerState.Blessing token=st.tools.get(b.tool);if(token!=null&&token.owner.equals(p.getUUID().toString())&&token.charges>0){token.charges--;st.setDirty();}}}}
        // Clears mining fatigue every tick while the player holds a charged tool near sculk.
        if(acquired(p,"sun_7_r2_forja_de_bencao") && toolCharges(p,p.getMainHandItem())>0 && nearCorruption(p,p.blockPosition())
                && WorldService.mayUse(p,p.blockPosition())) p.removeEffect(MobEffects.MINING_FATIGUE);
    }
    /**
     * Each case checks its conditions again because the world can change during the channel; a
     * failed check ends without effect.
     */
    private static void complete(ServerPlayer p,State s,Plan pl,long t){
        switch(pl.id){
            case "sun_7_coluna_solar" -> {
                Vec3 top=Vec3.atBottomCenterOf(pl.block.above());
                if(!WorldService.mayUse(p,pl.block) || !p.level().canSeeSky(pl.block.above()) || !SunPowers.lineAllowed(p,p.getEyePosition(),top)) break;
                // Hits at most three hostiles that are visible within 18 blocks and under open
                // sky, inside a box around the marked spot grown by two blocks, for 24 damage
                // each.
                int h=0; for(LivingEntity e:p.level().getEntitiesOfClass(LivingEntity.class,new AABB(pl.block.above()).inflate(2),e->SunPowers.visibleHostile(p,e,18) && p.level().canSeeSky(e.blockPosition()))){
                    SunPowers.damage(p,e,24,"sun_7_coluna_solar"); if(weakApparition(e)) reveal(p,e,t+100);
                    if(++h>=3) break;
                }
                // Draws eight particle bursts from the column top up to seven blocks higher.
                for(int i=0;i<=7;i++) SunPowers.particles(p,top.add(0,i,0),4);
            }
            // Each participant is checked again for distance, weapon and an existing blessing; a
            // blessing lasts 400 ticks and is tied to the stack held now.
            case "sun_7_consagracao_de_grupo" -> { for(UUID u:pl.participants){ServerPlayer a=SunPowers.player(p,u);if(SunPowers.nearFriendly(p,a,8)&&weapon(a.getMainHandItem())&&!WEAPON_BLESSINGS.containsKey(u)) WEAPON_BLESSINGS.put(u,new Weapon(p,a,a.getMainHandItem(),t+400));}}
            // Arms the next melee hit for 80 ticks; beforeDamage spends it.
            case "sun_7_r2_corte_purificador" -> s.cutUntil=t+80;
            // The oath is only created if the target is still a friendly within eight blocks; it
            // lasts 300 ticks.
            case "sun_7_r2_juramento_de_protecao" -> { ServerPlayer a=SunPowers.player(p,pl.target); if(SunPowers.nearFriendly(p,a,8)) OATHS.put(p.getUUID(),new Oath(p,a,t+300)); }
            case "sun_7_r2_agua_consagrada" -> {
                if(waterCount(p)>=3 && SunPowers.count(p,Items.GLOWSTONE_DUST)>=1){
                    SunPowers.consume(p,Items.GLOWSTONE_DUST,1);
                    // Takes exactly three water bottles across stacks; with stacks of 2 and 1,
                    // left goes from 3 to 1 to 0.
                    int left=3; for(int i=0;i<p.getInventory().getContainerSize()&&left>0;i++){ItemStack st=p.getInventory().getItem(i);if(water(st)){int n=Math.min(left,st.getCount());st.shrink(n);left-=n;}}
                    SunPowers.give(p,new ItemStack(SunContent.WATER.get(),3));
                }
            }
            case "sun_7_r2_forja_de_bencao" -> {
                ItemStack st=p.getMainHandItem();
                if(st.has(DataComponents.TOOL)&&st.isDamageableItem()&&toolCharges(p,st)==0&&SunPowers.consume(p,Items.GLOWSTONE_DUST,1)){
                    // A previous ledger entry for this stack is deleted only if it belongs to this
                    // player and has no charges left. A new random id is then added to the ledger
                    // and written into the stack's custom data, which links the stack to its
                    // charges.
                    SunPowerState ledger=SunPowerState.get(p.level());String old=toolId(st);SunPowerState.Blessing previous=ledger.tools.get(old);if(previous!=null&&previous.owner.equals(p.getUUID().toString())&&previous.charges==0)ledger.tools.remove(old);String id=UUID.randomUUID().toString();ledger.tools.put(id,new SunPowerState.Blessing(p.getUUID()));ledger.setDirty();CustomData.update(DataComponents.CUSTOM_DATA,st,tag->tag.putString(TOOL_ID,id));
                    SunPowers.say(p,"Ferramenta consagrada: 32 quebras reais perto de sculk.");
                }
            }
            case "sun_7_r2_farol_de_expedicao" -> {
                if(!SunPowers.safeFeet(p,Vec3.atBottomCenterOf(pl.block)))break;
                // The stand is placed at the centre of the target block, facing yaw and pitch
                // zero.
                FocusActor a=new FocusActor(p);a.snapTo(pl.block.getX()+0.5,pl.block.getY(),pl.block.getZ()+0.5,0,0);
                // The focus is recorded only if spawning succeeded, and lasts 400 ticks.
                if(p.level().addFreshEntity(a)){s.focus=a;s.focusUntil=t+400;}
            }
            case "sun_7_r2_convocacao_do_amanhecer" -> { for(LivingEntity e:apparitions(p,12,4)) reveal(p,e,t+100); }
        }
    }

    /**
     * Any entity carrying the persistent focus flag that is not a live FocusActor, such as a stand
     * loaded back from a save, is cancelled and discarded, so a beacon never outlives its session.
     */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent event){if(event.getEntity().getPersistentData().getBooleanOr(FOCUS_TAG,false)&&!(event.getEntity()instanceof FocusActor)){event.setCanceled(true);event.getEntity().discard();}}
    /**
     * Interaction with the beacon is cancelled but reported as a success.
     */
    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract event){if(event.getTarget().entityTags().contains(FOCUS_TAG)){event.setCanceled(true);event.setCancellationResult(InteractionResult.SUCCESS);}}
    /**
     * Any real damage to a player breaks that player's channel before the cleave logic runs.
     */
    @SubscribeEvent public static void damaged(LivingDamageEvent.Post event){
        if(event.getInflictedDamage()>0&&event.getEntity()instanceof ServerPlayer p)CHANNELS.remove(p.getUUID());
        if(arcDamage||!(event.getSource().getEntity()instanceof ServerPlayer p)||event.getSource().getDirectEntity()!=p||!SunPowers.actualMelee(p,event.getEntity())||event.getHealthDamage()<=0)return;
        State s=STATES.get(p.getUUID());
        // The cleave fires only in the Post phase for the same target and on the same tick that
        // beforeDamage armed it.
        if(s==null||s.cutTarget==null||!s.cutTarget.equals(event.getEntity().getUUID())||s.cutTick!=SunPowers.now(p))return;
        // cutTarget is cleared first so the cut cleaves once. n starts at 1 to count the main
        // target, so at most two other hostiles within three blocks and in front of the player
        // (dot above 0.25) take 16 damage each.
        s.cutTarget=null;arcDamage=true;try{int n=1;for(LivingEntity e:p.level().getEntitiesOfClass(LivingEntity.class,p.getBoundingBox().inflate(3),e->e!=event.getEntity()&&SunPowers.visibleHostile(p,e,3)&&p.getLookAngle().dot(e.position().subtract(p.position()).normalize())>.25)){SunPowers.damage(p,e,16);if(weakApparition(e))reveal(p,e,SunPowers.now(p)+100);if(++n>=3)break;}}finally{arcDamage=false;}
    }
    /**
     * The oath reduction runs first, then the attacker-side weapon blessing and purifying cut.
     */
    @SubscribeEvent public static void beforeDamage(LivingDamageEvent.Pre event){
        if(event.getNewDamage()<=0)return;
        // While an oath holds, magic, indirect magic or apparition-sourced damage to its owner or
        // target is cut by 20%, for example 10 to 8; the break stops several oaths from stacking.
        if(event.getEntity()instanceof ServerPlayer p)for(Oath o:OATHS.values())if((o.owner==p||o.target==p)&&o.until>SunPowers.now(o.owner)&&SunPowers.nearFriendly(o.owner,o.target,8)&&(event.getSource().is(DamageTypes.MAGIC)||event.getSource().is(DamageTypes.INDIRECT_MAGIC)||(event.getSource().getEntity()!=null&&event.getSource().getEntity().entityTags().contains("lotm_apparition")))){event.setNewDamage(event.getNewDamage()*.8F);break;}
        // The rest applies only to a direct melee hit by a player on a visible hostile within four
        // blocks, and never to cleave damage.
        if(arcDamage||!(event.getSource().getEntity()instanceof ServerPlayer p)||event.getSource().getDirectEntity()!=p||!SunPowers.actualMelee(p,event.getEntity())||!SunPowers.visibleHostile(p,event.getEntity(),4))return;
        Weapon w=WEAPON_BLESSINGS.get(p.getUUID());
        // Adds 4 damage against undead at most once every 20 ticks, and only while the same
        // blessed stack is held and the granting caster is still friendly.
        if(w!=null&&w.until>SunPowers.now(p)&&w.next<=SunPowers.now(p)&&w.stack==p.getMainHandItem()&&SunPowers.friendly(w.owner,p)&&SunPowers.undead(event.getEntity())){event.setNewDamage(event.getNewDamage()+4);w.next=SunPowers.now(p)+20;}
        // The armed cut raises the hit to at least 16 (6 becomes 16, 20 stays 20) and records the
        // target and tick so damaged can cleave.
        State s=STATES.get(p.getUUID());if(s!=null&&s.cutUntil>SunPowers.now(p)){s.cutUntil=0;s.cutTarget=event.getEntity().getUUID();s.cutTick=SunPowers.now(p);event.setNewDamage(Math.max(16,event.getNewDamage()));if(weakApparition(event.getEntity()))reveal(p,event.getEntity(),SunPowers.now(p)+100);}
    }
    /**
     * Records the break along with the prior block state and tool id; a second break at the same
     * position while one is pending is ignored. The charge is spent later in tick.
     */
    @SubscribeEvent public static void breaking(BreakBlockEvent event){if(event.isCanceled()||!(event.getPlayer()instanceof ServerPlayer p)||!acquired(p,"sun_7_r2_forja_de_bencao")||toolCharges(p,p.getMainHandItem())<=0||!WorldService.mayUse(p,event.getPos())||!nearCorruption(p,event.getPos()))return;String tool=toolId(p.getMainHandItem());if(BREAKS.stream().anyMatch(b->b.player==p&&b.pos.equals(event.getPos())))return;BREAKS.add(new PendingBreak(p,event.getPos().immutable(),event.getState(),tool,SunPowers.now(p)));}
    /**
     * Blocks new mining fatigue under the same conditions as the per-tick removal.
     */
    @SubscribeEvent public static void effect(MobEffectEvent.Applicable event){if(!(event.getEntity()instanceof ServerPlayer p))return;if(event.getEffectInstance().getEffect().equals(MobEffects.MINING_FATIGUE)&&acquired(p,"sun_7_r2_forja_de_bencao")&&toolCharges(p,p.getMainHandItem())>0&&nearCorruption(p,p.blockPosition())&&WorldService.mayUse(p,p.blockPosition()))event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);}
    /**
     * Scans every player's focus and returns 0.5 if any active one is within six blocks of p, has
     * line of sight to p, and has an owner friendly to p within twelve blocks; otherwise 0.
     */
    static double focusFearReduction(ServerPlayer p){for(State s:STATES.values())if(s.focus!=null&&s.focus.isAlive()&&s.focusUntil>SunPowers.now(s.player)&&SunPowers.nearFriendly(s.player,p,12)&&p.distanceToSqr(s.focus)<=36&&SunPowers.visibleBetween(s.player,s.focus.getEyePosition(),p.getEyePosition()))return .5;return 0;}
    /**
     * A weapon is any non-empty damageable item with a tool component, or a trident or mace.
     */
    private static boolean weapon(ItemStack s){return !s.isEmpty()&&s.isDamageableItem()&&(s.has(DataComponents.TOOL)||s.is(Items.TRIDENT)||s.is(Items.MACE));}
    /**
     * Sums the counts of every water-potion stack in the inventory.
     */
    private static boolean water(ItemStack s){return s.is(Items.POTION)&&s.getOrDefault(DataComponents.POTION_CONTENTS,PotionContents.EMPTY).is(Potions.WATER);}private static int waterCount(ServerPlayer p){int n=0;for(int i=0;i<p.getInventory().getContainerSize();i++)if(water(p.getInventory().getItem(i)))n+=p.getInventory().getItem(i).getCount();return n;}
    /**
     * toolCharges gives 0 for a stack with no id, an unknown id, or an entry owned by another
     * player; toolId returns an empty string when no id is stored.
     */
    public static int toolCharges(ServerPlayer p,ItemStack s){SunPowerState.Blessing token=SunPowerState.get(p.level()).tools.get(toolId(s));return token!=null&&token.owner.equals(p.getUUID().toString())?token.charges:0;}private static String toolId(ItemStack s){CustomData data=s.get(DataComponents.CUSTOM_DATA);return data==null?"":data.copyTag().getStringOr(TOOL_ID,"");}
    /**
     * Looks for sculk or sculk vein in a 5×3×5 box around c, skipping unloaded or disallowed
     * blocks.
     */
    private static boolean nearCorruption(ServerPlayer p,BlockPos c){for(BlockPos b:BlockPos.betweenClosed(c.offset(-2,-1,-2),c.offset(2,1,2)))if(p.level().hasChunkAt(b)&&WorldService.mayUse(p,b)&&(p.level().getBlockState(b).is(Blocks.SCULK)||p.level().getBlockState(b).is(Blocks.SCULK_VEIN)))return true;return false;}
    /**
     * Weak means alive with at most 40 max health, and tagged as an apparition or spirit, or
     * undead and invisible.
     */
    private static boolean weakApparition(LivingEntity e){return e.isAlive()&&e.getMaxHealth()<=40&&(e.entityTags().contains("lotm_apparition")||e.entityTags().contains("lotm_spirit")||(SunPowers.undead(e)&&e.hasEffect(MobEffects.INVISIBILITY)));}
    /**
     * Returns at most max matching entities within r blocks, in the order the level lookup yields
     * them.
     */
    private static List<LivingEntity> apparitions(ServerPlayer p,int r,int max){return p.level().getEntitiesOfClass(LivingEntity.class,p.getBoundingBox().inflate(r),e->SunPowers.visibleHostile(p,e,r)&&weakApparition(e)).stream().limit(max).toList();}
    /**
     * Saves a copy of any invisibility, removes it, applies 100 ticks of glowing and the corporeal
     * tag, and records the start tick so restore can work out what is left.
     */
    static void reveal(ServerPlayer p,LivingEntity e,long until){if(REVEALS.containsKey(e.getUUID()))return;MobEffectInstance old=e.getEffect(MobEffects.INVISIBILITY);if(old!=null){old=new MobEffectInstance(old);e.removeEffect(MobEffects.INVISIBILITY);}e.addEffect(new MobEffectInstance(MobEffects.GLOWING,100,0,false,false,true));e.entityTags().add("lotm_sun_corporeal");REVEALS.put(e.getUUID(),new Revealed(p,e,old,until,SunPowers.now(p)));}
    /**
     * Gives back the remaining invisibility; for example, 600 ticks saved and 100 elapsed
     * reapplies 500. Infinite effects stay infinite, and none is reapplied if nothing is left.
     */
    private static void restore(Revealed r){r.target.entityTags().remove("lotm_sun_corporeal");if(r.old!=null&&r.target.isAlive()){int d=r.old.isInfiniteDuration()?-1:r.old.getDuration()-(int)Math.max(0,SunPowers.now(r.owner)-r.start);if(d>0||d==-1)r.target.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY,d,r.old.getAmplifier(),r.old.isAmbient(),r.old.isVisible(),r.old.showIcon()));}}
    private SunPriestPowers(){}
    private record Plan(String id,long at,long epoch,Vec3 start,Vec3 look,BlockPos block,UUID target,List<UUID> participants){}private record Channel(Plan plan,long until){}
    /**
     * epoch and dimension are captured once here and compared by state and tick to detect a stale
     * entry.
     */
    private static final class State{final ServerPlayer player;final long epoch;final String dimension;long cutUntil;UUID cutTarget;long cutTick;FocusActor focus;long focusUntil;State(ServerPlayer p){player=p;epoch=PlayerService.state(p).epoch();dimension=p.level().dimension().identifier().toString();}}
    /**
     * next is the earliest tick at which the blessing's bonus damage may apply again.
     */
    private static final class Weapon{final ServerPlayer owner,target;final ItemStack stack;final long until;long next;Weapon(ServerPlayer o,ServerPlayer t,ItemStack s,long u){owner=o;target=t;stack=s;until=u;}}
    private record Oath(ServerPlayer owner,ServerPlayer target,long until){}private record Revealed(ServerPlayer owner,LivingEntity target,MobEffectInstance old,long until,long start){}
    private record PendingBreak(ServerPlayer player,BlockPos pos,BlockState prior,String tool,long at){}
    /**
     * An invisible, gravity-free armor stand with 30 points of capacity in place of health; its
     * name shows what is left, and the tag and flag let loaded and interact pick it out.
     */
    private static final class FocusActor extends ArmorStand{final ServerPlayer owner;float capacity=30;FocusActor(ServerPlayer p){super(p.level(),0,0,0);owner=p;setNoGravity(true);setInvisible(true);setCustomName(L10n.component("Farol solar · 30 HP"));setCustomNameVisible(true);entityTags().add(FOCUS_TAG);entityTags().add("lotm_summoned");getPersistentData().putBoolean(FOCUS_TAG,true);setItemSlot(EquipmentSlot.HEAD,new ItemStack(SunContent.FOCUS.get()));}
        /**
         * Only the owner or a hostile living attacker can hurt it, and each hit takes at most 30
         * points. For example, 12.5 damage leaves 17.5, shown as "18 HP"; at zero or less the
         * stand is discarded.
         */
        @Override public boolean hurtServer(ServerLevel level,DamageSource source,float amount){if(!Float.isFinite(amount)||amount<=0||!WorldService.mayUse(owner,blockPosition()))return false;Entity attacker=source.getEntity();if(attacker!=owner&&!(attacker instanceof LivingEntity living&&SunPowers.hostile(owner,living)))return false;capacity-=Math.min(30,amount);if(capacity<=0)discard();else setCustomName(L10n.component("Farol solar · "+(int)Math.ceil(capacity)+" HP"));return true;}
        /**
         * Any direct interaction is absorbed as a success.
         */
        public InteractionResult interact(Player player,InteractionHand hand,Vec3 hit){return InteractionResult.SUCCESS;}
    }
}
