/*
 * Lets players who hold the analysis module learn other casters' powers and then re-cast them from
 * paper pages. began() and completed() record a cast in weak maps keyed by caster: completed()
 * credits witnesses with observations, and the damage and effect hooks credit targets with
 * impacts. Both are stored in a per-player JSON archive that every step reads, checks and saves
 * again. Once enough evidence exists, a menu starts a study that tick() advances each second until
 * the power is learned. prepare() then turns plain paper into a token page, and execute() spends
 * that page to cast the selected power.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.CastAim;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.SpellBolts;
import br.com.dalnoren.server.FinitePowerArchive;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.IntStream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class LearnedImitation {
    public static final String ANALYZE = "revamp_white_tower_analisar",IMITATE = "revamp_white_tower_imitar";
    /**
     * BOOK is a boolean custom-data flag marking the imitation book; PAGE holds the random token
     * that the archive's pages map resolves to a power id.
     */
    private static final String BOOK = "lotm_imitation_book",PAGE = "lotm_imitation_page";
    private static final Gson JSON = new Gson();
    /**
     * seen is capped at 5, received at 3 and studied (in ticks) at studyNeed. lastSeen and
     * lastReceived store the start tick of the last credited cast, so the same cast is never
     * counted twice.
     */
    static final class Evidence {String id,actor;int seen,received,studied;long lastSeen = -9999,lastReceived = -9999;}
    /**
     * Evidence is keyed by "actorUUID/powerId" and pages by token to power id; selected is the
     * power execute() casts, and revision grows by one on each save.
     */
    static final class Archive {long revision;String selected = "";Map<String,Evidence> evidence = new LinkedHashMap<>();Map<String,String> pages = new LinkedHashMap<>();}
    /**
     * Keeps the exact text that was read, so save() can hand it to commit together with the new
     * JSON.
     */
    record Stored(FinitePowerArchive file,String raw,Archive value) {}
    private record Start(String id,long tick) {}
    private record Study(RevampRuntime.Context context,String key) {}
    private static final Map<ServerPlayer,Study> STUDIES = new WeakHashMap<>();
    /**
     * STARTS entries are removed once a cast is credited as seen. RECEIPTS entries stay until the
     * caster begins another cast, so every target hit within the window can still be credited.
     */
    private static final Map<LivingEntity,Start> STARTS = new WeakHashMap<>(),RECEIPTS = new WeakHashMap<>();
    public static void register() {NeoForge.EVENT_BUS.register(LearnedImitation.class);}
    private static void say(ServerPlayer p,String key) {p.sendSystemMessage(Component.translatable("lotm.interactive.learning."+key));}
    private static boolean has(ServerPlayer p) {return RevampSupport.usable(p)&&RevampModules.acquired(PlayerService.state(p),ANALYZE);}
    // Any malformed or out-of-range archive content is reported as an IOException.
    static Stored read(ServerPlayer p) throws IOException {
        // Each player has a separate file, named by UUID, under the imitation folder of the
        // storage root.
        var file = new FinitePowerArchive(RevampStorage.root(p).resolve("imitation/"+p.getUUID()+".json"),262144);var raw = file.read();
        try {
            // An empty file yields a fresh, empty archive.
            var a = raw.isEmpty()?new Archive():JSON.fromJson(raw,Archive.class);
            // The 256 and 32 caps are the same limits that evidence() and prepare() enforce when
            // adding entries.
            if(a==null||a.selected==null||a.evidence==null||a.pages==null||a.evidence.size()>256||a.pages.size()>32) throw new IllegalArgumentException();
            // UUID.fromString rejects a null or malformed actor, and the key must equal the
            // canonical UUID plus "/" plus the id, so hand-edited keys fail; the catch below turns
            // that into an IOException.
            for(var e:a.evidence.entrySet()) {var v = e.getValue();if(v==null||!compatible(v.id)||!e.getKey().equals(UUID.fromString(v.actor)+"/"+v.id)||v.seen<0||v.seen>5||v.received<0||v.received>3||v.studied<0||v.studied>studyNeed(v.id)) throw new IllegalArgumentException();}
            for(var e:a.pages.entrySet()) {UUID.fromString(e.getKey());if(!compatible(e.getValue())) throw new IllegalArgumentException();}
            if(!a.selected.isEmpty()&&!compatible(a.selected)) throw new IllegalArgumentException();
            return new Stored(file,raw,a);
        } catch(RuntimeException bad) {throw new IOException("imitation_archive",bad);}
    }
    private static void save(Stored s) throws IOException {s.value.revision++;s.file.commit(s.raw,JSON.toJson(s.value));}
    /**
     * The Blaze fireball is fixed at 7; module powers use their sequence, catalog abilities their
     * sequence level, and unknown ids 10.
     */
    private static int rank(String id) {
        if(id.equals("vanilla_blaze_fireball")) return 7;
        var r = RevampModules.get(id);if(r!=null) return r.sequence();
        var a = Catalog.INSTANCE.ability(id);return a==null?10:Catalog.INSTANCE.sequence(a.sequenceId()).level();
    }
    private static boolean compatible(String id) {return id!=null&&(id.equals("vanilla_blaze_fireball")||id.equals("revamp_demonia_geada")||ExpansionPowers.imitates(id));}
    // Lower sequence numbers are stronger powers and need more evidence and study time.
    private static int tier(String id) {return rank(id)>=8?0:rank(id)>=7?1:2;}
    /**
     * For example, the Blaze fireball (rank 7) is tier 1 and needs 3 observations, 2 impacts and
     * 600 study ticks, which is 30 seconds at 20 ticks per second.
     */
    private static int seenNeed(String id) {return new int[]{1,3,5}[tier(id)];}private static int receivedNeed(String id) {return new int[]{1,2,3}[tier(id)];}private static int studyNeed(String id) {return new int[]{100,600,1800}[tier(id)];}
    private static boolean learned(Evidence e) {return e.seen>=seenNeed(e.id)&&e.received>=receivedNeed(e.id)&&e.studied>=studyNeed(e.id);}
    /**
     * Distinct learned powers in archive order. An unreadable archive confirms nothing, so a broken
     * file can never fabricate knowledge.
     */
    public static List<String> confirmed(ServerPlayer p) {try{return read(p).value.evidence.values().stream().filter(LearnedImitation::learned).map(e->e.id).distinct().toList();}catch(IOException ex){return List.of();}}
    /**
     * What a viewer's study lets the body it casts through use: the viewer's learned powers that
     * the body's own rank allows, as witnessing requires.
     */
    public static List<String> confirmed(ServerPlayer viewer,LivingEntity body) {return confirmed(viewer).stream().filter(id->rank(id)>=RevampLaw.rank(body)).toList();}
    private static String label(String id) {var r = RevampModules.get(id);return r!=null?"lotm.revamp.name."+id:Catalog.INSTANCE.ability(id)==null?"lotm.revamp.blaze":Catalog.INSTANCE.ability(id).name();}
    /**
     * A player source must have the ability available or the module acquired; any other entity
     * counts when RevampTransfers ranks it below 10.
     */
    private static boolean sourceOwns(LivingEntity source,String id) {return source instanceof ServerPlayer p?PlayerService.state(p).availableAbilityIds().contains(id)||RevampModules.acquired(PlayerService.state(p),id):RevampTransfers.rank(source,id)<10;}
    /**
     * Both maps get the same start record, stamped with the current game time.
     */
    public static void began(LivingEntity source,String id) {if(source.level() instanceof ServerLevel&&compatible(id)&&sourceOwns(source,id)){var s = new Start(id,source.level().getGameTime());STARTS.put(source,s);RECEIPTS.put(source,s);}}
    public static void completed(LivingEntity source,String id) {
        // The cast must match a recorded start no older than 400 ticks (20 seconds). Removing the
        // start means a repeated completion cannot credit witnesses twice.
        var s = STARTS.get(source);if(s==null||!s.id.equals(id)||source.level().getGameTime()-s.tick>400||!(source.level() instanceof ServerLevel l)||!sourceOwns(source,id)){return;}STARTS.remove(source);
        // Witnesses are other players with analysis, for whom the power's rank number is at least
        // their own. They must be within 24 blocks (576 is 24 squared) and have line of sight to
        // the caster.
        for(var p:l.players()) if(p!=source&&has(p)&&rank(id)>=RevampLaw.rank(p)&&p.distanceToSqr(source)<=576&&p.hasLineOfSight(source)) evidence(p,source,id,true,s.tick);
    }
    private static void evidence(ServerPlayer p,LivingEntity source,String id,boolean seen,long receipt) {
        // Checks again at write time, because the callers check only parts of these conditions.
        if(!has(p)||!compatible(id)||!sourceOwns(source,id)||rank(id)<RevampLaw.rank(p)) return;
        // A new actor/power pair is dropped silently once the archive already holds 256 entries.
        try{var s = read(p);var k = source.getUUID()+"/"+id;var e = s.value.evidence.get(k);if(e==null){if(s.value.evidence.size()>=256) return;e = new Evidence();e.id=id;e.actor=source.getUUID().toString();s.value.evidence.put(k,e);}
            // A receipt tick not newer than the stored one is ignored. For example, two hits from
            // a cast started at tick 1000 give one impact: the second finds 1000 <= lastReceived.
            if(seen){if(receipt<=e.lastSeen) return;e.lastSeen=receipt;e.seen=Math.min(5,e.seen+1);}else{if(receipt<=e.lastReceived) return;e.lastReceived=receipt;e.received=Math.min(3,e.received+1);}save(s);}catch(IOException ex){say(p,"storage");}
    }
    @SubscribeEvent public static void received(LivingDamageEvent.Post e) {
        // Only real health loss on a player, caused by a living entity, counts.
        if(e.getHealthDamage()<=0||!(e.getEntity() instanceof ServerPlayer p)||!(e.getSource().getEntity() instanceof LivingEntity source)) return;
        // When the damage carries no power id from PowerDamage, a small fireball fired by a Blaze
        // is treated as the Blaze fireball power.
        var id = PowerDamage.ability();if(id.isEmpty()&&e.getSource().getDirectEntity() instanceof SmallFireball&&source instanceof Blaze) id="vanilla_blaze_fireball";if(id.isEmpty()) return;
        var r = RECEIPTS.get(source);if(r==null||!r.id.equals(id)||source.level().getGameTime()-r.tick>400) return;evidence(p,source,id,false,r.tick);
    }
    /**
     * Covers powers that reach a target without going through the damage event, using the same
     * 400-tick window.
     */
    public static void effectReceived(LivingEntity source,String id,LivingEntity target) {
        if(!(target instanceof ServerPlayer p)) return;
        var r = RECEIPTS.get(source);
        if(r!=null&&r.id.equals(id)&&source.level().getGameTime()-r.tick<=400) evidence(p,source,id,false,r.tick);
    }
    public static boolean cast(ServerPlayer p,String id) {
        // Returns false only for foreign ids, so a caller can try other handlers; true means
        // handled, even when refused.
        if(!Set.of(ANALYZE,IMITATE).contains(id)) return false;if(!has(p)){RevampSupport.tell(p,"unavailable");return true;}
        // Analysis looks up the entity aimed at within 24 blocks and lists only that actor's
        // evidence.
        if(id.equals(ANALYZE)) {var t = RevampSupport.looked(p,24);if(t==null){say(p,"aim");return true;}menu(p,t.getUUID().toString(),false);return true;}
        // Imitation first makes sure the player owns the book, then lists only learned powers.
        ensureBook(p);menu(p,null,true);return true;
    }
    private static String detail(Evidence e) {
        var a = Catalog.INSTANCE.ability(e.id);var path = a==null?RevampModules.get(e.id)==null?"Blaze":RevampModules.get(e.id).design().pathway():Catalog.INSTANCE.sequence(a.sequenceId()).pathwayId();
        // The status is picked in order: learned, then studying if any progress exists, then
        // ready, experienced, or merely observed.
        var status = learned(e)?"learned":e.studied>0?"studying":e.seen>=seenNeed(e.id)&&e.received>=receivedNeed(e.id)?"ready to study":e.received>0?"experienced":"observed";
        // Study time is shown in seconds: studied 340 of 600 ticks shows "17/30 s".
        return path+" | S"+rank(e.id)+" | "+status+" | "+e.seen+"/"+seenNeed(e.id)+" observations | "+e.received+"/"+receivedNeed(e.id)+" impacts | "+Math.min(e.studied,studyNeed(e.id))/20+"/"+studyNeed(e.id)/20+" s";
    }
    private static void menu(ServerPlayer p,String actor,boolean catalogue) {
        try{var s = read(p);var rows = new ArrayList<InteractionMenus.Choice>();
            // At most 128 rows are shown. A row is enabled when the power is learned or both
            // evidence thresholds are met.
            for(var entry:s.value.evidence.entrySet()) {var e = entry.getValue();if((actor!=null&&!actor.equals(e.actor))||(catalogue&&!learned(e))) continue;rows.add(new InteractionMenus.Choice(entry.getKey(),label(e.id),detail(e),learned(e)||e.seen>=seenNeed(e.id)&&e.received>=receivedNeed(e.id)));if(rows.size()==128) break;}
            InteractionMenus.open(p,"lotm.interactive.learning.title","lotm.interactive.learning.help",rows,key->{
                // The archive is re-read because the choice comes later. Picking a learned power
                // selects it and offers a page; picking a ready one starts a study whose feedback
                // lasts the remaining ticks.
                try{var current = read(p);var e = current.value.evidence.get(key);if(e==null) return;if(learned(e)){current.value.selected=e.id;save(current);InteractionMenus.open(p,label(e.id),detail(e),List.of(new InteractionMenus.Choice("page","lotm.interactive.learning.page","lotm.interactive.learning.page_help",true)),v->prepare(p,e.id));}
                    else if(e.seen>=seenNeed(e.id)&&e.received>=receivedNeed(e.id)){STUDIES.put(p,new Study(RevampRuntime.Context.capture(p),key));SkillFeedback.begin(p,ANALYZE,studyNeed(e.id)-e.studied);say(p,"studying");}
                }catch(IOException ex){say(p,"storage");}
            });
        }catch(IOException ex){say(p,"storage");}
    }
    // Study progress advances once per second while the captured context stays valid.
    public static void tick(ServerPlayer p) {
        // A stale context or a lost module ends the study; otherwise only ticks divisible by 20 do
        // any work.
        var s = STUDIES.get(p);if(s==null) return;if(!s.context.valid(p)||!has(p)){clear(p);return;}if(RevampSupport.now(p)%20!=0) return;
        // studied counts ticks, so 20 are added per second and saved each time. The study stops if
        // the evidence has vanished or no longer meets the thresholds.
        try{var st = read(p);var e = st.value.evidence.get(s.key);if(e==null||e.seen<seenNeed(e.id)||e.received<receivedNeed(e.id)){clear(p);return;}e.studied=Math.min(studyNeed(e.id),e.studied+20);save(st);ArcaneGeometry.particles(p,p.getEyePosition().add(0,-0.3,0),p.getEyePosition().add(p.getLookAngle().scale(0.5)),12768750);if(learned(e)){STUDIES.remove(p);say(p,"learned");SkillFeedback.success(p,ANALYZE,p.getEyePosition());}}catch(IOException ex){clear(p);say(p,"storage");}
    }
    private static List<ItemStack> inventory(ServerPlayer p) {return IntStream.range(0,p.getInventory().getContainerSize()).mapToObj(p.getInventory()::getItem).toList();}
    /**
     * Only stacks without custom data count, so the book and pages are never used up as raw
     * material.
     */
    private static ItemStack ordinary(ServerPlayer p,Item item) {for(var stack:inventory(p)) if(stack.is(item)&&!stack.has(DataComponents.CUSTOM_DATA)) return stack;return ItemStack.EMPTY;}
    private static void ensureBook(ServerPlayer p) {
        for(var stack:inventory(p)) if(stack.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag().getBooleanOr(BOOK,false)) return;
        // The plain book is consumed only after the new book fits in the inventory; an existing
        // book makes this a no-op.
        var raw = ordinary(p,Items.BOOK);if(raw.isEmpty()){say(p,"book");return;}var book = new ItemStack(Items.BOOK);var tag = new CompoundTag();tag.putBoolean(BOOK,true);book.set(DataComponents.CUSTOM_DATA,CustomData.of(tag));book.set(DataComponents.CUSTOM_NAME,Component.translatable("lotm.interactive.learning.book_name"));book.set(DataComponents.ITEM_MODEL,Identifier.fromNamespaceAndPath("lotm","interactive3/imitation_book"));if(!p.getInventory().add(book)){say(p,"space");return;}raw.shrink(1);
    }
    static boolean prepare(ServerPlayer p,String id) {
        if(!has(p)||!compatible(id)||rank(id)<RevampLaw.rank(p)) return false;
        // The power must be learned, fewer than 32 pages may be outstanding, and the player needs
        // plain paper, a free slot and 2 spirituality. The token is saved to the archive before
        // spirituality and paper are spent. The page carries the token and owner, and its lore
        // shows rank, cost and the source actor's UUID.
        try{var s = read(p);if(s.value.evidence.values().stream().noneMatch(e->e.id.equals(id)&&learned(e))||s.value.pages.size()>=32) return false;var paper = ordinary(p,Items.PAPER);if(paper.isEmpty()||p.getInventory().getFreeSlot()<0||PlayerService.state(p).spirituality()<2){say(p,"paper");return false;}var token = UUID.randomUUID().toString();s.value.pages.put(token,id);save(s);var st = PlayerService.state(p);st.spendSpirituality(2);PlayerService.save(p,st);paper.shrink(1);var page = new ItemStack(Items.PAPER);var tag = new CompoundTag();tag.putString(PAGE,token);tag.putString("owner",p.getUUID().toString());page.set(DataComponents.CUSTOM_DATA,CustomData.of(tag));page.set(DataComponents.CUSTOM_NAME,Component.translatable(label(id)));page.set(DataComponents.ITEM_MODEL,Identifier.fromNamespaceAndPath("lotm","interactive3/imitation_page"));page.set(DataComponents.LORE,new ItemLore(List.of(Component.translatable("lotm.interactive.learning.page_lore",rank(id),cost(id)),Component.literal(s.value.evidence.values().stream().filter(e->e.id.equals(id)&&learned(e)).findFirst().map(e->e.actor).orElse("")))));p.getInventory().add(page);return true;
        }catch(IOException ex){say(p,"storage");return false;}
    }
    /**
     * For example, a module power with cost 5 gives 6 after the 1.2 factor, then the floor of 8
     * applies; the Blaze fireball is always 12.
     */
    private static double cost(String id) {var r = RevampModules.get(id);return Math.max(8,id.equals("vanilla_blaze_fireball")?12:(r==null?PowerDefinitions.effectiveCost(id):r.cost())*1.2);}
    static boolean execute(ServerPlayer p) {
        if(!has(p)||!ArcaneGeometry.canCast(p,IMITATE)||!ExpansionPowers.imitationRoom(p)||!SpellBolts.room(p)||!WitchArts.imitationRoom(p)) return false;
        // A page counts only when its owner tag is this player and its token maps to the selected
        // power in the archive.
        try{var s = read(p);var id = s.value.selected;if(!compatible(id)||rank(id)<RevampLaw.rank(p)||s.value.evidence.values().stream().noneMatch(e->e.id.equals(id)&&learned(e))||RevampLaw.attempt(p,id)||PlayerService.state(p).cooldownRemaining(IMITATE,RevampSupport.now(p))>0) return false;ItemStack page = ItemStack.EMPTY;String token = "";for(var stack:inventory(p)){var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag();var t = tag.getStringOr(PAGE,"");if(tag.getStringOr("owner","").equals(p.getUUID().toString())&&id.equals(s.value.pages.get(t))){page=stack;token=t;break;}}
            // The token leaves the archive and is saved before charging; the page item is removed
            // only after the charge succeeds.
            if(page.isEmpty()){say(p,"paper");return false;}if(PlayerService.state(p).spirituality()<cost(id)) return false;s.value.pages.remove(token);save(s);if(!ArcaneGeometry.charge(p,IMITATE,cost(id))) return false;page.shrink(1);
            // Power level runs from 0.7 at 0% acting to 1.0 at 100% (50% gives 0.85). On success
            // the cooldown is at least 100 ticks, taken from the power definition, else the
            // module, else 100.
            double level = 0.7+Math.clamp(PlayerService.state(p).actingPercent(),0,100)*0.003;var aim = CastAim.capture(p,32);boolean ok = id.equals("revamp_demonia_geada")?WitchArts.imitateFrost(p,aim,level):id.equals("vanilla_blaze_fireball")?RevampTransfers.reproduce(p,IMITATE,RevampTransfers.manifestsView().get(id),aim):ExpansionPowers.imitate(p,IMITATE,id,aim,level);if(ok){var st = PlayerService.state(p);var definition = PowerDefinitions.get(id);st.extendCooldown(IMITATE,RevampSupport.now(p)+Math.max(100,definition==null?(RevampModules.get(id)==null?100:RevampModules.get(id).cooldown()):definition.cooldownTicks()));PlayerService.save(p,st);}
            return ok;
        }catch(IOException ex){say(p,"storage");return false;}
    }
    @SubscribeEvent public static void bookUse(PlayerInteractEvent.RightClickItem e) {
        // Sneaking opens the learned catalogue; otherwise the selected power is cast. The event is
        // cancelled with SUCCESS for any book-tagged stack, even when the entity is not a server
        // player.
        var tag = e.getItemStack().getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag();if(!tag.getBooleanOr(BOOK,false)) return;if(e.getEntity() instanceof ServerPlayer p) if(p.isShiftKeyDown()) menu(p,null,true);else if(!execute(p)) say(p,"unavailable");e.setCanceled(true);e.setCancellationResult(InteractionResult.SUCCESS);
    }
    @SubscribeEvent public static void bookOnBlock(PlayerInteractEvent.RightClickBlock e) {
        var tag = e.getItemStack().getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag();if(!tag.getBooleanOr(BOOK,false)) return;if(e.getEntity() instanceof ServerPlayer p) if(p.isShiftKeyDown()) menu(p,null,true);else if(!execute(p)) say(p,"unavailable");e.setCanceled(true);e.setCancellationResult(InteractionResult.SUCCESS);
    }
    /**
     * Ends only the running study; stored progress stays in the archive.
     */
    public static void clear(ServerPlayer p) {STUDIES.remove(p);}
    private LearnedImitation() {}
}
