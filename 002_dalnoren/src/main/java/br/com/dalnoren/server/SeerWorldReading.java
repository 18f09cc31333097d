/*
 * Builds a Seer's divination readings of the world around a player and records them as evidence.
 * An ability runs capture, then validate, then read, then publish. capture records the creature or
 * block being aimed at, or a search filter. read picks a reading by ability id. publish saves it
 * to the player's occult state and then sends the summary and a particle trail. The prospecting
 * scan and harvestable apply the same readiness rule: sources must be mature and not reserved. No
 * per-player state is kept here; the only static data are the ANY filter and the mineral sample
 * table.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.occult.DivinationEvidence;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.CastAim;
import br.com.dalnoren.world.ResourceBlock;
import br.com.dalnoren.world.ResourceEntity;
import br.com.dalnoren.world.WorldContent;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.expansion.ExpansionSourceBlock;
import br.com.dalnoren.world.expansion.ExpansionSourceEntity;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; the private constructor blocks instantiation.
 */
public final class SeerWorldReading {
    /**
     * Block registry keys written as "namespace:path", plus a label shown in messages. An empty
     * key set means any prospectable block matches.
     */
    public record Filter(Set<String> blocks, String label) {
        /**
         * Set.copyOf stores an unmodifiable copy and throws on null elements.
         */
        public Filter { blocks = Set.copyOf(blocks); }
        public boolean any() { return blocks.isEmpty(); }
    }
    /**
     * For the ritual, this holds either a creature UUID or a block position with its registry key.
     * Storing the key lets validate notice a block that was replaced. Other abilities only carry a
     * filter.
     */
    public record Focus(UUID entity, BlockPos block, String blockType, Filter filter) {}
    /** Resultado de uma leitura, com título, resumo e local apontado. */
    public record Reading(String title, String summary, String kind, BlockPos location, int range) {}

    private static final Filter ANY = new Filter(Set.of(), "minérios e fontes LotM");
    /**
     * Maps a vanilla item path to the ore block paths it points to. filter uses it only for the
     * "minecraft" namespace and adds that prefix itself. Some items share ores; gold_ingot also
     * covers nether gold ore, but raw_gold does not.
     */
    private static final Map<String, Set<String>> MINERAL_SAMPLES = Map.ofEntries(
            Map.entry("diamond", Set.of("diamond_ore","deepslate_diamond_ore")),
            Map.entry("emerald", Set.of("emerald_ore","deepslate_emerald_ore")),
            Map.entry("coal", Set.of("coal_ore","deepslate_coal_ore")),
            Map.entry("iron_ingot", Set.of("iron_ore","deepslate_iron_ore")),
            Map.entry("raw_iron", Set.of("iron_ore","deepslate_iron_ore")),
            Map.entry("copper_ingot", Set.of("copper_ore","deepslate_copper_ore")),
            Map.entry("raw_copper", Set.of("copper_ore","deepslate_copper_ore")),
            Map.entry("gold_ingot", Set.of("gold_ore","deepslate_gold_ore","nether_gold_ore")),
            Map.entry("raw_gold", Set.of("gold_ore","deepslate_gold_ore")),
            Map.entry("lapis_lazuli", Set.of("lapis_ore","deepslate_lapis_ore")),
            Map.entry("redstone", Set.of("redstone_ore","deepslate_redstone_ore")),
            Map.entry("quartz", Set.of("nether_quartz_ore")),
            Map.entry("netherite_scrap", Set.of("ancient_debris")),
            Map.entry("amethyst_shard", Set.of("amethyst_cluster","budding_amethyst")));
    private SeerWorldReading() {}

    /** Nada a limpar: nenhum estado por jogador é retido aqui. */
    public static void clear(UUID id) {}

