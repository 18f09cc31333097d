/*
 * Runs an end-to-end server check of the artifact workshop and of artifact charges, using a fake
 * survival player in the overworld and throwing on the first failed condition. `run` builds a
 * stone floor, adds the player and then drives each scenario in turn. For each scenario it resets
 * the player with `ready`, opens the forge through its hotbar binding with `open`, fills slots
 * with `inputs` and steps the game clock with `tick` or `advance` before checking menu slots,
 * character resources and the artifact archive. The static `checks` counter is shared across these
 * steps, is reset at the start of `run` and is returned and written to a JSON report. The
 * `finally` block undoes the world, clock and permission changes whether or not a check failed.
 */
package br.com.dalnoren.artifact;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.revamp.RevampStorage;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class WorkshopSmoke {
    /**
     * Counts every `check` call made during the current `run`. It is static, so overlapping runs
     * would share it.
     */
    private static int checks;

    /**
     * Counts the call before testing, so a failing check is included in the count. The thrown
     * message carries the `why` text.
     */
    private static void check(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("workshop_fixture: " + why);
    }

    /**
     * Fake survival player that can be hurt. Its random UUID keeps saved data and backups apart
     * from any earlier run.
     */
    private static class Probe extends FakePlayer {
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmArtificer"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }

        @Override
        public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extra) {
            // Builds the menu directly with the fixed container id 64 and installs it as
            // `containerMenu`, with no client round trip. A null menu leaves the current menu
            // unchanged and reports no id.
            AbstractContainerMenu menu = provider.createMenu(64, getInventory(), this);
            if (menu == null) return OptionalInt.empty();
            containerMenu = menu;
            return OptionalInt.of(64);
        }
    }

    /**
     * Puts the player into a known baseline before each scenario: no open menu, an empty
     * inventory, no saved workshop session, a paragon admin sequence at `rank` and a fresh occult
     * state. Zeroing the invulnerable time and damage cooldown lets the later `hurtServer` call
     * land immediately.
     */
    private static void ready(ServerPlayer p, int rank) {
        // Closes an open workshop through the normal path, so leftovers return to the inventory
        // before it is cleared.
        if (p.containerMenu != p.inventoryMenu) p.closeContainer();
        p.getInventory().clearContent();
        p.getPersistentData().remove("lotm_workshop_session_v1");
        PlayerService.save(p, CharacterState.adminSequence("paragon", rank));
        OccultService.save(p, new OccultState());
        p.setHealth(p.getMaxHealth());
        p.removeAllEffects();
        p.setInvulnerableTime(0);
        p.damageCooldownTime = 0;
    }

    /**
     * Opens the forge the way a player would. It binds hotbar slot 0,0 to `revamp_paragon_forja`,
     * saves the state and sends a `cast` action. It fails unless that action leaves an
     * `ArtifactWorkshopMenu` open.
     */
    private static ArtifactWorkshopMenu open(ServerPlayer p) {
        CharacterState c = PlayerService.state(p);
        check(c.bind(0, 0, "revamp_paragon_forja").allowed(), "forge binding");
        PlayerService.save(p, c);
        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
        check(p.containerMenu instanceof ArtifactWorkshopMenu, "real hotbar opens native menu");
        return (ArtifactWorkshopMenu) p.containerMenu;
    }

    /**
     * Fills the menu's input slots. Slot 0 gets the characteristic, slot 1 a named iron sword at
     * damage 42, and slots 2 to 4 two dirt each. Each successful craft therefore leaves one dirt
     * per sacrifice slot.
     */
    private static void inputs(ArtifactWorkshopMenu menu, String path, int rank) {
        menu.getSlot(0).set(OccultContent.characteristic(path, rank));
        ItemStack vessel = new ItemStack(Items.IRON_SWORD);
        vessel.setDamageValue(42);
        vessel.set(DataComponents.CUSTOM_NAME, Component.literal("Clockwork keepsake"));
        menu.getSlot(1).set(vessel);
        for (int i = 2; i < 5; i++) menu.getSlot(i).set(new ItemStack(Items.DIRT, 2));
    }

    /**
     * Advances the world clock one tick before each menu tick, so the menu sees game time move by
     * exactly `count`.
     */
    private static void tick(ServerLevelData clock, ArtifactWorkshopMenu menu, int count) {
        for (int n = 0; n < count; n++) {
            clock.setGameTime(clock.getGameTime() + 1);
            menu.tick();
        }
    }

    /**
     * Steps time for artifact use. Along with the world clock it bumps the player's `tickCount`
     * and runs `ArtifactCombat.tick`, so both clocks move together.
     */
    private static void advance(ServerLevelData clock, ServerPlayer p, int count) {
        for (int n = 0; n < count; n++) {
            clock.setGameTime(clock.getGameTime() + 1);
            p.tickCount++;
            ArtifactCombat.tick(p);
        }
    }

    /**
     * Finds the first self-targeted skill with no condition, a cooldown of at most 200 ticks and a
     * guard, buff or stance form. It searches the catalog's pathways in order, ranks 5 to 9 within
     * each. The 200-tick bound matches the `advance(..., 200)` gaps used between right-clicks.
     * `orElseThrow` fails the run if the catalog offers no such skill.
     */
    private static WildBeyonderSpellbook.Spell inexpensiveSelf() {
        return Catalog.INSTANCE.pathways().stream()
                .flatMap(path -> IntStream.rangeClosed(5, 9).boxed()
                        .flatMap(rank -> ArtifactSkills.own(path.id(), rank).stream()))
                .filter(s -> s.self() && s.cooldown() <= 200 && s.condition().equals("none")
                        && Set.of(WildBeyonderSpellbook.Form.GUARD, WildBeyonderSpellbook.Form.BUFF,
                        WildBeyonderSpellbook.Form.STANCE).contains(s.form()))
                .findFirst().orElseThrow();
    }

    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless the JVM was started with `-Dlotm.smoke=true`, because the fixture
        // rewrites blocks, game time and player data.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // Saved so that the `finally` block can rewind game time after all the ticking.
        long original = clock.getGameTime();
        BlockPos base = new BlockPos(7424, 288, 6784);
        Probe p = new Probe(level);
        // Stores the original blocks in insertion order for restoration. The 15 by 15 layer from
        // offset -3 to 11 sits one block below `base`.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
            // Allows every use at first, so the workshop's protection check passes until the
            // denial scenario replaces this rule.
            WorldService.setUsePermission((who, pos) -> true);
            for (int x = -3; x < 12; x++) for (int z = -3; z < 12; z++) {
                BlockPos at = base.offset(x, -1, z);
                blocks.put(at, level.getBlockState(at));
                // Flag 2 sends the change to clients without neighbour updates.
                level.setBlock(at, Blocks.STONE.defaultBlockState(), 2);
            }
            p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
            level.addNewPlayer(p);
            area.ensureVisible();

            // Bindings from an older revision are migrated to the single forge entrance.
            JsonObject old = JsonParser.parseString(CharacterState.adminSequence("paragon", 6).toJson()).getAsJsonObject();
            old.addProperty("revampRevision", 3);
            old.getAsJsonArray("bindings").set(0, new JsonPrimitive("paragon_7_world_artifact_workshop"));
            old.getAsJsonArray("bindings").set(1, new JsonPrimitive("paragon_6_forja_de_artefatos"));
            String raw = old.toString();
            // Writes the raw string straight into the attachment, so `migrate` sees the old shape
            // and not a normalised one.
            p.setData(LotmMod.CHARACTER, raw);
            RevampStorage.migrate(p);
            check(PlayerService.state(p).revampRevision() == 29
                    && PlayerService.state(p).bindings().getFirst().equals("revamp_paragon_forja")
                    && PlayerService.state(p).bindings().get(1).isEmpty(), "native migration consolidates both old entrances");
            // Searches this player's backup folder for a file whose contents equal `raw` exactly.
            // A file that cannot be read counts as no match.
            try (Stream<Path> files = Files.list(RevampStorage.root(p).resolve("character-backups/" + p.getUUID()))) {
                check(files.anyMatch(file -> {
                    try { return Files.readString(file).equals(raw); } catch (Exception e) { return false; }
                }), "exact pre-migration bytes backed up");
            }
            ready(p, 7);
            ArtifactWorkshopMenu menu = open(p);
            // After `ready(p, 7)` the character starts at 260 SP. Opening the menu must leave that
            // amount and the forge cooldown untouched.
            check(PlayerService.state(p).spirituality() == 260 && PlayerService.state(p).cooldownRemaining("revamp_paragon_forja",
                    clock.getGameTime()) == 0,"opening does not debit SP or start cooldown");
            inputs(menu, "door", 8);
            int selected = menu.options().size() - 1; // pick the last offered technique
            // Technique buttons are numbered from 100, and button 0 starts the work.
            check(menu.clickMenuButton(p, 100 + selected), "choose real same-rank technique");
            String skill = menu.selection().id();
            // Records the vessel's model now, so the finished artifact can be checked for the same
            // appearance.
            Identifier model = menu.getSlot(1).getItem().get(DataComponents.ITEM_MODEL);
            check(menu.clickMenuButton(p, 0) && menu.busy(), "start persistent work");
            check(!menu.getSlot(0).mayPickup(p) && !menu.getSlot(2).mayPlace(new ItemStack(Items.DIAMOND))
                    && !menu.clickMenuButton(p, 0), "inputs and repeated start locked");
            p.setPos(p.getX() + 1.0, p.getY(), p.getZ()); // moving the player must not cancel the task
            // 70 ticks leave 170 remaining, which puts the full preparation at 240 ticks.
            tick(clock, menu, 70);
            check(menu.remaining() == 170 && menu.getSlot(5).getItem().isEmpty()
                    && PlayerService.state(p).spirituality() == 260,"movement preserves preparation and no early charge/result");
            // The session stored in persistent data must match the menu. It keeps the 170
            // remaining ticks and the vessel's damage of 42.
            WorkshopSession.Saved job = WorkshopSession.read(p);
            check(job != null && job.remaining() == 170 && job.items().get(1).getDamageValue() == 42,
                    "session retains progress and native vessel components");

            // Save the complete player NBT, drop the open menu and load the
            // NBT back into the player.
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, p.registryAccess());
            p.saveWithoutId(out);
            CompoundTag saved = out.buildResult();
            // Drops the menu by assignment instead of `closeContainer`. Closing would clear the
            // session and return the inputs, which is the path checked later.
            p.containerMenu = p.inventoryMenu;
            p.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), saved));
            p.connection.markClientLoaded();
            // Reopening must attach to the restored session and produce a new menu instance with
            // the same job id.
            ArtifactWorkshopMenu resumed = open(p);
            check(resumed != menu && resumed.remaining() == 170 && WorkshopSession.read(p).job().equals(job.job()),
                    "whole player NBT restores the same pending transaction");
            // Ticks the replaced menu once more. It must not finish or debit anything after losing
            // ownership.
            menu.tick();
            check(PlayerService.state(p).spirituality() == 260,"stale menu does not complete or charge after replacement");
            // 70 ticks plus these 169 give 239, one short of the 240 needed.
            tick(clock, resumed, 169);
            check(resumed.getSlot(5).getItem().isEmpty(), "no artifact at 239 ticks");
            // The 240th tick completes the job and places the artifact in output slot 5.
            tick(clock, resumed, 1);
            ItemStack item = resumed.getSlot(5).getItem();
            ArtifactData identity = ArtifactData.read(item);
            check(identity != null && identity.id().equals(job.job()) && identity.author().equals(p.getUUID())
                    && identity.characteristic().equals("door_8") && identity.skill().equals(skill),
                    "one exact selected persistent identity and author");
            check(item.get(DataComponents.ITEM_MODEL).equals(model) && !item.isDamageableItem(),
                    "original cosmetic without duplicated equipment");
            // 260 − 22.8 = 237.2 SP, compared with a tolerance because of floating point. 600
            // ticks is 30 seconds at 20 ticks per second.
            check(Math.abs(PlayerService.state(p).spirituality() - 237.2) < 1.0e-7
                    && PlayerService.state(p).cooldownRemaining("revamp_paragon_forja",clock.getGameTime()) == 600,"one 22.8 SP debit and 30 second cooldown at success");
            check(resumed.getSlot(0).getItem().isEmpty() && resumed.getSlot(1).getItem().isEmpty()
                    && resumed.getSlot(2).getItem().getCount() == 1 && resumed.getSlot(3).getItem().getCount() == 1
                    && resumed.getSlot(4).getItem().getCount() == 1,"one characteristic, vessel and each arbitrary sacrifice consumed");
            check(ArtifactAuthority.charges(level, identity, clock.getGameTime()).charges() == 3,
                    "finished item has full authoritative reservoir");
            tick(clock, resumed, 5); // the task cannot re-run after success
            check(resumed.getSlot(5).getItem().getCount() == 1 && ArtifactAuthority.uses(level, identity) == 0,
                    "extra ticks do not duplicate output");
            p.closeContainer();
            // Closing returns the three leftover dirt, one from each sacrifice slot, and deletes
            // the saved session.
            check(!p.getPersistentData().contains("lotm_workshop_session_v1") && p.getInventory().countItem(Items.DIRT) == 3,
                    "normal close clears saved session and returns leftovers");
            ArtifactWorkshopMenu duringRecovery = open(p);
            inputs(duringRecovery, "sun", 7);
            // The 600-tick cooldown from the success still applies, so a fresh menu cannot start.
            check(!duringRecovery.clickMenuButton(p, 0) && duringRecovery.cooldown() > 0,
                    "reopening cannot bypass forge recovery");
            p.closeContainer();

            // Native survival damage interrupts before payment and the input is
            // returned exactly once.
            ready(p, 7);
            ArtifactWorkshopMenu cancelled = open(p);
            inputs(cancelled, "sun", 7);
            cancelled.clickMenuButton(p, 0);
            tick(clock, cancelled, 10);
            // The zero damage cooldown set by `ready` lets this 2-point hit register.
            check(p.hurtServer(level, p.damageSources().generic(), 2), "native environmental damage applied");
            // The check expects error code 3 after the hit, with SP still at 260 and the
            // characteristic still in slot 0.
            check(!cancelled.busy() && cancelled.error() == 3 && PlayerService.state(p).spirituality() == 260
                    && cancelled.getSlot(0).hasItem(), "damage interrupts without charging or consuming inputs");
            p.closeContainer();
            // `ready` emptied the inventory, so 6 dirt (3 slots × 2) and one `sun_7`
            // characteristic mean each stack came back exactly once.
            check(p.getInventory().countItem(Items.DIRT) == 6
                    && p.getInventory().countItem(OccultContent.CHARACTERISTICS.get("sun_7").get()) == 1
                    && !p.getPersistentData().contains("lotm_workshop_session_v1"),"close returns input stacks exactly once");

            // A Spirituality shortfall at start is covered by Sanity and
            // still creates exactly one item.
            ready(p, 7);
            ArtifactWorkshopMenu poor = open(p);
            inputs(poor, "sun", 7);
            CharacterState resources = PlayerService.state(p);
            // Two spends remove 250 of the 260 SP, leaving 10, before the start button is pressed.
            resources.spendSpirituality(200); resources.spendSpirituality(50);
            PlayerService.save(p, resources);
            check(poor.clickMenuButton(p, 0) && poor.getSlot(0).hasItem()
                    && poor.getSlot(5).getItem().isEmpty(),"sanity funds a forge preparation with insufficient SP");
            tick(clock, poor, 240);
            // SP is emptied first and the rest of the cost comes from sanity, which the check
            // expects to end at 84.
            check(poor.getSlot(5).hasItem() && PlayerService.state(p).spirituality() == 0
                    && Math.abs(OccultService.state(p).sanity - 84.0) < 0.01,
                    "forge consumes SP first and exactly sixteen sanity for the shortfall");
            p.closeContainer();

            // Losing Spirituality after acceptance switches the committed cost
            // to Sanity.
            ready(p, 7);
            ArtifactWorkshopMenu drained = open(p);
            inputs(drained, "sun", 7);
            drained.clickMenuButton(p, 0);
            resources = PlayerService.state(p);
            // Same 250 SP drain as before, but applied after the work was accepted, to test the
            // cost paid at completion.
            resources.spendSpirituality(200); resources.spendSpirituality(50);
            PlayerService.save(p, resources);
            tick(clock, drained, 240);
            // Slot 0 is consumed and each sacrifice slot drops to one dirt, so the materials were
            // taken once and only once.
            check(drained.error() == 0 && drained.getSlot(0).getItem().isEmpty()
                    && drained.getSlot(2).getItem().getCount() == 1 && drained.getSlot(5).hasItem()
                    && PlayerService.state(p).spirituality() == 0,
                    "late SP loss switches the committed forge cost to sanity without duplicating materials");
            p.closeContainer();

            // Changing the Pathway invalidates unfinished work during the
            // actual server tick; the close path returns the authoritative stacks.
            ready(p, 7);
            ArtifactWorkshopMenu changed = open(p);
            inputs(changed, "sun", 7);
            changed.clickMenuButton(p, 0);
            // Replaces the character with the sun pathway at rank 5. The next player tick should
            // see the workshop's pathway requirement fail.
            PlayerService.save(p, CharacterState.adminSequence("sun", 5));
            // Calls the workshop's own player-tick handler instead of the menu tick, so the close
            // comes from the server tick path.
            ArtifactWorkshop.tick(new PlayerTickEvent.Post(p));
            check(p.containerMenu == p.inventoryMenu && p.getInventory().countItem(OccultContent.CHARACTERISTICS.get("sun_7").get()) == 1,
                    "losing the Pathway closes and returns materials");

            // Creating the result is protected. Invalidating permission midway
            // cancels before payment.
            ready(p, 7);
            ArtifactWorkshopMenu denied = open(p);
            inputs(denied, "door", 7);
            denied.clickMenuButton(p, 0);
            // Denies all use for exactly one menu tick, then restores the allow-all rule before
            // checking.
            WorldService.setUsePermission((who,pos) -> false);
            denied.tick();
            WorldService.setUsePermission((who,pos) -> true);
            check(!denied.busy() && denied.getSlot(0).hasItem() && PlayerService.state(p).spirituality() == 260,
                    "protection invalidation cancels before cost");
            p.closeContainer();

            // Actual right-click item behavior and its shared reservoir.
            ready(p, 5);
            WildBeyonderSpellbook.Spell spell = inexpensiveSelf();
            // Builds an identity by hand for the spell found above, with the clock as both item
            // and model. No workshop is involved.
            ArtifactData charged = new ArtifactData(UUID.randomUUID(), ArtifactSkills.sequence(spell.id()),
                    spell.id(), "minecraft:clock", p.getUUID(), "paragon_shop", "");
            ItemStack portable = ArtifactAuthority.mint(level, charged, new ItemStack(Items.CLOCK));
            p.setItemInHand(InteractionHand.MAIN_HAND, portable);
            // Three right-clicks spaced 200 ticks apart. Each must succeed, and the last leaves
            // the reservoir empty.
            for (int n = 0; n < 3; n++) {
                check(portable.getItem().use(level, p, InteractionHand.MAIN_HAND) == InteractionResult.SUCCESS,
                        "actual right-click charge " + n);
                if (n < 2) advance(clock, p, 200);
            }
            check(ArtifactAuthority.uses(level, charged) == 3 && ArtifactAuthority.charges(level, charged, clock.getGameTime()).charges() == 0,
                    "three uses debit one shared reservoir");
            ItemStack copy = portable.copy();
            // Makes a copy whose charge view claims 3 charges with no wait. The authority must
            // ignore this item-side data and refuse the copy.
            CustomData.update(DataComponents.CUSTOM_DATA, copy, tag -> {
                CompoundTag forged = tag.getCompoundOrEmpty("lotm_artifact_charge_view");
                forged.putInt("charges", 3); forged.putLong("next", 0L); tag.put("lotm_artifact_charge_view", forged);
            });
            check(!ArtifactCombat.use(p, copy, charged) && ArtifactAuthority.uses(level, charged) == 3,
                    "copied item does not bypass shared recovery");
            // 200 ticks after the third use one charge has returned, so exactly one use succeeds
            // and the count reaches 4.
            advance(clock, p, 200);
            check(ArtifactCombat.use(p, portable, charged) && ArtifactAuthority.uses(level, charged) == 4,
                    "first recharge allows exactly one use");
            advance(clock, p, 200);
            double before = PlayerService.state(p).spirituality();
            double sanity = OccultService.state(p).sanity;
            check(!ArtifactCombat.use(p, copy, charged) && PlayerService.state(p).spirituality() == before
                    && OccultService.state(p).sanity == sanity
                    && ArtifactAuthority.remaining(level, charged, clock.getGameTime()) == 400,
                    "depleted reservoir denies after holder cooldown without charging");
            // Waiting those 400 ticks allows the copy to succeed, bringing the count to 5.
            advance(clock, p, 400);
            check(ArtifactCombat.use(p, copy, charged) && ArtifactAuthority.uses(level, charged) == 5,
                    "second recharge survives native archive reread");

            // Minting the same identity again must keep the archive's empty reservoir and the
            // identical data.
            ItemStack reminted = ArtifactAuthority.mint(level, charged, new ItemStack(Items.CLOCK));
            check(ArtifactAuthority.charges(level, charged, clock.getGameTime()).charges() == 0
                    && ArtifactData.read(reminted).equals(charged), "idempotent mint cannot refill an existing identity");

            // A schema 1 archive keeps its uses and cooldown and is upgraded
            // to schema 2 on the next use.
            ArtifactData legacyIdentity = new ArtifactData(UUID.randomUUID(), ArtifactSkills.sequence(spell.id()),
                    spell.id(), "minecraft:clock", p.getUUID(), "paragon_shop", "");
            ArtifactAuthority.mint(level, legacyIdentity, new ItemStack(Items.CLOCK));
            // The archive is the per-identity JSON file under the world folder that `mint` just
            // wrote.
            Path archive = server.getWorldPath(LevelResource.ROOT)
                    .resolve("lotm/artifacts/v2/" + legacyIdentity.id() + ".json");
            JsonObject legacy = JsonParser.parseString(Files.readString(archive)).getAsJsonObject();
            // Rewrites the file into the older layout: schema 1, 7 uses, a `nextUse` 100 ticks
            // ahead and no charge fields.
            legacy.addProperty("schema", 1);
            legacy.addProperty("uses", 7);
            legacy.addProperty("nextUse", clock.getGameTime() + 100);
            legacy.remove("charges"); legacy.remove("chargeAt");
            Files.writeString(archive, legacy.toString());
            check(ArtifactAuthority.uses(level, legacyIdentity) == 7
                    && ArtifactAuthority.remaining(level, legacyIdentity, clock.getGameTime()) == 100,
                    "legacy authority retains uses and cooldown");
            advance(clock, p, 100);
            // After the 100-tick wait a use at cost 200 must raise the count to 8, leave 2 charges
            // and rewrite the file as schema 2.
            ArtifactAuthority.use(level, legacyIdentity, clock.getGameTime(), 200);
            check(ArtifactAuthority.uses(level, legacyIdentity) == 8
                    && ArtifactAuthority.charges(level, legacyIdentity, clock.getGameTime()).charges() == 2
                    && JsonParser.parseString(Files.readString(archive)).getAsJsonObject().get("schema").getAsInt() == 2,
                    "legacy use commits schema 2 without resetting history");

            // Relative to the working directory. `Map.of` gives no fixed key order, so the order
            // of fields in the report can vary.
            Path report = Path.of("build-reports/0340/workshop-server.json");
            Files.createDirectories(report.getParent());
            Files.writeString(report, new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                    "status", "PASS", "checks", checks, "modulesExercised", 1,
                    "nativeInventory", true, "nativePlayerNBT", true, "nativeRightClick", true,
                    "sharedCharges", true, "clientOpened", false, "connectedMultiplayer", false,
                    "abruptWholeServerCrash", false)));
            return checks;
        } finally {
            // Restores the allow-all permission even if a check threw while use was being denied.
            WorldService.setUsePermission((who,pos) -> true);
            if (p.containerMenu != p.inventoryMenu) p.closeContainer();
            // Removes the probe before the floor is restored, so the player is gone before its
            // blocks are replaced.
            level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            // Puts back every saved block state with the same flag used to replace it.
            for (Map.Entry<BlockPos, BlockState> b : blocks.entrySet()) level.setBlock(b.getKey(), b.getValue(), 2);
            clock.setGameTime(original);
        }
    }

    private WorkshopSmoke() {}
}
