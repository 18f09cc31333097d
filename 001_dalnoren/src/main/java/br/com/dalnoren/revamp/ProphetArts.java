/*
 * Keeps a per-body grimoire archive, stored as one string in the body's persistent data, and runs
 * the player-facing flow around it. Key presses and menu commands pass the long permitted() gate
 * and either change settings or schedule a timed Cast or Study. tick() advances these each tick,
 * fires casts through ProphetGrimoire, chains queued cascade slots, credits study progress, and
 * sends JSON state to the client once per second. Transient sessions live in weak maps keyed by
 * player or entity. Logout, dimension change and server stop drop them.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class ProphetArts {
    /**
     * Menu session: the nonce sent to the client, plus the body, epoch, dimension and expiry tick
     * it was opened for; command() rejects any command whose nonce or context no longer matches.
     */
    private record Menu(String nonce, UUID body, long epoch, String dimension, long until) {}
    /**
     * Snapshot taken when a study begins; tick() interrupts the study if the body changes, moves
     * more than one block from this position, drops below this health, or loses the nearby table.
     */
    private record Study(LivingEntity body, long epoch, String key, Vec3 at, float health) {}
    /**
     * A pending formula that fires at tick fire; rest holds the cascade slots still to run after
     * it, and target is kept as a UUID and resolved again when the cast fires.
     */
    private record Cast(LivingEntity body, long epoch, String formula, int slot, UUID target, long fire, float health,
                List<Integer> rest) {}
    /**
     * Last ability id an entity used and the tick it was used; inspect() turns a witness younger
     * than 200 ticks into a studyable power.
     */
    private record Witness(String power, long tick) {}
    /**
     * Cache of LearnedImitation.confirmed for one viewer, which formulas() reuses for under 20
     * ticks.
     */
    private record Knowledge(UUID viewer, long tick, List<String> ids) {}
    static final String TAG = "lotm_prophet_archive";
    /**
     * Weak keys let entries disappear with their players and entities, so these maps hold no
     * strong references to them.
     */
    private static final Map<LivingEntity, Knowledge> KNOWLEDGE = new WeakHashMap<>();
    private static final Map<ServerPlayer, Menu> MENUS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Study> STUDIES = new WeakHashMap<>();
    private static final Map<ServerPlayer, Cast> CASTS = new WeakHashMap<>();
    private static final Map<LivingEntity, Witness> WITNESSES = new WeakHashMap<>();
    private static final Map<ServerPlayer, LivingEntity> LAST_BODY = new WeakHashMap<>();
    /**
     * Tick of the last menu command accepted from each player.
     */
    private static final Map<ServerPlayer, Long> INPUT = new WeakHashMap<>();
    /**
     * Network payloads are registered on the mod bus passed in; the event handlers of the three
     * classes go on the game bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener(ProphetNetwork::register);
        NeoForge.EVENT_BUS.register(ProphetArts.class);
        NeoForge.EVENT_BUS.register(ProphetCombat.class);
        NeoForge.EVENT_BUS.register(ProphetVisuals.class);
    }
    public static LivingEntity actor(ServerPlayer p) { return UndyingArts.actor(p); }
    public static CharacterState character(LivingEntity b) { return UndyingArts.character(b); }
    public static boolean acquired(LivingEntity b) {
        return b != null && ProphetAbilities.acquired(character(b));
    }
    public static long now(LivingEntity b) { return UndyingArts.now(b); }
    /**
     * Parsing may throw a RuntimeException on a malformed archive; most callers catch it and
     * report "storage".
     */
    static ProphetState state(LivingEntity b) {
        return ProphetState.read(b.getPersistentData().getStringOr(TAG, ""));
    }
    static void save(LivingEntity b, ProphetState s) {
        b.getPersistentData().putString(TAG, s.write());
    }
    static void say(ServerPlayer p, String key) { p.sendSystemMessage(Component.translatable("lotm.prophet." + key)); }
    /**
     * Probes whether the archive parses, so permitted() can refuse to act on a corrupt archive
     * instead of throwing.
     */
    private static boolean validArchive(LivingEntity b) {
        try {
            state(b);
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }
    /**
     * Every check must pass. b must be the player's current actor in the same level, no container
     * other than the own inventory may be open, and the spell-silence tick must not lie ahead.
     * When the player is its own body, it must also not be controlled by someone, inside a spirit
     * session, or linked.
     */
    public static boolean permitted(ServerPlayer p, LivingEntity b) {
        return b != null && b == actor(p) && b.isAlive() && !b.isRemoved() && b.level() == p.level()
                && acquired(b) && validArchive(b)
                && !p.isSpectator() && !p.isDeadOrDying() && !b.isSleeping() && !b.isSpectator()
                && !InfectedControl.observing(p) && (b != p || InfectedControl.controller(p) == null)
                && p.containerMenu == p.inventoryMenu && b.getPersistentData().getLongOr(
                "lotm_spell_silence_until", 0L) <= now(b)
                && !RevampLaw.blocks(b, "white_tower_4_astral_grimoire")
                && !RevampTransfers.blocked(b, "white_tower_4_astral_grimoire")
                && WorldService.mayUse(p, b.blockPosition())
                && OccultService.state(p).sanity > 0 && !OccultService.state(p).uncontrolled()
                && (b != p || (!SpiritSession.entered(p) && !OccultService.linked(p)));
    }
    /**
     * Prefers an infected controller that is not merely observing; otherwise returns the player
     * itself only while it acts as its own body.
     */
    public static ServerPlayer controller(LivingEntity b) {
        ServerPlayer p = InfectedControl.controller(b);
        if (p != null && !InfectedControl.observing(p)) return p;
        return b instanceof ServerPlayer q && actor(q) == q ? q : null;
    }
    public static boolean busy(ServerPlayer p) { return STUDIES.containsKey(p) || CASTS.containsKey(p); }
    static double sp(LivingEntity b) { return UndyingArts.sp(b); }
    static boolean pay(LivingEntity b, double amount) { return UndyingArts.spend(b, amount); }
    /**
     * Adds two checks to UndyingArts.enemy: the target must be visible to the player, and no
     * concealment may separate the two eye positions.
     */
    public static boolean enemy(ServerPlayer p, LivingEntity b, LivingEntity e) {
        return UndyingArts.enemy(p, b, e, 32D) && !e.isInvisibleTo(p)
                && !SecretConcealment.separated(p.level(), b.getEyePosition(), e.getEyePosition());
    }
    static LivingEntity looked(ServerPlayer p, LivingEntity b) {
        return UndyingArts.looked(p, b, 32D);
    }
    /**
     * Merges learned spells, imitation-confirmed ids and three module formulas, then keeps the
     * supported ones, deduplicated and sorted. For example, learned [worms] plus confirmed
     * [mirror, worms] yields [mirror, worms].
     */
    static List<String> formulas(ServerPlayer p, LivingEntity b) {
        ArrayList<String> out = new ArrayList<>(state(b).learned);
        Knowledge known = KNOWLEDGE.get(b);
        // The cache is rebuilt when another player asks or when it is 20 ticks old or more.
        if (known == null || !known.viewer.equals(p.getUUID()) || now(b) - known.tick >= 20L) {
            known = new Knowledge(p.getUUID(), now(b), LearnedImitation.confirmed(p, b));
            KNOWLEDGE.put(b, known);
        }
        out.addAll(known.ids);
        if (RevampModules.acquired(character(b), "revamp_white_tower_sintese"))
            out.addAll(List.of("heat_line", "frost_line", "fire_ward"));
        return out.stream().filter(ProphetGrimoire::supported).distinct().sorted().toList();
    }
    /**
     * Returns false only for ids outside this ability set; true means the press was handled, even
     * when it only showed a message. A sneaking press opens the menu. The prophecy id toggles
     * generation, and the astral grimoire casts selectedSpell with slot -1. Any other id first
     * shows the books, and later presses cast the selected slot's formula, opening the menu when
     * the cast cannot start.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!ProphetAbilities.ids().contains(id)) return false;
        LivingEntity b = actor(p);
        if (!permitted(p, b)) { say(p, "unavailable"); return true; }
        try {
            if (p.isShiftKeyDown()) { open(p); return true; }
            ProphetState s = state(b);
            if (id.equals("white_tower_4_prophecy")) {
                s.generating = !s.generating;
                save(b, s);
                sync(p, false);
                return true;
            }
            if (id.equals("white_tower_4_astral_grimoire")) {
                if (!start(p, s.selectedSpell, -1, looked(p, b), List.of())) open(p);
                return true;
            }
            if (!s.books) {
                s.books = true;
                save(b, s);
                sync(p, false);
            } else if (!start(p, s.formula[s.selected], s.selected, looked(p, b), List.of())) open(p);
            return true;
        } catch (RuntimeException ex) { say(p, "storage"); return true; }
    }
    public static boolean secondary(ServerPlayer p, String id) {
        if (!ProphetAbilities.ids().contains(id)) return false;
        if (!permitted(p, actor(p))) return true;
        if (id.equals("white_tower_4_prophecy_books") && !p.isShiftKeyDown()) {
            ProphetState s = state(actor(p));
            // Cycles the selected slot 0, 1, 2, 3, then back to 0.
            s.selected = (s.selected + 1) % 4;
            save(actor(p), s);
            sync(p, false);
        } else open(p);
        return true;
    }
    /**
     * Each opening issues a fresh random nonce valid for 1200 ticks, which invalidates commands
     * from any earlier menu.
     */
    static void open(ServerPlayer p) {
        LivingEntity b = actor(p);
        if (!permitted(p, b)) return;
        MENUS.put(p, new Menu(UUID.randomUUID().toString(), b.getUUID(), character(b).epoch(),
                b.level().dimension().identifier().toString(), now(b) + 1200L));
        sync(p, true);
    }
    public static void command(ServerPlayer p, ProphetNetwork.Command c) {
        LivingEntity b = actor(p);
        Menu m = MENUS.get(p);
        if (m == null || !m.nonce.equals(c.nonce()) || !m.body.equals(b.getUUID())
                || m.epoch != character(b).epoch()
                || !m.dimension.equals(b.level().dimension().identifier().toString())
                || m.until < now(b) || !permitted(p, b)) return;
        // at most one menu command per tick
        if (INPUT.getOrDefault(p, -1L).longValue() == now(b)) return;
        // The tick is recorded before the action runs, so an action that changes nothing still
        // uses up this tick.
        INPUT.put(p, now(b));
        try {
            ProphetState s = state(b);
            String a = c.argument();
            // Settings actions save and reopen the menu with a new nonce; study, cast and cascade
            // close it.
            boolean reopen = true;
            switch (c.action()) {
                case "toggle" -> s.generating = !s.generating;
                // Flips between 0 and 1 when defense holds one of them.
                case "switch" -> s.defense = 1 - s.defense;
                case "show" -> { s.books = !s.books; if (!s.books) ProphetVisuals.clear(b); }
                case "reflect" -> s.reflect = !s.reflect;
                case "visual" -> s.reduced = !s.reduced;
                // Steps by 0.15 up to 1.7, then wraps: 1.1, 1.25, 1.4, 1.55, 1.7, and since 1.7 is
                // at least 1.65 the next press gives 1.1.
                case "orbit" -> s.orbit = s.orbit >= 1.65D ? 1.1D : Math.min(1.7D, s.orbit + .15D);
                // The regex must match the whole argument, so parseInt only ever sees a single
                // digit from 0 to 3.
                case "slot" -> { if (a.matches("[0-3]")) s.selected = Integer.parseInt(a); }
                // Modes and equipped formulas are locked while a cast or study runs, so a pending
                // cascade keeps reading the layout it was built from.
                case "mode" -> { if (!busy(p) && a.matches("[0-3]")) s.mode[s.selected] = Integer.parseInt(a); }
                case "choose" -> { if (formulas(p, b).contains(a)) s.selectedSpell = a; }
                case "equip" -> { if (!busy(p) && formulas(p, b).contains(a)) s.formula[s.selected] = a; }
                case "queue" -> { if (!busy(p)) {
                    // Removes by value, not by index; the queue holds at most three distinct slots
                    // in the order they were added.
                    if (s.cascade.contains(s.selected)) s.cascade.remove(Integer.valueOf(s.selected));
                    else if (s.cascade.size() < 3) s.cascade.add(Integer.valueOf(s.selected));
                } }
                case "power" -> { if (s.studiedPowers.contains(a)) s.sealPower = a; }
                case "inspect" -> inspect(p, b, s);
                // State is saved first because study() reads the archive again from persistent
                // data.
                case "study" -> { save(b, s); study(p, b, a); reopen = false; }
                case "cast" -> { save(b, s); start(p, s.selectedSpell, -1, looked(p, b), List.of()); reopen = false; }
                case "cascade" -> {
                    save(b, s);
                    // The first queued slot casts now, and the remaining slots ride along as rest
                    // for tick() to chain.
                    if (!s.cascade.isEmpty()) {
                        int first = s.cascade.getFirst().intValue();
                        start(p, s.formula[first], first, looked(p, b), s.cascade.subList(1, s.cascade.size()));
                    }
                    reopen = false;
                }
                // An unknown action returns without saving, so nothing changes and the current
                // menu stays valid.
                default -> { return; }
            }
            if (reopen) { save(b, s); open(p); } else MENUS.remove(p);
        } catch (RuntimeException ex) { say(p, "storage"); }
    }
    /**
     * Rechecks the gate, busy state, channeling, formula availability and readiness. It then
     * schedules the cast 30 ticks ahead for worms and 8 ticks ahead otherwise; the copy of rest
     * keeps later changes to the cascade list out of the pending cast.
     */
    static boolean start(ServerPlayer p, String formula, int slot, LivingEntity target, List<Integer> rest) {
        LivingEntity b = actor(p);
        if (!permitted(p, b) || busy(p) || PlayerService.channeling(p) || !formulas(p, b).contains(formula)
                || !ProphetGrimoire.ready(p, b, formula, target)) { say(p, "unavailable"); return false; }
        long prep = formula.equals("worms") ? 30L : 8L;
        CASTS.put(p, new Cast(b, character(b).epoch(), formula, slot, target == null ? null : target.getUUID(),
                now(b) + prep, b.getHealth(), List.copyOf(rest)));
        return true;
    }
    /**
     * The target resolves to null when its UUID is gone from the level or no longer names a living
     * entity.
     */
    static boolean execute(ServerPlayer p, Cast c) {
        return ProphetGrimoire.execute(p, c.body, c.formula, c.slot,
                c.target == null ? null : c.body.level() instanceof ServerLevel l
                        && l.getEntity(c.target) instanceof LivingEntity e ? e : null);
    }
    /**
     * Returns 0 when this slot has no pending cast, 1 while more than 5 ticks remain, 2 for 3 to 5
     * ticks, and 3 for 2 or fewer; an 8-tick cast reads 1 for its first three ticks.
     */
    static int phase(ServerPlayer p, int slot) { Cast c = CASTS.get(p);
        if (c == null || c.slot != slot) return 0;
        long left = c.fire - now(c.body); return left > 5 ? 1 : left > 2 ? 2 : 3; }
    /**
     * Scans a 9 by 5 by 9 box centred on the body and skips positions in unloaded chunks.
     */
    private static boolean table(LivingEntity b) {
        for (BlockPos pos : BlockPos.betweenClosed(b.blockPosition().offset(-4,-2,-4), b.blockPosition().offset(4,2,4)))
            if (b.level().hasChunkAt(pos) && b.level().getBlockState(pos).is(Blocks.ENCHANTING_TABLE)) return true;
        return false;
    }
    /**
     * mirror, worms and seal are learnable spells; any other key must already be a study entry.
     * worms needs a fragment, seal needs a finished power, and a spell already learned is refused.
     */
    private static void study(ServerPlayer p, LivingEntity b, String key) {
        ProphetState s = state(b);
        boolean spell = Set.of("mirror", "worms", "seal").contains(key);
        boolean power = s.study.containsKey(key) && !spell;
        if (!permitted(p, b) || busy(p) || PlayerService.channeling(p) || !table(b)
                || (!spell && !power) || (spell && s.learned.contains(key)) || (key.equals("worms") && s.fragments.isEmpty())
                || (key.equals("seal") && s.studiedPowers.isEmpty())) { say(p, "study_help"); return; }
        if (!s.study.containsKey(key)) {
            // New entries stop at 131, the same cap inspect() uses when adding witnessed powers.
            if (s.study.size() >= 131) { say(p, "unavailable"); return; }
            s.study.put(key, 0);
        }
        // Totals are counted across all slots before anything is spent. Spirituality is paid only
        // if one book and three lapis exist, and the items are taken only after the payment
        // succeeds.
        int books = 0, lapis = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) { ItemStack item = p.getInventory().getItem(i);
            if (item.is(Items.BOOK)) books += item.getCount(); if (item.is(Items.LAPIS_LAZULI)) lapis += item.getCount(); }
        if (books < 1 || lapis < 3 || !pay(b, 10)) { say(p, "study_help"); return; }
        // consume one book and three lapis
        books = 1; lapis = 3;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack item = p.getInventory().getItem(i);
            // Takes from each stack only what is still owed; with lapis stacks of 2 then 5, it
            // takes 2 and then 1.
            int n = item.is(Items.BOOK) ? Math.min(books, item.getCount())
                    : item.is(Items.LAPIS_LAZULI) ? Math.min(lapis, item.getCount()) : 0;
            if (item.is(Items.BOOK)) books -= n; else if (item.is(Items.LAPIS_LAZULI)) lapis -= n;
            item.shrink(n);
        }
        save(b, s);
        // Progress is credited later by tick(), not here.
        STUDIES.put(p, new Study(b, character(b).epoch(), key, b.position(), b.getHealth()));
    }
    /**
     * The target must also be at least the rank of the reading body.
     */
    static boolean readable(ServerPlayer p, LivingEntity b, LivingEntity e) {
        return e != null && b.hasLineOfSight(e) && !e.isInvisibleTo(p)
                && !NightBindings.hiddenFrom(p, e)
                && !WitchArts.divinationBlocked(p, e)
                && e.getPersistentData().getLongOr("lotm_anti_divination_until", 0L) <= now(b)
                && !SecretConcealment.separated(p.level(), b.getEyePosition(), e.getEyePosition())
                && PersistentBodies.rank(e) >= PersistentBodies.rank(b);
    }
    /**
     * Changes s without saving it; command() saves when it reopens the menu. A fragment counts
     * only if its rank reaches the reader's rank. An omen is recorded when a fragment or a fresh
     * witness exists, or when the target is a mob targeting b or a boss.
     */
    static void inspect(ServerPlayer p, LivingEntity b, ProphetState s) {
        LivingEntity target = looked(p, b);
        if (!readable(p, b, target)) { say(p, "inspect_none"); return; }
        String fragment = ProphetGrimoire.fragment(target);
        if (!fragment.isEmpty() && ProphetGrimoire.fragmentRank(target) >= PersistentBodies.rank(b))
            s.fragments.add(fragment);
        Witness witness = WITNESSES.get(target);
        if (witness != null && now(b) - witness.tick <= 200L && s.study.size() < 131
                && !s.studiedPowers.contains(witness.power))
            s.study.putIfAbsent(witness.power, 0);
        if (fragment.isEmpty() && (witness == null || now(b) - witness.tick > 200L)
                && (!(target instanceof Mob mob) || mob.getTarget() != b)
                && !SkillTargets.boss(target)) { say(p, "inspect_none"); return; }
        s.omen(target.getType().toShortString() + " | " + (int) target.getX() + "," + (int) target.getY() + ","
                + (int) target.getZ() + " | " + (!fragment.isEmpty() ? fragment
                        : witness != null ? witness.power : "hostile") + " | t=" + now(b));
    }
    public static boolean beforeCast(LivingEntity b, String id) {
        // Ids longer than 160 characters are refused before any map or key is built from them.
        if (id == null || id.length() > 160) return false;
        // For players, a catalogued ability still on cooldown, or costing more than current
        // spirituality, is refused before it can be witnessed.
        if (b instanceof ServerPlayer q) { CharacterState c = PlayerService.state(q); Catalog.Ability a = Catalog.INSTANCE.ability(id);
            if (a != null && (c.cooldownRemaining(id, now(b)) > 0 || c.spirituality() < a.cost())) return false; }
        b.getPersistentData().putLong("lotm_prophet_cast_" + id, now(b));
        WITNESSES.put(b, new Witness(id, now(b)));
        return ProphetGrimoire.beforeCast(b, id);
    }
    /**
     * Automatic reaction: the lowest-numbered slot in mode 2 whose formula is ready against the
     * target starts a cast, and at most one slot starts.
     */
    static void response(LivingEntity b, LivingEntity target) {
        ServerPlayer p = controller(b);
        if (p == null || !permitted(p, b) || busy(p) || !enemy(p, b, target)) return;
        ProphetState s = state(b);
        if (!s.books) return;
        for (int i = 0; i < 4; i++)
            if (s.mode[i] == 2 && ProphetGrimoire.ready(p, b, s.formula[i], target)) {
                start(p, s.formula[i], i, target, List.of()); return;
            }
    }
    public static void tick(ServerPlayer p) {
        LivingEntity b = actor(p);
        // put returns the previous body, so a swap of controlled body is caught here; the client
        // is told the grimoire is inactive, and the old body's visuals, grimoire effects and
        // sessions are dropped.
        LivingEntity old = LAST_BODY.put(p, b);
        if (old != null && old != b) {
            ProphetNetwork.send(p, "{\"inactive\":true}");
            ProphetVisuals.clear(old); ProphetGrimoire.clear(old); cancel(p);
        }
        if (!acquired(b)) { if (old != null) ProphetVisuals.clear(old); return; }
        if (!permitted(p, b)) { cancel(p); ProphetVisuals.clear(b); ProphetGrimoire.clear(b); return; }
        try {
            Cast c = CASTS.get(p);
            if (c != null) {
                // Every 5 ticks, 12 dust particles sit 30 degrees apart on a ring of radius 0.8
                // around a charging worms cast, unless reduced visuals are on.
                if (c.formula.equals("worms") && !state(b).reduced && now(b) % 5L == 0L)
                    for (int i = 0; i < 12; i++) {
                        double angle = i * Math.PI / 6D;
                        Vec3 at = b.position().add(Math.cos(angle) * .8D, .15D, Math.sin(angle) * .8D);
                        p.level().sendParticles(new DustParticleOptions(0xD8C68A, .65F),
                                at.x, at.y, at.z, 1, 0, 0, 0, 0);
                    }
                // Any loss of health since the cast began interrupts it, as does a change of body
                // or epoch.
                if (c.body != b || c.epoch != character(b).epoch() || b.getHealth() < c.health)
                { CASTS.remove(p); say(p, "interrupted"); }
                else if (now(b) >= c.fire) {
                    CASTS.remove(p);
                    if (execute(p, c)) {
                        ProphetVisuals.flash(b, c.slot);
                        if (!c.rest.isEmpty()) {
                            int next = c.rest.getFirst().intValue();
                            // The next slot uses whatever formula that slot holds now and passes
                            // through start()'s full checks, so the chain stops quietly if the
                            // slot is not ready.
                            start(p, state(b).formula[next], next,
                                    c.target == null ? null : b.level() instanceof ServerLevel l && l.getEntity(c.target) instanceof LivingEntity e ? e : null,
                                    c.rest.subList(1, c.rest.size()));
                        }
                    }
                }
            }
            Study study = STUDIES.get(p);
            if (study != null) {
                if (study.body != b || study.epoch != character(b).epoch()
                        || b.position().distanceToSqr(study.at) > 1D || b.getHealth() < study.health
                        || !table(b)) { STUDIES.remove(p); say(p, "interrupted"); }
                else if (now(b) % 20L == 0L) { ProphetState s = state(b);
                    int n = Math.min(1200, s.study.getOrDefault(study.key, 0) + 20); s.study.put(study.key, n);
                    if (n == 1200) { if (Set.of("mirror", "worms", "seal").contains(study.key)) s.learned.add(study.key);
                        else s.studiedPowers.add(study.key); STUDIES.remove(p); say(p, "learned"); }
                    save(b, s);
                }
            }
            // Once a second, when generation is due, 1 spirituality is charged. The paid-second
            // key in persistent data stops a second charge within the same second, and the client
            // then gets a compact sync.
            if (now(b) % 20L == 0L) { ProphetState s = state(b); long second = now(b) / 20L;
                if (s.generationDue() && b.getPersistentData().getLongOr("lotm_prophet_paid_second", -1L) != second && pay(b, 1)) {
                    b.getPersistentData().putLong("lotm_prophet_paid_second", second); s.paidSecond(); save(b, s);
                } sync(p, false); }
            ProphetVisuals.tick(p, b); ProphetGrimoire.tick(p, b);
        } catch (RuntimeException ex) { cancel(p); ProphetVisuals.clear(b); if (now(b) % 200L == 0L) say(p, "storage"); }
    }
    /**
     * With menu false, only the compact status fields are sent; with menu true, slot statuses,
     * layout, omens, spell rows and the menu nonce are added.
     */
    static void sync(ServerPlayer p, boolean menu) {
        LivingEntity b = actor(p); ProphetState s = state(b); JsonObject o = new JsonObject();
        o.addProperty("body", b.getUUID().toString()); o.addProperty("bodyName", b.getName().getString()); o.addProperty("charges", s.charges); o.addProperty("progress", s.progress);
        o.addProperty("defense", s.defense); o.addProperty("sp", (int) sp(b)); o.addProperty("generating", s.generating);
        o.addProperty("books", s.books); o.addProperty("selected", s.selected); o.addProperty("selectedSpell", s.selectedSpell);
        o.addProperty("sealPower", s.sealPower); o.addProperty("reflect", s.reflect); o.addProperty("busy", busy(p));
        if (!menu) { ProphetNetwork.send(p, o.toString()); return; }
        JsonArray statuses = new JsonArray();
        // Cooldowns round up to whole seconds: 21 ticks remaining give (21 + 19) / 20 = 2.
        for (String id : s.formula) { long remaining = id.isEmpty() ? 0L : ProphetGrimoire.remaining(b, id);
            statuses.add(id.isEmpty() || !formulas(p, b).contains(id) || sp(b) < ProphetGrimoire.cost(id) ? "unavailable"
                    : remaining > 0L ? "cooldown:" + ((remaining + 19L) / 20L) : "ready"); }
        o.add("bookStatus", statuses); o.add("formula", new Gson().toJsonTree(s.formula)); o.add("mode", new Gson().toJsonTree(s.mode));
        o.add("cascade", new Gson().toJsonTree(s.cascade)); o.add("omens", new Gson().toJsonTree(s.omens));
        o.add("powers", new Gson().toJsonTree(s.studiedPowers)); JsonArray list = new JsonArray();
        // The three studyable spells always head the list, even unknown ones, so the menu can show
        // their study progress.
        LinkedHashSet<String> all = new LinkedHashSet<>(List.of("mirror", "worms", "seal")); all.addAll(formulas(p, b));
        for (String id : all) { JsonObject row = new JsonObject(); row.addProperty("id", id);
            row.addProperty("known", formulas(p, b).contains(id)); row.addProperty("cost", ProphetGrimoire.cost(id));
            row.addProperty("cooldown", ProphetGrimoire.cooldown(id) / 20); row.addProperty("remaining", ProphetGrimoire.remaining(b, id) / 20L);
            row.addProperty("progress", s.study.getOrDefault(id, 0) / 20); list.add(row); }
        // Lists study entries that are powers not yet finished.
        o.add("spells", list); o.add("studyPowers", new Gson().toJsonTree(s.study.keySet().stream().filter(k -> !Set.of("mirror", "worms", "seal").contains(k) && !s.studiedPowers.contains(k)).toList()));
        // open() stores the Menu before calling sync with true, so the lookup finds the nonce just
        // issued.
        if (menu) { o.addProperty("open", true); o.addProperty("nonce", MENUS.get(p).nonce); }
        ProphetNetwork.send(p, o.toString());
    }
    public static void cancel(ServerPlayer p) { CASTS.remove(p); STUDIES.remove(p); MENUS.remove(p); }
    /**
     * Beyond cancelling, clear also drops grimoire ownership, visuals for both current and last
     * body, the body record and the input throttle.
     */
    public static void clear(ServerPlayer p) { cancel(p); ProphetGrimoire.clearOwner(p); ProphetVisuals.clear(actor(p));
        LivingEntity b = LAST_BODY.remove(p); if (b != null) { ProphetVisuals.clear(b); ProphetGrimoire.clear(b); } INPUT.remove(p); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }
    /**
     * Copies the archive string onto the new player entity when a player is cloned, but only when
     * the original holds one.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) {
        String raw = e.getOriginal().getPersistentData().getStringOr(TAG, "");
        if (!raw.isEmpty()) e.getEntity().getPersistentData().putString(TAG, raw);
    }
    /**
     * Clears every online player and then the witness and combat maps, so no stale entries carry
     * over.
     */
    @SubscribeEvent public static void stopped(ServerStoppingEvent e) {
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) clear(p);
        WITNESSES.clear(); ProphetCombat.clear();
    }
    private ProphetArts() {}
}
