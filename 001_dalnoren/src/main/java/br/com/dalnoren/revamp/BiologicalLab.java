/*
 * Keeps a per-player JSON archive of biomass and stored creatures for the biological lab power,
 * and turns its entries into live entities and back. Each change follows the same path: read loads
 * and validates the archive and resets biomass when the character epoch differs, the caller edits
 * the in-memory Archive, and save commits it together with the raw text that was read. cast opens
 * the lab menu or the creation list. create spends biomass and spirituality to add a stored
 * creation, and summon and withdraw move a creation between stored and active, with capture
 * serialising the live entity. Event handlers mark creations lost on death, strip their drops and
 * experience, filter their projectiles, clamp fireball damage and keep an open lab menu ticking or
 * closed.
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
import net.neoforged.bus.api.EventPriority;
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

/** Biological creations: biomass, stored creatures and the lab menu. */
public final class BiologicalLab
{
    /**
     * Serves both as the module id checked by eligible and harvest and as the power id that cast
     * answers to.
     */
    public static final String ID = "revamp_mother_hibridos";
    /**
     * read rejects archives whose biomass is above this, and harvest stops adding once it is
     * reached.
     */
    public static final int BIOMASS_LIMIT = 12;
    /**
     * create requires at least this much biomass and subtracts it for each new creation.
     */
    public static final int CREATION_BIOMASS = 2;
    /**
     * The menu type only exists once register hands this register to the mod event bus.
     */
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "lotm");
    public static final DeferredHolder<MenuType<?>, MenuType<BiologicalLabMenu>> MENU =
        MENUS.register("biological_lab", () -> IMenuTypeExtension.create((id, inv, buf) -> new BiologicalLabMenu(id, inv)));

    /**
     * Only id is used for lookups here; the whole record is passed to BioCreature.initialize when
     * a creation is summoned.
     */
    public record Recipe(String id, Item first, int firstCount, Item second, int secondCount, int kind, int armour)
    {
    }

    /**
     * recipe returns the first match, so ids in this list must stay unique.
     */
    public static final List<Recipe> RECIPES = List.of(
        new Recipe("ossuary", Items.BONE, 4, Items.ROTTEN_FLESH, 2, 0, 5),
        new Recipe("cinder", Items.SPIDER_EYE, 3, Items.BLAZE_ROD, 1, 1, 2),
        new Recipe("thorn", Items.LEATHER, 3, Items.SLIME_BALL, 2, 2, 3));

    /**
     * One persisted creature, serialised by Gson. read allows state to be only stored, active or
     * lost. withdraw, validate and update find the live entity by matching its UUID string to id.
     */
    static final class Creation
    {
        String id;
        String recipe;
        String state = "stored";
        /**
         * Both stay empty until a summon fills dimension and a capture fills body.
         */
        String dimension = "";
        String body = "";
        /**
         * Spirituality spent on the creation: a multiple of 20 from 20 to 120, which sets its
         * health and damage.
         */
        int investment;
        /**
         * Character epoch at creation time; summon ignores creations from another epoch, and
         * create marks them lost.
         */
        long epoch;
        /**
         * Taken from mob.nextPower() on each capture.
         */
        long ready;
        /**
         * Never above health(investment), or read rejects the archive.
         */
        float health;
        double x;
        double y;
        double z;
    }

    static final class Archive
    {
        /**
         * save increments this before serialising, so every commit writes a higher revision.
         */
        long revision;
        /**
         * Compared with the character epoch on each read; when they differ, biomass is zeroed.
         */
        long biomassEpoch = -1L;
        int biomass;
        List<Creation> creations = new ArrayList<>();
    }

    /**
     * Carries the raw text exactly as read, because save passes it to commit alongside the new
     * JSON.
     */
    record Stored(FinitePowerArchive file, String raw, Archive value)
    {
    }

    private static final Gson JSON = new Gson();

    /**
     * Order: menus on the mod bus, then creature registration, then this class's static handlers
     * on the game bus.
     */
    public static void register(IEventBus bus)
    {
        MENUS.register(bus);
        BioCreature.register(bus);
        NeoForge.EVENT_BUS.register(BiologicalLab.class);
    }

    /**
     * Gate used by cast, create, list, summon, withdraw and the menu tick: every listed condition
     * must hold.
     */
    public static boolean eligible(ServerPlayer p)
    {
        CharacterState c = PlayerService.state(p);
        return p.isAlive() && !p.isSpectator() && RevampModules.acquired(c, ID)
            && OccultService.state(p).sanity > 0.0 && !SpiritSession.entered(p)
            && !OccultService.linked(p) && !RevampLaw.blocks(p, ID) && !RevampTransfers.blocked(p, ID)
            && WorldService.mayUse(p, p.blockPosition());
    }

    /**
     * The file lives at biology/<player uuid>.json under the storage root and is capped at 256
     * KiB. Any runtime failure during parsing or validation, such as bad JSON, a malformed UUID or
     * a null state, is rethrown as one IOException. Callers therefore handle a single error type.
     */
    static Stored read(ServerPlayer p) throws IOException
    {
        FinitePowerArchive file = new FinitePowerArchive(
            RevampStorage.root(p).resolve("biology/" + p.getUUID() + ".json"), 256 * 1024);
        String raw = file.read();
        try
        {
            // Empty text gives a fresh archive. A null result from Gson is caught by the check
            // below.
            Archive a = raw.isEmpty() ? new Archive() : JSON.fromJson(raw, Archive.class);
            // Limits: at most 32 creations and biomass between 0 and BIOMASS_LIMIT.
            if (a == null || a.creations == null || a.creations.size() > 32
                || a.biomass < 0 || a.biomass > BIOMASS_LIMIT)
            {
                throw new IllegalArgumentException();
            }
            HashSet<String> ids = new HashSet<>();
            for (Creation c : a.creations)
            {
                // Throws when the id is not a valid UUID, which fails the whole read.
                UUID.fromString(c.id);
                // The 0.01 slack absorbs float rounding. Example: investment 60 allows health up
                // to 24 + 24 = 48. body is capped at 32768 characters.
                if (!ids.add(c.id) || recipe(c.recipe) == null
                    || !Set.of("stored", "active", "lost").contains(c.state)
                    || c.investment < 20 || c.investment > 120 || c.investment % 20 != 0
                    || !Float.isFinite(c.health) || c.health < 0.0F
                    || c.health > health(c.investment) + 0.01 || c.body == null
                    || c.body.length() > 32 * 1024)
                {
                    throw new IllegalArgumentException();
                }
            }
            // The reset happens in memory only, and reaches disk only if the caller later saves.
            if (a.biomassEpoch != PlayerService.state(p).epoch())
            {
                a.biomassEpoch = PlayerService.state(p).epoch();
                a.biomass = 0;
            }
            return new Stored(file, raw, a);
        }
        catch (RuntimeException bad)
        {
            throw new IOException("biology_archive", bad);
        }
    }

    private static void save(Stored s) throws IOException
    {
        s.value.revision++;
        s.file.commit(s.raw, JSON.toJson(s.value));
    }

    /**
     * Wipes all biomass and marks every creation lost. The -1 epoch makes the next read compare
     * unequal and zero biomass again.
     */
    public static void lostPath(ServerPlayer p)
    {
        try
        {
            Stored s = read(p);
            s.value.biomass = 0;
            s.value.biomassEpoch = -1L;
            for (Creation c : s.value.creations)
            {
                c.state = "lost";
                c.health = 0.0F;
                c.body = "";
            }
            save(s);
        }
        catch (IOException ex)
        {
            RevampSupport.tell(p, "storage");
        }
    }

    /**
     * Returns 0 after telling the player when storage fails.
     */
    public static int biomass(ServerPlayer p)
    {
        try
        {
            return read(p).value.biomass;
        }
        catch (IOException ex)
        {
            RevampSupport.tell(p, "storage");
            return 0;
        }
    }

    /**
     * Adds one biomass per call up to the limit, checking only that the module is acquired.
     * Example: at 11 it becomes 12 and the message shows 12 of 12; at 12 it returns silently
     * without saving.
     */
    static void harvest(ServerPlayer p)
    {
        if (!RevampModules.acquired(PlayerService.state(p), ID))
        {
            return;
        }
        try
        {
            Stored s = read(p);
            if (s.value.biomass >= BIOMASS_LIMIT)
            {
                return;
            }
            s.value.biomass++;
            save(s);
            p.sendSystemMessage(Component.translatable("lotm.interactive.bio.harvested",
                s.value.biomass, BIOMASS_LIMIT));
        }
        catch (IOException ex)
        {
            RevampSupport.tell(p, "storage");
        }
    }

    /**
     * Example: 20 gives 32 HP, 120 gives 72 HP.
     */
    public static double health(int investment)
    {
        return 24.0 + investment * 0.4;
    }

    /**
     * Example: 20 gives 4 damage, 120 gives 9 damage.
     */
    public static double damage(int investment)
    {
        return 3.0 + investment * 0.05;
    }

    /**
     * Investment cap: rank 5 or better allows 120, any other rank allows 80.
     */
    public static int maximum(ServerPlayer p)
    {
        return RevampLaw.rank(p) <= 5 ? 120 : 80;
    }

    /**
     * Returns null for an unknown id, which read treats as invalid.
     */
    static Recipe recipe(String id)
    {
        return RECIPES.stream().filter(r -> r.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * Returns false only for a foreign power id. Once the id matches it returns true, even when it
     * refuses. A player with another container open is refused; sneaking lists creations instead
     * of opening the lab.
     */
    public static boolean cast(ServerPlayer p, String id)
    {
        if (!id.equals(ID))
        {
            return false;
        }
        if (!eligible(p) || p.containerMenu != p.inventoryMenu)
        {
            RevampSupport.tell(p, "unavailable");
        }
        else if (p.isShiftKeyDown())
        {
            list(p);
        }
        else
        {
            p.openMenu(new SimpleMenuProvider((n, inv, who) -> new BiologicalLabMenu(n, inv),
                Component.translatable("lotm.interactive.bio.title")));
        }
        return true;
    }

    /**
     * The transaction UUID becomes the creation id, so a repeated call with the same transaction
     * returns true without charging twice. Example: rank 7 with investment 40 passes the cap of
     * 80, needs 40 spirituality and 2 biomass, and yields 40 HP.
     */
    static boolean create(ServerPlayer p, Recipe recipe, int investment, UUID transaction)
    {
        if (!eligible(p) || investment < 20 || investment > maximum(p) || investment % 20 != 0)
        {
            return false;
        }
        try
        {
            Stored s = read(p);
            // Stale-epoch creations are marked lost in memory; this persists only if the save
            // below is reached.
            for (Creation old : s.value.creations)
            {
                if (old.epoch != PlayerService.state(p).epoch())
                {
                    old.state = "lost";
                    old.health = 0.0F;
                    old.body = "";
                }
            }
            if (s.value.creations.stream().anyMatch(v -> v.id.equals(transaction.toString())))
            {
                return true;
            }
            // Live creations are capped: 6 at rank 5 or better, otherwise 3.
            if (s.value.creations.stream().filter(c -> !c.state.equals("lost")).count()
                >= (RevampLaw.rank(p) <= 5 ? 6 : 3))
            {
                return false;
            }
            // With at most 6 live entries, a full list of 32 holds at least 26 lost ones, so
            // pruning keeps the archive under read's 32 limit.
            if (s.value.creations.size() >= 32)
            {
                s.value.creations.removeIf(c -> c.state.equals("lost"));
            }
            CharacterState c = PlayerService.state(p);
            if (c.spirituality() < investment || s.value.biomass < CREATION_BIOMASS)
            {
                return false;
            }
            Creation born = new Creation();
            born.id = transaction.toString();
            born.recipe = recipe.id;
            born.investment = investment;
            born.epoch = c.epoch();
            born.health = (float) health(investment);
            s.value.creations.add(born);
            s.value.biomass -= CREATION_BIOMASS;
            // The archive is saved before spirituality is spent, so a failed save charges nothing.
            save(s);
            c.spendSpirituality(investment);
            PlayerService.save(p, c);
            return true;
        }
        catch (IOException ex)
        {
            RevampSupport.tell(p, "storage");
            return false;
        }
    }

    /**
     * Rows are selectable only for creations that are not lost and belong to the current epoch.
     */
    public static void list(ServerPlayer p)
    {
        if (!eligible(p))
        {
            return;
        }
        try
        {
            Stored s = read(p);
            ArrayList<InteractionMenus.Choice> rows = new ArrayList<>();
            for (Creation c : s.value.creations)
            {
                rows.add(new InteractionMenus.Choice(c.id, "lotm.interactive.bio." + c.recipe,
                    String.format(Locale.ROOT, "%s | %.1f / %.1f HP | %.1f damage | %d SP",
                    c.state, c.health, health(c.investment), damage(c.investment), c.investment),
                    !c.state.equals("lost") && c.epoch == PlayerService.state(p).epoch()));
            }
            InteractionMenus.open(p, "lotm.interactive.bio.creations",
                "lotm.interactive.bio.help", rows, id ->
                {
                    // Re-reads the archive, since its state may have changed while the list was
                    // open.
                    try
                    {
                        Stored a = read(p);
                        Creation c = a.value.creations.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
                        if (c == null)
                        {
                            return;
                        }
                        // Offers one action: withdraw if the creation is active, otherwise summon.
                        // Both re-read and re-check before acting.
                        InteractionMenus.open(p, "lotm.interactive.bio." + c.recipe,
                            "lotm.interactive.bio.help", List.of(new InteractionMenus.Choice(
                            "act", c.state.equals("active") ? "lotm.interactive.bio.withdraw"
                            : "lotm.interactive.bio.summon", "lotm.interactive.bio.help", true)),
                            action ->
                        {
                            if (c.state.equals("active"))
                            {
                                withdraw(p, id);
                            }
                            else
                            {
                                summon(p, id);
                            }
                        });
                    }
                    catch (IOException ex)
                    {
                        RevampSupport.tell(p, "storage");
                    }
                });
        }
        catch (IOException ex)
        {
            RevampSupport.tell(p, "storage");
        }
    }

    /** Spawns a stored creation on free, supported ground within three blocks of the player. */
    static BioCreature summon(ServerPlayer p, String id)
    {
        if (!eligible(p))
        {
            return null;
        }
        try
        {
            Stored s = read(p);
            // Only stored creations of the current epoch qualify.
            Creation c = s.value.creations.stream().filter(v -> v.id.equals(id)
                && v.state.equals("stored") && v.epoch == PlayerService.state(p).epoch())
                .findFirst().orElse(null);
            if (c == null)
            {
                return null;
            }
            BioCreature mob = BioCreature.TYPE.get().create(p.level(), EntitySpawnReason.EVENT);
            if (mob == null)
            {
                return null;
            }
            // Initialised before positioning so the collision checks use this creature's bounding
            // box.
            mob.initialize(p, c, recipe(c.recipe));
            Vec3 at = null;
            // Scans a 7x7 grid at the player's height, dx then dz from -3. The centre and its four
            // orthogonal neighbours are skipped, since their dx²+dz² is below 2. The first cell
            // that passes wins.
            for (int dx = -3; dx <= 3 && at == null; dx++)
            {
                for (int dz = -3; dz <= 3 && at == null; dz++)
                {
                    Vec3 q = p.position().add(dx, 0, dz);
                    if (dx * dx + dz * dz < 2)
                    {
                        continue;
                    }
                    mob.setPos(q);
                    // The cell needs a loaded chunk, a free box, permission to use it, and
                    // something solid within 0.2 blocks below.
                    if (p.level().hasChunkAt(mob.blockPosition()) && p.level().noCollision(mob)
                        && WorldService.mayUse(p, mob.blockPosition())
                        && !p.level().noCollision(mob, mob.getBoundingBox().move(0, -0.2, 0)))
                    {
                        at = q;
                    }
                }
            }
            if (at == null)
            {
                return null;
            }
            // Marked active and saved before the entity is added. If adding fails, a fresh read
            // sets it back to stored.
            c.state = "active";
            c.dimension = p.level().dimension().identifier().toString();
            c.x = at.x;
            c.y = at.y;
            c.z = at.z;
            save(s);
            if (p.level().addFreshEntity(mob))
            {
                return mob;
            }
            Stored rollback = read(p);
            rollback.value.creations.stream().filter(v -> v.id.equals(id)).forEach(v -> v.state = "stored");
            save(rollback);
            return null;
        }
        catch (IOException | RuntimeException ex)
        {
            RevampSupport.tell(p, "storage");
            return null;
        }
    }

    /**
     * Searches every level for an entity whose UUID equals the id. It must be alive, in the
     * player's level and within 64 blocks (64² = 4096).
     */
    static boolean withdraw(ServerPlayer p, String id)
    {
        if (!eligible(p))
        {
            return false;
        }
        try
        {
            Stored s = read(p);
            Creation c = s.value.creations.stream().filter(v -> v.id.equals(id) && v.state.equals("active"))
                .findFirst().orElse(null);
            if (c == null)
            {
                return false;
            }
            BioCreature mob = null;
            for (ServerLevel l : p.level().getServer().getAllLevels())
            {
                Entity e = l.getEntity(UUID.fromString(id));
                if (e instanceof BioCreature b)
                {
                    mob = b;
                    break;
                }
            }
            if (mob == null || !mob.isAlive() || mob.level() != p.level()
                || p.distanceToSqr(mob) > 4096.0)
            {
                return false;
            }
            capture(c, mob);
            c.state = "stored";
            // Saved before discarding, so a failed save leaves the creature in the world.
            save(s);
            mob.discard();
            return true;
        }
        catch (IOException ex)
        {
            RevampSupport.tell(p, "storage");
            return false;
        }
    }

    /**
     * Body is the entity's full saved data as text. If it grows past 32768 characters, the next
     * read rejects the archive.
     */
    static void capture(Creation c, BioCreature mob)
    {
        c.health = mob.getHealth();
        c.ready = mob.nextPower();
        c.x = mob.getX();
        c.y = mob.getY();
        c.z = mob.getZ();
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, mob.registryAccess());
        mob.saveWithoutId(out);
        c.body = out.buildResult().toString();
    }

    /**
     * True only for an active creation of the current epoch while the module is still acquired. A
     * storage failure counts as invalid without notifying anyone.
     */
    static boolean validate(ServerPlayer p, BioCreature mob)
    {
        try
        {
            Creation c = read(p).value.creations.stream()
                .filter(v -> v.id.equals(mob.getUUID().toString())).findFirst().orElse(null);
            return c != null && c.state.equals("active")
                && c.epoch == PlayerService.state(p).epoch()
                && RevampModules.acquired(PlayerService.state(p), ID);
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Refreshes the saved snapshot of an active creation from its live entity.
     */
    static void update(ServerPlayer p, BioCreature mob)
    {
        try
        {
            Stored s = read(p);
            Creation c = s.value.creations.stream()
                .filter(v -> v.id.equals(mob.getUUID().toString())).findFirst().orElse(null);
            if (c != null && c.state.equals("active"))
            {
                capture(c, mob);
                save(s);
            }
        }
        catch (IOException ex)
        {
            RevampSupport.tell(p, "storage");
        }
    }

    /**
     * A null id marks every active creation lost; stored creations are untouched.
     */
    static void lose(ServerPlayer p, String id)
    {
        try
        {
            Stored s = read(p);
            for (Creation c : s.value.creations)
            {
                if (c.state.equals("active") && (id == null || c.id.equals(id)))
                {
                    c.state = "lost";
                    c.health = 0.0F;
                    c.body = "";
                }
            }
            save(s);
        }
        catch (IOException ex)
        {
            RevampSupport.tell(p, "storage");
        }
    }

    /**
     * A creature's death loses only that creation, and only when owner() resolves a player. A
     * player's death loses all of their active creations.
     */
    @SubscribeEvent
    public static void death(LivingDeathEvent e)
    {
        if (e.isCanceled())
        {
            return;
        }
        if (e.getEntity() instanceof BioCreature b)
        {
            ServerPlayer p = b.owner();
            if (p != null)
            {
                lose(p, b.getUUID().toString());
            }
        }
        else if (e.getEntity() instanceof ServerPlayer p)
        {
            lose(p, null);
        }
    }

    /**
     * Lowest priority, so the clear runs after other listeners have added drops.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent e)
    {
        if (e.getEntity() instanceof BioCreature)
        {
            e.getDrops().clear();
        }
    }

    @SubscribeEvent
    public static void xp(LivingExperienceDropEvent e)
    {
        if (e.getEntity() instanceof BioCreature)
        {
            e.setDroppedExperience(0);
        }
    }

    /** Cancels marked creature projectiles that hit blocks, non-living targets, the owner, non-enemies or protected places. */
    @SubscribeEvent
    public static void fireImpact(ProjectileImpactEvent e)
    {
        Projectile shot = e.getProjectile();
        // Only marked projectiles in a server level are handled.
        if (!shot.getPersistentData().contains("lotm_bio_owner") || !(shot.level() instanceof ServerLevel l))
        {
            return;
        }
        ServerPlayer owner = shot.getOwner() instanceof BioCreature b ? b.owner() : null;
        // && binds tighter than ||, so entity hits cancel only for non-living targets, the owner,
        // non-enemies or protected positions.
        if (owner == null || e.getRayTraceResult() instanceof BlockHitResult
            || e.getRayTraceResult() instanceof EntityHitResult hit
            && (!(hit.getEntity() instanceof LivingEntity living) || living == owner
            || !MartialPowers.enemy(owner, living) || !WorldService.mayUse(owner, living.blockPosition())))
        {
            e.setCanceled(true);
            shot.discard();
        }
    }

    /** Clamps the damage of marked small fireballs to the range 5 to 9. */
    @SubscribeEvent
    public static void fireDamage(LivingIncomingDamageEvent e)
    {
        var shot = e.getSource().getDirectEntity();
        if (shot instanceof SmallFireball
            && shot.getPersistentData().contains("lotm_bio_damage"))
        {
            // Example: a stored 12.0 becomes 9.0, and 3.0 becomes 5.0.
            e.setAmount((float) Math.clamp(shot.getPersistentData().getDoubleOr("lotm_bio_damage", 5.0), 5.0, 9.0));
        }
    }

    /**
     * Each tick, an open lab menu is closed once its player stops being eligible; otherwise the
     * menu ticks.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e)
    {
        if (e.getEntity() instanceof ServerPlayer p
            && p.containerMenu instanceof BiologicalLabMenu menu)
        {
            if (!eligible(p))
            {
                p.closeContainer();
            }
            else
            {
                menu.tick();
            }
        }
    }

    /**
     * Hands each logging-in server player to BiologicalLabMenu.recoverOnLogin.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e)
    {
        if (e.getEntity() instanceof ServerPlayer p)
        {
            BiologicalLabMenu.recoverOnLogin(p);
        }
    }

    /**
     * Static-only holder that is never instantiated.
     */
    private BiologicalLab()
    {
    }
}
