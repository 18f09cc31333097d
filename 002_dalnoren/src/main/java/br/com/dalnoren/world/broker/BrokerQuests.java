/*
 * Runs a contract board for broker NPCs. Each player gets three offers per game day: gathering
 * ingredients at sources the code has checked, a mob hunt, and a village night watch. The board is
 * sent to the client as JSON. The code handles accept, abandon, refresh and submit, and tracks
 * progress through buffered death events plus a once-per-second player tick. Per-player records
 * live in the level's BrokerQuestState, while static maps hold the claims ledger for each server,
 * deaths waiting for the next tick, and action times. When a contract is submitted, a ledger
 * receipt is committed before materials are removed or coins given, and pending receipts are paid
 * out again on login or when the board is opened.
 */
package br.com.dalnoren.world.broker;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.server.ExpansionFormulaSources;
import br.com.dalnoren.world.ResourceEntity;
import br.com.dalnoren.world.WorldClaims;
import br.com.dalnoren.world.WorldContent;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.WorldState;
import br.com.dalnoren.world.expansion.ExpansionSourceEntity;
import br.com.dalnoren.world.expansion.ExpansionState;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Holds only static members, and the private constructor prevents instances. All mutable data sits
 * in the three static maps below or in BrokerQuestState.
 */
public final class BrokerQuests {
   /**
    * One claims ledger per server, created lazily by claims(). Weak keys let an entry go once its
    * server object is no longer reachable.
    */
   private static final Map<MinecraftServer, WorldClaims> CLAIMS = new WeakHashMap<>();
   /**
    * Deaths buffered by the dead entity's UUID until the next server tick. A second event for the
    * same UUID in one tick replaces the first, and tickServer drains the map and clears it.
    */
   private static final Map<UUID, LivingDeathEvent> DEATHS = new HashMap<>();
   /**
    * Game time of each player's last accepted board action, used to drop rapid repeats. The entry
    * is removed on logout.
    */
   private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();
   /**
    * Parallel to HUNT_NAMES: both are indexed by the same choice in huntOffer. Index 3 (creepers)
    * gets a smaller quota there.
    */
   private static final String[] HUNT_TYPES = new String[]{
      "minecraft:zombie", "minecraft:skeleton", "minecraft:spider", "minecraft:creeper"
   };
   private static final String[] HUNT_NAMES = new String[]{"zumbis", "esqueletos", "aranhas", "creepers"};
   private static final int SEARCH_RADIUS = 192;
   private static final int VILLAGE_RADIUS = 64;

   private BrokerQuests() {
   }

   /**
    * Stricter gate used for state-changing actions. 36.0 is 6 blocks squared, the player must be
    * in survival or adventure and have line of sight, and WorldService.mayUse must allow both the
    * broker's block and the player's own block.
    */
   public static boolean canInteract(ServerPlayer player, BrokerEntity broker) {
      return player.isAlive()
         && !player.isSpectator()
         && !player.isCreative()
         && broker != null
         && broker.isAlive()
         && player.level() == broker.level()
         && player.distanceToSqr(broker) <= 36.0
         && player.hasLineOfSight(broker)
         && WorldService.mayUse(player, broker.blockPosition())
         && WorldService.mayUse(player, player.blockPosition());
   }

   /**
    * Pays out any pending receipts before building the snapshot, so the coin totals sent to the
    * client already include recovered payments.
    */
   public static void open(ServerPlayer player, BrokerEntity broker) {
      if (!BrokerService.canAccess(player, broker)) {
         player.sendSystemMessage(L10n.component("Fale com o comissário a até 6 blocos e numa área permitida."));
      } else {
         recoverPending(player);
         BrokerNetwork.send(player, snapshot(player, broker));
      }
   }

