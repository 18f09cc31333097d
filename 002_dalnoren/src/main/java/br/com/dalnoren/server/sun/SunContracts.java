/*
 * Runs notarized service contracts: an owner escrows emeralds, invites one to three nearby
 * teammates, and the invitees earn a share by killing undead or removing sculk veins, with an
 * optional tool-repair clause. Commands and ability entry points fill a per-player in-memory
 * draft. Every later step (create, accept, cancel, service, breach, payment, repair) is an event
 * appended to a per-server journal file, and each decision reads the contract state that journal
 * returns. Death, damage and block-break subscribers turn world actions into SERVICE or BREACH
 * events, and tick expires deadlines and confirms queued sculk breaks. Each item debit or payout
 * is followed by a forced player-file save so that inventory and journal stay aligned.
 */
package br.com.dalnoren.server.sun;

import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * JOURNALS keeps one journal per server. FAILED marks a server whose journal could not be opened,
 * so every later call throws at once instead of retrying. Both use weak keys, so a stopped server
 * drops its entries. A new Draft starts as 4 undead events for 4 emeralds. The terms command
 * accepts only undead or sculk, 1–16 events and 1–64 emeralds. The invite command holds at most
 * three distinct invitees, and re-inviting someone already listed still succeeds. The status
 * command also runs deliver, so any pending payout is handed over there.
 */