    /**
     * Only the ritual aims, at 16 blocks, and a creature wins over a block. A target the player
     * may not use at that spot is ignored. Every ritual focus carries ANY, so a sample held in
     * hand never affects it. Other ids take their filter from the main hand.
     */
    public static Focus capture(ServerPlayer p, String id) {
        if (!id.equals("fool_9_adivinhacao_ritual")) return new Focus(null, null, "", filter(p));
        LivingEntity target = FoolAbilities.lookedAt(p, 16);
        if (target != null && WorldService.mayUse(p, target.blockPosition())) return new Focus(target.getUUID(), null, "", ANY);
        BlockHitResult hit = lookedBlock(p);
        // immutable() keeps a fixed copy of the position. A miss yields an empty focus, which read
        // turns into a reading of the place.
        return hit.getType() == HitResult.Type.BLOCK && WorldService.mayUse(p, hit.getBlockPos())
                ? new Focus(null, hit.getBlockPos().immutable(), BuiltInRegistries.BLOCK.getKey(p.level().getBlockState(hit.getBlockPos()).getBlock()).toString(), ANY) : new Focus(null,null,"",ANY);
    }

    /** Valida o local e o foco; devolve a mensagem de erro ou null. */
    public static String validate(ServerPlayer p, String id, Focus focus) {
        // Protection is first checked at the player's own position, so nothing is read from a
        // protected spot.
        if (!WorldService.mayUse(p, p.blockPosition())) return "A proteção local impede esta leitura.";
        if (id.equals("fool_9_adivinhacao_onirica") && !nearBed(p))
            return "Prepare o sonho a até 4 blocos de uma cama segura, onde dormir seja permitido. Camas explosivas ou que nunca permitem sono não servem.";
        // Checks the ritual aim again at cast time. The creature must still resolve in this level,
        // be living and be visible within 16 blocks. The block must still be visible and still
        // have the registry key captured earlier. A null focus skips these checks.
        if (id.equals("fool_9_adivinhacao_ritual") && focus != null) {
            if (focus.entity() != null) {
                Entity target = p.level().getEntity(focus.entity());
                if (!(target instanceof LivingEntity living) || !CastAim.visible(p, living, 16)) return "lotm.aim.lost";
            } else if (focus.block() != null) {
                if (!CastAim.visible(p, focus.block(), 16) || !focus.blockType().equals(BuiltInRegistries.BLOCK.getKey(p.level().getBlockState(focus.block()).getBlock()).toString()))
                    return "lotm.aim.lost";
            }
        }
        return null;
    }

