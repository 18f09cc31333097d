/*
 * Spawns wild Beyonder NPCs near a focus player, turns damage from living attackers into
 * provocation, and sets the loot and experience dropped on their death. spawn first checks the
 * sequence range and then eligible, which chains world, player, safety, population and biome
 * tests; room caps how many live wild NPCs exist per region cell and per dimension. Each spawned
 * NPC gets persistent tags for natural origin, region, spawn tick and anchor position. On death,
 * drops replaces the vanilla loot with one reward item. For a qualifying player kill it can add a
 * formula book and materials rolled deterministically from the actor's UUID.
 */
package br.com.dalnoren.world.beyonder;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.artifact.ArtifactLoot;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.world.FormulaAcquisition;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.expansion.CityQuarter;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Spawning, drops and experience for wild Beyonder actors. */
public final class WildBeyonders {
    public static void tick(LevelTickEvent.Post event) {
    }

    /**
     * Scans every loaded entity in the level and counts living WildBeyonderEntity instances twice:
     * once in total, and once for those whose block position falls in the same WorldRules.region
     * cell as pos. Both counts must stay below their caps, and WorldService.populationRoom must
     * also agree. The cost grows with the level's entity count.
     */
    public static boolean room(ServerLevel level, BlockPos pos) {
        long cell = WorldRules.region(pos.getX(), pos.getZ());
        int local = 0;
        int total = 0;
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof WildBeyonderEntity npc) || !npc.isAlive()) continue;
            total++;
            if (WorldRules.region(npc.blockPosition().getX(), npc.blockPosition().getZ()) == cell) local++;
        }
        return local < WildBeyonderRules.REGION_CAP && total < WildBeyonderRules.DIMENSION_CAP && WorldService.populationRoom(level, pos);
    }

    /**
     * The && chain short-circuits, so the cheap dimension, gamerule, pathway and player checks run
     * before room's full entity scan and the biome lookup. The focus player must be alive, outside
     * creative and spectator, and in this same level.
     */
    public static boolean eligible(ServerLevel level, BlockPos pos, ServerPlayer focus, String path) {
        return level.dimension() == Level.OVERWORLD
            && level.getGameRules().get(GameRules.SPAWN_MOBS)
            && Catalog.INSTANCE.pathway(path) != null
            && focus.isAlive() && !focus.isCreative() && !focus.isSpectator()
            && focus.level() == level
            && WorldService.spawnSafe(level, pos, focus)
            && WorldService.safeEmptySurface(level, pos)
            && room(level, pos)
            && WorldService.mayGenerate(level, pos.above())
            && WildBeyonderRules.habitats(path).contains(level.getBiome(pos)
                .unwrapKey().map(key -> key.identifier().toString()).orElse(""));
    }

    public static WildBeyonderEntity spawn(ServerLevel level, BlockPos pos, ServerPlayer focus, String path, int sequence) {
        // Only sequences 5 through 9 spawn. A failed eligibility check, a failed create, a blocked
        // or liquid-filled spot, or a rejected addFreshEntity all return null, so callers must
        // handle null.
        if (sequence < 5 || sequence > 9 || !eligible(level, pos, focus, path)) return null;
        WildBeyonderEntity npc = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
        if (npc == null) return null;
        // configure receives a random int from 0 to 7 and a random boolean in addition to the
        // pathway and sequence.
        npc.configure(path, sequence, level.getRandom().nextInt(8), level.getRandom().nextBoolean());
        // Centers the NPC on the block with a random yaw in 0 to 360 degrees and zero pitch.
        npc.snapTo(pos.getX() + .5D, pos.getY(), pos.getZ() + .5D, level.getRandom().nextFloat() * 360F, 0F);
        // Must follow snapTo, because the collision and liquid tests use the bounding box at the
        // new position.
        if (!level.noCollision(npc) || level.containsAnyLiquid(npc.getBoundingBox())) return null;
        // The tags are written before the entity is added to the level, so they are already
        // present when it joins; the anchor is the spawn block packed with BlockPos.asLong.
        CompoundTag tag = npc.getPersistentData();
        tag.putBoolean("lotm_wild_natural", true);
        tag.putBoolean("lotm_combat_actor", true);
        tag.putLong("lotm_region", WorldRules.region(pos.getX(), pos.getZ()));
        tag.putLong("lotm_wild_spawn", level.getGameTime());
        tag.putLong("lotm_wild_anchor", pos.asLong());
        if (!level.addFreshEntity(npc)) return null;
        // Tagging happens only after a successful add.
        CityQuarter.tagEncounter(npc);
        return npc;
    }

    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        // Hits that caused no health damage, no absorption loss and no blocked damage are ignored.
        // Any Mob victim qualifies, not just wild NPCs, but the source's causing entity must be a
        // LivingEntity.
        if ((event.getHealthDamage() <= 0F && event.getReduction(DamageContainer.Reduction.ABSORPTION) <= 0F
            && event.getBlockedDamage() <= 0F)
            || !(event.getEntity() instanceof Mob npc)
            || !(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        BeyonderActors.provoke(npc, attacker);
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Mob actor)
            || !(actor.level() instanceof ServerLevel level)
            || !(actor instanceof WildBeyonderEntity || actor instanceof ExpansionOrganizations.ContactNpc)) return;
        // The rewarded flag keeps this handler from paying out more than once for the same actor.
        CompoundTag data = actor.getPersistentData();
        if (data.getBooleanOr("lotm_wild_rewarded", false)) return;
        data.putBoolean("lotm_wild_rewarded", true);
        // Vanilla drops are discarded, so the actor drops only what this handler adds below.
        event.getDrops().clear();
        String path = BeyonderActors.pathway(actor);
        int rank = BeyonderActors.sequence(actor);
        // A kill qualifies only with the mob-drops gamerule on, a ServerPlayer killer outside
        // creative and spectator, and WorldService.mayUse allowing that player at the actor's
        // position. Kills that do not qualify still drop the reward item.
        boolean eligible = level.getGameRules().get(GameRules.MOB_DROPS)
            && event.getSource().getEntity() instanceof ServerPlayer killer
            && !killer.isCreative() && !killer.isSpectator()
            && WorldService.mayUse(killer, actor.blockPosition());
        // The plain characteristic is the default reward and the only reward for ContactNpc
        // actors. For a WildBeyonderEntity, ArtifactLoot.reward replaces it unless it throws
        // IOException.
        ItemStack reward = OccultContent.characteristic(path, rank);
        if (actor instanceof WildBeyonderEntity npc) {
            try {
                reward = ArtifactLoot.reward(npc, eligible);
            } catch (IOException ignored) {
                // Falls back to the plain characteristic.
            }
        }
        // The reward spawns 0.4 blocks above the actor's feet.
        event.getDrops().add(new ItemEntity(level, actor.getX(), actor.getY() + .4D, actor.getZ(), reward));
        // Books and materials go only to a qualifying player kill; the pattern re-binds the killer
        // as player.
        if (!eligible || !(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        // Reads the killer's Looting level, which feeds both the book roll and the material roll.
        int looting = EnchantmentHelper.getEnchantmentLevel(level.registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.LOOTING), player);
        String book = FormulaAcquisition.wildBook(path, rank, actor.getUUID(), looting);
        // An empty id from wildBook means no book drops.
        if (!book.isEmpty()) event.getDrops().add(new ItemEntity(level, actor.getX(), actor.getY() + .4D, actor.getZ(), new ItemStack(LotmMod.item(book))));
        for (String material : rolledDrops(path, rank, actor.getUUID(), looting)) {
            event.getDrops().add(new ItemEntity(level, actor.getX(), actor.getY() + .4D, actor.getZ(), new ItemStack(LotmMod.item(material))));
        }
    }

    /** Seeded from the actor's UUID, so the same actor always rolls the same drops. */
    public static List<String> rolledDrops(String path, int sequence, UUID identity, int looting) {
        List<String> pool = WildBeyonderRules.materials(path, sequence);
        Random random = new Random(WorldRules.mix(identity.getMostSignificantBits(),
            identity.getLeastSignificantBits(), 95L));
        // An empty pool returns nothing without consuming a roll. Otherwise a roll at or above
        // dropChance(looting) also returns nothing.
        if (pool.isEmpty() || random.nextDouble() >= WildBeyonderRules.dropChance(looting)) return List.of();
        ArrayList<String> result = new ArrayList<>();
        int index = random.nextInt(pool.size());
        result.add(pool.get(index));
        // At sequence 7 or lower with at least two materials, a 25% roll adds a second, distinct
        // material. The offset 1..size-1 added to the first index, taken modulo size, can never
        // land on that index. Example: size 4, index 3, nextInt(3) = 1 gives (3 + 1 + 1) % 4 = 1.
        if (sequence <= 7 && pool.size() > 1 && random.nextDouble() < .25D) {
            result.add(pool.get((index + 1 + random.nextInt(pool.size() - 1)) % pool.size()));
        }
        return List.copyOf(result);
    }

    @SubscribeEvent
    public static void experience(LivingExperienceDropEvent event) {
        if (event.getEntity() instanceof WildBeyonderEntity npc) {
            // Experience is 5 + (9 - sequence) * 3: sequence 9 gives 5 and sequence 5 gives 17.
            // Other entities keep their experience unchanged.
            event.setDroppedExperience(5 + (9 - npc.sequence()) * 3);
        }
    }

    private WildBeyonders() {}
}
