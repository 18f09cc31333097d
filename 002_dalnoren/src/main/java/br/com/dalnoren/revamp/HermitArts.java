/*
 * Keeps per-player arcane state for a fixed set of ability ids: studying formulas at an enchanting
 * table, casting them after a windup, and keeping up to two seals, one guard and one short-lived
 * zone. Control enters through cast and secondary on ability input, through the event handlers
 * that register subscribes, and through tick, which the caller runs for each player; tick resolves
 * studies and windups, then refreshes sight, seals, guard and zone. State sits in weak maps keyed
 * by player or entity, is rebuilt whenever its captured context stops being valid, and seals
 * round-trip through the player's persistent data as JSON. Damage events let a friendly holder's
 * ward seal or guard reduce incoming damage, and snares slow a target until it jumps, takes
 * damage, moves, lifts off or times out.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.item.FormulaBookItem;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.ResourceBlock;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.expansion.ExpansionSourceBlock;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Arcane study, seals, reagent-backed formulas and short-lived zones. */
public final class HermitArts {
    /**
     * A learnable formula with the item it consumes and its rank; studyUse refuses a source book
     * whose sequence level exceeds the rank, and snapshot marks the formula executable when the
     * player's current level is at most the rank.
     */
    public record Formula(String id, Item reagent, int rank)
    {
    }

    /**
     * Insertion-ordered, so studyUse's stream over values returns the first registered formula
     * whose reagent is in the offhand.
     */
    private static final Map<String, Formula> FORMS = new LinkedHashMap<>();
    /**
     * Used as the attribute modifier id, so endSnare can remove exactly the modifier complete
     * adds, and a fresh snare replaces rather than stacks on an old one.
     */
    private static final Identifier SNARE = Identifier.fromNamespaceAndPath("lotm", "runic_snare");
    /**
     * Snared entity to its snare; tick, erase and clear iterate over copies because endSnare
     * removes entries.
     */
    private static final Map<LivingEntity, Snare> SNARES = new WeakHashMap<>();
    /**
     * Weak keys let entries go once a player object is no longer referenced elsewhere; clear still
     * removes them explicitly.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * One pending fall reduction per player, consumed by the next fall event.
     */
    private static final Map<ServerPlayer, Cushion> CUSHIONS = new WeakHashMap<>();
    /**
     * Indexed by sealMode, which secondary cycles modulo 3, so these arrays must keep exactly
     * three entries; loadSeals also accepts only these formulas.
     */
    private static final String[] SEAL_FORMS = {"alarm", "boundary", "ward"};
    /**
     * Indexed by spellMode, cycled modulo 3 by secondary and read by describe.
     */
    private static final String[] SPELL_FORMS = {"ash", "flame", "snare"};

    /**
     * Fills FORMS once at class load; the ids must match the names cast and complete resolve
     * through SEAL_FORMS, SPELL_FORMS and the "wind" literal, because they read
     * FORMS.get(formula).reagent, while the guard path uses paper instead.
     */
    static
    {
        form("alarm", Items.REDSTONE, 9);
        form("boundary", Items.DYE.white(), 9);
        form("ward", Items.AMETHYST_SHARD, 9);
        form("ash", Items.CHARCOAL, 7);
        form("flame", Items.BLAZE_POWDER, 7);
        form("snare", Items.STRING, 7);
        form("wind", Items.FEATHER, 7);
        form("inkling", Items.GLOW_INK_SAC, 7);
        form("frost", Items.SNOWBALL, 6);
        form("aid", Items.HONEYCOMB, 6);
        form("torpor", Items.POPPY, 6);
    }

    /**
     * A repeated id replaces the earlier entry but keeps its original position in the map.
     */
    private static void form(String id, Item item, int rank)
    {
        FORMS.put(id, new Formula(id, item, rank));
    }

    /**
     * Returns the key view of FORMS, which iterates in registration order.
     */
    public static java.util.Set<String> formulas()
    {
        return FORMS.keySet();
    }

    /**
     * A study in progress: until is the tick at which tick resolves it, and table, book and
     * reagent are rechecked every tick before then; dangerous makes success add spiritual strain.
     */
    private record Study(String formula, String source, Item book, Item reagent, BlockPos table, long until,
                         boolean dangerous)
    {
    }

    /**
     * A windup in progress. mode is meaningful only for the guard, where it snapshots wardMode;
     * aim is the look direction at cast time; target is set only for wind and snare.
     */
    private record Prep(String id, String formula, int mode, long until, Vec3 aim, BlockPos floor, UUID target)
    {
    }

    /**
     * Coordinates are stored as plain ints so Gson writes them directly; block holds the registry
     * key of the block under the seal at placement, and tickSeals drops the seal once that block
     * changes. Value equality makes a seal usable as a key in State.inside.
     */
    private record Seal(String dimension, int x, int y, int z, String formula, long until, String block)
    {
        BlockPos pos()
        {
            return new BlockPos(x, y, z);
        }
    }

    /**
     * facing is a horizontal unit vector; incoming requires attackers in front of it.
     */
    private record Guard(BlockPos floor, Vec3 facing, int mode, long until)
    {
    }

    /**
     * touched holds UUIDs already affected, so ash and flame hit each entity once per zone, capped
     * at 8; for a snare it holds the snared target that zone watches.
     */
    private static final class Zone
    {
        final BlockPos floor;
        final String formula;
        final long until;
        final Vec3 direction;
        final Set<UUID> touched = new HashSet<>();

        Zone(BlockPos floor, String formula, long until, Vec3 direction)
        {
            this.floor = floor;
            this.formula = formula;
            this.until = until;
            this.direction = direction;
        }
    }

    /**
     * All per-player data; focus counts ticks spent looking at the same key and caps at 200, while
     * readAt, warningAt and nextStrain are game-tick deadlines used by eyes.
     */
    private static final class State
    {
        final RevampRuntime.Context context;
        Study study;
        Prep prep;
        boolean sight;
        String focused = "";
        int focus;
        long readAt;
        long warningAt;
        long nextStrain;
        JsonObject reading;
        int sealMode;
        int spellMode;
        int wardMode;
        Guard guard;
        Zone zone;
        /**
         * At most two seals, enforced by cast, complete and loadSeals.
         */
        final List<Seal> seals = new ArrayList<>();
        /**
         * Occupants seen around each seal at its last check; tickSeals raises an alarm when a
         * later check finds someone new.
         */
        final Map<Seal, Set<UUID>> inside = new HashMap<>();

        /**
         * Baselines occupants only for seals in the current dimension on a loaded chunk with a
         * valid floor, so people already standing there at rebuild are not taken as newcomers;
         * other seals get no entry, and tickSeals stores a baseline for them on its first pass
         * without alarming.
         */
        State(ServerPlayer p)
        {
            context = RevampRuntime.Context.capture(p);
            loadSeals(p, this);
            for (Seal seal : seals)
                if (seal.dimension.equals(ArcaneFieldNotes.dimension(p)) && p.level().hasChunkAt(seal.pos())
                        && ArcaneGeometry.floor(p, seal.pos()))
                    inside.put(seal, occupants(p, seal));
        }
    }

    /**
     * A single fall reduction, valid before until and within 10 blocks of origin.
     */
    private record Cushion(RevampRuntime.Context context, long until, Vec3 origin, double distance)
    {
    }

    /**
     * owner is compared by identity in tick, so only that player's tick expires the snare.
     */
    private record Snare(ServerPlayer owner, RevampRuntime.Context context, Vec3 origin, BlockPos floor, long until)
    {
    }