    /**
     * Captures and reads in one step and returns only the summary text. Nothing is published, and
     * a failed validation gives null.
     */
    public static String read(ServerPlayer p, String id) {
        Reading reading = read(p, id, capture(p, id));
        return reading == null ? null : reading.summary();
    }
    /**
     * Dispatches on the ability id. Any id not matched below gets a creature, block or place
     * reading based on the focus.
     */
    public static Reading read(ServerPlayer p, String id, Focus focus) {
        // A validation failure yields null here, and the message is dropped; callers who need it
        // call validate themselves.
        if (validate(p,id,focus) != null) return null;
        // The pendulum uses the captured filter, or the held sample when there is no focus. It
        // searches a radius of 12 and 6 blocks up and down.
        if (id.equals("fool_9_r2_pendulo_de_prospeccao")) return prospect(p, focus == null ? filter(p) : focus.filter(), 12, 6);
        if (id.equals("fool_9_adivinhacao_onirica"))
            return new Reading("Visão do sonho",
                    "Sono observado: " + threats(p, 24) + ". Bioma " + biome(p) + "; " + (p.level().isRaining() ? "chuva presente" : "sem chuva global")
                        + ". O sonho examina o presente, não prevê um ataque. Use o Pêndulo ao acordar para procurar recursos.",
                "dream", p.blockPosition(), 24);
        // The darkness advice appears only when the maximum raw brightness at the player's block
        // is exactly 0.
        if (id.equals("fool_9_r2_conferencia_de_pressagios"))
            return new Reading("Conferência de presságios",
                    threats(p,24) + "; luz local " + p.level().getMaxLocalRawBrightness(p.blockPosition()) + "/15; "
                        + (p.level().canSeeSky(p.blockPosition()) ? "céu aberto" : "cobertura acima")
                        + ". " + (p.level().getMaxLocalRawBrightness(p.blockPosition()) == 0
                        ? "Este ponto está escuro: ilumine a área antes de descansar." : "A leitura descreve este instante e não garante segurança futura."),
                "omens", p.blockPosition(), 24);
        // The entity may have unloaded since capture; then target is null and the code falls
        // through to the block or place reading.
        Entity target = focus != null && focus.entity() != null ? p.level().getEntity(focus.entity()) : null;
        // Health is shown in hearts, so a creature with 14 of 20 health reads "7.0/10.0".
        if (target instanceof LivingEntity living)
            return new Reading("Aura de " + living.getName().getString(),
                    living.getName().getString() + ": " + hearts(living.getHealth()) + "/" + hearts(living.getMaxHealth())
                        + " corações; " + location(p, living.blockPosition()) + "; " + (living.isInvertedHealAndHarm() ? "morto-vivo" : "ser vivo")
                        + ". Não revela inventário nem intenção de jogadores.",
                "creature", living.blockPosition(), 16);
        if (focus != null && focus.block() != null) {
            BlockPos pos = focus.block();
            BlockState state = p.level().getBlockState(pos);
            String detail;
            if (state.getBlock() instanceof ExpansionSourceBlock) {
                boolean mature = state.getValue(ExpansionSourceBlock.GROWTH) == 3;
                detail = "lotm.ritual.choices.collect_node";
                if (p.level().getBlockEntity(pos) instanceof ExpansionSourceEntity node && node.reserved())
                    detail += "Fonte reservada: somente o reservante pode colher uma porção. ";
            } else if (state.getBlock() instanceof ResourceBlock) {
                detail = "lotm.ritual.choices.collect_node";
                if (p.level().getBlockEntity(pos) instanceof ResourceEntity node && node.expedition())
                    detail += "Fonte de expedição: respeite a reserva do proprietário. ";
            } else
                detail = (state.requiresCorrectToolForDrops() ? "Exige ferramenta correta para o drop. " : "Não exige nível de ferramenta para o drop. ")
                    + (state.getFluidState().isEmpty() ? "Sem fluido. " : "Contém fluido. ");
            return new Reading("Leitura de " + state.getBlock().getName().getString(),
                    state.getBlock().getName().getString() + ": " + location(p,pos) + ". " + detail, "block", pos, 16);
        }
        // Used when there is no creature or block focus, for example after the ritual aim missed.
        return new Reading("Adivinhação do lugar", "Bioma " + biome(p) + "; " + threats(p,16) + ". Mire numa criatura ou bloco para uma leitura específica.", "place", p.blockPosition(), 16);
    }

    /** Persiste a leitura e só então envia o retorno ao cliente. */
    public static void publish(ServerPlayer p, String id, Reading reading) {
        // A null reading, such as one from a failed validation, records nothing and sends nothing.
        if (reading == null) return;
        OccultState state = OccultService.state(p);
        BlockPos location = reading.location();
        // The evidence uses state.nextReading as its number, prefixes the id with "lotm:" and
        // marks the result "observed". When there is no location, as with a failed prospect, the
        // has-location flag is false and the coordinates are 0.
        DivinationEvidence.remember(state, new DivinationEvidence.Reading(state.nextReading, OccultService.now(p), "lotm:" + id,
                reading.kind(), "", "observed", p.level().dimension().identifier().toString(), location != null,
                location == null ? 0 : location.getX(), location == null ? 0 : location.getY(), location == null ? 0 : location.getZ(),
                reading.range(), 0, "", reading.title(), reading.summary()));
        OccultService.save(p, state);
        // O canal dedicado leva apenas o resumo da leitura.
        SkillFeedback.reading(p, id, reading.summary());
        // No trail is drawn for a target at the player's own block or one block straight along an
        // axis. distSqr must exceed 1, so a diagonal neighbour at distance √2 still gets one.
        if (reading.location() != null && reading.location().distSqr(p.blockPosition()) > 1.0) {
            // The trail starts 0.35 below eye level.
            Vec3 start = p.getEyePosition().add(0, -0.35, 0);
            Vec3 toward = Vec3.atCenterOf(reading.location()).subtract(start);
            // Normalizing a near-zero vector would give no usable direction, so very short offsets
            // draw nothing.
            if (toward.lengthSqr() > 0.01)
                for (int i = 1; i <= 10; i++) {
                    Vec3 at = start.add(toward.normalize().scale(i * 0.15));
                    // This overload addresses the particles to p alone.
                    p.level().sendParticles(p, ParticleTypes.ENCHANT, false, false, at.x, at.y, at.z, 1, 0, 0, 0, 0);
                }
        }
    }