   /**
    * Builds the JSON payload for the board screen. Because ensureBoard may rebuild the offers or
    * reset the daily consumed list, the state is marked dirty even though this looks like a read.
    */
   public static String snapshot(ServerPlayer player, BrokerEntity broker) {
      JsonObject json = new JsonObject();
      json.addProperty("entityId", broker.getId());
      json.addProperty("brokerName", broker.getName().getString());
      // Checked again here because snapshot is public and can be called without going through
      // open().
      if (!BrokerService.canAccess(player, broker)) {
         json.addProperty("message", "Comissário fora de alcance ou interação bloqueada.");
         json.add("offers", new JsonArray());
         return json.toString();
      } else {
         ServerLevel level = player.level();
         BrokerQuestState state = BrokerQuestState.get(level);
         BrokerQuestState.PlayerRecord record = state.player(player.getUUID());
         ensureBoard(player, broker, record);
         json.addProperty(
            "message",
            record.message.isEmpty() ? "Um contrato por vez. Entregue em qualquer comissário. O quadro muda a cada dia de jogo; atualizar não repõe contratos usados." : record.message
         );
         // Overrides whatever record message was set above, so creative players always see this
         // text instead.
         if (player.isCreative()) {
            json.addProperty("message", "Você pode consultar o quadro e a loja no Criativo. Aceitar e receber contratos exige Sobrevivência.");
         }

         int pennies = 0;
         int soli = 0;

         // Slots 0 to 35 are the main inventory and hotbar, so coins in armour or offhand slots
         // are not counted.
         for (int i = 0; i < 36; i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item.is(BrokerContent.PENNY.get())) {
               pennies += item.getCount();
            }

            if (item.is(BrokerContent.SOLI.get())) {
               soli += item.getCount();
            }
         }

         json.addProperty("money", soli + " soli · " + pennies + " penny");
         if (record.active != null) {
            json.add("active", activeJson(player, record.active));
         }

         JsonArray offers = new JsonArray();

         for (BrokerQuestState.Quest quest : record.offers) {
            JsonObject row = new JsonObject();
            row.addProperty("id", quest.id);
            row.addProperty("title", quest.title);
            row.addProperty("description", quest.description);
            row.addProperty("coords", coordinates(quest));
            row.addProperty("reward", rewardText(quest));
            boolean used = record.consumed.contains(quest.id);
            boolean busy = record.active != null;
            // An offer is only acceptable when it was generated as available, has not been taken
            // today, no contract is active, and the player is not in creative.
            row.addProperty("available", Boolean.valueOf(quest.available && !used && !busy && !player.isCreative()));
            // The reason follows a fixed order: creative first, then an active contract, then
            // already used today, and otherwise the failure text stored when the offer was built.
            row.addProperty(
               "reason",
               player.isCreative()
                  ? "Contratos exigem Sobrevivência."
                  : (busy ? "Termine ou abandone o contrato atual." : (used ? "Contrato já retirado neste dia." : quest.failure))
            );
            offers.add(row);
         }

         json.add("offers", offers);
         state.setDirty();
         return json.toString();
      }
   }

   private static JsonObject activeJson(ServerPlayer player, BrokerQuestState.Quest quest) {
      JsonObject row = new JsonObject();
      row.addProperty("title", quest.title);
      row.addProperty("description", quest.description);
      row.addProperty("coords", coordinates(quest));
      row.addProperty("reward", rewardText(quest));
      row.addProperty("status", quest.status);
      row.addProperty("progress", progressText(player, quest));
      // PAYMENT_PENDING also enables the submit button, so submit can reach the receipt path for
      // an unpaid reward without needing materials again.
      row.addProperty("canSubmit", Boolean.valueOf(!player.isCreative() && (ready(player, quest) || quest.status.equals("PAYMENT_PENDING"))));
      return row;
   }

   /**
    * Creative players only get the board re-sent, so they can browse but never change contract
    * state.
    */
   public static void action(ServerPlayer player, BrokerEntity broker, String action) {
      if (player.isCreative()) {
         open(player, broker);
      } else if (canInteract(player, broker)) {
         long now = player.level().getGameTime();
         Long last = LAST_ACTION.get(player.getUUID());
         // Ignore actions repeated within 3 ticks
         if (last == null || now < last || now - last.longValue() >= 3L) {
            LAST_ACTION.put(player.getUUID(), Long.valueOf(now));
            execute(player, broker, action);
            // Re-sends the snapshot after every executed action so the client shows the new record
            // message and offer states.
            open(player, broker);
         }
      }
   }

   /**
    * Runs one board action after rechecking canInteract. Unknown action strings change nothing
    * except marking the state dirty.
    */
   static void execute(ServerPlayer player, BrokerEntity broker, String action) {
      if (canInteract(player, broker)) {
         ServerLevel level = player.level();
         BrokerQuestState state = BrokerQuestState.get(level);
         BrokerQuestState.PlayerRecord record = state.player(player.getUUID());
         // Brings the board and consumed list up to today first, so accept checks ids against the
         // current offers.
         ensureBoard(player, broker, record);
         if (action.equals("submit")) {
            submit(player, record);
         } else if (action.equals("abandon")) {
            if (record.active != null) {
               // Abandoning does not remove the id from consumed, which was added on accept, so
               // the same offer stays locked until the day changes.
               record.active = null;
               record.message = "Contrato encerrado sem recompensa. O mesmo contrato não volta ao quadro neste dia.";
            }
         } else if (action.equals("refresh")) {
            // Refresh has a cooldown of 100 game ticks, stored as an absolute game time in
            // nextRefresh.
            if (level.getGameTime() >= record.nextRefresh) {
               record.nextRefresh = level.getGameTime() + 100L;
               // Only the collection and defense slots are rebuilt. The hunt offer at index 1
               // depends on no world scan.
               refreshPhysicalOffers(player, broker, record);
               // An active collection contract still waiting on its source gets a new source, and
               // refreshActiveSource then writes its own message instead of the generic one.
               if (record.active != null && record.active.kind.equals("collect") && record.active.status.equals("ACTIVE")) {
                  refreshActiveSource(player, record);
               } else {
                  record.message = "Quadro atualizado com fontes físicas e moradores carregados; contratos usados permanecem usados.";
               }
            } else {
               record.message = "Aguarde alguns segundos antes de procurar novas fontes.";
            }
         } else if (action.startsWith("accept:")) {
            // "accept:" is 7 characters, so the rest is the board offer id.
            String id = action.substring(7);
            BrokerQuestState.Quest offered = record.offers.stream().filter(q -> q.id.equals(id)).findFirst().orElse(null);
            if (record.active != null) {
               record.message = "Você já tem um contrato. Termine ou abandone antes de aceitar outro.";
            } else if (offered != null && offered.available && !record.consumed.contains(id)) {
               // The active contract is built from copy() and then given a random id, so the
               // ledger key broker:<id> differs for every acceptance even though the board offer
               // id repeats within a day.
               BrokerQuestState.Quest quest = offered.copy();
               String reason = validateAcceptance(player, quest);
               if (!reason.isEmpty()) {
                  record.message = reason + " Atualize o quadro.";
               } else {
                  quest.id = UUID.randomUUID().toString();
                  quest.status = "ACTIVE";
                  record.active = quest;
                  // Marks the board offer id as consumed, not the new random id, so this offer
                  // shows as used for the rest of the day.
                  record.consumed.add(id);
                  if (quest.kind.equals("defend")) {
                     // Start at the next night (tick 13000), unless it begins in under 30 seconds
                     long clock = level.getOverworldClockTime();
                     // Example: at clock 30000 the day starts at 24000, so the night starts at
                     // 37000, which is 7000 ticks away and is kept. At clock 36500 only 500 ticks
                     // remain, and at 40000 the difference is negative, so both move to 61000.
                     quest.startNight = Math.floorDiv(clock, 24000L) * 24000L + 13000L;
                     if (quest.startNight - clock < 600L) {
                        quest.startNight += 24000L;
                     }

                     quest.status = "WAITING";
                     // Seeds the baselines that tickDefense uses for its first time-jump check.
                     quest.lastWorldTime = clock;
                     quest.lastGameTime = level.getGameTime();
                  }

                  record.message = "Contrato aceito. " + coordinates(quest) + ". Consulte /lotm contracts durante a viagem.";
                  player.sendSystemMessage(L10n.component(quest.title + " — " + coordinates(quest) + ". Recompensa: " + rewardText(quest)));
               }
            } else {
               record.message = "Esta oferta expirou ou não está disponível. Atualize o quadro.";
            }
         }

         state.setDirty();
      }
   }

   /**
    * The day number comes from game time, so it changes every 24000 ticks no matter what the world
    * clock does. The consumed list resets only on a new day, while the offers are also rebuilt
    * when the player switches broker or the list does not hold exactly three.
    */
   private static void ensureBoard(ServerPlayer player, BrokerEntity broker, BrokerQuestState.PlayerRecord record) {
      long day = Math.floorDiv(player.level().getGameTime(), 24000L);
      if (record.consumedDay != day) {
         record.consumed.clear();
         record.consumedDay = day;
      }

      if (record.boardDay != day || !record.boardBroker.equals(broker.getUUID().toString()) || record.offers.size() != 3) {
         record.boardBroker = broker.getUUID().toString();
         record.boardDay = day;
         record.offers.clear();
         // Offer ids embed the broker UUID and day, so ids consumed at another broker never block
         // this board's offers.
         String prefix = broker.getUUID() + ":" + day + ":";
         record.offers.add(collectionOffer(player, broker, prefix + "collect"));
         // The hunt seed depends only on broker and day, so every player sees the same hunt target
         // from one broker on a given day.
         record.offers.add(huntOffer(player, prefix + "hunt", Objects.hash(new Object[]{broker.getUUID(), day})));
         record.offers.add(defenseOffer(player, broker, prefix + "defend"));
      }
   }

   /**
    * Relies on the order collect, hunt, defend set up by ensureBoard. It reuses the existing ids
    * so consumed entries still match after a refresh.
    */
   private static void refreshPhysicalOffers(ServerPlayer player, BrokerEntity broker, BrokerQuestState.PlayerRecord record) {
      record.offers.set(0, collectionOffer(player, broker, record.offers.get(0).id));
      record.offers.set(2, defenseOffer(player, broker, record.offers.get(2).id));
   }

   /**
    * Returns a source only if its chunk is loaded and usable by the player. It must be either an
    * unreserved, fully renewed expansion node whose registered anchor matches its position and
    * ingredient, or a non-expedition resource block old enough for its WorldContent source. An
    * empty required string accepts any ingredient.
    */
   private static BrokerQuests.Source inspectSource(ServerPlayer player, BlockPos at, String required) {
      ServerLevel level = player.level();
      if (level.hasChunkAt(at) && WorldService.mayUse(player, at)) {
         BlockEntity block = level.getBlockEntity(at);
         String item = "";
         String identity = "";
         if (block instanceof ExpansionSourceEntity node && !node.reserved() && node.age() >= node.source().renewalTicks()) {
            ExpansionState.Anchor anchor = ExpansionState.get(level).anchors.get(node.sourceId().toString());
            // A node whose anchor is missing, moved or points at another ingredient is rejected,
            // so only anchored nodes are offered.
            if (anchor == null || anchor.position != at.asLong() || !anchor.ingredient.equals(node.source().ingredientId())) {
               return null;
            }

            item = node.source().ingredientId();
            identity = node.sourceId().toString();
         } else if (block instanceof ResourceEntity resource && !resource.expedition()) {
            // Finds the first WorldContent source whose block the resource currently is; a block
            // matching none of them is rejected below.
            WorldContent.Source source = Arrays.stream(WorldContent.Source.values())
               .filter(s -> block.getBlockState().is(WorldContent.SOURCES.get(s).get()))
               .findFirst()
               .orElse(null);
            if (source == null || resource.age() < source.renewal) {
               return null;
            }

            item = source.ingredient;
            identity = resource.sourceId().toString();
         }

         return !item.isEmpty() && (required.isEmpty() || item.equals(required)) ? new BrokerQuests.Source(at.immutable(), item, identity) : null;
      } else {
         return null;
      }
   }

   /**
    * Collects candidate sources in two passes and returns them nearest first. The first pass reads
    * block entities in already loaded chunks, the second checks registered source sites and
    * expansion anchors. The seen set stops a position found in both passes from appearing twice.
    */
   private static List<BrokerQuests.Source> physicalSources(ServerPlayer player, BlockPos center, String required) {
      ServerLevel level = player.level();
      ArrayList<BrokerQuests.Source> found = new ArrayList<>();
      HashSet<BlockPos> seen = new HashSet<>();
      // Shifting by 4 turns block coordinates into chunk coordinates, and ±12 chunks covers the
      // 192-block scan.
      int cx = center.getX() >> 4;
      int cz = center.getZ() >> 4;

      // Loaded chunks within 192 blocks
      for (int dx = -12; dx <= 12; dx++) {
         for (int dz = -12; dz <= 12; dz++) {
            // getChunkNow returns null for chunks that are not loaded, so the scan never forces
            // chunk loading.
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx + dx, cz + dz);
            if (chunk != null) {
               for (BlockEntity block : chunk.getBlockEntities().values()) {
                  BlockPos at = block.getBlockPos();
                  // 36864 is 192 squared, which trims the square chunk window to a circle.
                  if (at.distSqr(center) <= 36864.0 && WorldService.mayUse(player, at)) {
                     BrokerQuests.Source source = inspectSource(player, at, required);
                     if (source != null && seen.add(source.pos)) {
                        found.add(source);
                     }
                  }
               }
            }
         }
      }

      // Registered sites within 1024 blocks
      HashSet<BlockPos> indexed = new HashSet<>();

      for (WorldState.Site site : WorldState.get(level).sourceSites) {
         BlockPos pos = new BlockPos(site.x, site.y, site.z);
         // 1048576 is 1024 squared. Registered sites farther away are ignored.
         if (pos.distSqr(center) <= 1048576.0) {
            indexed.add(pos);
         }
      }

      for (ExpansionState.Anchor anchor : ExpansionState.get(level).anchors.values()) {
         BlockPos pos = BlockPos.of(anchor.position);
         if (pos.distSqr(center) <= 1048576.0) {
            indexed.add(pos);
         }
      }

      // Inspects at most the 2048 nearest indexed positions. inspectSource still rejects any whose
      // chunk is not loaded.
      for (BlockPos pos : indexed.stream().sorted(Comparator.comparingDouble(p -> p.distSqr(center))).limit(2048L).toList()) {
         if (!seen.contains(pos)) {
            BrokerQuests.Source source = inspectSource(player, pos, required);
            if (source != null && seen.add(pos)) {
               found.add(source);
            }
         }
      }

      found.sort(Comparator.comparingDouble(s -> s.pos.distSqr(center)));
      return found;
   }

   /**
    * Returns text for the three nearest verified sources of any ingredient, each with its item
    * name, position and harvesting tool. When the catalog has no entry for the ingredient, a
    * generic tool key is used.
    */
   public static List<Component> verifiedSourceHints(ServerPlayer player, BlockPos center) {
      return physicalSources(player, center, "").stream().limit(3L).<Component>map(s -> {
         ExpansionWorldCatalog.Source source = ExpansionWorldCatalog.INSTANCE.source(s.ingredient());
         return Component.translatable(
            "lotm.city.source",
            L10n.component(LotmMod.itemName(s.ingredient())),
            s.pos().toShortString(),
            L10n.component(source == null ? "lotm.city.source_tool" : ExpansionFormulaSources.toolName(source))
         );
      }).toList();
   }

   /**
    * The nearest verified source sets the ingredient, and the quantity is how many of the sources
    * share it, up to 3, at 12 pennies each. Example: sources A (herb), B (ore), C (herb) give herb
    * ×2 at A and C with 24 penny.
    */
   private static BrokerQuestState.Quest collectionOffer(ServerPlayer player, BrokerEntity broker, String id) {
      BrokerQuestState.Quest quest = base(id, "collect", "Encomenda de ingredientes");
      List<BrokerQuests.Source> sources = physicalSources(player, broker.blockPosition(), "");
      if (sources.isEmpty()) {
         quest.available = false;
         quest.failure = "Nenhuma fonte madura e livre foi verificada: busca local de 192 blocos e registros naturais até 1024, sempre em chunks carregados. Explore os arredores e atualize.";
         quest.description = "Só indicamos coordenadas de uma fonte existente, coletável e verificada.";
         return quest;
      } else {
         BrokerQuests.Source source = sources.getFirst();
         quest.item = source.ingredient;
         quest.sourceIdentity = source.identity;
         List<BrokerQuests.Source> matching = sources.stream().filter(s -> s.ingredient.equals(quest.item)).limit(3L).toList();
         quest.quantity = matching.size();

         for (BrokerQuests.Source match : matching) {
            quest.sourcePositions.add(match.pos.asLong());
         }

         setPosition(quest, player, source.pos);
         quest.reward = quest.quantity * 12;
         quest.title = "Coletar " + quest.quantity + "× " + LotmMod.itemName(quest.item);
         ExpansionWorldCatalog.Source contract = ExpansionWorldCatalog.INSTANCE.source(quest.item);
         String tool = contract == null ? "ferramenta da fonte" : ExpansionFormulaSources.toolName(contract);
         quest.description = "Visite a fonte indicada (até 12 blocos) e entregue "
            + quest.quantity
            + " unidade(s). Colete com clique direito e "
            + tool
            + ". Fontes observadas maduras ao emitir; outros jogadores podem colhê-las. Se desaparecerem, Atualizar procura outra fonte real; você também pode entregar material já guardado após a visita.";
         return quest;
      }
   }

   /**
    * floorMod keeps a negative hash in range. Example: seed 7 gives index 3 (creepers), quota 4
    * and 20 penny, while other indices ask for 6 kills and pay 30.
    */
   private static BrokerQuestState.Quest huntOffer(ServerPlayer player, String id, int seed) {
      int choice = Math.floorMod(seed, HUNT_TYPES.length);
      BrokerQuestState.Quest quest = base(id, "hunt", "Caçada: " + HUNT_NAMES[choice]);
      quest.item = HUNT_TYPES[choice];
      quest.quantity = choice == 3 ? 4 : 6;
      quest.reward = quest.quantity * 5;
      quest.description = "Derrote "
         + quest.quantity
         + " "
         + HUNT_NAMES[choice]
         + " comuns no Overworld. Só mortes confirmadas atribuídas a você após aceitar contam; ataques à distância valem. Espécimes LotM e invocações aliadas não contam. Procure áreas escuras/cavernas ou espere a noite.";
      // The offer is still built in peaceful difficulty so the board can show it, but it is marked
      // unavailable with the reason.
      if (player.level().getDifficulty() == Difficulty.PEACEFUL) {
         quest.available = false;
         quest.failure = "Caçadas exigem dificuldade Fácil, Normal ou Difícil.";
      }

      return quest;
   }

   /**
    * Finds up to 32 adult villagers, nearest first, inside a cube of the given radius whose HOME
    * memory is a loaded bed in this dimension within a sphere of that radius. The villager itself
    * may be anywhere in the cube.
    */
   private static List<Villager> residents(ServerLevel level, BlockPos center, int radius) {
      return level.getEntitiesOfClass(
            Villager.class,
            new AABB(center).inflate(radius),
            v -> v.getType() == EntityTypes.VILLAGER && v.isAlive() && !v.isBaby()
         )
         .stream()
         .filter(v -> {
            GlobalPos home = (GlobalPos)v.getBrain().getMemory(MemoryModuleType.HOME).orElse(null);
            return home != null
               && home.dimension().equals(level.dimension())
               && level.hasChunkAt(home.pos())
               && home.pos().distSqr(center) <= radius * radius
               && level.getBlockState(home.pos()).is(BlockTags.BEDS);
         })
         .sorted(Comparator.comparingDouble(v -> v.blockPosition().distSqr(center)))
         .limit(32L)
         .toList();
   }

   /**
    * First looks within 128 blocks of the broker. The home bed of the nearest such villager
    * becomes the village center, and villagers are counted again within 48 blocks of it, needing
    * at least 2. The reward of 64 is shown and paid as 1 soli.
    */
   private static BrokerQuestState.Quest defenseOffer(ServerPlayer player, BrokerEntity broker, String id) {
      BrokerQuestState.Quest quest = base(id, "defend", "Vigília da vila");
      ServerLevel level = player.level();
      quest.reward = 64;
      quest.description = "Proteja os moradores registrados durante a noite inteira: do tick 13000 ao 23000 (8 min 20 s). Chegue antes do início e fique a até 64 blocos do centro. Todos devem sobreviver. Sair, morrer, dormir, desconectar ou pular o horário encerra o contrato. Não invoca ondas: proteja a vila contra a noite natural; é permitido iluminar e construir defesas.";
      List<Villager> nearby = residents(level, broker.blockPosition(), 128);
      if (level.dimension() == Level.OVERWORLD && nearby.size() >= 2) {
         // orElseThrow is reached only for a villager that residents() just kept because it has a
         // HOME memory.
         BlockPos center = nearby.getFirst().getBrain().getMemory(MemoryModuleType.HOME).orElseThrow().pos();
         List<Villager> villagers = residents(level, center, 48);
         if (villagers.size() < 2) {
            quest.available = false;
            quest.failure = "Moradores muito dispersos: não há 2 aldeões com camas em um núcleo de 48 blocos.";
            return quest;
         } else {
            setPosition(quest, player, center);
            villagers.forEach(v -> quest.residents.add(v.getUUID().toString()));
            quest.quantity = quest.residents.size();
            quest.description = quest.description + " Moradores desta vigília: " + quest.quantity + ".";
            // When the world rules forbid the watch, the location and resident list are still
            // filled in, and only availability and failure change.
            String environment = defenseEnvironment(level);
            if (!environment.isEmpty()) {
               quest.available = false;
               quest.failure = environment;
            }

            return quest;
         }
      } else {
         quest.available = false;
         quest.failure = "Precisa de vila carregada com ao menos 2 aldeões adultos e camas reais vinculadas, a até 128 blocos do comissário.";
         return quest;
      }
   }

   /**
    * Returns an empty string when the level allows a watch, otherwise the first blocking reason.
    * The same check runs when the offer is built, when it is accepted, and on every defense tick.
    */
   private static String defenseEnvironment(ServerLevel level) {
      if (level.getDifficulty() == Difficulty.PEACEFUL) {
         return "Vigília exige dificuldade Fácil, Normal ou Difícil.";
      } else if (!(Boolean)level.getGameRules().get(GameRules.SPAWN_MOBS) || !(Boolean)level.getGameRules().get(GameRules.SPAWN_MONSTERS)) {
         return "Vigília exige nascimento de mobs e monstros habilitado.";
      } else {
         return !(Boolean)level.getGameRules().get(GameRules.ADVANCE_TIME) ? "Vigília exige passagem natural do tempo." : "";
      }
   }

   private static BrokerQuestState.Quest base(String id, String kind, String title) {
      BrokerQuestState.Quest q = new BrokerQuestState.Quest();
      q.id = id;
      q.kind = kind;
      q.title = title;
      return q;
   }

   /**
    * The dimension comes from the player's current level, which is also the level every caller
    * searched.
    */
   private static void setPosition(BrokerQuestState.Quest q, ServerPlayer player, BlockPos pos) {
      q.x = pos.getX();
      q.y = pos.getY();
      q.z = pos.getZ();
      q.dimension = player.level().dimension().identifier().toString();
   }

   /**
    * Checks the offer again at accept time, since the board may have been built much earlier. An
    * empty string means acceptance goes ahead.
    */
   private static String validateAcceptance(ServerPlayer player, BrokerQuestState.Quest quest) {
      if (quest.kind.equals("collect")) {
         return validSource(player.level(), quest, true) ? "" : "A fonte foi colhida, removida ou mudou de identidade.";
      } else if (quest.kind.equals("defend")) {
         String env = defenseEnvironment(player.level());
         return env.isEmpty() ? (residentsAlive(player.level(), quest) ? "" : "Os moradores registrados não estão mais presentes.") : env;
      } else {
         return player.level().getDifficulty() == Difficulty.PEACEFUL ? "A caçada não pode começar no Pacífico." : "";
      }
   }

   /**
    * Confirms that the stored position still holds the same source identity and ingredient in a
    * loaded chunk of the stored dimension. Passing mature as false, as the visit check does,
    * accepts a source that was harvested but still exists.
    */
   private static boolean validSource(ServerLevel level, BrokerQuestState.Quest q, boolean mature) {
      BlockPos pos = new BlockPos(q.x, q.y, q.z);
      if (q.dimension.equals(level.dimension().identifier().toString()) && level.hasChunkAt(pos)) {
         BlockEntity block = level.getBlockEntity(pos);
         if (block instanceof ExpansionSourceEntity node) {
            return !node.reserved()
               && node.sourceId().toString().equals(q.sourceIdentity)
               && node.source().ingredientId().equals(q.item)
               && (!mature || node.age() >= node.source().renewalTicks());
         } else if (block instanceof ResourceEntity resource) {
            WorldContent.Source source = WorldContent.Source.forIngredient(q.item);
            return source != null
               && !resource.expedition()
               && resource.sourceId().toString().equals(q.sourceIdentity)
               && resource.getBlockState().is(WorldContent.SOURCES.get(source).get())
               && (!mature || resource.age() >= source.renewal);
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Searches around the player rather than the broker for the same ingredient. It leaves
    * quantity, reward and the visited flag as they were and only moves the target and up to three
    * listed positions.
    */
   private static void refreshActiveSource(ServerPlayer player, BrokerQuestState.PlayerRecord record) {
      BrokerQuestState.Quest q = record.active;
      List<BrokerQuests.Source> found = physicalSources(player, player.blockPosition(), q.item);
      if (found.isEmpty()) {
         record.message = "Nenhuma nova fonte madura deste material foi localizada nos chunks carregados. Explore, aguarde a renovação ou abandone sem custo. O contrato e o progresso foram preservados.";
      } else {
         BrokerQuests.Source source = found.getFirst();
         setPosition(q, player, source.pos);
         q.sourceIdentity = source.identity;
         q.sourcePositions = new ArrayList<>(found.stream().limit(3L).map(s -> s.pos.asLong()).toList());
         record.message = "Fonte real verificada: " + coordinates(q) + ". O requisito de visita já conquistado foi preservado.";
      }
   }

   /**
    * Hunt contracts never have coordinates, and unavailable offers report no location because
    * their position fields were never set.
    */
   private static String coordinates(BrokerQuestState.Quest q) {
      if (q.kind.equals("hunt")) {
         return "Overworld · áreas escuras; não há alvo artificial ou coordenada inventada";
      } else if (!q.available) {
         return "Sem local verificado";
      } else {
         String location = q.dimension + " · X " + q.x + " / Y " + q.y + " / Z " + q.z;
         // Lists the remaining stored positions after the main target; the first entry is the
         // target already printed.
         if (q.kind.equals("collect") && q.sourcePositions.size() > 1) {
            location = location
               + " · outras fontes: "
               + String.join(
                  "; ",
                  q.sourcePositions.stream()
                     .skip(1L)
                     .map(BlockPos::of)
                     .map(p -> p.getX() + ", " + p.getY() + ", " + p.getZ())
                     .toList()
               );
         }

         return location;
      }
   }

   /**
    * Uses the same threshold as rewardStack: 64 is shown as 1 soli and 24 as 24 penny.
    */
   private static String rewardText(BrokerQuestState.Quest q) {
      return q.reward >= 64 ? q.reward / 64 + " soli" : q.reward + " penny";
   }

   /**
    * Counts only the 36 main and hotbar slots, matching the slots submit removes materials from.
    */
   private static int inventoryCount(ServerPlayer p, String item) {
      Item target = LotmMod.item(item);
      int count = 0;

      for (int i = 0; i < 36; i++) {
         if (p.getInventory().getItem(i).is(target)) {
            count += p.getInventory().getItem(i).getCount();
         }
      }

      return count;
   }

   /**
    * Status text is chosen in this order: FAILED, then PAID, then PAYMENT_PENDING, then one
    * message per kind. For a waiting watch the seconds are ticks divided by 20, so a start 1000
    * ticks away shows 50 s.
    */
   private static String progressText(ServerPlayer p, BrokerQuestState.Quest q) {
      if (q.status.equals("FAILED")) {
         return "Falhou: " + q.failure + " Abandone para liberar outro contrato.";
      } else if (q.status.equals("PAID")) {
         return "Recompensa já registrada. Abandone este registro para liberar novo contrato.";
      } else if (q.status.equals("PAYMENT_PENDING")) {
         return "Materiais recebidos; pagamento registrado. Use Entregar para recuperar a recompensa pendente sem consumir mais materiais.";
      } else if (q.kind.equals("collect")) {
         return "Material no inventário: "
            + Math.min(q.quantity, inventoryCount(p, q.item))
            + "/"
            + q.quantity
            + " · visita à fonte: "
            + (q.visited ? "confirmada" : "pendente");
      } else if (q.kind.equals("hunt")) {
         return "Mortes confirmadas: " + q.progress + "/" + q.quantity;
      } else if (q.status.equals("WAITING")) {
         return "Chegue ao centro antes de "
            + Math.max(0L, (q.startNight - p.level().getOverworldClockTime()) / 20L)
            + " s de jogo. Moradores: "
            + q.quantity
            + ".";
      } else {
         // guardedTicks / 20 is capped at 500 s, the 10000-tick night that tickDefense requires.
         return "Noite protegida: "
            + Math.min(500L, q.guardedTicks / 20L)
            + "/500 s · "
            + q.quantity
            + " moradores"
            + (q.status.equals("COMPLETE") ? " · concluída, volte ao comissário" : " · permaneça até o amanhecer");
      }
   }

   /**
    * Closed statuses never count as ready. Collection needs both the visit and enough material on
    * hand, hunting needs enough kills, and the watch needs COMPLETE.
    */
   private static boolean ready(ServerPlayer player, BrokerQuestState.Quest q) {
      if (!q.status.equals("FAILED") && !q.status.equals("PAID") && !q.status.equals("PAYMENT_PENDING")) {
         return switch (q.kind) {
            case "collect" -> q.visited && inventoryCount(player, q.item) >= q.quantity;
            case "hunt" -> q.progress >= q.quantity;
            default -> q.status.equals("COMPLETE");
         };
      } else {
         return false;
      }
   }

   /**
    * Gives a one-line summary of the active contract. Calling player() may create an empty record
    * for a player who has none yet.
    */
   public static String status(ServerPlayer player) {
      BrokerQuestState.Quest q = BrokerQuestState.get(player.level()).player(player.getUUID()).active;
      return q == null
         ? "Nenhum contrato ativo. Visite um comissário."
         : q.title + " — " + progressText(player, q) + " — " + coordinates(q) + " — recompensa: " + rewardText(q);
   }

   /**
    * Opens the ledger file under the world folder the first time it is needed. An IOException
    * while creating it reaches the caller, and nothing is cached in that case.
    */
   private static WorldClaims claims(ServerLevel level) throws IOException {
      MinecraftServer server = level.getServer();
      WorldClaims ledger = CLAIMS.get(server);
      if (ledger == null) {
         ledger = new WorldClaims(server.getWorldPath(LevelResource.ROOT).resolve("lotm/broker-claims.jsonl"));
         CLAIMS.put(server, ledger);
      }

      return ledger;
   }

   /**
    * A reward of 64 or more is paid in soli (reward / 64), anything lower in pennies.
    */
   private static ItemStack rewardStack(BrokerQuestState.Quest quest) {
      return quest.reward >= 64
         ? new ItemStack(BrokerContent.SOLI.get(), quest.reward / 64)
         : new ItemStack(BrokerContent.PENNY.get(), quest.reward);
   }

   /**
    * Pays out this player's pending soli or penny receipts. A receipt is paid only if the coins
    * fit and beginDelivery returns non-null, and any other receipt is left for the next open or
    * login.
    */
   private static void recoverPending(ServerPlayer player) {
      try {
         WorldClaims ledger = claims(player.level());

         for (WorldClaims.Receipt receipt : ledger.pending(player.getUUID())) {
            if (receipt.item().equals("soli") || receipt.item().equals("penny")) {
               ItemStack reward = new ItemStack(
                  receipt.item().equals("soli") ? BrokerContent.SOLI.get() : BrokerContent.PENNY.get(), receipt.count()
               );
               if (WorldService.canFitReward(player, reward) && ledger.beginDelivery(receipt.key(), player.getUUID()) != null) {
                  player.getInventory().add(reward);
                  player.getInventory().setChanged();
                  player.sendSystemMessage(L10n.component("Pagamento de contrato recuperado do recibo: " + receipt.count() + " " + receipt.item() + "."));
               }
            }
         }
      } catch (IOException failure) {
         player.sendSystemMessage(L10n.component("Recibos de contratos preservados, mas indisponíveis no momento. Tente novamente com o corretor."));
      }
   }

   /**
    * If a receipt already exists for this contract, that receipt decides the outcome and progress
    * is not checked again. Otherwise the receipt is committed first, collection materials are then
    * removed, and the coins are handed over only when beginDelivery returns non-null.
    */
   private static void submit(ServerPlayer player, BrokerQuestState.PlayerRecord record) {
      BrokerQuestState.Quest q = record.active;
      if (q == null) {
         record.message = "Nenhum contrato ativo.";
      } else {
         ServerLevel level = player.level();
         String key = "broker:" + q.id;

         try {
            WorldClaims ledger = claims(level);
            WorldClaims.Receipt prior = ledger.receipt(key);
            if (prior != null) {
               // A receipt under this key that belongs to another player stops submission without
               // clearing the contract.
               if (!prior.owner().equals(player.getUUID().toString())) {
                  record.message = "Recibo de proprietário incompatível; entrega bloqueada.";
                  return;
               } else {
                  ItemStack reward = rewardStack(q);
                  if (!prior.delivered() && !WorldService.canFitReward(player, reward)) {
                     record.message = "O recibo está preservado. Libere espaço para receber " + rewardText(q) + ".";
                  } else {
                     // Room is checked again and payment goes through beginDelivery, so a receipt
                     // already marked delivered never pays out a second time.
                     if (!prior.delivered() && WorldService.canFitReward(player, reward) && ledger.beginDelivery(key, player.getUUID()) != null) {
                        player.getInventory().add(reward);
                     }

                     // The contract is cleared whether or not coins were handed over just now. Any
                     // undelivered receipt stays in the ledger for recoverPending.
                     record.active = null;
                     record.message = "Recompensa já registrada. O recibo impede uma segunda entrega.";
                  }
               }
            } else if (!ready(player, q)) {
               record.message = "Ainda falta: " + progressText(player, q);
            } else {
               ItemStack reward = rewardStack(q);
               if (!WorldService.canFitReward(player, reward)) {
                  record.message = "Libere espaço para " + rewardText(q) + ". Nenhum ingrediente foi consumido e a recompensa foi preservada.";
               } else if (ledger.commit(key, player.getUUID(), q.reward >= 64 ? "soli" : "penny", reward.getCount(), 0)) {
                  // The receipt is written before materials are taken, so a crash cannot lose the reward
                  if (q.kind.equals("collect")) {
                     // Removes the quantity from slots in order; ready() already confirmed there
                     // is enough. Example: for 3 items with 2 in one slot and 5 in a later one, it
                     // takes 2 and then 1.
                     int left = q.quantity;
                     Item required = LotmMod.item(q.item);

                     for (int i = 0; i < 36 && left > 0; i++) {
                        ItemStack stack = player.getInventory().getItem(i);
                        if (stack.is(required)) {
                           int take = Math.min(left, stack.getCount());
                           stack.shrink(take);
                           left -= take;
                        }
                     }
                  }

                  // Marks the quest PAYMENT_PENDING and saves before the coins are handed over, so
                  // the state records that materials were taken.
                  q.status = "PAYMENT_PENDING";
                  BrokerQuestState.get(level).setDirty();
                  if (ledger.beginDelivery(key, player.getUUID()) != null) {
                     player.getInventory().add(reward);
                  }

                  // Flags the inventory as changed and pushes the menu contents to the client so
                  // the removed items and added coins show at once.
                  player.getInventory().setChanged();
                  player.inventoryMenu.broadcastChanges();
                  record.active = null;
                  record.message = "Contrato concluído: +" + rewardText(q) + ".";
                  player.sendSystemMessage(L10n.component(record.message));
               }
            }
         } catch (IOException failure) {
            // Any ledger IOException ends up here, and the active contract and its materials are
            // left as they were.
            record.message = "Falha ao gravar o recibo. Dados preservados; tente entregar novamente. Não descarte seus materiais.";
         }
      }
   }

   /**
    * Buffers the death of any player, or of any entity killed by a player, on a server level.
    * Counting happens on the next tick so that a cancelled event can be ignored.
    */
   @SubscribeEvent
   public static void died(LivingDeathEvent event) {
      if (event.getEntity().level() instanceof ServerLevel
         && (event.getEntity() instanceof ServerPlayer || event.getSource().getEntity() instanceof ServerPlayer)) {
         DEATHS.put(event.getEntity().getUUID(), event);
      }
   }

   /**
    * Logging out ends an active or waiting watch and forgets the action cooldown.
    */
   @SubscribeEvent
   public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         failDefense(player, "Você desconectou durante a vigília.");
         LAST_ACTION.remove(player.getUUID());
      }
   }

   /**
    * A watch still marked waiting or active at login must have been interrupted, so it fails
    * before pending receipts are paid.
    */
   @SubscribeEvent
   public static void login(PlayerEvent.PlayerLoggedInEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         failDefense(player, "A vigília foi interrompida por desconexão ou reinício do servidor.");
         recoverPending(player);
      }
   }

   /**
    * Only watch contracts in WAITING or ACTIVE can fail here; other kinds and closed statuses are
    * left alone.
    */
   private static void failDefense(ServerPlayer player, String reason) {
      BrokerQuestState state = BrokerQuestState.get(player.level());
      BrokerQuestState.Quest q = state.player(player.getUUID()).active;
      if (q != null && q.kind.equals("defend") && (q.status.equals("ACTIVE") || q.status.equals("WAITING"))) {
         fail(q, reason);
         state.setDirty();
      }
   }

   @SubscribeEvent
   public static void tick(ServerTickEvent.Post event) {
      tickServer(event.getServer());
   }

   static void tickServer(MinecraftServer server) {
      // Deaths are handled a tick later so cancelled events are skipped
      ArrayList<LivingDeathEvent> pending = new ArrayList<>(DEATHS.values());
      // The map is copied and cleared before processing, so deaths recorded while processing wait
      // for the next tick.
      DEATHS.clear();

      for (LivingDeathEvent event : pending) {
         // Skips events that were cancelled or whose entity is alive again, such as a death
         // prevented after the event fired.
         if (!event.isCanceled() && !event.getEntity().isAlive()) {
            LivingEntity dead = event.getEntity();
            if (dead instanceof ServerPlayer player) {
               failDefense(player, "Você morreu durante a vigília.");
            }

            // A kill counts only if a living survival or adventure player in the Overworld made it
            // at a position that player may use.
            if (!(event.getSource().getEntity() instanceof ServerPlayer killer)
               || !killer.isAlive()
               || killer.isCreative()
               || killer.isSpectator()
               || killer.level().dimension() != Level.OVERWORLD
               || !WorldService.mayUse(killer, dead.blockPosition())) {
               continue;
            }

            BrokerQuestState state = BrokerQuestState.get(killer.level());
            BrokerQuestState.Quest q = state.player(killer.getUUID()).active;
            // The dead mob must match the hunt's entity id and carry no lotm_ tag or
            // lotm_combat_actor flag. The killed set rejects a UUID already counted.
            if (q != null
               && q.kind.equals("hunt")
               && q.status.equals("ACTIVE")
               && q.progress < q.quantity
               && BuiltInRegistries.ENTITY_TYPE.getKey(dead.getType()).toString().equals(q.item)
               && !dead.entityTags().stream().anyMatch(t -> t.startsWith("lotm_"))
               && !dead.getPersistentData().getBooleanOr("lotm_combat_actor", false)
               && q.killed.add(dead.getUUID().toString())) {
               q.progress++;
               state.setDirty();
               // The true flag puts the message on the action bar rather than in chat.
               killer.sendSystemMessage(
                  L10n.component(q.title + ": " + q.progress + "/" + q.quantity + (q.progress == q.quantity ? ". Volte ao comissário para receber." : "")),
                  true
               );
            }
         }
      }

      // Per-player checks run once every 20 Overworld game ticks, about once per second.
      if (server.overworld().getGameTime() % 20L == 0L) {
         for (ServerLevel level : server.getAllLevels()) {
            for (ServerPlayer player : level.players()) {
               tickPlayer(player);
            }
         }
      }
   }

   /**
    * Reads the players map directly, so players with no record are skipped and no empty record is
    * created.
    */
   static void tickPlayer(ServerPlayer player) {
      ServerLevel level = player.level();
      BrokerQuestState state = BrokerQuestState.get(level);
      BrokerQuestState.PlayerRecord record = state.players.get(player.getUUID().toString());
      if (record != null && record.active != null) {
         BrokerQuestState.Quest q = record.active;
         if (q.kind.equals("collect")
            && !q.visited
            && q.status.equals("ACTIVE")
            && q.dimension.equals(level.dimension().identifier().toString())
            && player.distanceToSqr(Vec3.atCenterOf(new BlockPos(q.x, q.y, q.z))) <= 144.0
            && validSource(level, q, false)
            && WorldService.mayUse(player, new BlockPos(q.x, q.y, q.z))) {
            q.visited = true;
            state.setDirty();
            player.sendSystemMessage(L10n.component("Fonte da encomenda visitada. Colete com a ferramenta indicada e entregue ao comissário."), true);
         }

         // Watch progress advances on every player tick while the contract is waiting or active.
         if (q.kind.equals("defend") && (q.status.equals("WAITING") || q.status.equals("ACTIVE"))) {
            tickDefense(player, q);
            state.setDirty();
         }

         // Sends the watch status to the action bar when the level's game time is a multiple of
         // 200 ticks.
         if (level.getGameTime() % 200L == 0L && q.kind.equals("defend")) {
            player.sendSystemMessage(L10n.component(progressText(player, q)), true);
         }
      }
   }

   /**
    * Called about every 20 ticks, so both time deltas should be near 20. Being dead, in creative
    * or spectator, or asleep fails the watch at once.
    */
   static void tickDefense(ServerPlayer player, BrokerQuestState.Quest q) {
      ServerLevel level = player.level();
      long clock = level.getOverworldClockTime();
      long game = level.getGameTime();
      if (player.isAlive() && !player.isCreative() && !player.isSpectator() && !player.isSleeping()) {
         if (!q.dimension.equals(level.dimension().identifier().toString())) {
            fail(q, "Você mudou de dimensão.");
         } else {
            String environment = defenseEnvironment(level);
            if (!environment.isEmpty()) {
               fail(q, environment);
            } else {
               long gameDelta = game - q.lastGameTime;
               long worldDelta = clock - q.lastWorldTime;
               // World time must advance in step with game ticks; any jump means the night was skipped
               if (gameDelta >= 0L && gameDelta <= 40L && worldDelta >= 0L && Math.abs(worldDelta - gameDelta) <= 2L) {
                  if (q.status.equals("WAITING")) {
                     if (clock < q.startNight) {
                        q.lastGameTime = game;
                        q.lastWorldTime = clock;
                        return;
                     }

                     // The first check after night start must come within 20 ticks of it.
                     // guardedTicks then starts at that lateness, between 0 and 20.
                     if (clock > q.startNight + 20L) {
                        fail(q, "Você não estava pronto no início da noite.");
                        return;
                     }

                     q.status = "ACTIVE";
                     q.guardedTicks = Math.max(0L, clock - q.startNight);
                  } else {
                     // While active, each check adds the elapsed game ticks to the guarded total.
                     q.guardedTicks += Math.max(0L, gameDelta);
                  }

                  // 4096 is 64 squared, measured from the village center at the stored position.
                  if (player.distanceToSqr(Vec3.atCenterOf(new BlockPos(q.x, q.y, q.z))) > 4096.0) {
                     fail(q, "Você saiu do raio de 64 blocos da vila.");
                  } else if (!WorldService.mayUse(player, new BlockPos(q.x, q.y, q.z))) {
                     fail(q, "A proteção do local bloqueou a vigília.");
                  } else if (!residentsAlive(level, q)) {
                     fail(q, "Um morador registrado morreu, saiu da área ou deixou de estar carregado.");
                  } else {
                     q.lastGameTime = game;
                     q.lastWorldTime = clock;
                     // The watch completes once the clock reaches startNight + 10000, which is
                     // tick 23000 of that day, and at least 10000 guarded ticks have been counted.
                     if (clock >= q.startNight + 10000L && q.guardedTicks >= 10000L) {
                        q.status = "COMPLETE";
                        player.sendSystemMessage(L10n.component("Vila protegida por uma noite completa! Receba 1 soli com qualquer comissário."));
                     }
                  }
               } else {
                  fail(q, "O horário foi pulado ou a vigília foi interrompida. É preciso acompanhar a noite inteira.");
               }
            }
         }
      } else {
         fail(q, "A vigília exige você vivo, acordado e em sobrevivência.");
      }
   }

   /**
    * Every registered resident must be a loaded, living villager within 64 blocks of the center,
    * and fewer than two registered residents counts as failure. A malformed stored UUID counts as
    * a missing resident.
    */
   private static boolean residentsAlive(ServerLevel level, BrokerQuestState.Quest quest) {
      if (quest.residents.size() < 2) {
         return false;
      } else {
         BlockPos center = new BlockPos(quest.x, quest.y, quest.z);
         return quest.residents.stream().allMatch(id -> {
            try {
               Entity resident = level.getEntity(UUID.fromString(id));
               return resident instanceof Villager villager
                  && villager.isAlive()
                  && villager.getType() == EntityTypes.VILLAGER
                  && !(villager.blockPosition().distSqr(center) > 4096.0);
            } catch (IllegalArgumentException malformed) {
               return false;
            }
         });
      }
   }

   /**
    * Only status and reason change; the contract stays active until the player abandons it.
    */
   private static void fail(BrokerQuestState.Quest quest, String reason) {
      quest.status = "FAILED";
      quest.failure = reason;
   }

   /**
    * A verified source: its fixed position, ingredient id, and the source identity string that
    * validSource later compares against.
    */
   private record Source(BlockPos pos, String ingredient, String identity) {
   }
}