    /**
     * Every id cast accepts; any other id makes cast return false.
     */
    public static Set<String> ids()
    {
        return Set.of("revamp_hermit_visao", "revamp_hermit_ritual", "revamp_hermit_catalogo", "revamp_hermit_feiticos",
                "revamp_hermit_protecao", "revamp_hermit_vento");
    }

    public static void register()
    {
        NeoForge.EVENT_BUS.register(HermitArts.class);
    }

    /**
     * Creates state lazily. An invalid context first goes through clear, which interrupts work and
     * ends this player's snares, and the new State reloads seals from persistent data, which
     * saveSeals keeps current after every change.
     */
    private static State state(ServerPlayer p)
    {
        State s = STATES.get(p);
        if (s != null && !s.context.valid(p))
        {
            clear(p);
            s = null;
        }
        if (s == null)
        {
            s = new State(p);
            STATES.put(p, s);
        }
        return s;
    }

    public static boolean busy(ServerPlayer p)
    {
        State s = STATES.get(p);
        // busy covers study and windup. sustained adds guard, zone and seals; the sight is a passive.
        return s != null && (s.study != null || s.prep != null);
    }

    /**
     * Also true while any seal is held, including seals in another dimension.
     */
    public static boolean sustained(ServerPlayer p)
    {
        State s = STATES.get(p);
        return busy(p) || s != null && (s.guard != null || s.zone != null || !s.seals.isEmpty());
    }

    /**
     * Returns false only for ids outside ids(); every refusal still returns true after telling the
     * player why. The two toggles come before canCast so an active sight or guard can be turned
     * off even when casting is unavailable. Resources and floor are only checked here; complete
     * rechecks them and consumes them.
     */
    public static boolean cast(ServerPlayer p, String id)
    {
        if (!ids().contains(id))
            return false;
        // The catalog ability is used through studyUse on a table, so casting it does nothing.
        if (id.equals("revamp_hermit_catalogo"))
            return true;
        State s = state(p);
        if (id.equals("revamp_hermit_visao") && s.sight)
        {
            s.sight = false;
            s.reading = null;
            OccultService.sync(p, false, "");
            return true;
        }
        if (id.equals("revamp_hermit_protecao") && s.guard != null)
        {
            s.guard = null;
            ArcaneGeometry.say(p, "ward_off");
            return true;
        }
        if (!ArcaneGeometry.canCast(p, id))
        {
            RevampSupport.tell(p, "unavailable");
            return true;
        }
        ArcaneFieldNotes notes = ArcaneFieldNotes.load(p);
        if (!notes.valid)
        {
            ArcaneGeometry.say(p, "notes_invalid");
            return true;
        }
        // Sight costs only the module's flat cost and starts its focus, read and strain timers
        // from zero.
        if (id.equals("revamp_hermit_visao"))
        {
            if (ArcaneGeometry.charge(p, id, RevampModules.get(id).cost()))
            {
                s.sight = true;
                s.focus = 0;
                s.focused = "";
                s.nextStrain = 0;
                s.readAt = 0;
                s.warningAt = 0;
                ArcaneGeometry.say(p, "eyes_on");
                OccultService.sync(p, false, "");
            }
            return true;
        }
        // Example: spellMode 1 selects "flame" for the spells ability; the guard always uses
        // "ward" and the remaining id, the wind, uses "wind".
        String formula = id.equals("revamp_hermit_ritual") ? SEAL_FORMS[s.sealMode]
                : id.equals("revamp_hermit_feiticos") ? SPELL_FORMS[s.spellMode] : id.equals("revamp_hermit_protecao")
                        ? "ward" : "wind";
        if (!notes.learned(formula))
        {
            ArcaneGeometry.say(p, "not_learned", Component.translatable("lotm.arcane.formula." + formula));
            return true;
        }
        // The guard spends paper rather than the ward formula's reagent; one ink sac is needed for
        // every formula.
        Item reagent = id.equals("revamp_hermit_protecao") ? Items.PAPER : FORMS.get(formula).reagent;
        if (ArcaneGeometry.count(p, Items.INK_SAC) < 1 || ArcaneGeometry.count(p, reagent) < 1)
        {
            ArcaneGeometry.say(p, "cast_reagent", new ItemStack(reagent).getHoverName());
            return true;
        }
        // The guard is anchored on the block under the caster, the seal ritual on a floor found
        // within 4, everything else within 10; the helper may return null, which is rejected
        // below.
        BlockPos at = id.equals("revamp_hermit_protecao") ? p.blockPosition().below()
                : ArcaneGeometry.floor(p, id.equals("revamp_hermit_ritual") ? 4 : 10);
        UUID target = null;
        // Launches a friendly player looked at within 6 blocks who is sneaking, otherwise the
        // caster; the path is checked now and again when the windup ends.
        if (id.equals("revamp_hermit_vento"))
        {
            LivingEntity seen = RevampSupport.looked(p, 6);
            ServerPlayer who = seen instanceof ServerPlayer q && RevampSupport.friendly(p, q) && q.isShiftKeyDown()
                    ? q : p;
            if (!windPath(p, who, p.getLookAngle()))
            {
                ArcaneGeometry.say(p, "wind_blocked");
                return true;
            }
            target = who.getUUID();
            at = who.blockPosition().below();
        }
        else if (id.equals("revamp_hermit_feiticos") && formula.equals("snare"))
        {
            // A snare needs a grounded enemy within 8 blocks, and its floor becomes the block
            // under that enemy.
            LivingEntity e = RevampSupport.looked(p, 8);
            if (e == null || !ArcaneGeometry.enemy(p, e, 8) || !ArcaneGeometry.ordinaryTarget(p, e) || !e.onGround())
            {
                ArcaneGeometry.say(p, "snare_target");
                return true;
            }
            target = e.getUUID();
            at = e.blockPosition().below();
        }
        // Flame needs a fuel block under its start; fuel lists the accepted blocks.
        if (id.equals("revamp_hermit_feiticos") && formula.equals("flame") && at != null && !fuel(p, at))
        {
            ArcaneGeometry.say(p, "flame_floor");
            return true;
        }
        if (at == null || !ArcaneGeometry.floor(p, at))
        {
            ArcaneGeometry.say(p, "safe_floor");
            return true;
        }
        // Two seals at most; complete repeats this check because a seal may be added during the
        // windup.
        if (id.equals("revamp_hermit_ritual") && s.seals.size() >= 2)
        {
            ArcaneGeometry.say(p, "seal_full");
            return true;
        }
        if (id.equals("revamp_hermit_feiticos") && s.zone != null)
        {
            ArcaneGeometry.say(p, "zone_busy");
            return true;
        }
        // Spells pick a percent by formula (flame 5, snare 4, ash 3); other abilities use their
        // module's percent, and referenceCost scales it by the module's sequence.
        double pct = id.equals("revamp_hermit_feiticos")
                ? formula.equals("flame") ? 5.0 : formula.equals("snare") ? 4.0 : 3.0 : RevampModules.get(id).percent();
        // Each spell formula has its own ready time in persistent data, written by complete, so
        // switching formulas can skip another formula's cooldown.
        if (id.equals("revamp_hermit_feiticos")
                && p.getPersistentData().getLongOr("lotm_formula_ready_" + formula, 0) > RevampSupport.now(p))
        {
            ArcaneGeometry.say(p, "formula_cooldown");
            return true;
        }
        // A windup starts only if the charge succeeds; the focus and feedback timers use the same
        // windup length as Prep.until.
        if (ArcaneGeometry.charge(p, id, RevampModules.referenceCost(RevampModules.get(id).sequence(), pct)))
        {
            s.prep = new Prep(id, formula, id.equals("revamp_hermit_protecao") ? s.wardMode : 0,
                    RevampSupport.now(p) + RevampModules.get(id).windup(), p.getLookAngle(), at, target);
            CastingFocus.begin(p, RevampModules.get(id).windup(), .45);
            SkillFeedback.begin(p, id, RevampModules.get(id).windup());
        }
        return true;
    }