    /** Envia somente a última evidência ritual para o HUD de Adivinhação. */
    public static void appendSnapshot(ServerPlayer p, JsonObject out) {
        // Only the newest entry of the evidence list is sent; with no readings the output object
        // is left unchanged.
        OccultState state = OccultService.state(p);
        if (state.readings.isEmpty()) return;
        DivinationEvidence.Reading reading = state.readings.getLast();
        JsonObject row = Divination.row(reading, OccultService.now(p));
        // Entries written by publish are always "observed" and keep their own summary. Entries
        // with any other result get a summary built from their resolved target and the scope key.
        if (!reading.result().equals("observed"))
            row.addProperty("summary", Divination.target(state, reading.kind(), reading.target()).getString()
                    + " · lotm.divination.scope");
        out.add("divination", row);
    }


    /** Indica se o bloco pode ser colhido: fontes precisam estar maduras e livres de reserva. */
    public static boolean harvestable(ServerPlayer p, BlockPos at) {
        // Any block that is neither kind of source counts as harvestable.
        BlockState state = p.level().getBlockState(at);
        BlockEntity node = p.level().getBlockEntity(at);
        if (state.getBlock() instanceof ResourceBlock)
            return state.getValue(ResourceBlock.MATURE) && (!(node instanceof ResourceEntity resource) || !resource.expedition());
        if (state.getBlock() instanceof ExpansionSourceBlock)
            return state.getValue(ExpansionSourceBlock.GROWTH) == 3
                    && (!(node instanceof ExpansionSourceEntity expansion) || !expansion.reserved());
        return true;
    }

    /** Resolve a amostra da mão em filtro de busca. */
    public static Filter sample(ServerPlayer p) { return filter(p); }

    /**
     * Rules are tried in order: a source or prospectable block item, then a vanilla mineral
     * sample, then a lotm ingredient, then an expansion node source. Anything else, including an
     * empty hand, means ANY. The item's hover name becomes the filter label.
     */
    private static Filter filter(ServerPlayer p) {
        ItemStack stack = p.getMainHandItem(); if (stack.isEmpty()) return ANY;
        Identifier item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Um bloco de fonte ou minério na mão filtra pelo próprio bloco.
        if (stack.getItem() instanceof BlockItem block && (block.getBlock() instanceof ResourceBlock
                || block.getBlock() instanceof ExpansionSourceBlock || prospectable(BuiltInRegistries.BLOCK.getKey(block.getBlock()).toString())))
            return new Filter(Set.of(BuiltInRegistries.BLOCK.getKey(block.getBlock()).toString()), stack.getHoverName().getString());
        // Amostras minerais do vanilla apontam para os minérios correspondentes.
        if (item.getNamespace().equals("minecraft") && MINERAL_SAMPLES.containsKey(item.getPath()))
            return new Filter(MINERAL_SAMPLES.get(item.getPath()).stream().map(id -> "minecraft:" + id).collect(Collectors.toSet()), stack.getHoverName().getString());
        if (item.getNamespace().equals("lotm")) {
            // A lotm ingredient of a world-content source filters by that source's block id.
            WorldContent.Source ingredient = WorldContent.Source.forIngredient(item.getPath());
            if (ingredient != null) return new Filter(Set.of("lotm:" + ingredient.blockId), stack.getHoverName().getString());
            // Expansion catalogue entries count only if they are nodes with a non-blank block id.
            ExpansionWorldCatalog.Source source = ExpansionWorldCatalog.INSTANCE.source(item.getPath());
            if (source != null && source.node() && !source.blockId().isBlank())
                return new Filter(Set.of("lotm:" + source.blockId()), stack.getHoverName().getString());
        }
        return ANY;
    }