final class SunContracts { private static final String CONTRACT = "sun_6_contrato_notarial"; private static final String REPAIR = "sun_6_r2_clausula_de_reparacao"; private static final String TOOL = "lotm_notary_repair_tool"; private static final Map<MinecraftServer, SunNotaryJournal> JOURNALS = new WeakHashMap<>(); private static final Set<MinecraftServer> FAILED = java.util.Collections.newSetFromMap(new WeakHashMap<>()); private static final class Draft { String service = "undead"; int count = 4, reward = 4; final Set<UUID> invited = new LinkedHashSet<>(); } private record Broken(ServerPlayer actor,BlockPos pos,BlockState before,long at) {} private static final Map<UUID,Draft> DRAFTS = new HashMap<>(); private static final List<Broken> BREAKS = new ArrayList<>(); static SunNotaryJournal journal(ServerPlayer p) throws IOException { var s = p.level().getServer(); if (FAILED.contains(s)) throw new IOException("Notary file requires review"); SunNotaryJournal j = JOURNALS.get(s); if (j == null) try { j = new SunNotaryJournal(s.getWorldPath(LevelResource.ROOT).resolve("lotm/sun-notary.jsonl")); JOURNALS.put(s, j); } catch (IOException e) { FAILED.add(s); throw e; } return j; } static LiteralArgumentBuilder<CommandSourceStack> commands() { return Commands.literal("contract").then(Commands.literal("terms").then(Commands.argument("service",StringArgumentType.word()).then(Commands.argument("count",IntegerArgumentType.integer(1,16)).then(Commands.argument("emeralds",IntegerArgumentType.integer(1,64)).executes(c->{ServerPlayer p=c.getSource().getPlayerOrException();String s=StringArgumentType.getString(c,"service");if(!java.util.Set.of("undead","sculk").contains(s)){SunPowers.say(p,"Serviços válidos: undead (mortos-vivos comuns derrotados) ou sculk (veias de sculk removidas). ");return 0;}if(!owns(p,CONTRACT))return 0;Draft d=DRAFTS.computeIfAbsent(p.getUUID(),k->new Draft());d.service=s;d.count=IntegerArgumentType.getInteger(c,"count");d.reward=IntegerArgumentType.getInteger(c,"emeralds");SunPowers.say(p,"Termos: "+d.count+" eventos "+s+", "+d.reward+" esmeraldas reais divididas entre prestadores. Convide 1–3 pessoas e ative Contrato Notarial.");return 1;}))))).then(Commands.literal("invite").then(Commands.argument("player",StringArgumentType.word()).executes(c->{ServerPlayer p=c.getSource().getPlayerOrException();if(!owns(p,CONTRACT))return 0;ServerPlayer o=named(p,StringArgumentType.getString(c,"player"));if(o==null||o==p||!SunPowers.nearFriendly(p,o,8)){SunPowers.say(p,"Convide outro jogador do mesmo time, visível a oito blocos.");return 0;}Draft d=DRAFTS.computeIfAbsent(p.getUUID(),k->new Draft());if(d.invited.size()>=3&&!d.invited.contains(o.getUUID()))return 0;d.invited.add(o.getUUID());SunPowers.say(p,"Convite preparado para "+o.getName().getString()+". Aceite será solicitado após depósito do prêmio.");return 1;}))).then(Commands.literal("reset").executes(c->{DRAFTS.remove(c.getSource().getPlayerOrException().getUUID());return 1;})).then(Commands.literal("accept").then(Commands.argument("id",StringArgumentType.word()).executes(c->respond(c.getSource().getPlayerOrException(),StringArgumentType.getString(c,"id"),true)))).then(Commands.literal("decline").then(Commands.argument("id",StringArgumentType.word()).executes(c->respond(c.getSource().getPlayerOrException(),StringArgumentType.getString(c,"id"),false)))).then(Commands.literal("repair").then(Commands.argument("id",StringArgumentType.word()).then(Commands.argument("materials",IntegerArgumentType.integer(1,3)).executes(c->depositRepair(c.getSource().getPlayerOrException(),StringArgumentType.getString(c,"id"),IntegerArgumentType.getInteger(c,"materials")))))).then(Commands.literal("status").executes(c->{ServerPlayer p=c.getSource().getPlayerOrException();try{for(SunNotaryJournal.Contract k:journal(p).forPlayer(p.getUUID()))SunPowers.say(p,summary(k));deliver(p);return 1;}catch(IOException e){failure(p);return 0;}}));}
/**
 * named looks up an exact player name in the server list and falls back to the caller's own level.
 * owns gates every contract action: the player must be alive, not spectating, not in creative
 * mode, must hold the ability id, and the world must allow use at their position.
 */
static ServerPlayer named(ServerPlayer p,String n){ServerPlayer x=p.level().getServer().getPlayerList().getPlayerByName(n);return x!=null?x:p.level().players().stream().filter(q->q.getName().getString().equals(n)).findFirst().orElse(null);} private static boolean owns(ServerPlayer p,String id){return p.isAlive()&&!p.isSpectator()&&!p.isCreative()&&PlayerService.state(p).availableAbilityIds().contains(id)&&WorldService.mayUse(p,p.blockPosition());}
/**
 * Returns null when offer may proceed, otherwise the message to show. The checks run in order: the
 * draft has invitees, the reward is at least one emerald per invitee (three invitees need at least
 * 3), the journal holds fewer than 50000 contracts, the owner has no unsettled contract, the owner
 * carries the emeralds, and every invitee is a friendly player within 8 blocks. All checks come
 * before any debit, which is why a journal error can report that nothing was charged.
 */
static String prepare(ServerPlayer p){try{Draft d=DRAFTS.get(p.getUUID());if(d==null||d.invited.isEmpty())return "Use /lotm_sun contract terms undead|sculk quantidade esmeraldas; depois invite jogador.";if(d.reward<d.invited.size())return"Reserve ao menos uma esmeralda por prestador.";if(journal(p).all().size()>=50000)return"Arquivo notarial cheio.";if(journal(p).all().stream().anyMatch(c->c.owner.equals(p.getUUID().toString())&&!c.settled()))return"Encerre e liquide seu contrato anterior antes de criar outro.";if(SunPowers.count(p,Items.EMERALD)<d.reward)return"Leve as "+d.reward+" esmeraldas prometidas.";for(UUID u:d.invited)if(!SunPowers.nearFriendly(p,SunPowers.player(p,u),8))return"Todos os convidados precisam estar visíveis a oito blocos, no mesmo time.";return null;}catch(IOException e){return"Arquivo notarial indisponível; não foi cobrado prêmio.";}}
/**
 * Emeralds are consumed first, and the save is then verified by persistDebit. If that fails, the
 * emeralds are given back and no journal record is written. The CREATE record lists the owner
 * first in people, then the invitees, and gets a random id. Its deadline is 600 ticks ahead, the
 * 30 s stated to invitees. The draft is removed only after the append succeeds.
 */
static void offer(ServerPlayer p){String why=prepare(p);if(why!=null){SunPowers.say(p,why);return;}Draft d=DRAFTS.get(p.getUUID());try{if(!SunPowers.consume(p,Items.EMERALD,d.reward))return;if(!persistDebit(p)){SunPowers.give(p,new ItemStack(Items.EMERALD,d.reward));failure(p);return;}List<String>people=new ArrayList<>();people.add(p.getUUID().toString());d.invited.forEach(u->people.add(u.toString()));SunNotaryJournal.Record r=new SunNotaryJournal.Record("CREATE",UUID.randomUUID().toString(),p.getUUID().toString(),d.service,people,d.count,d.reward,SunPowers.now(p)+600);journal(p).append(r);DRAFTS.remove(p.getUUID());SunNotaryJournal.Contract k=journal(p).contract(r.id());for(String s:people){ServerPlayer x=SunPowers.player(p,UUID.fromString(s));if(x!=null){SunPowers.say(x,summary(k));if(x!=p)SunPowers.say(x,"Aceite explícito: /lotm_sun contract accept "+k.id+" | recusar: /lotm_sun contract decline "+k.id+". Oferta expira em 30 s. Recompensa já reservada; não há débito de seus itens.");}}}catch(IOException e){failure(p);}}
/**
 * Silently ignores unknown ids, non-parties, contracts no longer in OFFER, and replies past the
 * deadline. Accepting needs the owner as a friendly player within 8 blocks; declining does not.
 * UUID parsing errors from the journal are treated like file failures. Both sides then run deliver
 * so that any settled payout from the response is handed over immediately.
 */
private static int respond(ServerPlayer p,String id,boolean yes){try{SunNotaryJournal.Contract c=journal(p).contract(id);if(c==null||!c.includes(p.getUUID())||!c.status.equals("OFFER")||SunPowers.now(p)>c.deadline)return 0;ServerPlayer o=SunPowers.player(p,UUID.fromString(c.owner));if(yes&&!SunPowers.nearFriendly(p,o,8)){SunPowers.say(p,"Aceite exige o notário presente e visível a oito blocos.");return 0;}journal(p).append(SunNotaryJournal.event(yes?"ACCEPT":"CANCEL",c,p.getUUID(),"declined",SunPowers.now(p)));SunPowers.say(p,summary(c));if(o!=null)SunPowers.say(o,summary(c));deliver(p);if(o!=null)deliver(o);return 1;}catch(IOException|IllegalArgumentException e){failure(p);return 0;}}
/**
 * ownedActive returns the first ACTIVE contract the player owns, or null. prepareRepair returns
 * null only when such a contract exists and its repair clause is still closed. enableRepair
 * appends REPAIR_ENABLE and tells every online party how to deposit.
 */
static SunNotaryJournal.Contract ownedActive(ServerPlayer p)throws IOException{return journal(p).forPlayer(p.getUUID()).stream().filter(c->c.owner.equals(p.getUUID().toString())&&c.status.equals("ACTIVE")).findFirst().orElse(null);} static String prepareRepair(ServerPlayer p){try{var c=ownedActive(p);return c==null?"É necessário um contrato ativo e aceito por todas as partes.":c.repairEnabled?"A cláusula já está aberta; cada parte consente com /lotm_sun contract repair ID quantidade.":null;}catch(IOException e){return"Arquivo notarial indisponível.";}} static void enableRepair(ServerPlayer p){try{var c=ownedActive(p);if(c==null||c.repairEnabled)return;journal(p).append(SunNotaryJournal.event("REPAIR_ENABLE",c,p.getUUID(),"",SunPowers.now(p)));for(String s:c.people){ServerPlayer x=SunPowers.player(p,UUID.fromString(s));if(x!=null)SunPowers.say(x,"Cláusula opcional: segure ferramenta danificada na mão principal e material vanilla compatível na secundária; /lotm_sun contract repair "+c.id+" 1–3. Material será reservado; o serviço completo paga o reparo e devolve excesso. Recusar não retira o prêmio.");}}catch(IOException e){failure(p);}}
/**
 * Each party may deposit once per contract, because repairs is keyed by their UUID. The off-hand
 * material must be a valid repair item for the main-hand tool, carry only default components and
 * come from the minecraft namespace. A random token written into the tool's custom data lets
 * deliver later find this exact stack. The material is shrunk before persistDebit, and grown back
 * if the save fails. Each material is recorded as worth max(1, maxDamage/4) durability, so a
 * 250-durability tool repairs 62 per material.
 */
private static int depositRepair(ServerPlayer p,String id,int n){try{var c=journal(p).contract(id);if(c==null||!c.includes(p.getUUID())||!c.status.equals("ACTIVE")||!c.repairEnabled||c.repairs.containsKey(p.getUUID().toString())||!p.isAlive()||p.isCreative()||!WorldService.mayUse(p,p.blockPosition()))return 0;ItemStack tool=p.getMainHandItem(),m=p.getOffhandItem();var rep=tool.get(DataComponents.REPAIRABLE);if(!tool.isDamageableItem()||tool.getDamageValue()<=0||m.getCount()<n||rep==null||!rep.isValidRepairItem(m)||!ItemStack.isSameItemSameComponents(m,new ItemStack(m.getItem()))){SunPowers.say(p,"Ferramenta danificada e 1–3 materiais vanilla sem componentes especiais são necessários.");return 0;}String item=BuiltInRegistries.ITEM.getKey(m.getItem()).toString();if(!item.startsWith("minecraft:"))return 0;String token=UUID.randomUUID().toString();CustomData.update(DataComponents.CUSTOM_DATA,tool,d->d.putString(TOOL,token));m.shrink(n);if(!persistDebit(p)){m.grow(n);failure(p);return 0;}journal(p).append(new SunNotaryJournal.Record("REPAIR_DEPOSIT",c.id,p.getUUID().toString(),item,List.of(token),n,tool.getDamageValue(),Math.max(1,tool.getMaxDamage()/4)));SunPowers.say(p,"Materiais reservados com recibo; ferramenta permanece com você. Retorne com ela após o serviço para receber o reparo uma única vez.");return 1;}catch(IOException e){failure(p);return 0;}}
// Saves the player file and checks that what was written matches the in-memory state before syncing it to disk.
static boolean persistDebit(ServerPlayer p){try{p.getInventory().setChanged();TagValueOutput o=TagValueOutput.createWithContext(ProblemReporter.DISCARDING,p.registryAccess());p.saveWithoutId(o);var t=o.buildResult();var io=p.level().getServer().getPlayerList().getPlayerIo();io.save(p);var f=io.getPlayerDir().toPath().resolve(p.getStringUUID()+".dat");if(!NbtIo.readCompressed(f,NbtAccounter.create(8_388_608L)).equals(t))return false;try(var ch=FileChannel.open(f,StandardOpenOption.WRITE)){ch.force(true);}return true;}catch(IOException | RuntimeException e){return false;}}
/**
 * Journal scans run every 20 ticks. An expired OFFER is cancelled, and an unbreached ACTIVE
 * contract 12000 ticks past its offer deadline is marked breached. Journal errors are reported
 * only every 1200 ticks to limit chat spam. Queued sculk breaks from earlier ticks are checked
 * only if their chunk is loaded and the block state has actually changed. They then count with a
 * dimension-and-coordinate evidence key, so one position counts once per contract.
 */
static void tick(ServerPlayer p){long t=SunPowers.now(p);if(t%20==0)try{for(var c:journal(p).forPlayer(p.getUUID())){if(c.status.equals("OFFER")&&t>c.deadline)journal(p).append(SunNotaryJournal.event("CANCEL",c,UUID.fromString(c.owner),"expired",t));else if(c.status.equals("ACTIVE")&&!c.breached&&t>c.deadline+12000)journal(p).append(SunNotaryJournal.event("BREACH",c,UUID.fromString(c.owner),"service deadline elapsed",t));}deliver(p);}catch(IOException e){if(t%1200==0)failure(p);}var it=BREAKS.iterator();while(it.hasNext()){var b=it.next();if(b.actor==p&&b.at<t){it.remove();if(p.level().hasChunkAt(b.pos)&&!p.level().getBlockState(b.pos).equals(b.before))service(p,"sculk","block:"+p.level().dimension().identifier()+":"+b.pos.getX()+":"+b.pos.getY()+":"+b.pos.getZ());}}}
/**
 * Acts only on COMPLETE or CANCELLED contracts. PAY is appended before the emeralds are given, so
 * the paid set blocks a repeat even if a later step fails. For a COMPLETE repair, the tool is
 * found by its token. If the tool is absent, delivery waits for a later call. fix is the smallest
 * of current damage, recorded damage and count×unit, and used = ceil(fix/unit). Example: unit 62,
 * 3 materials, damage 100 gives fix 100, used 2, and 1 material returned. On CANCELLED, fix is 0
 * and every material is returned.
 */
private static void deliver(ServerPlayer p)throws IOException{if(!p.isAlive()||p.isSpectator())return;for(var c:journal(p).forPlayer(p.getUUID())){if(!c.status.equals("COMPLETE")&&!c.status.equals("CANCELLED"))continue;String me=p.getUUID().toString();int pay=c.payout(me);if(pay>0&&!c.paid.contains(me)){journal(p).append(SunNotaryJournal.event("PAY",c,p.getUUID(),"",SunPowers.now(p)));SunPowers.give(p,new ItemStack(Items.EMERALD,pay));persistDebit(p);SunPowers.say(p,"Contrato "+c.id+": entrega de "+pay+" esmeraldas do depósito real ("+c.status+").");}var r=c.repairs.get(me);if(r==null||r.delivered())continue;ItemStack tool=ItemStack.EMPTY;if(c.status.equals("COMPLETE"))for(int i=0;i<p.getInventory().getContainerSize();i++){ItemStack s=p.getInventory().getItem(i);var d=s.get(DataComponents.CUSTOM_DATA);if(s.isDamageableItem()&&d!=null&&d.copyTag().getStringOr(TOOL,"").equals(r.tool())){tool=s;break;}}if(tool.isEmpty()&&c.status.equals("COMPLETE"))continue;int fix=c.status.equals("COMPLETE")?Math.min(Math.min(tool.getDamageValue(),r.damage()),r.count()*r.unit()):0;int used=fix==0?0:(fix+r.unit()-1)/r.unit();journal(p).append(SunNotaryJournal.event("REPAIR_PAY",c,p.getUUID(),"",SunPowers.now(p)));if(fix>0)tool.setDamageValue(Math.max(0,tool.getDamageValue()-fix));if(r.count()>used)SunPowers.give(p,new ItemStack(BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(r.item())),r.count()-used));persistDebit(p);SunPowers.say(p,"Reparo confirmado: "+fix+" de durabilidade; devolvidos "+(r.count()-used)+" materiais não usados.");}}
/**
 * Counts an action only for ACTIVE, unbreached contracts of the matching kind where the actor is
 * not the owner and the evidence is new. The owner must also be a friendly player within 24
 * blocks. Every online party is told and runs deliver, so payment follows as soon as the journal
 * reports completion.
 */
