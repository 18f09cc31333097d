/*
 * Keeps each player's hybrid creatures in a JSON archive under the revamp storage root and moves
 * them between the states stored, active and lost. Players open the lab menu (or a list, when
 * sneaking) through cast, pay spirituality in create, and spawn or recall a BioCreature through
 * summon and withdraw. Every operation rereads the archive with read, which validates it in full,
 * and writes it back through save. The active entity's health, position and serialized data are
 * copied into the archive by capture. Event handlers mark creatures lost on death, strip their
 * drops and experience, filter and scale their fireballs, and keep the open lab menu in step with
 * eligibility.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.server.FinitePowerArchive;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Biological hybrid laboratory and durable companions. */
public final class BiologicalLab {
    /**
     * Module id checked by acquisition, law and transfer gates, and the only id cast answers to.
     */
    public static final String ID = "revamp_mother_hibridos";
    /**
     * Registered on the mod bus in register; the menu type must exist before any lab menu opens.
     */
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "lotm");
    /**
     * The client-side factory ignores the extra buffer and builds the menu from the window id and
     * inventory alone.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BiologicalLabMenu>> MENU =
            MENUS.register("biological_lab", () -> IMenuTypeExtension.create(
                    (id, inv, buf) -> new BiologicalLabMenu(id, inv)));

    /**
     * kind and armour are not read in this class; the whole record is handed to
     * BioCreature.initialize when a creature is summoned.
     */
    public record Recipe(String id, Item first, int firstCount, Item second,
                         int secondCount, int kind, int armour) {}
    /**
     * Each id is stored in Creation.recipe and forms translation keys as "lotm.interactive.bio." +
     * id; read rejects any archive naming an id absent from this list.
     */
    public static final List<Recipe> RECIPES = List.of(
            new Recipe("ossuary", Items.BONE, 4, Items.ROTTEN_FLESH, 2, 0, 5),
            new Recipe("cinder", Items.SPIDER_EYE, 3, Items.BLAZE_ROD, 1, 1, 2),
            new Recipe("thorn", Items.LEATHER, 3, Items.SLIME_BALL, 2, 2, 3));

    /**
     * The id is a UUID string that withdraw and validate also treat as the spawned entity's UUID.
     * The epoch ties a creation to the character epoch it was made in. body holds the entity's
     * serialized data, and ready holds the value of nextPower.
     */
    static final class Creation {
        String id, recipe, state = "stored", dimension = "", body = "";
        int investment; long epoch, ready; float health; double x, y, z;
    }
    /**
     * The revision is bumped by save before every write.
     */
    static final class Archive {
        long revision; List<Creation> creations = new ArrayList<>();
    }
    /**
     * Carries the exact text that was read so save can hand it to commit alongside the new JSON.
     */
    record Stored(FinitePowerArchive file, String raw, Archive value) {}
    private static final Gson JSON = new Gson();

    private BiologicalLab() {}
    public static void register(IEventBus bus) {
        MENUS.register(bus); BioCreature.register(bus); NeoForge.EVENT_BUS.register(BiologicalLab.class);
    }

    /**
     * All gates must pass: alive, not spectating, module acquired, sanity above zero, not in a
     * spirit session, not linked, not blocked by law or transfer, and allowed to use the block the
     * player stands on.
     */
    public static boolean eligible(ServerPlayer p) {
        CharacterState c = PlayerService.state(p);
        return p.isAlive() && !p.isSpectator() && RevampModules.acquired(c, ID)
                && OccultService.state(p).sanity > 0 && !SpiritSession.entered(p)
                && !OccultService.linked(p) && !RevampLaw.blocks(p, ID)
                && !RevampTransfers.blocked(p, ID) && WorldService.mayUse(p, p.blockPosition());
    }

    /**
     * Files larger than 256 KiB are not read. An empty file yields a fresh archive. Any parse or
     * validation failure, including a malformed UUID, surfaces as an IOException. Example:
     * investment 60 allows at most health(60) = 48.0 HP, plus 0.01 of slack for float rounding.
     */
    static Stored read(ServerPlayer p) throws IOException {
        FinitePowerArchive file = new FinitePowerArchive(
                RevampStorage.root(p).resolve("biology/" + p.getUUID() + ".json"), 256 * 1024);
        String raw = file.read();
        try {
            Archive a = raw.isEmpty() ? new Archive() : JSON.fromJson(raw, Archive.class);
            // Caps the archive at 32 creations.
            if (a == null || a.creations == null || a.creations.size() > 32) throw new IllegalArgumentException();
            HashSet<String> ids = new HashSet<>();
            for (Creation c : a.creations) {
                UUID.fromString(c.id);
                // Ids must be unique, and investment must be 20, 40, …, 120.
                if (!ids.add(c.id) || recipe(c.recipe) == null || !Set.of("stored", "active", "lost").contains(c.state)
                        || c.investment < 20 || c.investment > 120 || c.investment % 20 != 0
                        || !Float.isFinite(c.health) || c.health < 0 || c.health > health(c.investment) + 0.01
                        || c.body == null || c.body.length() > 32 * 1024) throw new IllegalArgumentException();
            }
            return new Stored(file, raw, a);
        } catch (RuntimeException bad) { throw new IOException("biology_archive", bad); }
    }
    /**
     * The revision is incremented before serialization, so the written JSON carries the new value.
     */
    private static void save(Stored s) throws IOException { s.value.revision++; s.file.commit(s.raw, JSON.toJson(s.value)); }
    /**
     * Linear scaling; for example 20 gives 32.0 HP and 120 gives 72.0 HP.
     */
    public static double health(int investment) { return 24.0 + investment * 0.4; }
    /**
     * Example values: 20 gives 4.0, 80 gives 7.0 and 120 gives 9.0.
     */
    public static double damage(int investment) { return 3.0 + investment * 0.05; }
    /**
     * A rank of 5 or lower raises the investment ceiling from 80 to 120.
     */
    public static int maximum(ServerPlayer p) { return RevampLaw.rank(p) <= 5 ? 120 : 80; }
    static Recipe recipe(String id) { return RECIPES.stream().filter(r -> r.id.equals(id)).findFirst().orElse(null); }

    /**
     * Returns false only for a foreign id, so callers can try other handlers; a refusal still
     * returns true after telling the player. It also refuses while any container other than the
     * player's own inventory is open.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!id.equals(ID)) return false;
        if (!eligible(p) || p.containerMenu != p.inventoryMenu) { RevampSupport.tell(p, "unavailable"); return true; }
        if (p.isShiftKeyDown()) list(p); else p.openMenu(new SimpleMenuProvider((n, inv, who)
                -> new BiologicalLabMenu(n, inv), Component.translatable("lotm.interactive.bio.title")));
        return true;
    }

    /**
     * Creations from an older character epoch are marked lost first, but only in memory, so that
     * change is written only if this call reaches save. A transaction id that is already stored
     * returns true without charging again.
     */
    static boolean create(ServerPlayer p, Recipe recipe, int investment, UUID transaction) {
        if (!eligible(p) || investment < 20 || investment > maximum(p) || investment % 20 != 0) return false;
        try {
            Stored s = read(p);
            for (Creation old : s.value.creations) if (old.epoch != PlayerService.state(p).epoch()) {
                old.state = "lost"; old.health = 0; old.body = "";
            }
            if (s.value.creations.stream().anyMatch(v -> v.id.equals(transaction.toString()))) return true;
            // Only creations that are not lost count: 6 are allowed at rank 5 or lower, 3
            // otherwise.
            if (s.value.creations.stream().filter(c -> !c.state.equals("lost")).count() >= (RevampLaw.rank(p) <= 5 ? 6 : 3)) return false;
            // At most 6 entries can be live, so when 32 entries exist, purging the lost ones frees
            // room and keeps the count within read's limit of 32.
            if (s.value.creations.size() >= 32) s.value.creations.removeIf(c -> c.state.equals("lost"));
            CharacterState c = PlayerService.state(p);
            if (c.spirituality() < investment) return false;
            Creation born = new Creation();
            born.id = transaction.toString(); born.recipe = recipe.id; born.investment = investment;
            born.epoch = c.epoch(); born.health = (float) health(investment); s.value.creations.add(born);
            // The archive is written before spirituality is spent, so a failed save leaves the
            // character's spirituality untouched.
            save(s); c.spendSpirituality(investment); PlayerService.save(p, c);
            return true;
        } catch (IOException ex) { RevampSupport.tell(p, "storage"); return false; }
    }

    public static void list(ServerPlayer p) {
        if (!eligible(p)) return;
        try {
            Stored s = read(p);
            ArrayList<InteractionMenus.Choice> rows = new ArrayList<>();
            // A row is selectable only if the creation is not lost and belongs to the current
            // epoch.
            for (Creation c : s.value.creations) rows.add(new InteractionMenus.Choice(c.id,
                    "lotm.interactive.bio." + c.recipe, String.format(Locale.ROOT,
                    "%s | %.1f / %.1f HP | %.1f damage | %d SP", c.state, c.health,
                    health(c.investment), damage(c.investment), c.investment), !c.state.equals("lost")
                    && c.epoch == PlayerService.state(p).epoch()));
            InteractionMenus.open(p, "lotm.interactive.bio.creations", "lotm.interactive.bio.help",
                    rows, id -> {
                        try {
                            Stored fresh = read(p);
                            Creation c = fresh.value.creations.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
                            if (c == null) return;
                            InteractionMenus.open(p, "lotm.interactive.bio." + c.recipe,
                                    "lotm.interactive.bio.help", List.of(new InteractionMenus.Choice(
                                    "act", c.state.equals("active") ? "lotm.interactive.bio.withdraw"
                                    : "lotm.interactive.bio.summon", "lotm.interactive.bio.help", true)),
                                    v -> { if (c.state.equals("active")) withdraw(p, id); else summon(p, id); });
                        } catch (IOException ex1) { RevampSupport.tell(p, "storage"); }
                    });
        } catch (IOException ex) { RevampSupport.tell(p, "storage"); }
    }

    /**
     * Only a stored creation of the current epoch can be summoned. The spawn spot is searched on a
     * 7×7 grid at the player's height. The archive is saved as active before the entity is added,
     * and it is reset to stored if adding fails.
     */
    static BioCreature summon(ServerPlayer p, String id) {
        if (!eligible(p)) return null;
        try {
            Stored s = read(p);
            Creation c = s.value.creations.stream().filter(v -> v.id.equals(id) && v.state.equals("stored")
                    && v.epoch == PlayerService.state(p).epoch()).findFirst().orElse(null);
            if (c == null) return null;
            BioCreature mob = BioCreature.TYPE.get().create(p.level(), EntitySpawnReason.EVENT);
            if (mob == null) return null;
            mob.initialize(p, c, recipe(c.recipe));
            Vec3 at = null;
            for (int dx = -3; dx <= 3 && at == null; dx++) for (int dz = -3; dz <= 3 && at == null; dz++) {
                // The distance test skips the player's own column and its four direct neighbours:
                // (1,0) gives 1 and is skipped, (1,1) gives 2 and is tried.
                Vec3 q = p.position().add(dx, 0, dz); if (dx * dx + dz * dz >= 2) { mob.setPos(q);
                    // A spot needs a loaded chunk, no collision, world permission, and a collision
                    // 0.2 blocks below, meaning solid footing.
                    if (p.level().hasChunkAt(mob.blockPosition()) && p.level().noCollision(mob)
                            && WorldService.mayUse(p, mob.blockPosition())
                            && !p.level().noCollision(mob, mob.getBoundingBox().move(0, -0.2, 0))) at = q; }
            }
            if (at == null) return null;
            c.state = "active"; c.dimension = p.level().dimension().identifier().toString();
            c.x = at.x; c.y = at.y; c.z = at.z; save(s);
            if (p.level().addFreshEntity(mob)) return mob;
            // The rollback rereads the archive and restores only the state; the dimension and
            // position just written are kept.
            Stored rollback = read(p); rollback.value.creations.stream().filter(v -> v.id.equals(id))
                    .forEach(v -> v.state = "stored"); save(rollback);
            return null;
        } catch (IOException | RuntimeException ex) { RevampSupport.tell(p, "storage"); return null; }
    }

    /**
     * The entity is looked up in every level by the creation's UUID. It must be alive, in the
     * player's level and within 64 blocks (squared distance up to 4096).
     */
    static boolean withdraw(ServerPlayer p, String id) {
        if (!eligible(p)) return false;
        try {
            Stored s = read(p);
            Creation c = s.value.creations.stream().filter(v -> v.id.equals(id) && v.state.equals("active")).findFirst().orElse(null);
            if (c == null) return false;
            BioCreature mob = null;
            for (net.minecraft.server.level.ServerLevel l : p.level().getServer().getAllLevels()) {
                Entity e = l.getEntity(UUID.fromString(id)); if (e instanceof BioCreature b) { mob = b; break; }
            }
            if (mob == null || !mob.isAlive() || mob.level() != p.level() || p.distanceToSqr(mob) > 64 * 64) return false;
            // The entity is discarded only after save succeeds, so a storage failure leaves the
            // creature in the world and still marked active.
            capture(c, mob); c.state = "stored"; save(s); mob.discard(); return true;
        } catch (IOException ex) { RevampSupport.tell(p, "storage"); return false; }
    }

    /**
     * Snapshots the live entity, including its full serialized data, into the record; the caller
     * is responsible for saving.
     */
    static void capture(Creation c, BioCreature mob) {
        c.health = mob.getHealth(); c.ready = mob.nextPower(); c.x = mob.getX(); c.y = mob.getY(); c.z = mob.getZ();
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, mob.registryAccess());
        mob.saveWithoutId(out); c.body = out.buildResult().toString();
    }

    /**
     * Any storage error counts as invalid. A creature passes only while its record is active,
     * belongs to the current epoch and the owner still has the module.
     */
    static boolean validate(ServerPlayer p, BioCreature mob) {
        try {
            Creation c = read(p).value.creations.stream().filter(v -> v.id.equals(mob.getUUID().toString())).findFirst().orElse(null);
            return c != null && c.state.equals("active") && c.epoch == PlayerService.state(p).epoch()
                    && RevampModules.acquired(PlayerService.state(p), ID);
        } catch (IOException ex) { return false; }
    }

    /**
     * Only active records are overwritten, so a stored or lost record is never replaced by a late
     * snapshot.
     */
    static void update(ServerPlayer p, BioCreature mob) {
        try { Stored s = read(p); Creation c = s.value.creations.stream().filter(v -> v.id.equals(mob.getUUID().toString())).findFirst().orElse(null);
            if (c != null && c.state.equals("active")) { capture(c, mob); save(s); }
        } catch (IOException ex) { RevampSupport.tell(p, "storage"); }
    }

    /**
     * A null id marks every active creation lost; stored ones are untouched. The archive is saved
     * even when nothing matched, which still bumps the revision.
     */
    static void lose(ServerPlayer p, String id) {
        try { Stored s = read(p); for (Creation c : s.value.creations) if (c.state.equals("active")
                    && (id == null || c.id.equals(id))) { c.state = "lost"; c.health = 0; c.body = ""; }
            save(s); } catch (IOException ex) { RevampSupport.tell(p, "storage"); }
    }

    /**
     * Canceled deaths change nothing. A creature's death loses only that creature, and only when
     * its owner resolves to an online player; a player's death loses all of that player's active
     * creatures.
     */
    @SubscribeEvent public static void death(LivingDeathEvent e) {
        if (e.isCanceled()) return;
        if (e.getEntity() instanceof BioCreature b) { ServerPlayer p = b.owner(); if (p != null) lose(p, b.getUUID().toString()); }
        else if (e.getEntity() instanceof ServerPlayer p) lose(p, null);
    }
    /**
     * Runs at lowest priority so drops added by other handlers are cleared as well.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST) public static void drops(LivingDropsEvent e) {
        if (e.getEntity() instanceof BioCreature) e.getDrops().clear();
    }
    @SubscribeEvent public static void xp(LivingExperienceDropEvent e) {
        if (e.getEntity() instanceof BioCreature) e.setDroppedExperience(0);
    }

    /**
     * Applies only to server-side projectiles tagged as lab fire. The shot is canceled and removed
     * when its owner can't be resolved, when it hits a block, or when it hits something that is
     * not living, is the owner, is not an enemy, or stands where the owner may not act. Other
     * results proceed.
     */
    @SubscribeEvent public static void fireImpact(ProjectileImpactEvent e) {
        Projectile shot = e.getProjectile();
        if (!shot.getPersistentData().contains("lotm_bio_owner") || !(shot.level() instanceof ServerLevel l)) return;
        ServerPlayer owner = shot.getOwner() instanceof BioCreature b ? b.owner() : null;
        if (owner == null || e.getRayTraceResult() instanceof BlockHitResult || (e.getRayTraceResult() instanceof EntityHitResult hit
                && (!(hit.getEntity() instanceof LivingEntity living) || living == owner
                || !MartialPowers.enemy(owner, living) || !WorldService.mayUse(owner, living.blockPosition())))) {
            e.setCanceled(true); shot.discard();
        }
    }

    /**
     * Replaces the damage with the value stored on the fireball, clamped to 5 through 9 and
     * defaulting to 5; for example, damage(20) = 4.0 is raised to 5.
     */
    @SubscribeEvent public static void fireDamage(LivingIncomingDamageEvent e) {
        Entity shot = e.getSource().getDirectEntity();
        if (shot instanceof SmallFireball && shot.getPersistentData().contains("lotm_bio_damage"))
            e.setAmount((float) Math.clamp(shot.getPersistentData().getDoubleOr("lotm_bio_damage", 5), 5, 9));
    }

    /**
     * Checked every tick: the lab menu closes as soon as the player stops being eligible, and
     * otherwise advances one tick.
     */
    @SubscribeEvent public static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !(p.containerMenu instanceof BiologicalLabMenu menu)) return;
        if (!eligible(p)) p.closeContainer(); else menu.tick();
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) BiologicalLabMenu.recoverOnLogin(p);
    }
}
