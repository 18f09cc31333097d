/*
 * Static helpers describe ranked beyonder NPCs and decide whom they fight. Pathway and sequence
 * come from WildBeyonderEntity or ContactNpc when the mob is one, and otherwise from persistent
 * data tags. initialize scales health, damage and, for contacts, armor once per rank. hostile
 * layers retaliation, corruption, guards, village residents, city areas and pathway dispositions,
 * and city answers are cached per entity in a weak map. taggedTick drives initialize and
 * WildBeyonderPowers.tick for other ranked mobs on the server.
 */
package br.com.dalnoren.world.beyonder;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.SequenceVitals;
import br.com.dalnoren.revamp.RevampBodies;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.expansion.ContactStock;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.LandmarkEcology;
import br.com.dalnoren.world.expansion.SettlementLife;
import br.com.dalnoren.world.npc.HumanNpcPresentation;
import br.com.dalnoren.world.structures.MonumentalStructures;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class BeyonderActors {
    /**
     * A cached city answer, together with the level, block and game tick it was computed at.
     */
    private record Place(ServerLevel level, BlockPos at, long tick, boolean city) {}

    /**
     * Weak keys let an entry go once its entity is no longer referenced elsewhere.
     */
    private static final Map<LivingEntity, Place> PLACES = new WeakHashMap<>();

    private BeyonderActors() {}

    public static String pathway(Mob npc) {
        if (npc instanceof WildBeyonderEntity wild) {
            return wild.pathway();
        }
        if (npc instanceof ExpansionOrganizations.ContactNpc contact) {
            return contact.pathway();
        }
        // Plain mobs without the tag get an empty pathway.
        return npc.getPersistentData().getStringOr("lotm_pathway", "");
    }

    public static int sequence(Mob npc) {
        if (npc instanceof WildBeyonderEntity wild) {
            return wild.sequence();
        }
        if (npc instanceof ExpansionOrganizations.ContactNpc contact) {
            return ContactStock.rank(contact);
        }
        // Untagged mobs default to sequence 9.
        return npc.getPersistentData().getIntOr("lotm_sequence", 9);
    }

    public static boolean ranked(Mob npc) {
        // Ranked means a pathway the catalog knows and a sequence from 5 to 9 inclusive.
        return Catalog.INSTANCE.pathway(pathway(npc)) != null
                && sequence(npc) >= 5 && sequence(npc) <= 9;
    }

    public static boolean corrupted(Mob npc) {
        if (npc instanceof WildBeyonderEntity wild) {
            return wild.corrupted();
        }
        return npc.getPersistentData().getBooleanOr("lotm_uncontrolled", false);
    }

    public static double sanity(Mob npc) {
        // Missing sanity reads as 100.
        return npc.getPersistentData().getDoubleOr("lotm_sanity", 100);
    }

    public static boolean dungeonGuard(Mob npc) {
        // Any non-blank guard value marks a dungeon guard.
        return !npc.getPersistentData().getStringOr("lotm_dungeon_guard", "").isBlank();
    }

    public static boolean villageResident(Mob npc) {
        return npc.getPersistentData().getBooleanOr("lotm_village_resident", false);
    }

    /** The pathway the actor believes the player follows. */
    public static String perceived(Mob npc, ServerPlayer player) {
        return npc instanceof WildBeyonderEntity wild ? RevampBodies.perceived(wild, player)
                : WildBeyonderRelations.playerPath(player);
    }

    public static boolean trading(Mob npc) {
        return npc instanceof Villager villager && villager.isTrading();
    }

    public static void stopTrading(Mob npc) {
        if (npc instanceof Villager villager) {
            // The trading player's screen is closed before the trader is cleared.
            if (villager.getTradingPlayer() instanceof ServerPlayer player) {
                player.closeContainer();
            }
            villager.setTradingPlayer(null);
        }
    }

    public static void visual(Mob npc, String sigil, int ticks) {
        if (npc instanceof WildBeyonderEntity wild) {
            wild.castVisual(sigil, ticks);
        } else if (sigil.isEmpty()) {
            HumanNpcPresentation.clear(npc);
        }
    }

    public static void initialize(Mob npc) {
        // Wild beyonders and unranked or dead mobs are left alone.
        if (!npc.isAlive() || npc instanceof WildBeyonderEntity || !ranked(npc)) {
            return;
        }
        CompoundTag tag = npc.getPersistentData();
        int rank = sequence(npc);
        // The rank written further down makes repeat calls return here until the sequence changes,
        // so calling this every tick only does work after a rank change.
        if (tag.getIntOr("lotm_actor_rank", 0) == rank) {
            return;
        }
        // Each re-initialization clears permanent invulnerability and no-AI.
        npc.setPermanentlyInvulnerable(false);
        npc.setNoAi(false);
        // The health fraction is kept across the new maximum: 10 of 20 becomes 20 of 40, and a
        // zero maximum counts as full. The floor of 1 keeps the mob alive.
        float healthFraction = npc.getMaxHealth() > 0 ? npc.getHealth() / npc.getMaxHealth() : 1;
        npc.getAttribute(Attributes.MAX_HEALTH).setBaseValue(SequenceVitals.healthForLevel(rank));
        npc.setHealth(Math.max(1, npc.getMaxHealth() * healthFraction));
        tag.putInt("lotm_actor_rank", rank);
        npc.entityTags().add("lotm_combat_actor");
        tag.putBoolean("lotm_combat_actor", true);
        if (npc.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            // Damage falls as the sequence number rises: 3 at sequence 9 and 7 at sequence 5. It
            // is set only on mobs that have the attribute.
            npc.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(12 - rank);
        }
        if (npc instanceof ExpansionOrganizations.ContactNpc) {
            // Lower sequence numbers get heavier armor, and 9 falls to the default leather set.
            List<Item> gear = switch (rank) {
                case 5 -> List.of(Items.NETHERITE_BOOTS, Items.NETHERITE_LEGGINGS,
                        Items.NETHERITE_CHESTPLATE, Items.NETHERITE_HELMET);
                case 6 -> List.of(Items.DIAMOND_BOOTS, Items.DIAMOND_LEGGINGS,
                        Items.DIAMOND_CHESTPLATE, Items.DIAMOND_HELMET);
                case 7 -> List.of(Items.IRON_BOOTS, Items.IRON_LEGGINGS,
                        Items.IRON_CHESTPLATE, Items.IRON_HELMET);
                case 8 -> List.of(Items.CHAINMAIL_BOOTS, Items.CHAINMAIL_LEGGINGS,
                        Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_HELMET);
                default -> List.of(Items.LEATHER_BOOTS, Items.LEATHER_LEGGINGS,
                        Items.LEATHER_CHESTPLATE, Items.LEATHER_HELMET);
            };
            List<EquipmentSlot> slots = List.of(EquipmentSlot.FEET, EquipmentSlot.LEGS,
                    EquipmentSlot.CHEST, EquipmentSlot.HEAD);
            // The gear list is ordered like slots, so each index pairs a piece with its slot. Only
            // empty slots are filled, but all four drop chances are zeroed, including those of
            // items already worn.
            for (int slot = 0; slot < slots.size(); slot++) {
                if (npc.getItemBySlot(slots.get(slot)).isEmpty()) {
                    npc.setItemSlot(slots.get(slot), new ItemStack(gear.get(slot)));
                }
                npc.setDropChance(slots.get(slot), 0);
            }
        }
    }

    public static boolean nearPath(String first, String second) {
        // first must be non-null. second must be a known pathway, and then matches when it is the
        // same, has a friendly relation or is a neighbor.
        return second != null && !second.isEmpty()
                && Catalog.INSTANCE.pathway(second) != null
                && (first.equals(second)
                        || WildBeyonderRules.relation(first, second) == WildBeyonderRules.Relation.FRIENDLY
                        || WildBeyonderRules.neighbors(first, second));
    }

    public static String disposition(String pathway, int sequence) {
        // Four pathways are always open and abyss is always hostile. chained, hanged_man and
        // demoness turn hostile at sequence 6 or below, and red_priest at 7 or below, so chained
        // at 7 is reserved.
        if (Set.of("mother", "paragon", "wheel_of_fortune", "sun").contains(pathway)) return "open";
        if (pathway.equals("abyss")
                || (sequence <= 6 && Set.of("chained", "hanged_man", "demoness").contains(pathway))
                || (sequence <= 7 && pathway.equals("red_priest"))) return "hostile";
        return "reserved";
    }

    public static boolean friendly(Mob npc, String pathway) {
        // && binds tighter than ||. An empty pathway is friendly unless the actor's disposition is
        // hostile, and any pathway is friendly if it is near the actor's or the actor is open.
        return pathway.isEmpty() && !disposition(pathway(npc), sequence(npc)).equals("hostile")
                || nearPath(pathway(npc), pathway) || disposition(pathway(npc), sequence(npc)).equals("open");
    }

    public static boolean city(LivingEntity entity) {
        if (entity.level() instanceof ServerLevel level) {
            // Reuse the last answer for up to 10 ticks while the entity stays on the same block.
            Place old = PLACES.get(entity);
            long now = level.getGameTime();
            // now >= old.tick() rejects an entry stamped with a later tick, such as after the game
            // time moves back.
            if (old != null && old.level() == level && old.at().equals(entity.blockPosition())
                    && now >= old.tick() && now - old.tick() < 10) return old.city();
            boolean city = computeCity(entity, level);
            // immutable() keeps a stored copy of the position.
            PLACES.put(entity, new Place(level, entity.blockPosition().immutable(), now, city));
            return city;
        }
        return false;
    }

    private static boolean computeCity(LivingEntity entity, ServerLevel level) {
        // A spot counts as city if it is inside a village, within radius 16 of a completed
        // settlement-supporting monument whose ecology is quiet, or within 40 blocks of a town
        // anchor (1600 squared).
        if (level.isVillage(entity.blockPosition())) return true;
        if (MonumentalStructures.completedNear(level, entity.blockPosition(), 16).stream()
                .anyMatch(s -> MonumentalStructures.supportsSettlement(s.id())
                && LandmarkEcology.quiet(s, entity.blockPosition()))) return true;
        SettlementLife.State s = SettlementLife.State.get(level);
        return s.towns.values().stream()
                .anyMatch(t -> BlockPos.of(t.anchor).distSqr(entity.blockPosition()) <= 40.0 * 40.0);
    }

    public static boolean mayAffect(Mob npc, LivingEntity target, BlockPos at) {
        // Unloaded chunks never allow an effect. Players are checked for use rights at that block,
        // and other targets for generation rights.
        if (!npc.level().hasChunkAt(at)) {
            return false;
        }
        return target instanceof ServerPlayer player
                ? WorldService.mayUse(player, at)
                : WorldService.mayGenerate((ServerLevel) npc.level(), at);
    }

    public static boolean canFight(Mob npc, LivingEntity target) {
        // Both the actor's block and the target's block must pass mayAffect.
        return npc != target
                && npc.isAlive()
                && target.isAlive()
                && !target.isInvulnerable()
                && npc.level() == target.level()
                && !target.isSpectator()
                && !(target instanceof ArmorStand)
                && !(target instanceof ServerPlayer player && player.isCreative())
                && npc.level().getDifficulty() != Difficulty.PEACEFUL
                && mayAffect(npc, target, npc.blockPosition())
                && mayAffect(npc, target, target.blockPosition());
    }

    public static boolean retaliating(Mob npc, LivingEntity target) {
        CompoundTag tag = npc.getPersistentData();
        // Retaliation holds only for the stored UUID and only until the expiry tick, which provoke
        // sets 1200 ticks ahead.
        return tag.getStringOr("lotm_wild_retaliation", "").equals(target.getUUID().toString())
                && tag.getLongOr("lotm_wild_retaliation_until", 0) > npc.level().getGameTime();
    }

    public static boolean hostile(Mob npc, LivingEntity target) {
        if (!ranked(npc) || !canFight(npc, target)) return false;
        // Retaliation, corruption and guard duty override every later rule, including the city
        // checks.
        if (retaliating(npc, target) || corrupted(npc) || dungeonGuard(npc)) return true;
        // Village residents only fight monsters, corrupted actors and dungeon guards.
        if (villageResident(npc)) {
            return target instanceof Enemy
                    || (target instanceof Mob mob && (corrupted(mob) || dungeonGuard(mob)));
        }
        // Inside a city no ranked actor or player is picked as a fight.
        if (target instanceof Mob potential && ranked(potential)) {
            // A corrupted ranked mob is attacked even inside a city.
            if (corrupted(potential)) return true;
            if (city(npc) || city(potential)) return false;
            // Outside cities, a ranked target is fought only when the actor's disposition is
            // hostile and the target's pathway is not friendly to it.
            return !friendly(npc, pathway(potential))
                    && disposition(pathway(npc), sequence(npc)).equals("hostile");
        }
        if (target instanceof ServerPlayer opponent) {
            if (city(npc) || city(opponent)) return false;
            // Players are judged by the pathway the actor perceives.
            return !friendly(npc, perceived(npc, opponent))
                    && disposition(pathway(npc), sequence(npc)).equals("hostile");
        }
        // Any other monster is always fought once canFight passes.
        if (target instanceof Enemy) return true;
        // Any remaining target is fought only by a hostile actor, and only when neither side is in
        // a city.
        return disposition(pathway(npc), sequence(npc)).equals("hostile")
                && !city(npc) && !city(target);
    }

    public static void provoke(Mob npc, LivingEntity attacker) {
        if (!ranked(npc) || !canFight(npc, attacker)) return;
        CompoundTag tag = npc.getPersistentData();
        // A new provocation replaces the previous attacker and restarts the window.
        tag.putString("lotm_wild_retaliation", attacker.getUUID().toString());
        tag.putLong("lotm_wild_retaliation_until", npc.level().getGameTime() + 1_200);
        // Trading is stopped before targeting, so the player's trade screen closes first.
        stopTrading(npc);
        npc.setTarget(attacker);
    }

    @SubscribeEvent
    public static void taggedTick(EntityTickEvent.Post event) {
        // Wild beyonders, contacts, client-side mobs and unranked mobs are skipped here.
        if (event.getEntity() instanceof Mob mob && !(mob instanceof WildBeyonderEntity)
                && !(mob instanceof ExpansionOrganizations.ContactNpc)
                && !mob.level().isClientSide() && ranked(mob)) {
            initialize(mob);
            WildBeyonderPowers.tick(mob);
        }
    }
}