private static void service(ServerPlayer p,String kind,String evidence){try{for(var c:journal(p).forPlayer(p.getUUID())){ServerPlayer o=SunPowers.player(p,UUID.fromString(c.owner));if(c.status.equals("ACTIVE")&&!c.breached&&c.service.equals(kind)&&!c.owner.equals(p.getUUID().toString())&&!c.evidence.contains(evidence)&&SunPowers.nearFriendly(p,o,24)){journal(p).append(SunNotaryJournal.event("SERVICE",c,p.getUUID(),evidence,SunPowers.now(p)));for(String s:c.people){ServerPlayer x=SunPowers.player(p,UUID.fromString(s));if(x!=null){SunPowers.say(x,summary(c));deliver(x);}}}}}catch(IOException e){failure(p);}}
/**
 * Only player-caused undead deaths count, and the evidence is the entity UUID, so one mob counts
 * once. visibleHostileDead requires an unallied Enemy without any of the lotm service, owned,
 * summoned or training tags. It must also be within 24 blocks (576 is 24 squared), in line of
 * sight, and have an allowed line between the eyes.
 */
@SubscribeEvent public static void killed(LivingDeathEvent e){if(e.getSource().getEntity() instanceof ServerPlayer p&&visibleHostileDead(p,e.getEntity())&&SunPowers.undead(e.getEntity())&&WorldService.mayUse(p,e.getEntity().blockPosition()))service(p,"undead","entity:"+e.getEntity().getUUID());} private static boolean visibleHostileDead(ServerPlayer p, net.minecraft.world.entity.LivingEntity target){return target instanceof net.minecraft.world.entity.monster.Enemy&&!p.isAlliedTo(target)&&!target.entityTags().contains("lotm_service")&&!target.entityTags().contains("lotm_owned")&&!target.entityTags().contains("lotm_summoned")&&!target.entityTags().contains("lotm_training")&&p.distanceToSqr(target)<=576&&p.hasLineOfSight(target)&&SunPowers.lineAllowed(p,p.getEyePosition(),target.getEyePosition());}
/**
 * Any positive health damage from one player to another breaches each of the attacker's active,
 * unbreached contracts that include the victim. The breach is charged to the attacker's side,
 * whether owner or provider.
 */
