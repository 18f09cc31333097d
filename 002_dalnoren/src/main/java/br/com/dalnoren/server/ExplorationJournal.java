/*
 * Keeps a per-player exploration journal of mobs, their drops, carried ingredients and nearby
 * structures, stored as serialized notes in a player data attachment. Event handlers and a
 * periodic scan read the notes, record new sightings and save only when something changed. While a
 * player is in the viewer map, saving also pushes the notes to the client. The "read" action fills
 * that map with an expiry tick, and "close", expiry or logout clears it. Recording is skipped
 * wherever WorldService.mayUse refuses the position.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.ExplorationNotes;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.structures.ArchiveDungeons;
import br.com.dalnoren.world.structures.MonumentalStructureCatalog;
import br.com.dalnoren.world.structures.MonumentalStructures;
import br.com.dalnoren.world.structures.OrganizationStructureState;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class ExplorationJournal {
   /**
    * Weak keys let a discarded player object be collected. The value is the game tick after which
    * automatic pushes stop.
    */
   private static final Map<ServerPlayer, Long> VIEWERS = new WeakHashMap<>();

   private ExplorationJournal() {
   }

   public static ExplorationNotes state(ServerPlayer p) {
      return ExplorationNotes.read(p.getData(LotmMod.NOTES));
   }

   /**
    * Stores first, then resends the whole notes to an open journal so the client view matches what
    * was saved.
    */
   private static void save(ServerPlayer p, ExplorationNotes notes) {
      p.setData(LotmMod.NOTES, notes.write());
      if (VIEWERS.containsKey(p)) {
         send(p);
      }
   }

   public static void action(ServerPlayer p, String action) {
      if (action.equals("close")) {
         VIEWERS.remove(p);
      } else if (action.equals("read")) {
         // 2400 ticks is two minutes at the standard 20 ticks per second, and reading again
         // restarts the window.
         VIEWERS.put(p, p.level().getGameTime() + 2400L);
         send(p);
      }
   }

   private static void send(ServerPlayer p) {
      LotmNetwork.sendNotes(p, state(p).write());
   }

   public static void appendSnapshot(ServerPlayer p, JsonObject out) {
      out.addProperty("notesCount", state(p).entries().size());
   }

   public static void specimenResolved(ServerPlayer p, LivingEntity mob, String material) {
      if (!p.isCreative() && !p.isSpectator() && p.level() == mob.level() && WorldService.mayUse(p, mob.blockPosition())) {
         ExplorationNotes notes = state(p);
         String id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
         // Mobs without an attack damage attribute store -1 in place of a value.
         double damage = mob.getAttribute(Attributes.ATTACK_DAMAGE) == null ? -1.0 : mob.getAttributeValue(Attributes.ATTACK_DAMAGE);
         boolean changed = record(p, notes, "mob", id, mob.getType().getDescriptionId(), false, mob.getMaxHealth(), damage, mob.getArmorValue());
         // A material without a namespace is treated as a lotm item, so "x" becomes "lotm:x". The
         // |= still runs the drop update when the sighting was already known.
         changed |= notes.drops(id, List.of(material.contains(":") ? material : "lotm:" + material));
         if (changed) {
            save(p, notes);
         }
      }
   }

   private static boolean record(
      ServerPlayer p, ExplorationNotes notes, String kind, String id, String name, boolean killed, double hp, double damage, double armor
   ) {
      BlockPos at = p.blockPosition();
      // Position, dimension and time come from the player, not the mob, and time is clamped so it
      // is never negative. The result says whether the notes changed.
      return notes.record(
         kind, id, name, p.level().dimension().identifier().toString(), at.getX(), at.getY(), at.getZ(), Math.max(0L, p.level().getGameTime()), killed, hp, damage, armor
      );
   }

   @SubscribeEvent
   public static void tick(PlayerTickEvent.Post event) {
      // Runs once every 40 player ticks, which is two seconds at 20 ticks per second.
      if (event.getEntity() instanceof ServerPlayer p && p.isAlive() && !p.isSpectator() && p.tickCount % 40 == 0) {
         scan(p);
      }
   }

   public static void scan(ServerPlayer p) {
      if (p.isAlive() && !p.isSpectator()) {
         // A player with no entry defaults to Long.MAX_VALUE and never looks expired. An expired
         // viewer stops getting pushes, but the scan still records.
         if (VIEWERS.getOrDefault(p, Long.MAX_VALUE) < p.level().getGameTime()) {
            VIEWERS.remove(p);
         }

         ExplorationNotes notes = state(p);
         boolean changed = false;
         HashSet<String> allowed = new HashSet<>();

         for (Catalog.Recipe recipe : Catalog.INSTANCE.recipes()) {
            // Only ingredients from recipes of sequences at level 5 or above can enter the
            // journal.
            if (Catalog.INSTANCE.sequence(recipe.sequenceId()).level() >= 5) {
               allowed.addAll(recipe.inputItemIds());
            }
         }

         for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack stack = p.getInventory().getItem(i);
            if (!stack.isEmpty()) {
               String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
               // Mod items lose the lotm: prefix so they match recipe ids, while other namespaces
               // stay in the id.
               String shortId = id.startsWith("lotm:") ? id.substring(5) : id;
               if (allowed.contains(shortId)) {
                  // Non-short-circuit |= keeps recording every matching item after the first
                  // change.
                  changed |= record(p, notes, "ingredient", shortId, stack.getItem().getDescriptionId(), false, 0.0, -1.0, 0.0);
               }
            }
         }

         // The heavier structure checks need tickCount to be a multiple of 200; from the tick
         // handler that is every fifth scan.
         if (p.tickCount % 200 == 0 && WorldService.mayUse(p, p.blockPosition())) {
            Registry<Structure> registry = p.level().registryAccess().lookupOrThrow(Registries.STRUCTURE);

            for (Structure structure : p.level().structureManager().getAllStructuresAt(p.blockPosition()).keySet()) {
               // A second lookup must return a valid result for this exact position before the
               // structure is noted.
               if (p.level().structureManager().getStructureAt(p.blockPosition(), structure).isValid()) {
                  String id = registry.getKey(structure).toString();
                  changed |= record(p, notes, "structure", id, id, false, 0.0, -1.0, 0.0);
               }
            }

            for (MonumentalStructures.CompletedLandmark site : MonumentalStructures.completedNear(p.level(), p.blockPosition(), 0)) {
               // A landmark counts only when the player's Y lies within 8 blocks of the site's
               // vertical bounds.
               if (!(p.getY() < site.bounds().minY - 8.0) && !(p.getY() > site.bounds().maxY + 8.0)) {
                  MonumentalStructureCatalog.Definition d = MonumentalStructureCatalog.definition(site.id());
                  changed |= record(p, notes, "structure", site.id(), d.display(), false, 0.0, -1.0, 0.0);
               }
            }

            for (ArchiveDungeons.Site dungeon : ArchiveDungeons.State.get(p.level()).sites.values()) {
               // 400 is a squared distance, so dungeons are noted within 20 blocks of their
               // origin.
               if (p.blockPosition().distSqr(BlockPos.of(dungeon.origin())) <= 400.0) {
                  changed |= record(p, notes, "structure", "dungeon:" + dungeon.id(), "lotm.settlements.dungeon." + dungeon.id(), false, 0.0, -1.0, 0.0);
               }
            }

            for (OrganizationStructureState.Branch branch : OrganizationStructureState.get(p.level()).branches.values()) {
               // 576 squared means 24 blocks. Branches whose contact id starts with landmark08:
               // are left out, and unknown pathways are skipped below.
               if (!branch.contactId().startsWith("landmark08:")
                  && p.blockPosition().distSqr(new BlockPos(branch.x(), branch.y(), branch.z())) <= 576.0) {
                  Catalog.Pathway path = Catalog.INSTANCE.pathway(branch.pathway());
                  if (path != null) {
                     changed |= record(p, notes, "structure", "organization:" + path.id(), path.name(), false, 0.0, -1.0, 0.0);
                  }
               }
            }
         }

         if (changed) {
            save(p, notes);
         }
      }
   }

   @SubscribeEvent
   public static void killed(LivingDeathEvent event) {
      // Player victims are ignored, and only a living, non-spectator player credited by the damage
      // source records the kill.
      if (!(event.getEntity() instanceof ServerPlayer)) {
         if (event.getSource().getEntity() instanceof ServerPlayer p && p.isAlive() && !p.isSpectator()) {
            if (!WorldService.mayUse(p, event.getEntity().blockPosition())) {
               return;
            }

            LivingEntity mob = event.getEntity();
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
            if (mob instanceof WildBeyonderEntity wild) {
               // Wild beyonders are keyed by pathway and sequence, so each sequence of the same
               // entity type gets its own entry.
               id = "wild:" + wild.pathway() + ":" + wild.sequence();
            }

            ExplorationNotes notes = state(p);
            double damage = mob.getAttribute(Attributes.ATTACK_DAMAGE) == null ? -1.0 : mob.getAttributeValue(Attributes.ATTACK_DAMAGE);
            if (record(p, notes, "mob", id, mob.getType().getDescriptionId(), true, mob.getMaxHealth(), damage, mob.getArmorValue())) {
               save(p, notes);
            }
         }
      }
   }

   @SubscribeEvent
   public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getEntity() instanceof ServerPlayer p) {
         VIEWERS.remove(p);
      }
   }

   /**
    * LOWEST priority runs after the other handlers, so the recorded drop list includes their
    * changes.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void drops(LivingDropsEvent event) {
      if (event.getSource().getEntity() instanceof ServerPlayer p && !(event.getEntity() instanceof ServerPlayer)) {
         LivingEntity mob = event.getEntity();
         if (!WorldService.mayUse(p, mob.blockPosition())) {
            return;
         }

         String id = mob instanceof WildBeyonderEntity wild
            ? "wild:" + wild.pathway() + ":" + wild.sequence()
            : BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
         ExplorationNotes notes = state(p);
         // Drops are stored as full item registry ids with the namespace included.
         if (notes.drops(id, event.getDrops().stream().map(e -> BuiltInRegistries.ITEM.getKey(e.getItem().getItem()).toString()).toList())) {
            save(p, notes);
         }
      }
   }
}