    /**
     * Cycles the matching mode through 0, 1, 2 and back to 0 and names the new choice; other ids
     * change nothing but still resync the occult display.
     */
    public static void secondary(ServerPlayer p, String id)
    {
        State s = state(p);
        String key = null;
        if (id.equals("revamp_hermit_ritual"))
        {
            s.sealMode = (s.sealMode + 1) % 3;
            key = "formula." + SEAL_FORMS[s.sealMode];
        }
        else if (id.equals("revamp_hermit_feiticos"))
        {
            s.spellMode = (s.spellMode + 1) % 3;
            key = "formula." + SPELL_FORMS[s.spellMode];
        }
        else if (id.equals("revamp_hermit_protecao"))
        {
            s.wardMode = (s.wardMode + 1) % 3;
            key = "guard." + s.wardMode;
        }
        if (key != null)
            ArcaneGeometry.say(p, "selected", Component.translatable("lotm.arcane." + key));
        OccultService.sync(p, false, "");
    }

    /**
     * Studying needs a book whose sequence id starts with "hermit_", used on an enchanting table,
     * with some formula's reagent in the offhand.
     */
    @SubscribeEvent
    public static void studyUse(PlayerInteractEvent.RightClickBlock event)
    {
        Player player = event.getEntity();
        ItemStack book = player.getItemInHand(event.getHand());
        if (!(book.getItem() instanceof FormulaBookItem f) || !f.sequenceId().startsWith("hermit_")
                || !player.level().getBlockState(event.getPos()).is(Blocks.ENCHANTING_TABLE))
            return;
        Formula formula = FORMS.values().stream().filter(entry -> player.getOffhandItem().is(entry.reagent)).findFirst()
                .orElse(null);
        if (formula == null)
            return;
        // Once a formula matches, the click is always consumed, so the table's own interaction
        // does not run even when a later check refuses the study.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // 36 is the squared distance, 6 blocks, from the player to the table's centre.
        if (!(player instanceof ServerPlayer p) || !RevampModules.acquired(PlayerService.state(p), "revamp_hermit_catalogo")
                || !RevampSupport.usable(p)
                || PlayerService.channeling(p) || !WorldService.mayUse(p, event.getPos())
                || p.distanceToSqr(Vec3.atCenterOf(event.getPos())) > 36)
            return;
        ArcaneFieldNotes notes = ArcaneFieldNotes.load(p);
        if (!notes.valid)
        {
            ArcaneGeometry.say(p, "notes_invalid");
            return;
        }
        if (notes.learned(formula.id))
        {
            ArcaneGeometry.say(p, "already_learned");
            return;
        }
        Catalog.Sequence source = Catalog.INSTANCE.sequence(f.sequenceId());
        // Example: a source at level 8 cannot teach a rank-7 formula, while a level-7 source can
        // teach rank 7 or rank 9.
        if (source == null || source.level() > formula.rank)
        {
            ArcaneGeometry.say(p, "study_source", formula.rank);
            return;
        }
        // Example: a player at level 8 studying rank-7 "ash" is in danger, must sneak to confirm,
        // and gains 2 strain on success.
        boolean danger = formula.rank < PlayerService.state(p).currentSequence().level();
        if (danger && !p.isShiftKeyDown())
        {
            ArcaneGeometry.say(p, "study_warning");
            return;
        }
        // Materials are only checked here; tick consumes them when the 40-tick study finishes.
        if (ArcaneGeometry.count(p, Items.PAPER) < 1 || ArcaneGeometry.count(p, Items.INK_SAC) < 1
                || ArcaneGeometry.count(p, formula.reagent) < 1)
        {
            ArcaneGeometry.say(p, "study_materials");
            return;
        }
        State s = state(p);
        // A second study or a study during a windup is ignored without a message.
        if (s.prep != null || s.study != null)
            return;
        // immutable() copies the event position so the stored table cannot change under the study.
        s.study = new Study(formula.id, f.sequenceId(), book.getItem(), formula.reagent, event.getPos().immutable(),
                RevampSupport.now(p) + 40, danger);
        CastingFocus.begin(p, 40, .45);
        SkillFeedback.begin(p, "revamp_hermit_catalogo", 40);
        ArcaneGeometry.say(p, "studying", Component.translatable("lotm.arcane.formula." + formula.id));
    }