@SubscribeEvent public static void harmed(LivingDamageEvent.Post e){if(e.getHealthDamage()>0&&e.getEntity() instanceof ServerPlayer v&&e.getSource().getEntity() instanceof ServerPlayer a&&a!=v)try{for(var c:journal(a).forPlayer(a.getUUID()))if(c.status.equals("ACTIVE")&&!c.breached&&c.includes(v.getUUID()))journal(a).append(SunNotaryJournal.event("BREACH",c,a.getUUID(),"harm:"+v.getUUID(),SunPowers.now(a)));}catch(IOException ignored){failure(a);}}
/**
 * Only queues the break. The event can still be cancelled after this handler, so tick counts the
 * break only once the block state really differs. The queue is capped at 1024 entries and holds
 * one entry per player and position.
 */
@SubscribeEvent public static void broken(BreakBlockEvent e){if(!e.isCanceled()&&e.getState().is(Blocks.SCULK_VEIN)&&e.getPlayer() instanceof ServerPlayer p&&WorldService.mayUse(p,e.getPos())&&WorldService.mayUse(p,p.blockPosition())&&BREAKS.size()<1024&&!BREAKS.stream().anyMatch(b->b.actor==p&&b.pos.equals(e.getPos())))BREAKS.add(new Broken(p,e.getPos().immutable(),e.getState(),SunPowers.now(p)));}
/**
 * actualCleanse builds the same evidence key as tick, so a vein counted through either path is not
 * counted twice. rescind acts only on a breached contract the player owns: it appends CANCEL and
 * runs deliver for each online party so escrow and reserved materials come back. clear drops a
 * player's draft and queued breaks.
 */
