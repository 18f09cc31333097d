/*
 * Drives a server-side end-to-end check of the artifact forge and of wild beyonder core drops,
 * using a SeaFixture probe player and clock. run first forges one artifact per catalog pathway and
 * rank 9 to 5 through the workshop menu, then checks who may open the forge, then fires synthetic
 * drop events for every pathway, rank, corruption and artifact-roll case, and finally kills four
 * real mobs so the native death path delivers drops. The static observed and captured fields link
 * run to the capture listener, which is on the event bus only while run executes. Results go to a
 * JSON report and the fixture's check count is returned.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.artifact.ArtifactData;
import br.com.dalnoren.artifact.ArtifactLoot;
import br.com.dalnoren.artifact.ArtifactSkills;
import br.com.dalnoren.artifact.ArtifactWorkshop;
import br.com.dalnoren.artifact.ArtifactWorkshopMenu;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonders;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class ArtifactContractSmoke {

/**
 * The mob whose native death run is waiting on; capture ignores drop events from any other entity.
 */
private static Entity observed;
/**
 * Immutable snapshot of the observed mob's drop list, reset to null before each kill so a death
 * with no dispatch leaves it null.
 */
private static List<ItemEntity> captured;

/**
 * Lowest priority so the snapshot is taken after other listeners have added or removed drops.
 */
@SubscribeEvent(priority = EventPriority.LOWEST)
public static void capture(LivingDropsEvent e) {
if (e.getEntity() == observed) captured = List.copyOf(e.getDrops());
}

/**
 * Counts drops that are either a characteristic compatible with seq or any artifact, so a correct
 * death yields exactly one such core whichever branch was taken.
 */
private static int core(Collection<ItemEntity> drops, String seq) {
return (int) drops.stream().filter(e -> OccultContent.compatible(e.getItem(), seq) || ArtifactData.read(e.getItem()) != null).count();
}

/**
 * Counter for generated UUIDs; it only increases, so later calls and later runs in the same
 * process never reuse an id.
 */
private static long serial = 52100L;

/**
 * Builds UUIDs with most significant bits 520 and successive serials until
 * ArtifactSkills.artifactRoll gives the requested outcome, letting each case force the artifact or
 * the plain characteristic branch; it keeps looping until one matches.
 */
private static UUID identity(boolean roll) {
    for (;; ) {
    UUID id = new UUID(520L, serial++);
    if (ArtifactSkills.artifactRoll(id) == roll) return id;
    }
}