    /**
     * Meant to run every tick for each player; the order matters because study and windup
     * resolution can return early and skip sight, seals, guard and zone for that tick.
     */
    public static void tick(ServerPlayer p)
    {
        // Checks only snares this player owns; a snared entity moving more than 1 block from where
        // it was caught, or rising faster than 0.2 per tick, breaks free.
        for (Map.Entry<LivingEntity, Snare> entry : List.copyOf(SNARES.entrySet()))
        {
            LivingEntity e = entry.getKey();
            Snare snare = entry.getValue();
            if (snare.owner != p)
                continue;
            if (!snare.context.valid(p) || !e.isAlive() || e.level() != p.level()
                    || RevampSupport.now(p) >= snare.until
                    || !ArcaneGeometry.floor(p, snare.floor) || e.position().distanceToSqr(snare.origin) > 1.0
                    || e.getDeltaMovement().y > .2)
                endSnare(e);
        }
        // Losing the catalog ability drops all state, including seals in memory, though their
        // persistent copy stays.
        if (!RevampModules.acquired(PlayerService.state(p), "revamp_hermit_catalogo"))
        {
            if (STATES.containsKey(p))
                clear(p);
            return;
        }
        State s = state(p);
        if (!s.context.valid(p))
        {
            clear(p);
            return;
        }
        // The table, reach, permission, book in the main hand and reagent in the offhand must hold
        // every tick, or the study is interrupted.
        if (s.study != null)
        {
            Study lesson = s.study;
            if (!p.level().hasChunkAt(lesson.table) || !p.level().getBlockState(lesson.table).is(Blocks.ENCHANTING_TABLE)
                    || !WorldService.mayUse(p, lesson.table) || p.distanceToSqr(Vec3.atCenterOf(lesson.table)) > 36
                    || !p.getMainHandItem().is(lesson.book) || !p.getOffhandItem().is(lesson.reagent))
            {
                cancel(p);
                return;
            }
            if (RevampSupport.now(p) >= lesson.until)
            {
                s.study = null;
                CastingFocus.clear(p);
                ArcaneFieldNotes notes = ArcaneFieldNotes.load(p);
                // Conditions are checked again at the end because inventory or notes may have
                // changed during the 40 ticks.
                if (!notes.valid || notes.learned(lesson.formula) || ArcaneGeometry.count(p, Items.PAPER) < 1
                        || ArcaneGeometry.count(p, Items.INK_SAC) < 1
                        || ArcaneGeometry.count(p, lesson.reagent) < 1)
                {
                    ArcaneGeometry.say(p, "changed");
                    return;
                }
                ArcaneGeometry.take(p, Items.PAPER, 1);
                ArcaneGeometry.take(p, Items.INK_SAC, 1);
                ArcaneGeometry.take(p, lesson.reagent, 1);
                notes.learn(lesson.formula, lesson.source, RevampSupport.now(p));
                notes.save(p);
                CharacterState c = PlayerService.state(p);
                // Marks the book item of the source sequence's recipe as discovered in the
                // character state.
                c.discoverBook(
                        Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence(lesson.source).recipeId()).bookItemId());
                PlayerService.save(p, c);
                if (lesson.dangerous)
                {
                    OccultState spirit = OccultService.state(p);
                    spirit.strain(2, RevampSupport.now(p));
                    OccultService.save(p, spirit);
                }
                ArcaneGeometry.say(p, "learned",
                        Component.translatable("lotm.arcane.formula." + lesson.formula));
                SkillFeedback.resolved(p, "revamp_hermit_catalogo");
                OccultService.sync(p, false, "");
            }
        }
        if (s.prep != null)
        {
            Prep cast = s.prep;
            // The windup is interrupted if the ability was lost, law or transfers block it, or a
            // silence deadline in persistent data is still ahead.
            if (!RevampModules.acquired(PlayerService.state(p), cast.id) || RevampLaw.blocks(p, cast.id)
                    || RevampTransfers.blocked(p, cast.id)
                    || p.getPersistentData().getLongOr("lotm_spell_silence_until", 0) > RevampSupport.now(p))
            {
                cancel(p);
                return;
            }
            if (RevampSupport.now(p) >= cast.until)
            {
                s.prep = null;
                CastingFocus.clear(p);
                complete(p, s, cast);
                SkillFeedback.resolved(p, cast.id);
            }
        }
        // Mystery Eyes is a passive, as PerceptionPowers' sights are: a holder has the sight, free.
        s.sight = ArcaneGeometry.canCast(p, "revamp_hermit_visao");
        if (s.sight)
            eyes(p, s);
        // Seals run every tick, with or without sight.
        tickSeals(p, s);
        // The guard ends when it expires, its floor becomes invalid, or the caster is more than 12
        // blocks (144 squared) away; otherwise a ring is drawn every 8 ticks.
        if (s.guard != null
                && (s.guard.until <= RevampSupport.now(p) || !ArcaneGeometry.floor(p, s.guard.floor)
                        || p.position().distanceToSqr(Vec3.atCenterOf(s.guard.floor)) > 144))
            s.guard = null;
        else if (s.guard != null && RevampSupport.now(p) % 8 == 0)
            ArcaneGeometry.ring(p, s.guard.floor, 3, 0xBB91EA);
        if (s.zone != null)
            zone(p, s);
    }

    /**
     * Rechecks everything at the end of the windup; the seal ritual must be within 6 blocks of its
     * floor, other abilities within 12. Ink and reagent are taken only after an effect is applied,
     * so every early return costs nothing.
     */
    private static void complete(ServerPlayer p, State s, Prep cast)
    {
        ArcaneFieldNotes notes = ArcaneFieldNotes.load(p);
        if (!notes.valid || !notes.learned(cast.formula) || !ArcaneGeometry.floor(p, cast.floor)
                || p.distanceToSqr(Vec3.atCenterOf(cast.floor)) > (cast.id.equals("revamp_hermit_ritual") ? 36 : 144)
                || (cast.formula.equals("flame") && !fuel(p, cast.floor)))
        {
            ArcaneGeometry.say(p, "changed");
            return;
        }
        Item reagent = cast.id.equals("revamp_hermit_protecao") ? Items.PAPER : FORMS.get(cast.formula).reagent;
        if (ArcaneGeometry.count(p, Items.INK_SAC) < 1 || ArcaneGeometry.count(p, reagent) < 1)
        {
            ArcaneGeometry.say(p, "changed");
            return;
        }
        if (cast.id.equals("revamp_hermit_vento"))
        {
            Entity target = p.level().getEntity(cast.target);
            if (!(target instanceof ServerPlayer who) || who != p && (!RevampSupport.friendly(p, who)
                    || !who.isShiftKeyDown() || !RevampSupport.visible(p, who, 6))
                    || !windPath(p, who, cast.aim))
            {
                ArcaneGeometry.say(p, "wind_blocked");
                return;
            }
            // The push is the horizontal aim scaled to 0.65 plus 0.52 upward; syncVelocity sends
            // the new motion to the client, and the cushion lowers the landing fall by 4 blocks if
            // it happens within 40 ticks.
            Vec3 push = new Vec3(cast.aim.x, 0, cast.aim.z).normalize().scale(.65);
            who.setDeltaMovement(who.getDeltaMovement().add(push.x, .52, push.z));
            who.syncVelocity = true;
            cushion(who, 40, 4);
            ArcaneGeometry.particles(p, Vec3.atCenterOf(cast.floor),
                    who.position().add(push.scale(3)).add(0, 1, 0), 0xB8D5E8);
        }
        else if (cast.id.equals("revamp_hermit_ritual"))
        {
            if (s.seals.size() >= 2)
            {
                ArcaneGeometry.say(p, "seal_full");
                return;
            }
            // Seals last 3600 ticks; loadSeals rejects any seal with more time left than that.
            Seal seal = new Seal(ArcaneFieldNotes.dimension(p), cast.floor.getX(), cast.floor.getY(),
                    cast.floor.getZ(), cast.formula, RevampSupport.now(p) + 3600,
                    BuiltInRegistries.BLOCK.getKey(p.level().getBlockState(cast.floor).getBlock()).toString());
            s.seals.add(seal);
            s.inside.put(seal, occupants(p, seal));
            saveSeals(p, s);
            ArcaneGeometry.say(p, "seal_on", Component.translatable("lotm.arcane.formula." + cast.formula));
        }
        else if (cast.id.equals("revamp_hermit_protecao"))
        {
            // The guard lasts 120 ticks and faces the horizontal direction the caster looked at
            // during the cast.
            s.guard = new Guard(cast.floor, new Vec3(cast.aim.x, 0, cast.aim.z).normalize(), cast.mode,
                    RevampSupport.now(p) + 120);
            ArcaneGeometry.say(p, "guard_on", Component.translatable("lotm.arcane.guard." + cast.mode));
        }
        else if (cast.id.equals("revamp_hermit_feiticos"))
        {
            if (cast.formula.equals("snare"))
            {
                Entity entity = p.level().getEntity(cast.target);
                if (!(entity instanceof LivingEntity target)
                        || !ArcaneGeometry.enemy(p, target, 8) || !ArcaneGeometry.ordinaryTarget(p, target)
                        || !target.onGround() || target.getPersistentData().getLongOr("lotm_rune_snare_until", 0) > RevampSupport.now(p))
                {
                    ArcaneGeometry.say(p, "snare_target");
                    return;
                }
                // The target cannot be snared again for 200 ticks; endSnare clears any earlier
                // snare first, and the -0.6 total multiplier leaves it 40% of its speed.
                target.getPersistentData().putLong("lotm_rune_snare_until", RevampSupport.now(p) + 200);
                endSnare(target);
                AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
                if (speed != null)
                    speed.addTransientModifier(new AttributeModifier(SNARE, -.6, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                SNARES.put(target,
                        new Snare(p, RevampRuntime.Context.capture(p), target.position(), cast.floor,
                                RevampSupport.now(p) + 40));
                // The snare zone shares the snare's 40-tick life and tracks the target through
                // touched so zone can end when the target leaves.
                s.zone = new Zone(cast.floor, cast.formula, RevampSupport.now(p) + 40, cast.aim);
                s.zone.touched.add(target.getUUID());
            }
            else
                s.zone = new Zone(cast.floor, cast.formula,
                        RevampSupport.now(p) + (cast.formula.equals("ash") ? 120 : 60),
                        new Vec3(cast.aim.x, 0, cast.aim.z).normalize());
            // Flame recharges in 240 ticks and the others in 120, matching what describe reports.
            p.getPersistentData().putLong("lotm_formula_ready_" + cast.formula,
                    RevampSupport.now(p) + (cast.formula.equals("flame") ? 240 : 120));
        }
        ArcaneGeometry.take(p, Items.INK_SAC, 1);
        ArcaneGeometry.take(p, reagent, 1);
        // Marks the formula as used in the field notes.
        notes.tested(cast.formula);
        notes.save(p);
        OccultService.sync(p, false, "");
    }

    /**
     * Samples eight points along a move of 2 blocks horizontally and 1 block up; for example i = 4
     * checks 1 block forward and 0.5 up. Each point must be allowed, usable, and free for the
     * player's bounding box moved there.
     */
    private static boolean windPath(ServerPlayer owner, ServerPlayer who, Vec3 aim)
    {
        if (who.fallDistance > 3 || who.isPassenger() || who.isSleeping() || !RevampSupport.usable(who))
            return false;
        Vec3 delta = new Vec3(aim.x, 0, aim.z).normalize().scale(2).add(0, 1, 0);
        for (int i = 1; i <= 8; i++)
        {
            Vec3 at = who.position().add(delta.scale(i / 8.0));
            if (!ArcaneGeometry.allowed(owner, who.position(), at) || !WorldService.mayUse(who, BlockPos.containing(at))
                    || !who.level().noCollision(who, who.getBoundingBox().move(at.subtract(who.position()))))
                return false;
        }
        return true;
    }

    /**
     * Replaces any pending cushion for the player.
     */
    public static void cushion(ServerPlayer p, int ticks, double distance)
    {
        CUSHIONS.put(p, new Cushion(RevampRuntime.Context.capture(p), RevampSupport.now(p) + ticks, p.position(),
                distance));
    }

    /**
     * The cushion is removed on the first fall event even if it no longer applies. Example: a
     * 7-block fall within 10 blocks of the origin with a distance of 4 counts as 3.
     */
    @SubscribeEvent
    public static void fall(LivingFallEvent e)
    {
        if (e.getEntity() instanceof ServerPlayer p)
        {
            Cushion c = CUSHIONS.remove(p);
            if (c != null && c.context.valid(p) && RevampSupport.now(p) < c.until
                    && p.position().distanceToSqr(c.origin) < 100)
                e.setDistance(Math.max(0, e.getDistance() - c.distance));
        }
    }

    /**
     * Runs every tick while sight is active. An entity looked at within 16 blocks wins; otherwise
     * the block hit within 12.
     */
    private static void eyes(ServerPlayer p, State s)
    {
        LivingEntity entity = RevampSupport.looked(p, 16);
        BlockHitResult hit = entity == null ? ArcaneGeometry.block(p, p.getLookAngle(), 12) : null;
        BlockPos at = entity == null && hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos()
                : entity == null ? null : entity.blockPosition();
        if (at == null || !WorldService.mayUse(p, at))
        {
            s.focus = 0;
            s.focused = "";
            return;
        }
        // Entities are keyed by UUID and blocks by packed position, so looking at something new
        // resets focus and the strain timer.
        String key = entity == null ? "block:" + at.asLong() : entity.getUUID().toString();
        if (!key.equals(s.focused))
        {
            s.focused = key;
            s.focus = 0;
            s.nextStrain = 0;
        }
        s.focus = Math.min(200, s.focus + 1);
        // After 20 ticks of focus a reading is taken, then at most every 40 ticks.
        if (s.focus >= 20 && RevampSupport.now(p) >= s.readAt)
        {
            s.readAt = RevampSupport.now(p) + 40;
            JsonObject row = new JsonObject();
            row.addProperty("x", at.getX());
            row.addProperty("y", at.getY());
            row.addProperty("z", at.getZ());
            row.addProperty("at", RevampSupport.now(p));
            String kind = "ordinary";
            boolean danger = false;
            if (entity != null)
            {
                // Invisible or anti-divination targets read as obscured and cannot be marked
                // dangerous.
                boolean hidden = entity.isInvisibleTo(p)
                        || entity.getPersistentData().getLongOr("lotm_anti_divination_until", 0) > RevampSupport.now(p);
                if (hidden)
                    kind = "obscured";
                else if (OccultService.spiritual(entity))
                    kind = "spiritual";
                // A wild Beyonder with a lower sequence number than the player's current level is
                // marked dangerous.
                if (!hidden && entity instanceof WildBeyonderEntity beyonder && beyonder.sequence() < PlayerService.state(p).currentSequence().level())
                {
                    kind = "danger";
                    danger = true;
                }
                row.addProperty("label", entity.getDisplayName().getString());
            }
            else
            {
                BlockState block = p.level().getBlockState(at);
                row.addProperty("label", block.getBlock().getName().getString());
                if (block.is(Blocks.ENCHANTING_TABLE))
                    kind = "study";
                else if (block.is(Blocks.SCULK_SHRIEKER) || block.is(Blocks.SCULK_CATALYST))
                {
                    kind = "danger";
                    danger = true;
                }
                else if (block.is(Blocks.SCULK_VEIN))
                    kind = "influence";
                else if (block.getBlock() instanceof ResourceBlock || block.getBlock() instanceof ExpansionSourceBlock)
                    kind = "source";
                // A seal on the block overrides any other block kind.
                if (hasSeal(p, at))
                    kind = "seal";
            }
            row.addProperty("kind", kind);
            row.addProperty("dangerous", danger);
            s.reading = row;
            // Example: if focus reaches 20 at tick N with a dangerous reading, nextStrain becomes
            // N+60, which is also when focus reaches 80, so the first strain lands then and
            // repeats every 100 ticks while focus holds.
            if (danger && s.nextStrain == 0)
                s.nextStrain = RevampSupport.now(p) + 60;
            ArcaneFieldNotes notes = ArcaneFieldNotes.load(p);
            notes.observation(new ArcaneFieldNotes.Observation(kind, ArcaneFieldNotes.dimension(p), at.getX(),
                    at.getY(), at.getZ(), RevampSupport.now(p), danger));
            notes.save(p);
            // The danger message is limited to once per 200 ticks.
            if (danger && RevampSupport.now(p) >= s.warningAt)
            {
                s.warningAt = RevampSupport.now(p) + 200;
                ArcaneGeometry.say(p, "danger_layer");
            }
            OccultService.sync(p, false, "");
        }
        if (s.reading != null && s.reading.get("dangerous").getAsBoolean() && s.focus >= 80 && s.nextStrain > 0
                && RevampSupport.now(p) >= s.nextStrain)
        {
            OccultState spirit = OccultService.state(p);
            spirit.strain(1, RevampSupport.now(p));
            OccultService.save(p, spirit);
            s.nextStrain = RevampSupport.now(p) + 100;
            ArcaneGeometry.say(p, "eyes_pressure");
        }
    }

    /**
     * signature joins owner UUID, dimension, packed position, expiry and formula, so falseAlarm
     * matches a seal only while all of these are unchanged.
     */
    public record SealView(String signature, String formula, BlockPos floor, int rank)
    {
    }

    /**
     * Searches every tracked player in the same level and returns the first live seal at this
     * block; rank is the owner's current sequence level.
     */
    public static SealView inspectSeal(ServerPlayer p, BlockPos at)
    {
        if (!ArcaneGeometry.floor(p, at))
            return null;
        for (Map.Entry<ServerPlayer, State> entry : STATES.entrySet())
            if (entry.getKey().level() == p.level() && entry.getValue().context.valid(entry.getKey()))
                for (Seal seal : entry.getValue().seals)
                    if (seal.until > RevampSupport.now(p) && seal.dimension.equals(ArcaneFieldNotes.dimension(p))
                            && seal.pos().equals(at))
                        return new SealView(entry.getKey().getUUID() + ":" + seal.dimension + ":" + seal.pos().asLong()
                                + ":" + seal.until + ":" + seal.formula, seal.formula, seal.pos(),
                                PlayerService.state(entry.getKey()).currentSequence().level());
        return null;
    }

    /**
     * Lets a reader within 6 blocks trigger one alarm seal by its signature: the seal is spent,
     * its owner told, and nearby golems sent to it. Returns after the first match.
     */
    public static boolean falseAlarm(ServerPlayer reader, String signature)
    {
        for (Map.Entry<ServerPlayer, State> entry : STATES.entrySet())
        {
            ServerPlayer owner = entry.getKey();
            State s = entry.getValue();
            if (owner.level() != reader.level() || !s.context.valid(owner))
                continue;
            Iterator<Seal> it = s.seals.iterator();
            while (it.hasNext())
            {
                Seal seal = it.next();
                SealView view = inspectSeal(reader, seal.pos());
                if (view == null || !view.formula.equals("alarm") || !view.signature.equals(signature)
                        || reader.distanceToSqr(Vec3.atCenterOf(seal.pos())) > 36)
                    continue;
                it.remove();
                s.inside.remove(seal);
                saveSeals(owner, s);
                ArcaneGeometry.say(owner, "seal_alarm", seal.x, seal.y + 1, seal.z);
                investigate(owner, seal.pos());
                return true;
            }
        }
        return false;
    }

    /**
     * Triggers the owner's own alarm seal when the focus point is within 2 blocks of the centre of
     * the block above it.
     */
    public static boolean activateWithFamiliar(ServerPlayer owner, BlockPos at, Vec3 focus)
    {
        State s = STATES.get(owner);
        if (s == null || !s.context.valid(owner) || !ArcaneGeometry.floor(owner, at)
                || focus.distanceToSqr(Vec3.atCenterOf(at.above())) > 4)
            return false;
        Iterator<Seal> it = s.seals.iterator();
        while (it.hasNext())
        {
            Seal seal = it.next();
            if (!seal.formula.equals("alarm") || !seal.pos().equals(at)
                    || seal.until <= RevampSupport.now(owner))
                continue;
            it.remove();
            s.inside.remove(seal);
            saveSeals(owner, s);
            ArcaneGeometry.say(owner, "seal_alarm", at.getX(), at.getY() + 1,
                    at.getZ());
            investigate(owner, at);
            return true;
        }
        return false;
    }

    /**
     * Sends at most three idle iron golems within 12 blocks toward the block above the position;
     * golems whose path is not allowed are skipped without counting toward the three.
     */
    private static void investigate(ServerPlayer owner, BlockPos at)
    {
        int moved = 0;
        for (IronGolem golem : owner.level()
                .getEntitiesOfClass(IronGolem.class, new AABB(at).inflate(12), m -> m.getTarget() == null
                        && !m.isNoAi() && WorldService.mayUse(owner, m.blockPosition())))
        {
            if (moved >= 3)
                break;
            Path path = golem.getNavigation().createPath(at.above(), 1);
            if (!ArcaneGeometry.pathAllowed(owner, path))
                continue;
            golem.getNavigation().moveTo(path, .7);
            moved++;
        }
    }

    private static boolean hasSeal(ServerPlayer p, BlockPos at)
    {
        return inspectSeal(p, at) != null;
    }

    /**
     * Counts living non-friendly entities other than the caster in the 5x5x5 box around the seal.
     * Alarm seals ignore entities that are not spiritual, and anti-divination hides any entity
     * from every seal.
     */
    private static java.util.Set<UUID> occupants(ServerPlayer p, Seal seal)
    {
        Set<UUID> found = new HashSet<>();
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(seal.pos()).inflate(2, 2, 2),
                candidate -> candidate != p && candidate.isAlive() && !RevampSupport.friendly(p, candidate)
                        && WorldService.mayUse(p, candidate.blockPosition())))
        {
            if (seal.formula.equals("alarm") && !OccultService.spiritual(e)
                    || e.getPersistentData().getLongOr("lotm_anti_divination_until", 0) > RevampSupport.now(p))
                continue;
            found.add(e.getUUID());
        }
        return found;
    }

    /**
     * Seals in another dimension are skipped whole, even expired ones. Seals on unloaded chunks
     * only expire. Persistent data is written once, after the loop, if anything changed.
     */
    private static void tickSeals(ServerPlayer p, State s)
    {
        boolean changed = false;
        Iterator<Seal> it = s.seals.iterator();
        while (it.hasNext())
        {
            Seal seal = it.next();
            if (!seal.dimension.equals(ArcaneFieldNotes.dimension(p)))
                continue;
            if (seal.until <= RevampSupport.now(p))
            {
                it.remove();
                s.inside.remove(seal);
                changed = true;
                continue;
            }
            if (!p.level().hasChunkAt(seal.pos()))
                continue;
            // A seal breaks if permission is lost, its floor becomes invalid, or the block under
            // it is no longer the one recorded at placement.
            if (!WorldService.mayUse(p, seal.pos()) || !ArcaneGeometry.floor(p, seal.pos())
                    || !BuiltInRegistries.BLOCK.getKey(p.level().getBlockState(seal.pos()).getBlock())
                            .toString().equals(seal.block))
            {
                it.remove();
                s.inside.remove(seal);
                changed = true;
                continue;
            }
            // Every 10 ticks: a ring is drawn, and alarm and boundary seals compare occupants; a
            // newcomer fires the alarm once and spends the seal. Ward seals act only in incoming.
            if (RevampSupport.now(p) % 10 == 0)
            {
                ArcaneGeometry.ring(p, seal.pos(), 2, 0x9B83BF);
                if (!seal.formula.equals("ward"))
                {
                    Set<UUID> current = occupants(p, seal);
                    Set<UUID> old = s.inside.get(seal);
                    if (old != null && current.stream().anyMatch(id -> !old.contains(id)))
                    {
                        ArcaneGeometry.say(p, "seal_alarm", seal.x, seal.y + 1, seal.z);
                        investigate(p, seal.pos());
                        it.remove();
                        s.inside.remove(seal);
                        changed = true;
                        continue;
                    }
                    s.inside.put(seal, current);
                }
            }
        }
        if (changed)
            saveSeals(p, s);
    }

    /**
     * The zone ends when it expires, its floor becomes invalid, or the caster is over 24 blocks
     * (576 squared) away; effects run every 5 ticks.
     */
    private static void zone(ServerPlayer p, State s)
    {
        Zone zone = s.zone;
        if (zone.until <= RevampSupport.now(p) || !ArcaneGeometry.floor(p, zone.floor)
                || p.position().distanceToSqr(Vec3.atCenterOf(zone.floor)) > 576)
        {
            s.zone = null;
            return;
        }
        if (RevampSupport.now(p) % 5 != 0)
            return;
        // Ash gives up to 8 enemies, each once, 60 ticks of glowing and 40 of slowness, if they
        // have line of sight to the zone centre.
        if (zone.formula.equals("ash"))
        {
            ArcaneGeometry.ring(p, zone.floor, 2, 0xAD9AAE);
            for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(zone.floor).inflate(2, 2, 2),
                    candidate -> ArcaneGeometry.enemy(p, candidate, 14) && ArcaneGeometry.ordinaryTarget(p, candidate)
                            && ArcaneGeometry.line(p, Vec3.atCenterOf(zone.floor.above()).add(0, .1, 0),
                                    candidate.getEyePosition())))
            {
                if (zone.touched.size() >= 8)
                    break;
                if (zone.touched.add(e.getUUID()))
                {
                    e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0));
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0));
                }
            }
        }
        else if (zone.formula.equals("flame"))
        {
            // Flame walks 0 to 3 blocks from the block above the floor along the direction and
            // stops at the first step without floor, permission or fuel; each enemy within 0.15 of
            // a lit block takes 6 damage once, up to 8 in total.
            Vec3 start = Vec3.atCenterOf(zone.floor.above());
            for (int i = 0; i < 4; i++)
            {
                BlockPos ground = BlockPos.containing(start.add(zone.direction.scale(i)));
                if (!ArcaneGeometry.floor(p, ground.below()) || !ArcaneGeometry.allowed(p, start, Vec3.atCenterOf(ground))
                        || !fuel(p, ground.below()))
                    return;
                p.level().sendParticles(ParticleTypes.SMALL_FLAME, ground.getX() + .5, ground.getY() + .1,
                        ground.getZ() + .5, 2, .2, .1, .2, .01);
                for (LivingEntity target : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(ground).inflate(.15),
                        candidate -> ArcaneGeometry.enemy(p, candidate, 14)))
                {
                    if (zone.touched.size() >= 8)
                        break;
                    if (zone.touched.add(target.getUUID()))
                        PowerDamage.hurt(p, "revamp_hermit_feiticos", target, 6);
                }
            }
        }
        else if (zone.formula.equals("snare"))
        {
            // The snare zone ends once its tracked target is more than 2 blocks from the centre of
            // the block above the floor.
            ArcaneGeometry.ring(p, zone.floor, .7, 0xA68BCF);
            for (UUID id : zone.touched)
            {
                Entity e = p.level().getEntity(id);
                if (e instanceof LivingEntity living && living.position().distanceToSqr(Vec3.atCenterOf(zone.floor.above())) > 4)
                    s.zone = null;
            }
        }
    }

    /**
     * Fuel is planks, logs, leaves, hay or a coal block with no fluid, so waterlogged leaves fail.
     */
    private static boolean fuel(ServerPlayer p, BlockPos at)
    {
        BlockState block = p.level().getBlockState(at);
        return block.getFluidState().isEmpty() && (block.is(BlockTags.PLANKS) || block.is(BlockTags.LOGS)
                || block.is(BlockTags.LEAVES) || block.is(Blocks.HAY_BLOCK) || block.is(Blocks.COAL_BLOCK));
    }

    /**
     * Also ends the owner's snare zone when it tracks this entity, then removes the speed
     * modifier; calling it for an entity that is not snared does nothing.
     */
    private static void endSnare(LivingEntity e)
    {
        Snare snare = SNARES.remove(e);
        if (snare == null)
            return;
        State s = STATES.get(snare.owner);
        if (s != null && s.zone != null && s.zone.formula.equals("snare") && s.zone.touched.contains(e.getUUID()))
            s.zone = null;
        AttributeInstance speed = e.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null)
            speed.removeModifier(SNARE);
    }

    public static boolean snared(LivingEntity e)
    {
        return SNARES.containsKey(e);
    }

    /**
     * Any jump frees a snared entity at once.
     */
    @SubscribeEvent
    public static void jump(LivingEvent.LivingJumpEvent e)
    {
        endSnare(e.getEntity());
    }

    /**
     * Counts magic and indirect magic damage, two specific ability ids, and any ability whose
     * definition's condition is mental, spiritual or undead, using the ability PowerDamage reports
     * as current.
     */
    private static boolean spiritual(DamageSource source)
    {
        String ability = PowerDamage.ability();
        return source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)
                || ability.equals("revamp_sol_fulgor") || ability.equals("revamp_hermit_feiticos")
                || !ability.isEmpty() && PowerDefinitions.get(ability) != null && java.util.Set.of("mental", "spiritual",
                        "undead").contains(PowerDefinitions.get(ability).condition());
    }

    /**
     * Checks each holder the damaged player is friendly to; at most one ward seal or guard applies
     * per hit, since the handler returns after the first reduction.
     */
    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer target) || event.getAmount() <= 0)
            return;
        for (Map.Entry<ServerPlayer, State> entry : List.copyOf(STATES.entrySet()))
        {
            ServerPlayer owner = entry.getKey();
            State s = entry.getValue();
            if (owner.level() != target.level() || !s.context.valid(owner) || !RevampSupport.friendly(owner, target)
                    || !WorldService.mayUse(owner, target.blockPosition()))
                continue;
            Entity attacker = event.getSource().getEntity();
            // Damage from a living attacker that is not an ordinary target passes every
            // protection.
            if (attacker instanceof LivingEntity living && !ArcaneGeometry.ordinaryTarget(owner, living))
                continue;
            // A ward seal absorbs 2 points of spiritual damage with an attacker when the victim
            // stands within 2 blocks of the centre above the seal and the attacker stands farther
            // than that, and is spent.
            if (spiritual(event.getSource()) && attacker != null)
            {
                Iterator<Seal> it = s.seals.iterator();
                while (it.hasNext())
                {
                    Seal seal = it.next();
                    if (!seal.formula.equals("ward") || seal.until <= RevampSupport.now(owner)
                            || !seal.dimension.equals(ArcaneFieldNotes.dimension(owner))
                            || !ArcaneGeometry.floor(owner, seal.pos())
                            || target.position().distanceToSqr(Vec3.atCenterOf(seal.pos().above())) > 4
                            || attacker.position().distanceToSqr(Vec3.atCenterOf(seal.pos().above())) <= 4)
                        continue;
                    event.setAmount(Math.max(0, event.getAmount() - 2));
                    it.remove();
                    saveSeals(owner, s);
                    ArcaneGeometry.say(owner, "seal_spent");
                    return;
                }
            }
            Guard guard = s.guard;
            if (guard == null || guard.until <= RevampSupport.now(owner)
                    || !ArcaneGeometry.floor(owner, guard.floor)
                    || target.position().distanceToSqr(Vec3.atCenterOf(guard.floor.above())) > 9 || attacker == null)
                continue;
            Vec3 incoming = attacker.position().subtract(Vec3.atCenterOf(guard.floor));
            // The attacker must be roughly in front: the dot of the horizontal direction with
            // facing must be at least 0.25.
            if (guard.facing.dot(new Vec3(incoming.x, 0, incoming.z).normalize()) < .25
                    || !ArcaneGeometry.line(owner, Vec3.atCenterOf(guard.floor.above()), target.getEyePosition()))
                continue;
            // Mode 0 stops projectiles, 1 fire and 2 spiritual damage. Example: a 10-point arrow
            // against mode 0 drops to 2, and the guard is spent.
            boolean match = guard.mode == 0 && event.getSource().getDirectEntity() instanceof Projectile
                    || guard.mode == 1 && event.getSource().is(DamageTypeTags.IS_FIRE)
                    || guard.mode == 2 && spiritual(event.getSource());
            if (!match)
                continue;
            event.setAmount(Math.max(0, event.getAmount() - (guard.mode == 0 ? 8 : 6)));
            s.guard = null;
            ArcaneGeometry.ring(owner, guard.floor, 3, 0xDDC7F0);
            ArcaneGeometry.say(owner, "guard_spent");
            return;
        }
    }

    /**
     * Real health damage breaks a snare on the entity and interrupts a player's windup or study.
     */
    @SubscribeEvent
    public static void hurt(LivingDamageEvent.Post e)
    {
        if (e.getHealthDamage() <= 0)
            return;
        endSnare(e.getEntity());
        if (e.getEntity() instanceof ServerPlayer p)
            cancel(p);
    }

    /**
     * Sneak-right-clicking a block the player may use removes any player's seal there, drops
     * guards anchored there and frees snares tied to that floor; the click is not cancelled.
     */
    @SubscribeEvent
    public static void erase(PlayerInteractEvent.RightClickBlock e)
    {
        if (!(e.getEntity() instanceof ServerPlayer p) || !p.isShiftKeyDown() || !WorldService.mayUse(p, e.getPos()))
            return;
        for (Map.Entry<ServerPlayer, State> entry : STATES.entrySet())
        {
            if (entry.getKey().level() != p.level())
                continue;
            State s = entry.getValue();
            if (s.seals.removeIf(seal -> seal.pos().equals(e.getPos())))
            {
                // Keeps inside in step with the remaining seals.
                s.inside.keySet().retainAll(s.seals);
                saveSeals(entry.getKey(), s);
                ArcaneGeometry.say(entry.getKey(), "seal_erased");
            }
            if (s.guard != null && s.guard.floor.equals(e.getPos()))
                s.guard = null;
            for (Map.Entry<LivingEntity, Snare> snareEntry : List.copyOf(SNARES.entrySet()))
                if (snareEntry.getValue().floor.equals(e.getPos()) && snareEntry.getValue().owner.level() == p.level())
                    endSnare(snareEntry.getKey());
        }
    }

    /**
     * Writes the whole list under a versioned key; loadSeals reads the same key.
     */
    private static void saveSeals(ServerPlayer p, State s)
    {
        p.getPersistentData().putString("lotm_hermit_seals_v1", new Gson().toJson(s.seals));
    }

    /**
     * Input is bounded: over 4000 characters or more than 2 entries loads nothing. Each seal needs
     * a known formula, namespaced ids, world-range coordinates and an expiry within the next 3600
     * ticks; a parse failure stops loading, but seals already added stay.
     */
    private static void loadSeals(ServerPlayer p, State s)
    {
        try
        {
            String raw = p.getPersistentData().getStringOr("lotm_hermit_seals_v1", "[]");
            if (raw.length() > 4000)
                return;
            JsonArray list = JsonParser.parseString(raw).getAsJsonArray();
            if (list.size() > 2)
                return;
            for (JsonElement value : list)
            {
                Seal seal = new Gson().fromJson(value, Seal.class);
                if (seal != null && java.util.Set.of(SEAL_FORMS).contains(seal.formula)
                        && seal.dimension != null && seal.dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                        && Math.abs((long) seal.x) <= 30_000_000 && Math.abs((long) seal.z) <= 30_000_000
                        && Math.abs((long) seal.y) <= 4096
                        && seal.until > RevampSupport.now(p)
                        && seal.until - RevampSupport.now(p) <= 3600
                        && seal.block != null && seal.block.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                    s.seals.add(seal);
            }
        }
        catch (RuntimeException ignored)
        {
        }
    }

    /**
     * Sends the interrupt to the windup's id, or to the catalog id for a study, and clears the
     * casting focus even when no state exists.
     */
    public static void cancel(ServerPlayer p)
    {
        State s = STATES.get(p);
        if (s != null)
        {
            if (s.prep != null || s.study != null)
                SkillFeedback.cancel(p,
                        s.prep != null ? s.prep.id : "revamp_hermit_catalogo", "lotm.arcane.interrupted");
            s.prep = null;
            s.study = null;
        }
        CastingFocus.clear(p);
    }

    /**
     * Also ends snares this player owns and a snare on the player.
     */
    public static void clear(ServerPlayer p)
    {
        cancel(p);
        STATES.remove(p);
        CUSHIONS.remove(p);
        for (Map.Entry<LivingEntity, Snare> snareEntry : List.copyOf(SNARES.entrySet()))
            if (snareEntry.getValue().owner == p || snareEntry.getKey() == p)
                endSnare(snareEntry.getKey());
    }

    public static boolean mysteryActive(ServerPlayer p)
    {
        State s = STATES.get(p);
        return s != null && s.sight;
    }

    /**
     * Fills the spell ability's cost and cooldowns for the formula currently selected. Example:
     * flame ready in 100 ticks with no module cooldown reports 100.
     */
    public static void describe(ServerPlayer p, String id, JsonObject row)
    {
        if (!id.equals("revamp_hermit_feiticos"))
            return;
        State s = STATES.get(p);
        String formula = SPELL_FORMS[s == null ? 0 : s.spellMode];
        row.addProperty("cost", RevampModules.referenceCost(7,
                formula.equals("flame") ? 5.0 : formula.equals("snare") ? 4.0 : 3.0));
        row.addProperty("cooldownTicks", formula.equals("flame") ? 240 : 120);
        row.addProperty("cooldownRemainingTicks",
                Math.max(PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p)),
                        Math.max(0, p.getPersistentData().getLongOr("lotm_formula_ready_" + formula, 0)
                                - RevampSupport.now(p))));
    }

    /**
     * Adds nothing without the catalog ability; the reading is deep-copied so callers cannot
     * change the stored one.
     */
    public static void snapshot(ServerPlayer p, JsonObject out)
    {
        if (!RevampModules.acquired(PlayerService.state(p), "revamp_hermit_catalogo"))
            return;
        ArcaneFieldNotes notes = ArcaneFieldNotes.load(p);
        JsonArray knowledge = new JsonArray();
        for (ArcaneFieldNotes.Study f : notes.studies)
        {
            JsonObject row = new JsonObject();
            row.addProperty("formula", f.formula());
            row.addProperty("source", f.source());
            row.addProperty("at", f.at());
            row.addProperty("tested", f.tested());
            row.addProperty("executable", PlayerService.state(p).currentSequence().level() <= FORMS
                    .get(f.formula()).rank);
            knowledge.add(row);
        }
        out.add("occultStudies", knowledge);
        out.add("mysteryNotes", new Gson().toJsonTree(notes.observations));
        State s = STATES.get(p);
        if (s != null)
        {
            out.addProperty("mysteryEyes", s.sight);
            if (s.sight && s.reading != null)
                out.add("mysteryReading", s.reading.deepCopy());
            out.addProperty("learnedSeals", s.seals.size());
            out.addProperty("formulaGuard", s.guard != null);
            out.addProperty("sealMode", s.sealMode);
            out.addProperty("spellMode", s.spellMode);
            out.addProperty("formulaWardMode", s.wardMode);
            out.addProperty("studyingFormula", s.study == null ? "" : s.study.formula);
        }
    }

    /**
     * Only static members are used, so no instance is created.
     */
    private HermitArts()
    {
    }
}