static void actualCleanse(ServerPlayer p,BlockPos pos){service(p,"sculk","block:"+p.level().dimension().identifier()+":"+pos.getX()+":"+pos.getY()+":"+pos.getZ());} static String prepareCancel(ServerPlayer p){try{return ownedActive(p)==null?"Não há contrato ativo seu para rescindir.":null;}catch(IOException e){return"Arquivo notarial indisponível.";}} static void rescind(ServerPlayer p){try{var c=ownedActive(p);if(c==null||!c.breached)return;journal(p).append(SunNotaryJournal.event("CANCEL",c,p.getUUID(),"fair rescission",SunPowers.now(p)));for(String s:c.people){ServerPlayer x=SunPowers.player(p,UUID.fromString(s));if(x!=null){SunPowers.say(x,"Rescisão justa: saldo não entregue e materiais reservados serão devolvidos, sem desfazer pagamentos legítimos.");deliver(x);}}}catch(IOException e){failure(p);}} static String summary(SunNotaryJournal.Contract c){return "Contrato "+c.id+" · "+c.status+" · "+c.evidence.size()+"/"+c.target+" "+c.service+" · "+c.reward+" esmeraldas em depósito · aceites "+c.accepted.size()+"/"+c.people.size()+".";} static void clear(UUID id){DRAFTS.remove(id);BREAKS.removeIf(b->b.actor.getUUID().equals(id));} private static void failure(ServerPlayer p){SunPowers.say(p,"Arquivo notarial indisponível. Nenhum pagamento será repetido; preserve lotm/sun-notary.jsonl e playerdata para revisão. Um débito confirmado antes de falha de gravação pode exigir recuperação manual.");}
/**
 * Private constructor; every member is static.
 */
private SunContracts(){}}