    /**
     * Scans a (2·radius+1)×(2·vertical+1)×(2·radius+1) box; with 12 and 6 that is 25×13×25 = 4225
     * positions. Positions farther than radius (squared distance above 144) are skipped. So are
     * unloaded chunks and spots the player may not use. The nearest ready match wins.
     */
    private static Reading prospect(ServerPlayer p, Filter filter, int radius, int vertical) {
        BlockPos found = null; double best = Double.MAX_VALUE;
        for (BlockPos cursor : BlockPos.betweenClosed(p.blockPosition().offset(-radius,-vertical,-radius), p.blockPosition().offset(radius,vertical,radius))) {
            double distance = cursor.distSqr(p.blockPosition());
            // distance >= best discards ties, so the first position in iteration order keeps the
            // spot. It also skips farther cells before any block lookup.
            if (distance > radius * radius || distance >= best || !p.level().hasChunkAt(cursor) || !WorldService.mayUse(p, cursor)) continue;
            BlockState state = p.level().getBlockState(cursor); String key = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            boolean kind = filter.any()
                    ? state.getBlock() instanceof ResourceBlock || state.getBlock() instanceof ExpansionSourceBlock || prospectable(key)
                    : filter.blocks().contains(key);
            // Sources must be ready: resource blocks mature, and expansion sources at growth 3.
            // Ores and other blocks are ready as they are.
            if (!kind || state.getBlock() instanceof ResourceBlock && !state.getValue(ResourceBlock.MATURE)
                    || state.getBlock() instanceof ExpansionSourceBlock && state.getValue(ExpansionSourceBlock.GROWTH) < 3) continue;
            BlockEntity node = p.level().getBlockEntity(cursor);
            if (node instanceof ResourceEntity resource && resource.expedition() || node instanceof ExpansionSourceEntity expansion && expansion.reserved()) continue;
            // betweenClosed reuses one mutable cursor, so the winner has to be copied.
            found = cursor.immutable(); best = distance;
        }
        String scope = "Raio " + radius + ", Y ±" + vertical + "; apenas chunks carregados e locais autorizados.";
        // The null location means publish records no coordinates and draws no trail.
        if (found == null) return new Reading("Pêndulo: sem ressonância", "Não encontrei " + filter.label() + " prontos nessa área. " + scope + " Desloque-se e tente novamente; uma amostra mineral na mão filtra a busca sem ser consumida.", "prospecting", null, radius);
        return new Reading("Pêndulo: ressonância localizada", p.level().getBlockState(found).getBlock().getName().getString() + ": " + location(p, found) + ". " + scope + " A leitura não minera; use a ferramenta correta." + (filter.any() ? " Segure uma amostra mineral para filtrar." : " Filtro: " + filter.label() + "; amostra preservada."), "prospecting", found, radius);
    }

    /**
     * Matches by substring or prefix of the registry key, so "minecraft:deepslate_iron_ore" counts
     * through "_ore".
     */
    private static boolean prospectable(String key) {
        return key.contains("_ore") || key.equals("minecraft:ancient_debris")
            || key.startsWith("lotm:source_") || key.startsWith("lotm:resource_") || key.startsWith("lotm:expansion_source_");
    }

    /**
     * Checks a 9×5×9 box but keeps only cells within squared distance 16, that is 4 blocks. They
     * must be loaded and usable by the player. A bed qualifies only if using it does not destroy
     * it and its sleep rule is not NEVER.
     */
    private static boolean nearBed(ServerPlayer p) {
        for (BlockPos pos : BlockPos.betweenClosed(p.blockPosition().offset(-4,-2,-4), p.blockPosition().offset(4,2,4))) {
            if (pos.distSqr(p.blockPosition()) > 16 || !p.level().hasChunkAt(pos) || !WorldService.mayUse(p,pos)) continue;
            BlockState state = p.level().getBlockState(pos);
            if (state.is(BlockTags.BEDS) && state.getBlock() instanceof AbstractBedBlock bed) {
                var rule = bed.getBedRule(p.level(), pos);
                if (!rule.destroyOnUse() && rule.canSleep() != BedRule.Rule.NEVER) return true;
            }
        }
        return false;
    }

