/*
 * Serves survey powers that produce practical readings: an ore probe, an equipment reading and a
 * sky reading. information decides which survey powers belong here by excluding the probe,
 * divination powers and ids that other power classes handle. survey handles the probe first, then
 * branches on the definition's operation and sends translated chat lines through message. message
 * also passes this id's help key to SkillFeedback.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.L10n;
import br.com.dalnoren.artifact.ArtifactData;
import br.com.dalnoren.artifact.ArtifactSkills;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.IngredientDetails;
import br.com.dalnoren.occult.OccultPolicy;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class PracticalReadings {
    public static final String PROBE = "paragon_8_sonda_de_escavacao";
    /**
     * The scan covers a 13 by 13 by 13 cube, and prospect drops the corners that lie outside this
     * radius.
     */
    public static final int PROBE_RADIUS = 6;
    private PracticalReadings() {}
    public static boolean information(String id) {
        var d = PowerDefinitions.get(id);
        return d != null && d.mechanic() == PowerDefinitions.Mechanic.SURVEY
                && !id.equals(PROBE) && !OccultPolicy.DIVINATION.contains(id)
                && !DoorPowers.describes(id) && !AnalystPowers.handles(id)
                && !FacelessPowers.handles(id) && !ScribePowers.handles(id)
                && SignatureDefinitions.get(id) == null
                && AuraDefinitions.get(id) == null;
    }
    public static String help(String id) {
        if (id.equals(PROBE)) return "lotm.usability.probe_help";
        if (!information(id)) return null;
        // The key is built from the operation name, for example read_weather.
        return "lotm.usability.read_" + PowerDefinitions.get(id).operation();
    }
    /**
     * Nether quartz and ancient debris are checked separately from the ORES tag.
     */
    public static boolean ore(BlockState state) {
        return state.is(BlockTags.ORES) || state.is(Blocks.NETHER_QUARTZ_ORE)
                || state.is(Blocks.ANCIENT_DEBRIS);
    }
    public static List<BlockPos> prospect(ServerPlayer p, BlockPos center) {
        var result = new ArrayList<BlockPos>();
        // Returns an empty list when the center is missing, not loaded or not usable by the
        // player.
        if (center == null || !p.level().hasChunkAt(center) || !WorldService.mayUse(p, center)) return List.of();
        for (var cursor : BlockPos.betweenClosed(center.offset(-PROBE_RADIUS, -PROBE_RADIUS, -PROBE_RADIUS),
                center.offset(PROBE_RADIUS, PROBE_RADIUS, PROBE_RADIUS))) {
            // A squared distance above 36 marks a cube corner; the scan also skips blocks outside
            // the height limits, unloaded blocks, blocks past the world border and blocks the
            // player may not use.
            if (cursor.distSqr(center) > PROBE_RADIUS * PROBE_RADIUS || !p.level().isInWorldBounds(cursor)
                    || !p.level().hasChunkAt(cursor) || !p.level().getWorldBorder().isWithinBounds(cursor)
                    || !WorldService.mayUse(p, cursor)) continue;
            if (ore(p.level().getBlockState(cursor))) result.add(cursor.immutable());
        }
        // Nearest first, with ties broken by Y, then X, then Z, so equal distances always come out
        // in the same order.
        result.sort(Comparator.comparingDouble(center::distSqr).thenComparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ));
        // Only the three nearest ores are reported.
        return result.stream().limit(3).toList();
    }
    public static boolean survey(ServerPlayer p, PowerDefinitions.Definition d, BlockPos block, ItemStack held) {
        if (d.id().equals(PROBE)) {
            var found = prospect(p, block);
            if (found.isEmpty()) message(p, d.id(), "lotm.usability.probe_changed");
            for (var at : found) {
                var state = p.level().getBlockState(at);
                message(p, d.id(), "lotm.usability.probe_found", state.getBlock().getName(),
                        at.getX(), at.getY(), at.getZ());
            }
            // The probe counts as handled even when it finds nothing.
            return true;
        }
        if (!information(d.id())) return false;
        if (d.operation().equals("equipment")) {
            // Remaining durability never goes below zero, and an item without durability shows 0
            // of 0.
            message(p, d.id(), "lotm.usability.item", held.getHoverName(), held.getCount(),
                    Math.max(0, held.getMaxDamage() - held.getDamageValue()), held.getMaxDamage());
            var artifact = ArtifactData.read(held);
            if (artifact != null) {
                var seq = Catalog.INSTANCE.sequence(artifact.sequence());
                var skill = ArtifactSkills.get(artifact.skill());
                message(p, d.id(), "lotm.usability.artifact", L10n.component(Catalog.INSTANCE.pathway(seq.pathwayId()).name()),
                        seq.level(), L10n.component(skill.name()));
            }
            var registry = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
            var ingredient = IngredientDetails.find(registry);
            if (ingredient != null) {
                var known = new ArrayList<Component>();
                // Lists sequences whose recipe book the player knows and whose recipe inputs
                // include this item.
                for (var recipe : Catalog.INSTANCE.recipes())
                    if (PlayerService.state(p).knownBooks().contains(recipe.bookItemId())
                            && recipe.inputItemIds().contains(registry.startsWith("lotm:")
                            ? registry.substring(5) : registry))
                        known.add(L10n.component(Catalog.INSTANCE.sequence(recipe.sequenceId()).name()));
                var list = Component.empty();
                for (int i = 0; i < known.size(); i++) {
                    if (i > 0) list.append(", ");
                    list.append(known.get(i));
                }
                message(p, d.id(), "lotm.usability.formulas",
                        known.isEmpty() ? Component.translatable("lotm.usability.none_known") : list);
            }
            return true;
        }
        if (d.operation().equals("weather")) {
            // Tick 13000 of the day marks the switch to night and 24000 the next morning; at tick
            // 6000 the change is 7000 ticks, shown as 350 seconds.
            long day = Math.floorMod(p.level().getOverworldClockTime(), 24000L);
            long change = day < 13000 ? 13000 - day : 24000 - day;
            var weather = p.level().getWeatherData();
            // Uses the clear-weather timer while it is running and the rain timer otherwise.
            int timer = weather.getClearWeatherTime() > 0 ? weather.getClearWeatherTime() : weather.getRainTime();
            // Shows the day number within an 8-day cycle as 1 to 8.
            message(p, d.id(), "lotm.usability.sky", day, change / 20,
                    Math.floorMod(p.level().getOverworldClockTime() / 24000L, 8) + 1, Math.max(0, timer / 20));
            return true;
        }
        return false;
    }

    private static void message(ServerPlayer p, String id, String key, Object... args) {
        p.sendSystemMessage(Component.translatable(key, args));
        // Each chat line also triggers the reading feedback with this id's help key, which for the
        // probe is probe_help.
        SkillFeedback.reading(p, id, help(id));
    }
}
