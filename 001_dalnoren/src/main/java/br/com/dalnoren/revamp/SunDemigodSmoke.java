/*
 * Drives an end-to-end smoke scenario on a running server for the Sun sequence 4 abilities: holy
 * armor, holy spear, mini sun, and the solar fire the sun spreads. run opens one SeaFixture and
 * shares it across every section. Each section first calls ready, so the player starts from a
 * freshly saved Sun 4 character before casting. Player input is simulated by posting NeoForge
 * interaction events or by calling item methods directly, and outcomes are checked against exact
 * health and spirituality figures. run ends with mini and then fire, reports, and returns the
 * fixture's check count.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.SequenceVitals;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SequenceAttributes;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.structures.OrganizationStructureState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class SunDemigodSmoke {
    private SunDemigodSmoke() {
    }

    /**
     * Posts a main-hand right-click item event on the NeoForge bus and returns it. Callers read
     * isCanceled to tell whether a handler took over the click or left it vanilla.
     */
    private static PlayerInteractEvent.RightClickItem use(SeaFixture f) {
        PlayerInteractEvent.RightClickItem e = new PlayerInteractEvent.RightClickItem(f.p, InteractionHand.MAIN_HAND);
        NeoForge.EVENT_BUS.post(e);
        return e;
    }

    /**
     * Simulates letting go of a charged item after holding it for the given ticks. releaseUsing
     * receives the remaining use time, which counts down from 72_000, so 72_000 - 30 looks like 30
     * ticks of charge and 72_000 - 5 like five. stopUsingItem then clears the use state, so the
     * next use call starts a new charge. The spear checks treat the returned value as whether a
     * throw happened.
     */
    private static boolean release(SeaFixture f, int ticks) {
        ItemStack stack = f.p.getMainHandItem();
        boolean result = stack.getItem().releaseUsing(stack, f.l, f.p, 72_000 - ticks);
        f.p.stopUsingItem();
        return result;
    }

    /**
     * Resets the player to a Sun sequence 4 character before each section. The state must be saved
     * before reconcile, because reconcile is fed the state read back through PlayerService. The
     * ability id is passed to bind last, once the character it belongs to exists.
     */
    private static void ready(SeaFixture f, String id) {
        f.ready(5, "");
        PlayerService.save(f.p, CharacterState.adminSequence("sun", 4));
        SequenceAttributes.reconcile(f.p, PlayerService.state(f.p));
        f.fresh(f.p);
        f.bind(id);
    }

    /**
     * Runs every section in order on one fixture opened with try-with-resources, so it is closed
     * even if a section throws. Sections share only the player and the fixture, and each one calls
     * ready first.
     */
    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 24_960)) {
            var p = f.p;
            var c = CharacterState.adminSequence("sun", 4);

            // Character rules checked without the world: Sun 4 exposes every DemigodAbilities id,
            // while Sun 5 and another pathway cannot get the spear.
            f.ck(c.availableAbilityIds().containsAll(DemigodAbilities.ids()), "all three Sun 4 modules acquired");
            f.ck(!CharacterState.adminSequence("sun", 5).availableAbilityIds().contains("sun_4_holy_spear"), "S5 cannot acquire demigod skill");
            f.ck(!CharacterState.adminSequence("fool", 5).bind(0, 0, "sun_4_holy_spear").allowed(), "other pathway cannot bind spear");
            // The reload check below expects page 2, slot 8 at bindings index 26, which is 2 * 9 +
            // 8, so each page holds nine slots.
            f.ck(c.bind(2, 8, "sun_4_holy_spear").allowed(), "third page last slot binding");
            // The check below expects 100 remaining at time 4_900, so this cooldown ends at time
            // 5_000 and must survive the toJson and fromJson round trip.
            c.extendCooldown("sun_4_holy_spear", 5_000L);
            var loaded = CharacterState.fromJson(c.toJson());
            f.ck(loaded.bindings().get(26).equals("sun_4_holy_spear") && loaded.cooldownRemaining("sun_4_holy_spear", 4_900L) == 100L, "binding and cooldown survive native character serialization");
            f.near(c.maxSpirituality(), 750.0, "Sun4 maximum spirituality");
            f.near(SequenceVitals.health(c.currentSequence()), 120.0, "Sun4 base health");

            // Holy armor. The worn items carry wear and a custom name, and only copies go into the
            // slots, so the originals stay as references for ItemStack.matches, which compares
            // components as well as item and count.
            ready(f, "sun_4_holy_armor");
            var helmet = new ItemStack(Items.DIAMOND_HELMET);
            helmet.setDamageValue(17);
            helmet.set(DataComponents.CUSTOM_NAME, Component.literal("Original helm"));
            p.setItemSlot(EquipmentSlot.HEAD, helmet.copy());
            var chest = new ItemStack(Items.NETHERITE_CHESTPLATE);
            chest.setDamageValue(23);
            p.setItemSlot(EquipmentSlot.CHEST, chest.copy());
            // Worked figures for this block: activation costs 40 SP. A 20 HP magic hit is cut by
            // 90 percent to 2 HP, and the 18 HP prevented cost 2 SP each, 36 SP. Twenty ticks of
            // upkeep cost 4 more.
            double sp = f.sp();
            f.cast();
            f.ck(HolyEquipment.armorIntact(p), "four native armor slots replaced");
            f.near(f.sp(), sp - 40, "activation paid once");
            float hp = p.getHealth();
            p.hurtServer(f.l, p.damageSources().magic(), 20f);
            f.near(hp - p.getHealth(), 2, "90 percent actual damage reduction");
            f.near(f.sp(), sp - 40 - 36, "36 SP for 18 HP prevented");
            f.ticks(20);
            f.near(f.sp(), sp - 40 - 36 - 4, "one second upkeep");
            // A second cast dismisses the armor and restores the saved head and chest items. A
            // later recover must then find nothing to apply, so the helmet is neither duplicated
            // nor replaced.
            f.cast();
            f.ck(ItemStack.matches(p.getItemBySlot(EquipmentSlot.HEAD), helmet)
                            && ItemStack.matches(p.getItemBySlot(EquipmentSlot.CHEST), chest),
                    "original components and damage restored");
            f.ck(!HolyEquipment.active(p), "receipt consumed once");
            HolyEquipment.recover(p);
            f.ck(ItemStack.matches(p.getItemBySlot(EquipmentSlot.HEAD), helmet), "idempotent recovery");

            // A 150 HP hit: 90 percent prevented is 135 HP at 2 SP each, 270 SP. From the 710 left
            // after the 40 SP activation out of the 750 maximum, 440 remain, and 15 HP gets
            // through.
            ready(f, "sun_4_holy_armor");
            f.cast();
            hp = p.getHealth();
            p.hurtServer(f.l, p.damageSources().magic(), 150f);
            f.near(hp - p.getHealth(), 15, "large hit pays bounded debits atomically");
            f.near(f.sp(), 440, "270 SP spent on a 150 HP hit");

            ready(f, "sun_4_holy_armor");
            f.cast();
            // Drains spirituality in steps of at most 200 down to 10, then saves so the world sees
            // the lower value. With 10 SP at 2 SP per HP, only 5 of the 20 HP can be absorbed. So
            // 15 gets through, spirituality ends at 0 and the armor comes off.
            c = PlayerService.state(p);
            while (c.spirituality() > 10) {
                f.ck(c.spendSpirituality(Math.min(200, c.spirituality() - 10)).allowed(), "fixture drain accepted");
            }
            PlayerService.save(p, c);
            f.fresh(p);
            hp = p.getHealth();
            p.hurtServer(f.l, p.damageSources().magic(), 20f);
            f.near(hp - p.getHealth(), 15, "insufficient energy only absorbs affordable five HP");
            f.near(f.sp(), 0, "no negative spirituality");
            f.ck(!HolyEquipment.active(p), "exhaustion restores armor");

            // Holy spear. The held sword carries wear and a name, so the end of this block can
            // prove the exact original item returns.
            ready(f, "sun_4_holy_spear");
            var hand = new ItemStack(Items.NETHERITE_SWORD);
            hand.setDamageValue(37);
            hand.set(DataComponents.CUSTOM_NAME, Component.literal("Never lose me"));
            p.setItemSlot(EquipmentSlot.MAINHAND, hand.copy());
            f.cast();
            f.ck(HolyEquipment.handIntact(p, false), "spear replaces held item");
            var zombie = f.zombie(0, 5);
            f.aim(zombie.getEyePosition());
            sp = f.sp();
            hp = zombie.getHealth();
            // A second cast while the spear is held keeps it in hand and costs nothing. Throwing
            // happens only through the native right-click charge followed by a release.
            f.cast();
            f.ck(HolyEquipment.handIntact(p, false), "skill key does not throw held spear");
            f.near(f.sp(), sp, "skill reminder is free");
            var item = use(f);
            f.ck(item.isCanceled() && p.isUsingItem(), "native right click starts held charge");
            f.ck(p.getMainHandItem().getUseAnimation() == net.minecraft.world.item.ItemUseAnimation.TRIDENT,
                    "native raised spear aiming animation");
            f.near(f.sp(), sp, "charging does not charge SP");
            // Five ticks of charge is too short: release returns false and no SP is taken. Thirty
            // ticks throws for 20 SP and empties the hand until the spear comes back.
            f.ck(!release(f, 5), "early release cancels without projectile");
            f.near(f.sp(), sp, "early release is free");
            use(f);
            f.ck(release(f, 30), "full native release throws");
            f.ck(p.getMainHandItem().isEmpty(), "hand empty while spear travels");
            f.near(f.sp(), sp - 20, "throw cost once");
            // A repeated right click while the spear is in flight must not take another 20 SP.
            use(f);
            f.near(f.sp(), sp - 20, "duplicate item packet does not double charge");
            // After 14 ticks the spear has struck the zombie aimed at earlier for 36 HP and is
            // back in hand.
            f.ticks(14);
            f.near(hp - zombie.getHealth(), 36, "full charge deals 36 HP on real swept collision");
            f.ck(HolyEquipment.handIntact(p, false), "spear returns to hand");
            f.shift();
            f.ck(ItemStack.matches(p.getMainHandItem(), hand), "original hand returned including custom name and wear");

            // Aiming 40 blocks along z sends the throw away from any target. The cast that follows
            // recalls the spear during its cooldown, and a right click then neither charges nor
            // throws.
            ready(f, "sun_4_holy_spear");
            f.cast();
            f.aim(p.getEyePosition().add(0, 0, 40));
            use(f);
            release(f, 30);
            f.cast();
            f.ticks(8);
            f.ck(HolyEquipment.handIntact(p, false), "hotkey recall during cooldown");
            sp = f.sp();
            use(f);
            f.near(f.sp(), sp, "right click during cooldown has no charge");
            f.ck(HolyEquipment.handIntact(p, false), "cooldown retains spear in hand");

            // clear runs between spear sections so leftover runtime state does not reach the next
            // ready. Off-hand clicks must be left alone, while main-hand clicks on a block or an
            // entity are cancelled and start a charge.
            SunDemigod.clear(p);
            ready(f, "sun_4_holy_spear");
            f.cast();
            sp = f.sp();
            var off = new PlayerInteractEvent.RightClickItem(p, InteractionHand.OFF_HAND);
            NeoForge.EVENT_BUS.post(off);
            f.ck(!off.isCanceled() && HolyEquipment.handIntact(p, false), "offhand does not throw mainhand spear");
            f.near(f.sp(), sp, "offhand does not debit");
            var block = new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND,
                    f.base.below(), new BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(f.base.below()),
                    net.minecraft.core.Direction.UP, f.base.below(), false));
            NeoForge.EVENT_BUS.post(block);
            f.ck(block.isCanceled() && p.isUsingItem() && HolyEquipment.handIntact(p, false),
                    "right click on block charges instead of activating block");
            SunDemigod.clear(p);
            ready(f, "sun_4_holy_spear");
            f.cast();
            var entity = new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND,
                    zombie, net.minecraft.world.phys.Vec3.ZERO);
            NeoForge.EVENT_BUS.post(entity);
            f.ck(entity.isCanceled() && p.isUsingItem() && HolyEquipment.handIntact(p, false),
                    "right click on entity charges instead of opening trade");
            SunDemigod.clear(p);
            ready(f, "sun_4_holy_spear");
            f.cast();
            // A silence end time 100 past now, stored in persistent data, must block the
            // right-click throw with no SP taken.
            p.getPersistentData().putLong("lotm_spell_silence_until", RevampSupport.now(p) + 100);
            sp = f.sp();
            use(f);
            f.ck(HolyEquipment.handIntact(p, false), "silence blocks right click cast");
            f.near(f.sp(), sp, "silence has no charge");
            ready(f, "sun_4_holy_spear");
            f.cast();
            // With the reserve drained to 10, the 20 SP throw is refused outright, leaving the
            // spear in hand and all 10 SP.
            c = PlayerService.state(p);
            while (c.spirituality() > 10) {
                c.spendSpirituality(Math.min(200, c.spirituality() - 10));
            }
            PlayerService.save(p, c);
            use(f);
            f.ck(HolyEquipment.handIntact(p, false), "insufficient reserve keeps manifested spear");
            f.near(f.sp(), 10, "denied throw has no partial charge");

            SunDemigod.clear(p);
            ready(f, "sun_4_holy_spear");
            // A plain stick in the main hand must leave the click uncanceled even with the spear
            // ability bound.
            p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
            f.ck(!use(f).isCanceled(), "ordinary stick interaction remains vanilla");
            ready(f, "sun_4_holy_spear");
            p.setItemSlot(EquipmentSlot.MAINHAND, hand.copy());
            f.cast();
            // recover works from the saved receipt alone, and a later clear must not hand the
            // sword back a second time.
            f.ck(HolyEquipment.active(p), "recovery receipt exists");
            HolyEquipment.recover(p);
            f.ck(ItemStack.matches(p.getMainHandItem(), hand), "saved receipt restores without runtime state");
            SunDemigod.clear(p);
            f.ck(ItemStack.matches(p.getMainHandItem(), hand), "runtime clear cannot duplicate recovered hand");

            ready(f, "sun_4_holy_spear");
            p.setItemSlot(EquipmentSlot.MAINHAND, hand.copy());
            f.cast();
            // Moving the selection off the spear for one tick must put the sword back in slot 0,
            // not into the newly selected slot 1.
            p.getInventory().setSelectedSlot(1);
            f.ticks(1);
            f.ck(p.getInventory().getItem(0).is(Items.NETHERITE_SWORD), "hotbar switch restores old slot without overwriting selected slot");
            p.getInventory().setSelectedSlot(0);

            // Terrain blast checks at the floor block seven south of base, with the hit point just
            // above its top face. With terrain off, the stone stays but the zombie still takes
            // damage. With terrain on, a permission rule refusing only the floor keeps it. With
            // permission open, the floor goes while the chest and bedrock beside it stay.
            ready(f, "sun_4_holy_spear");
            var floor = f.base.south(7).below();
            var hit = Vec3.atCenterOf(floor).add(0, .51, 0);
            var victim = f.zombie(0, 8);
            f.fresh(victim);
            hp = victim.getHealth();
            f.ck(SunDemigod.terrain(p), "terrain destruction enabled by default");
            SunDemigod.toggleTerrain(p);
            f.ck(!SunDemigod.terrain(p), "preference switches off");
            SunDemigod.explode(p, hit, net.minecraft.core.Direction.UP);
            f.ck(f.l.getBlockState(floor).is(net.minecraft.world.level.block.Blocks.STONE), "disabled blast preserves terrain");
            f.ck(victim.getHealth() < hp, "disabled terrain keeps damage");
            SunDemigod.toggleTerrain(p);
            // Each setUsePermission rule is set through a static call, so it is reset to allow-all
            // afterwards to keep it out of later checks.
            WorldService.setUsePermission((who, pos) -> !pos.equals(floor));
            SunDemigod.explode(p, hit, net.minecraft.core.Direction.UP);
            f.ck(f.l.getBlockState(floor).is(net.minecraft.world.level.block.Blocks.STONE), "claim denied block survives blast");
            WorldService.setUsePermission((who, pos) -> true);
            f.l.setBlock(floor.east(), net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState(), 2);
            f.l.setBlock(floor.west(), net.minecraft.world.level.block.Blocks.BEDROCK.defaultBlockState(), 2);
            SunDemigod.explode(p, hit, net.minecraft.core.Direction.UP);
            f.ck(f.l.getBlockState(floor).isAir(), "enabled blast destroys normal terrain");
            f.ck(f.l.getBlockState(floor.east()).is(net.minecraft.world.level.block.Blocks.CHEST), "containers preserved");
            f.ck(f.l.getBlockState(floor.west()).is(net.minecraft.world.level.block.Blocks.BEDROCK), "unbreakable blocks preserved");

            // A native click outside the container, and then a logout, must each end the armor and
            // restore the helmet.
            ready(f, "sun_4_holy_armor");
            p.setItemSlot(EquipmentSlot.HEAD, helmet.copy());
            f.cast();
            f.p.containerMenu.clicked(net.minecraft.world.inventory.AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, 0,
                    net.minecraft.world.inventory.ContainerInput.PICKUP, p);
            f.ck(!HolyEquipment.active(p) && ItemStack.matches(p.getItemBySlot(EquipmentSlot.HEAD), helmet),
                    "native container click restores before transfers");
            ready(f, "sun_4_holy_armor");
            p.setItemSlot(EquipmentSlot.HEAD, helmet.copy());
            f.cast();
            SunDemigod.logout(new PlayerEvent.PlayerLoggedOutEvent(p));
            f.ck(!HolyEquipment.active(p) && ItemStack.matches(p.getItemBySlot(EquipmentSlot.HEAD), helmet),
                    "logout recovers equipment");

            mini(f);
            fire(f);
            f.report("sun-demigod", 3);
            return f.checks;
        }
    }

    /**
     * Mini sun: 120 SP to activate, then 12 SP per 20 ticks, and a recast dismisses it with
     * exactly 800 of cooldown left. Heat is then applied directly at a fixed point, against
     * targets that should and should not burn.
     */
    private static void mini(SeaFixture f) {
        var p = f.p;
        ready(f, "sun_4_mini_sun");
        f.aim(p.getEyePosition().add(0, 0, 14));
        double sp = f.sp();
        f.cast();
        f.ck(MiniSun.active(p), "mini sun creates native globe");
        f.near(f.sp(), sp - 120, "mini sun activation cost");
        f.ticks(20);
        f.near(f.sp(), sp - 132, "mini sun one second maintenance");
        f.cast();
        f.ck(!MiniSun.active(p), "recast dismisses globe");
        f.ck(PlayerService.state(p).cooldownRemaining("sun_4_mini_sun", RevampSupport.now(p)) == 800L,
                "mini sun ending cooldown");

        ready(f, "sun_4_mini_sun");
        var at = f.at.add(0, 1, 4);
        var foe = f.zombie(0, 4);
        var solar = f.zombie(2, 4);
        // Marking this zombie's pathway as sun makes it a Sun-ranked mob that the heat must spare,
        // like the fire-resistant zombie and the owner.
        solar.getPersistentData().putString("lotm_pathway", "sun");
        var warded = f.zombie(-2, 4);
        warded.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE, 600));
        var cow = EntityTypes.COW.create(f.l, EntitySpawnReason.COMMAND);
        cow.snapTo(f.at.add(0, 0, 6));
        f.l.addFreshEntity(cow);
        f.actors.add(cow);
        var item = new net.minecraft.world.entity.item.ItemEntity(f.l, at.x, at.y, at.z, new ItemStack(Items.PAPER));
        f.l.addFreshEntity(item);
        f.actors.add(item);
        float hp = foe.getHealth();
        float owner = p.getHealth();
        float sunHp = solar.getHealth();
        float wardHp = warded.getHealth();
        float cowHp = cow.getHealth();
        // Terrain is switched off here, so heat may still hurt bodies and burn the dropped paper
        // but must leave the planks placed afterwards.
        SunDemigod.toggleTerrain(p);
        MiniSun.heat(p, at);
        f.ck(foe.getHealth() < hp && foe.isOnFire(), "mini sun burns ordinary hostile");
        f.ck(cow.getHealth() < cowHp, "heat affects passive creatures too");
        f.ck(!item.isAlive(), "exposed combustible dropped item burns");
        f.near(p.getHealth(), owner, "Sun player immune");
        f.near(solar.getHealth(), sunHp, "Sun ranked mob immune");
        f.near(warded.getHealth(), wardHp, "native fire resistance protects");
        var wood = f.base.offset(4, 0, 4);
        f.l.setBlock(wood, Blocks.OAK_PLANKS.defaultBlockState(), 2);
        MiniSun.heat(p, at);
        f.ck(f.l.getBlockState(wood).is(Blocks.OAK_PLANKS), "terrain setting preserves mini sun blocks");
        SunDemigod.toggleTerrain(p);
        // With terrain back on, the permission rule refuses the planks and the zombie's own block
        // position, and that position is what shields its body. Once allow-all is restored, the
        // planks burn but a chest placed in their spot survives.
        WorldService.setUsePermission((who, pos) -> !pos.equals(wood) && !pos.equals(foe.blockPosition()));
        f.fresh(foe);
        hp = foe.getHealth();
        MiniSun.heat(p, at);
        f.near(foe.getHealth(), hp, "claim immunity covers bodies");
        f.ck(f.l.getBlockState(wood).is(Blocks.OAK_PLANKS), "claim protects flammable block");
        WorldService.setUsePermission((who, pos) -> true);
        MiniSun.heat(p, at);
        f.ck(f.l.getBlockState(wood).isAir(), "exposed wooden block is incinerated");
        f.l.setBlock(wood, Blocks.CHEST.defaultBlockState(), 2);
        MiniSun.heat(p, at);
        f.ck(f.l.getBlockState(wood).is(Blocks.CHEST), "heat preserves storage containers");
        // Adds a temporary Sun branch entry near base to the saved structure state. The finally
        // block puts back whatever entry held that key, or removes it, then calls setDirty so the
        // restored map is saved.
        var saved = OrganizationStructureState.get(f.l);
        String key = "sun_mini_fixture";
        var old = saved.branches.put(key, new OrganizationStructureState.Branch("sun", f.base.getX() - 2,
                f.base.getY() - 1, f.base.getZ(), "0".repeat(64), "sun_fixture"));
        try {
            f.l.setBlock(wood, Blocks.OAK_PLANKS.defaultBlockState(), 2);
            f.fresh(foe);
            hp = foe.getHealth();
            MiniSun.heat(p, at);
            f.near(foe.getHealth(), hp, "Sun sanctuary protects creatures within footprint");
            f.ck(f.l.getBlockState(wood).is(Blocks.OAK_PLANKS), "Sun church blocks survive heat");
        } finally {
            if (old == null) saved.branches.remove(key);
            else saved.branches.put(key, old);
            saved.setDirty();
        }

        // Expiry: 601 ticks is one tick past 30 seconds at 20 ticks a second. Upkeep: with 5 SP
        // left, the 12 SP charge is refused whole, the globe ends and 5 SP remain.
        ready(f, "sun_4_mini_sun");
        f.aim(p.getEyePosition().add(0, 0, 14));
        f.cast();
        f.ticks(601);
        f.ck(!MiniSun.active(p), "mini sun expires within 30 seconds");
        ready(f, "sun_4_mini_sun");
        f.cast();
        var c = PlayerService.state(p);
        while (c.spirituality() > 5) c.spendSpirituality(Math.min(200, c.spirituality() - 5));
        PlayerService.save(p, c);
        f.ticks(20);
        f.ck(!MiniSun.active(p), "insufficient upkeep removes globe");
        f.near(f.sp(), 5, "upkeep denial has no partial debit");
        ready(f, "sun_4_mini_sun");
        f.cast();
        SunDemigod.logout(new PlayerEvent.PlayerLoggedOutEvent(p));
        f.ck(!MiniSun.active(p), "logout removes world sun");
    }

    /**
     * Collects every solar fire block in a box reaching 14 blocks around base horizontally and
     * from one below to eight above, 29 by 10 by 29 positions. immutable is needed because
     * betweenClosed reuses one mutable position across iterations.
     */
    private static java.util.List<BlockPos> flames(SeaFixture f) {
        var result = new java.util.ArrayList<BlockPos>();
        for (BlockPos pos : BlockPos.betweenClosed(f.base.offset(-14, -1, -14), f.base.offset(14, 8, 14))) {
            if (f.l.getBlockState(pos).is(br.com.dalnoren.world.WorldContent.SOLAR_FIRE.get())) result.add(pos.immutable());
        }
        return result;
    }

    /**
     * Solar fire checks run last and reset the area themselves. Other actors are discarded, a 25
     * by 7 by 25 box becomes a stone floor under air, terrain is forced on, and the sun is aimed
     * at the floor four south of base.
     */
    private static void fire(SeaFixture f) {
        var p = f.p;
        var fire = (SolarFireBlock) br.com.dalnoren.world.WorldContent.SOLAR_FIRE.get();
        ready(f, "sun_4_mini_sun");
        if (!SunDemigod.terrain(p)) SunDemigod.toggleTerrain(p);
        for (var e : f.actors) if (e != p) e.discard();
        // Reset the test area to a stone floor with open air above.
        for (BlockPos pos : BlockPos.betweenClosed(f.base.offset(-12, -1, -12), f.base.offset(12, 5, 12))) {
            f.l.setBlock(pos, pos.getY() == f.base.getY() - 1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
        }
        var at = f.at.add(0, 2.5, 4);
        f.aim(Vec3.atCenterOf(f.base.south(4).below()));
        f.cast();
        f.ck(MiniSun.active(p), "ground-aimed sun active");
        // Only positions at or west of base x may change, so after one second of heat every fire
        // cell must lie there, with at most 12 cells.
        WorldService.setUsePermission((who, pos) -> pos.getX() <= f.base.getX());
        f.ticks(20);
        var list = flames(f);
        f.ck(!list.isEmpty() && list.size() <= 12, "native luminous fire cells ignite around sun");
        f.ck(list.stream().allMatch(pos -> pos.getX() <= f.base.getX()), "fire placement respects denied claim");
        var one = list.getFirst();
        // Ticking one cell by hand shows that an active owner's fire stays. Toggling terrain off
        // removes the fire within one tick, and toggling it on again lets the next one-second
        // pulse reignite.
        f.l.getBlockState(one).tick(f.l, one, f.l.getRandom());
        f.ck(f.l.getBlockState(one).is(fire), "active solar fire survives scheduled native tick");
        WorldService.setUsePermission((who, pos) -> true);
        SunDemigod.toggleTerrain(p);
        f.ticks(1);
        f.ck(flames(f).isEmpty(), "disabling terrain immediately extinguishes owned fire");
        SunDemigod.toggleTerrain(p);
        f.ticks(20);
        f.ck(!flames(f).isEmpty(), "enabling terrain permits next heat pulse to ignite");
        // Same temporary branch pattern as in mini. Existing fire is ticked with the sanctuary
        // present, and after a heat pulse no cell may sit inside any zone that sanctuaries
        // returns.
        var saved = OrganizationStructureState.get(f.l);
        String key = "sun_fire_fixture";
        var old = saved.branches.put(key, new OrganizationStructureState.Branch("sun", f.base.getX() - 2,
                f.base.getY() - 1, f.base.getZ(), "0".repeat(64), "sun_fire_fixture"));
        try {
            for (BlockPos pos : flames(f)) f.l.getBlockState(pos).tick(f.l, pos, f.l.getRandom());
            f.ticks(20);
            var zones = MiniSun.sanctuaries(p, at);
            f.ck(flames(f).stream().noneMatch(pos -> zones.stream().anyMatch(z -> z.contains(Vec3.atCenterOf(pos)))),
                    "new Sun sanctuary extinguishes old fire and prevents reignition");
        } finally {
            if (old == null) saved.branches.remove(key); else saved.branches.put(key, old);
            saved.setDirty();
        }
        // clear removes the owner's fire, and a fire block placed with no owner must turn to air
        // on its own tick.
        SunDemigod.clear(p);
        f.ck(flames(f).isEmpty(), "dismissal cleans all owned fire");
        f.l.setBlock(f.base, fire.defaultBlockState(), 3);
        f.l.getBlockState(f.base).tick(f.l, f.base, f.l.getRandom());
        f.ck(f.l.getBlockState(f.base).isAir(), "orphan fire expires on native scheduled tick after reload");
    }
}