public static int run(MinecraftServer server) throws Exception {
NeoForge.EVENT_BUS.register(ArtifactContractSmoke.class);
try (var f = new SeaFixture(server, 18432)) {
SeaFixture.Probe p = f.p;
int recipes = 0, dropCases = 0;
for (var path : Catalog.INSTANCE.pathways())
for (int rank = 9; rank >= 5; rank--) {
    f.ready(9, "");
// Each recipe runs as a Paragon sequence 7 player, the first rank the unlock loop below expects to
// open the forge.
PlayerService.save(p, CharacterState.adminSequence("paragon", 7));
f.bind("revamp_paragon_forja"); f.cast();
f.ck(p.containerMenu instanceof ArtifactWorkshopMenu, "S7 ability opens real funded inventory");
var menu = (ArtifactWorkshopMenu) p.containerMenu;
menu.getSlot(0).set(OccultContent.characteristic(path.id(), rank));
ItemStack vessel = new ItemStack(Items.LEATHER_HELMET);
vessel.set(DataComponents.DYED_COLOR, new DyedItemColor(0x476384));
vessel.setDamageValue(17);
// Taken before the vessel goes into slot 1 so the output's model and dye can be compared with the
// original after it is consumed.
ItemStack vesselReference = vessel.copy();
menu.getSlot(1).set(vessel);
menu.getSlot(2).set(new ItemStack(Items.DIRT, 2));
menu.getSlot(3).set(new ItemStack(Items.ROTTEN_FLESH, 2));
menu.getSlot(4).set(new ItemStack(Items.COBBLESTONE, 2));
int expected = rank;
f.ck(!menu.options().isEmpty() && menu.options().stream().allMatch(a -> a.sequence() == expected && ArtifactSkills.sequence(a.id()).equals(path.id() + "_" + expected)),
            "all options exact source rank/path " + path.id() + rank);
// Sends button id 100 plus the last option index, e.g. 102 when three options exist, so the
// selection read next is the last offered skill.
f.ck(menu.clickMenuButton(p, 100 + menu.options().size() - 1), "actual chosen option");
String skill = menu.selection().id(); double before = f.sp();
f.ck(menu.clickMenuButton(p, 0), "three arbitrary different sacrifices accepted");
// Advances the game clock and ticks the menu 240 times so the timed forge finishes before slot 5
// is read.
for (int i = 0; i < 240; i++) { f.clock.setGameTime(f.clock.getGameTime() + 1L); menu.tick(); }
ItemStack output = menu.getSlot(5).getItem(); var data = ArtifactData.read(output);
f.ck(data != null && data.skill().equals(skill) && data.sequence().equals(path.id() + "_" + rank) && data.characteristic().equals(data.sequence()),
"exact source and chosen output");
// Spiritual power must fall by a flat 22.8 whatever the pathway, rank or chosen option.
f.near(f.sp(), before - 22.8, "one fixed forge payment");
f.ck(output.get(DataComponents.ITEM_MODEL).equals(vesselReference.get(DataComponents.ITEM_MODEL))
    && output.get(DataComponents.DYED_COLOR).equals(vesselReference.get(DataComponents.DYED_COLOR))
    && !output.isDamageableItem(), "worn visual components without armor duplication");
// Slots 2 to 4 started with two items each, so a count of one proves exactly one unit of each was
// used.
f.ck(menu.getSlot(0).getItem().isEmpty() && menu.getSlot(1).getItem().isEmpty()
    && menu.getSlot(2).getItem().getCount() == 1 && menu.getSlot(3).getItem().getCount() == 1
    && menu.getSlot(4).getItem().getCount() == 1, "one source vessel and each arbitrary material consumed");
p.closeContainer(); recipes++;
}
for (int rank : List.of(9, 8, 7, 6, 5)) {
    f.ready(9, ""); PlayerService.save(p, CharacterState.adminSequence("paragon", rank));
ArtifactWorkshop.open(p);
f.ck((p.containerMenu instanceof ArtifactWorkshopMenu) == (rank <= 7), "Paragon exact unlock/inheritance " + rank);
// Closes only when a forge menu actually opened, that is for ranks 7 and below.
if (p.containerMenu != p.inventoryMenu) p.closeContainer();
}
f.ready(9, ""); PlayerService.save(p, CharacterState.adminSequence("paragon", 7));
// Silence lasts 100 ticks past the current time and is removed right after, so the territory and
// drop checks are not blocked by it.
p.getPersistentData().putLong("lotm_spell_silence_until", f.clock.getGameTime() + 100L);
ArtifactWorkshop.open(p); f.ck(p.containerMenu == p.inventoryMenu, "silence cannot open the forge");
p.getPersistentData().remove("lotm_spell_silence_until");
WorldService.setUsePermission((who, at) -> false);
ArtifactWorkshop.open(p); f.ck(p.containerMenu == p.inventoryMenu, "territory cannot open the forge");
WorldService.setUsePermission((who, at) -> true);
// From here the killer passed to every drop event is a Sun sequence 5 player.
f.ready(9, ""); PlayerService.save(p, CharacterState.adminSequence("sun", 5));
for (var path : Catalog.INSTANCE.pathways())
for (int rank = 9; rank >= 5; rank--)
for (boolean corrupt : List.of(false, true))
for (boolean rolled : List.of(false, true)) {
var mob = WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.EVENT);
mob.setUUID(identity(rolled));
mob.configure(path.id(), rank, 0, false); mob.snapTo(f.at.add(2, 0, 0));
// Empties every slot and gives only an iron axe, so a rolled artifact must report
// minecraft:iron_axe as its appearance.
for (var slot : EquipmentSlot.values()) mob.setItemSlot(slot, ItemStack.EMPTY);
mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
if (corrupt) mob.becomeCorrupted();
var event = new LivingDropsEvent(mob, f.l.damageSources().playerAttack(p), new ArrayList<>(), true);
WildBeyonders.drops(event);
String seq = path.id() + "_" + rank; f.ck(core(event.getDrops(), seq) == 1, "exactly one exclusive core " + seq + " corrupt=" + corrupt);
var item = event.getDrops().stream().map(ItemEntity::getItem).filter(a -> ArtifactData.read(a) != null).findFirst().orElse(ItemStack.EMPTY);
var art = ArtifactData.read(item);
f.ck(rolled ? art != null && art.sequence().equals(seq) && ArtifactSkills.compatible(seq, art.skill())
&& art.appearance().equals("minecraft:iron_axe") : art == null && event.getDrops().stream().anyMatch(e -> OccultContent.compatible(e.getItem(), seq)),
            "normal and corrupted exact 20/80 branch " + seq);
// A second death event on the same mob must add nothing.
var repeat = new LivingDropsEvent(mob, f.l.damageSources().playerAttack(p), new ArrayList<>(), true); WildBeyonders.drops(repeat);
f.ck(repeat.getDrops().isEmpty(), "death cannot duplicate core");
f.ck(ArtifactData.read(ArtifactLoot.reward(mob, false)) == null, "environmental fallback remains matching characteristic");
mob.discard(); dropCases++;
}
var stripped = WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.EVENT);
stripped.setUUID(identity(true));
stripped.configure("paragon", 7, 0, false);
for (var slot : EquipmentSlot.values()) stripped.setItemSlot(slot, ItemStack.EMPTY);
stripped.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.GOLDEN_HELMET));
// Equipment is recorded while the golden helmet is worn, then everything is cleared before
// corruption, so the artifact's appearance can only come from that record.
ArtifactLoot.rememberEquipment(stripped);
for (var slot : EquipmentSlot.values()) stripped.setItemSlot(slot, ItemStack.EMPTY); stripped.becomeCorrupted();
var worn = ArtifactLoot.reward(stripped, true);
f.ck(ArtifactData.read(worn).appearance().equals("minecraft:golden_helmet"), "stripped corruption uses actual prior worn equipment");
f.ck(stripped.getItemBySlot(EquipmentSlot.HEAD).isEmpty(), "cosmetic history cannot restore equipment");
stripped.discard();
for (boolean corrupt : List.of(false, true))
for (boolean rolled : List.of(false, true)) {
var mob = WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.EVENT);
mob.setUUID(identity(rolled));
mob.configure("paragon", 7, 0, false); mob.setNoAi(true); mob.snapTo(f.at.add(3, 0, 2));
if (corrupt) mob.becomeCorrupted();
f.actors.add(mob); f.l.addFreshEntity(mob); f.area.ensureVisible(); f.clock.setGameTime(f.clock.getGameTime() + 100L);
// observed is set before the kill so capture keeps this mob's drops; 100000 damage makes the death
// happen within this call.
observed = mob; captured = null; mob.hurtServer(f.l, f.l.damageSources().playerAttack(p), 100_000F);
f.ck(!mob.isAlive() && captured != null && core(captured, "paragon_7") == 1, "real native death dispatch produces one core");
f.ck((captured.stream().anyMatch(e -> ArtifactData.read(e.getItem()) != null)) == rolled, "real native corrupted/ordinary artifact roll");
f.actors.addAll(captured); observed = null;
}
// 110 recipes means the catalog must hold 22 pathways times five ranks, and 440 is those 110 times
// the four corrupt/rolled combinations.
f.ck(recipes == 110 && dropCases == 440, "all 110 source pairs and 440 exclusive branches");
var report = new JsonObject(); report.addProperty("status", "PASS"); report.addProperty("checks", f.checks);
report.addProperty("nativeCraftedSourcePairs", recipes); report.addProperty("dropBranches", dropCases);
report.addProperty("actualNativeDeaths", 4); report.addProperty("clientOpened", false);
// Relative path, resolved against the process working directory; missing parent folders are
// created.
var out = Path.of("build-reports/0520/artifact-contract-server.json"); Files.createDirectories(out.getParent());
Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
return f.checks;
} finally { observed = null; captured = null; NeoForge.EVENT_BUS.unregister(ArtifactContractSmoke.class); }
}

private ArtifactContractSmoke() {}
}