    /**
     * Casts a 16-block ray from the eyes along the look direction. It hits outline shapes and
     * fluids of any kind, so water can stop the ray.
     */
    private static BlockHitResult lookedBlock(ServerPlayer p) {
        return p.level().clip(new ClipContext(p.getEyePosition(), p.getEyePosition().add(p.getLookAngle().scale(16)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, p));
    }

    /**
     * Gives the biome's registry id, or "desconhecido" when the biome holder has no key.
     */
    private static String biome(ServerPlayer p) {
        return p.level().getBiome(p.blockPosition()).unwrapKey().map(k -> k.identifier().toString()).orElse("desconhecido");
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark, so 7 health becomes "3.5".
     */
    private static String hearts(float hp) { return String.format(Locale.ROOT, "%.1f", hp / 2f); }
    /**
     * Accepts both namespaced and bare ids for a few tools. Any other id only has its underscores
     * replaced with spaces, so "minecraft:stone_pickaxe" becomes "minecraft:stone pickaxe".
     */
    private static String tool(String id) {
        return switch (id) { case "minecraft:iron_pickaxe","iron_pickaxe" -> "picareta de ferro ou superior";
            case "minecraft:shears","shears" -> "tesoura"; case "brush" -> "pincel";
            case "bottle" -> "frasco de vidro"; default -> id.replace('_', ' '); };
    }

    /**
     * The bounding-box query is narrowed to a sphere of the given range. Only hostile creatures
     * count, and each must be alive, visible to the player, in line of sight and at a usable spot.
     */
    private static String threats(ServerPlayer p, int range) {
        List<LivingEntity> nearby = p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(range),
                e -> e instanceof Enemy && e.isAlive() && !e.isInvisibleTo(p) && p.distanceToSqr(e) <= range * range && p.hasLineOfSight(e) && WorldService.mayUse(p, e.blockPosition()));
        // Sorting nearest first makes getFirst the closest threat.
        nearby.sort(Comparator.comparingDouble(p::distanceToSqr));
        return nearby.isEmpty() ? "Nenhum hostil visível a até " + range + " blocos"
                : nearby.size() + " hostis visíveis; mais próximo " + nearby.getFirst().getName().getString() + ", " + location(p, nearby.getFirst().blockPosition());
    }

    /**
     * The straight-line distance is rounded, so a squared distance of 50 (about 7.07) reads "7
     * blocos". The direction and absolute coordinates follow.
     */
    private static String location(ServerPlayer p, BlockPos to) {
        return Math.round(Math.sqrt(to.distSqr(p.blockPosition()))) + " blocos, " + direction(p.blockPosition(), to)
                + "; X " + to.getX() + ", Y " + to.getY() + ", Z " + to.getZ();
    }

    /**
     * Negative Z is north and positive X is east; "O" marks west. From (0,64,0) to (3,60,-2) this
     * gives "N+E / abaixo", and from a position to itself "aqui / mesmo nível".
     */
    static String direction(BlockPos from, BlockPos to) {
        String ns = to.getZ() < from.getZ() ? "N" : to.getZ() > from.getZ() ? "S" : "";
        String ew = to.getX() < from.getX() ? "O" : to.getX() > from.getX() ? "E" : "";
        String horizontal = ns.isEmpty() ? ew.isEmpty() ? "aqui" : ew : ew.isEmpty() ? ns : ns + "+" + ew;
        return horizontal + (to.getY() < from.getY() ? " / abaixo" : to.getY() > from.getY() ? " / acima" : " / mesmo nível");
    }
}
