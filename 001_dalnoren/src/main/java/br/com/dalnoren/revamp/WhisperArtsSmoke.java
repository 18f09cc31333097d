/*
 * Runs a server-side smoke test of the four Hanged Man whisper skills against a live level: it
 * places real source blocks, altars and wild beyonder entities, readies the player at a rank with
 * one skill bound, advances ticks, then checks spirituality, sanity, inventory, effects and the
 * whisper snapshot JSON. Every helper works through the shared SeaFixture, whose player, level,
 * clock and check counter all checks use. Sections run in a fixed order and reuse earlier state:
 * the plant node placed first is later the target of prayers, the altar built for prayer is reused
 * by later sections, and the first wild creature is moved between tests. It finishes by writing a
 * JSON report and returning the number of checks.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.ExplorationJournal;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.expansion.ExpansionContent;
import br.com.dalnoren.world.expansion.ExpansionSourceEntity;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/** Uses real entities, blocks, block entities, inventory, equipment, permissions, effects and persistence. */
public final class WhisperArtsSmoke {

    /**
     * Resets the fixture at the rank, saves an admin Hanged Man state for it and runs one runtime
     * tick so that state is applied before binding; ids that PracticalPassives reports are left
     * unbound.
     */
    static void ready(SeaFixture f, int rank, String id) {
        f.ready(rank, "");
        PlayerService.save(f.p, CharacterState.adminSequence("hanged_man", rank));
        RevampRuntime.tick(f.p);
        if (!PracticalPassives.contains(id)) f.bind(id);
    }
    /**
     * Takes a fresh snapshot on every call, so repeated data(f) calls see current state; only the
     * "whispers" child is returned, which is null if the snapshot wrote no such key.
     */
    static JsonObject data(SeaFixture f) {
        var o = new JsonObject();
        WhisperArts.snapshot(f.p, o);
        return o.getAsJsonObject("whispers");
    }
    /**
     * Encodes the newest archived whisper component to JSON text so checks can search it for keys
     * such as "node.identity" with contains; getOrThrow throws if encoding fails.
     */
    static String last(SeaFixture f) throws Exception {
        return ComponentSerialization.CODEC.encodeStart(
                JsonOps.INSTANCE, WhisperArchive.lastForSmoke(f.p)).getOrThrow().toString();
    }
    /**
     * Places a fresh altar block with update flag 3 and checks the block entity type before
     * casting it, so a wrong type is reported with a message.
     */
    static PotionAltarEntity altar(SeaFixture f, BlockPos pos) {
        f.l.setBlock(pos, LotmMod.ALTAR.get().defaultBlockState(), 3);
        f.ck(f.l.getBlockEntity(pos) instanceof PotionAltarEntity, "native Potion Altar entity");
        return (PotionAltarEntity)f.l.getBlockEntity(pos);
    }
    /**
     * Puts three copper ingots in slot 9 and three wheat in slot 10; later checks count these to
     * show whether a prayer touched them.
     */
    static void offerings(SeaFixture f) {
        f.p.getInventory().setItem(9, new ItemStack(Items.COPPER_INGOT, 3));
        f.p.getInventory().setItem(10, new ItemStack(Items.WHEAT, 3));
    }
    static void aim(SeaFixture f, BlockPos at) { f.aim(Vec3.atCenterOf(at)); }
    /**
     * Spawns a Hanged Man beyonder of the given rank with AI off so it stays at the offset from
     * f.at, registers it in f.actors and makes the test area visible.
     */
    static WildBeyonderEntity wild(SeaFixture f, int rank, double x, double z) {
        var m = WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.EVENT);
        m.configure("hanged_man", rank, 0, false);
        m.setNoAi(true);
        m.snapTo(f.at.add(x, 0, z));
        f.l.addFreshEntity(m);
        f.actors.add(m);
        f.area.ensureVisible();
        return m;
    }

    public static int run(net.minecraft.server.MinecraftServer server) throws Exception {
        // The fixture is closed when the try block ends, including when a check throws.
        try (var f = new SeaFixture(server, 20160)) {
            f.ck(WhisperArts.ids().size() == 4, "four separate Suppliant/Listener executors");
            f.ck(!RevampModules.acquired(CharacterState.adminSequence("hanged_man",9),
                 "revamp_hanged_man_fechar"), "dedicated safety hotbar skill starts at Listener; Sequence 9 still has free G/Backspace exit");
            // For each skill, its own module sequence must unlock it on the Hanged Man path, and a
            // Fool Sequence 5 state must not.
            for (var id : WhisperArts.ids()) {
                int rank = RevampModules.get(id).sequence();
                f.ck(RevampModules.acquired(CharacterState.adminSequence("hanged_man",rank), id), "own rank unlocks "+id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("fool",5), id), "no cross-Pathway shortcut "+id);
            }

            // Picks the first tier 9 plant expansion node from the catalog; orElseThrow aborts the
            // run if none exists.
            var source = ExpansionWorldCatalog.INSTANCE.sources().stream()
                .filter(s -> s.expansionNode() && s.tier() == 9 && s.kind().equals("plant"))
                .findFirst().orElseThrow();
            // The node sits five blocks along z from the base; later guidance checks compare only
            // this z value.
            var nodeAt = f.base.offset(0,0,5);
            f.l.setBlock(nodeAt, ExpansionContent.SOURCES.get(source.ingredientId()).get().defaultBlockState(), 3);
            var node = (ExpansionSourceEntity)f.l.getBlockEntity(nodeAt);
            node.initializeNatural();
            ready(f, 8, "revamp_hanged_man_escuta");
            // Aims just above the bottom centre of the node block so the look ray hits the source.
            f.aim(Vec3.atBottomCenterOf(nodeAt).add(0,.12,0));
            // Baselines taken before passive observation, to show it costs neither spirituality
            // nor sanity.
            double sp=f.sp(); double sanity=OccultService.state(f.p).sanity;
            f.ticks(20);
            f.ck(!WhisperArts.busy(f.p), "passive observation never begins a channel");
            f.near(f.sp(), sp, "unknown observation costs no SP");
            f.ck(!PlayerService.state(f.p).bind(0,0,"revamp_hanged_man_escuta").allowed() &&
                 !PlayerService.state(f.p).bind(0,0,"revamp_hanged_man_segredo").allowed(),
                "both observations reject active hotbar slots");
            // A rank 9 creature, one rank weaker than the rank 8 observer, which the passive cue
            // should highlight.
            var npc = wild(f, 9, 3,3);
            f.aim(npc.getEyePosition());
            f.ticks(20);
            var glow=new JsonObject(); WhisperArts.snapshot(f.p,glow);
            f.ck(glow.getAsJsonArray("secretGlows").size()==1, "passive highlights only the actual aimed spiritual creature");
            f.ck(!npc.isCurrentlyGlowing(), "private outline never changes global native glow");
            // Pitch -80 turns the view upward, away from the creature, to check the cue clears.
            f.p.setXRot(-80);
            f.ticks(20);
            glow=new JsonObject(); WhisperArts.snapshot(f.p,glow);
            f.ck(glow.getAsJsonArray("secretGlows").isEmpty(), "looking away removes cue without a remote mob scan");
            // Holding a sample of the node's ingredient in the offhand lets one look record the
            // full depth of 3.
            f.p.setItemSlot(EquipmentSlot.OFFHAND,new ItemStack(LotmMod.item(source.ingredientId())));
            f.aim(Vec3.atBottomCenterOf(nodeAt).add(0,.12,0));
            f.ticks(20);
            // Archive key: the dimension identifier, a colon and the packed long of the node
            // position.
            String identity=f.l.dimension().identifier()+":"+nodeAt.asLong();
            var heard=WhisperArchive.heard(f.p,identity);
            f.ck(heard!=null && heard.depth()==3, "one ordinary look records all three actual source details");
            f.ck(last(f).contains("node.identity") && last(f).contains("node.formula"),
                 "passive record contains ingredient identity and actual formula affiliation");
            f.near(f.sp(),sp,"passive records never debit spirituality");
            f.near(OccultService.state(f.p).sanity,sanity,"passive records never inflict listening pressure");
            // After 241 more ticks the stored timestamp must be unchanged, showing an unchanged
            // source is not rewritten.
            long recorded=heard.at(); f.ticks(241);
            f.ck(WhisperArchive.heard(f.p,identity).at()==recorded, "unchanged source is not rewritten every tick");
            // After clearing, the lookup must still return the same fingerprint.
            WhisperArchive.clear(f.p);
            f.ck(WhisperArchive.heard(f.p,identity).fingerprint().equals(heard.fingerprint()), "record survives real archive reload");
            // Harvesting resets the node age and advances its cycle; 120 ticks later the archived
            // fingerprint must differ.
            node.harvestNow(f.p, InteractionHand.MAIN_HAND);
            ExplorationJournal.scan(f.p);
            f.ck(node.cycle()>0 && node.age()==0, "native harvest changes source state");
            f.ticks(120);
            f.ck(!WhisperArchive.heard(f.p,identity).fingerprint().equals(heard.fingerprint()),
                 "real harvest refreshes passive evidence without fabricating material");

            ready(f,8,"revamp_hanged_man_escuta");
            // Rank 5 is stronger than the rank 8 observer, so no glow should appear for it.
            var strong=wild(f,5,0,4); f.aim(strong.getEyePosition()); f.ticks(20);
            glow=new JsonObject(); WhisperArts.snapshot(f.p,glow);
            f.ck(glow.getAsJsonArray("secretGlows").isEmpty(), "stronger sequence cannot be exposed by lower perception");
            // Moves the strong creature out of the way and puts the weak one back in front, then
            // tags it with anti-divination for 200 ticks.
            strong.snapTo(f.at.add(13,0,13)); npc.snapTo(f.at.add(0,0,4));
            npc.getPersistentData().putLong("lotm_anti_divination_until", f.clock.getGameTime()+200);
            f.aim(npc.getEyePosition()); f.ticks(20);
            glow=new JsonObject(); WhisperArts.snapshot(f.p,glow);
            f.ck(glow.getAsJsonArray("secretGlows").isEmpty(), "actual anti-divination blocks passive perception");
            // Clears the tag and parks the creature away from later aim lines.
            npc.getPersistentData().remove("lotm_anti_divination_until"); npc.snapTo(f.at.add(12,0,12));

            // Guard section: blindness, nausea, a silence tag and a fear fact are all set up
            // first, and the spirituality baseline is taken after.
            ready(f,8,"revamp_hanged_man_fechar");
            f.p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS,200));
            f.p.addEffect(new MobEffectInstance(MobEffects.NAUSEA,200));
            f.p.getPersistentData().putLong("lotm_spell_silence_until", f.clock.getGameTime()+200);
            MindFacts.put(f.p,"fear",2,npc,8,f.clock.getGameTime(),200); sp=f.sp();
            f.cast();
            f.ck(!f.p.hasEffect(MobEffects.BLINDNESS) && !f.p.hasEffect(MobEffects.NAUSEA) &&
                 MindFacts.get(f.p,f.clock.getGameTime())==null,
                "mental guard removes actual disorientation and compatible influence");
            // The guard must remove the silence tag and set anti-divination to exactly now plus
            // 200 ticks, ten seconds at twenty ticks per second.
            f.ck(!f.p.getPersistentData().contains("lotm_spell_silence_until") &&
                 f.p.getPersistentData().getLongOr("lotm_anti_divination_until",0L)==f.clock.getGameTime()+200,
                "guard works while silenced and shields identity for ten seconds");
            f.near(f.sp(), sp-RevampModules.get("revamp_hanged_man_fechar").cost(),"guard pays actual skill cost");
            // A second cast on the same tick must charge nothing, and 400 remaining ticks is the
            // twenty-second cooldown.
            sp=f.sp(); f.cast(); f.near(f.sp(), sp,"guard cooldown blocks repeated payment");
            f.ck(PlayerService.state(f.p).cooldownRemaining("revamp_hanged_man_fechar",f.clock.getGameTime())==400,
                "guard has a twenty-second cooldown");

            ready(f,8,"revamp_hanged_man_suplica");
            // The altar is two blocks nearer along z than the node placed at offset 5.
            var altarAt=f.base.offset(0,0,3); var altar=altar(f,altarAt); aim(f,altarAt);
            sp=f.sp();
            f.ck(f.p.getInventory().isEmpty(), "prayer starts without sacrificial ingredients");
            sanity=OccultService.state(f.p).sanity;
            f.cast(); f.ck(WhisperArts.busy(f.p), "learned recipient prayer begins native preparation");
            // 99 ticks here plus the single tick after the move makes 100 ticks of preparation
            // before commitment.
            f.ticks(99);
            f.near(f.p.getInventory().countItem(Items.COPPER_INGOT),0,"preparation needs no offering");
            f.near(f.sp(),sp,"SP payment waits for prayer commitment");
            // Shifts position by 0.1 and yaw to 150 on the committing tick to show movement does
            // not break focus.
            f.p.snapTo(f.p.position().add(.1,0,0)); f.p.setYRot(150); f.ticks(1);
            f.ck(data(f).get("ward").getAsBoolean(), "moving and turning preserve completed physical prayer focus");
            f.near(f.sp(),sp-4,"Quiet Focus exact price");
            f.near(OccultService.state(f.p).sanity,sanity-1,
                "registered recipient cost is actual sanity, not generic Resistance");
            f.ck(f.p.getInventory().isEmpty(), "completed prayer consumes no physical offering");
            // With focus, an environmental strain of 2 is halved to 1.
            f.near(WhisperArts.environmentalStrain(f.p,2),1,
                "focus halves only explicitly environmental exposure");
            f.ck(f.l.getEntity(data(f).get("focus").getAsInt()) instanceof Interaction,
                "protective focus is an actual damageable interaction entity");
            var curse=f.base.offset(2,0,0);
            // Crying obsidian two blocks along x serves as a tagged curse with hazard 0.4.
            f.l.setBlock(curse,Blocks.CRYING_OBSIDIAN.defaultBlockState(),3);
            f.near(OccultService.hazard(f.p),.4,
                "real tagged curse generates native ambient exposure");
            sanity=OccultService.state(f.p).sanity;
            // Rounds tickCount up to the next multiple of twenty (47 becomes 60, 60 becomes 80)
            // before calling the occult tick directly; the expected 0.2 drop is half the 0.4
            // hazard.
            f.p.tickCount=(f.p.tickCount/20+1)*20; OccultService.tick(f.p);
            f.near(OccultService.state(f.p).sanity,sanity-.2,
                "actual occult server tick applies focus reduction to ambient hazard");
            sanity=OccultService.state(f.p).sanity;
            // Direct madness damage of 4 must take the full 4 sanity despite focus.
            OccultService.madness(f.p,"visionary_7_frenesi",4);
            f.near(OccultService.state(f.p).sanity,sanity-4,
                "direct hostile mental damage is not reduced by environmental focus");
            // Removes the curse so it does not affect later sections.
            f.l.setBlock(curse,Blocks.AIR.defaultBlockState(),3);
            f.bind("revamp_hanged_man_fechar"); f.cast();
            f.ck(data(f).get("ward").getAsBoolean(),
                "closing voluntary listening does not pretend to erase an already consecrated focus");
            var handle=f.l.getEntity(data(f).get("focus").getAsInt());
            // Posts a real attack event on the focus entity; it must be cancelled and the ward
            // ended, restoring full strain of 2.
            var cut=new AttackEntityEvent(f.p,handle); NeoForge.EVENT_BUS.post(cut);
            f.ck(cut.isCanceled() && !data(f).get("ward").getAsBoolean(),
                "native attack destroys the physical focus");
            f.near(WhisperArts.environmentalStrain(f.p,2),2,
                "destroyed focus leaves no invulnerability or lingering reduction");

            ready(f,9,"revamp_hanged_man_suplica"); offerings(f); aim(f,altarAt); sp=f.sp();
            // After 50 ticks, before the 100-tick commitment, aux cancels the prayer.
            f.cast(); f.ticks(50); f.aux();
            f.ck(!WhisperArts.busy(f.p), "G cancels own prayer before commitment");
            f.near(f.sp(),sp,"cancelled preparation has no SP charge");
            f.near(f.p.getInventory().countItem(Items.COPPER_INGOT),3,
                "cancelled preparation preserves actual offering");
            ready(f,9,"revamp_hanged_man_suplica"); offerings(f); aim(f,altarAt); f.cast();
            // Replacing the altar mid-preparation with a new block entity must leave no ward and
            // no charge after the full 100 ticks.
            f.l.setBlock(altarAt,Blocks.AIR.defaultBlockState(),3);
            altar=altar(f,altarAt); sp=f.sp(); f.ticks(100);
            f.ck(!data(f).get("ward").getAsBoolean(),
                "replacing the altar cannot retain authority from destroyed original body");
            f.near(f.sp(),sp,"replaced altar cannot commit payment");

            ready(f,9,"revamp_hanged_man_suplica"); offerings(f);
            // A sample of the node's ingredient in the offhand makes this a known-sample
            // supplication costing 6.
            f.p.setItemSlot(EquipmentSlot.OFFHAND,new ItemStack(LotmMod.item(source.ingredientId())));
            f.aux(); aim(f,altarAt); sp=f.sp();
            f.cast(); f.ticks(100);
            f.near(f.sp(),sp-6,"known-sample source supplication exact price");
            f.ck(data(f).has("guidance") &&
                data(f).getAsJsonObject("guidance").get("z").getAsInt()==nodeAt.getZ(),
                "response gives exact actually placed source coordinates, even behind altar");
            f.near(f.p.getOffhandItem().getCount(),1,"physical sample is never spent as the offering");
            f.near(f.p.getInventory().countItem(Items.WHEAT),3,
                "successful answer leaves unrelated wheat untouched");
            // With an empty inventory the prayer must still point at the node recorded earlier.
            ready(f,9,"revamp_hanged_man_suplica"); f.p.getInventory().clearContent(); f.aux();
            aim(f,altarAt); sp=f.sp(); f.cast(); f.ticks(100);
            f.ck(data(f).has("guidance") &&
                data(f).getAsJsonObject("guidance").get("z").getAsInt()==nodeAt.getZ(),
                "empty-handed prayer selects the nearest actual previously discovered material source");
            f.near(f.sp(),sp-6,"empty-handed guidance pays the same announced cost");
            f.ck(f.p.getInventory().isEmpty(),"guidance requires and creates no sample item");
            // Once the node block is removed, the same prayer must return no guidance.
            f.l.setBlock(nodeAt,Blocks.AIR.defaultBlockState(),3);
            ready(f,9,"revamp_hanged_man_suplica"); offerings(f);
            f.p.setItemSlot(EquipmentSlot.OFFHAND,new ItemStack(LotmMod.item(source.ingredientId())));
            f.aux(); aim(f,altarAt); f.cast(); f.ticks(100);
            f.ck(!data(f).has("guidance"),
                "stale world anchor cannot invent coordinates after source removal");
            f.near(f.p.getInventory().countItem(Items.WHEAT),3,
                "unanswered prayer leaves unrelated wheat untouched");

            ready(f,8,"revamp_hanged_man_escuta");
            // Loads the altar with only the rank 8 recipe book and one characteristic, so the clue
            // must list missing inputs.
            var recipe=Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence("hanged_man_8").recipeId());
            altar.setItem(0,new ItemStack(LotmMod.item(recipe.bookItemId())));
            altar.setItem(1,OccultContent.characteristic("hanged_man",8));
            aim(f,altarAt); f.ticks(120);
            f.ck(last(f).contains("altar.missing") && last(f).contains("altar.characteristic"),
                 "one Characteristic cannot falsely satisfy all four ingredients");
            f.ck(!last(f).contains("altar.inputs_ready"),
                "altar clue never reports an impossible brew as ready");
            ready(f, 9, "revamp_hanged_man_suplica");
            // Saving a fresh state that only ingested Sequence 9 replaces the state ready
            // prepared, so the prayer is bound again.
            var unlearned = CharacterState.newState();
            unlearned.ingestRisky("hanged_man_9");
            PlayerService.save(f.p, unlearned);
            f.bind("revamp_hanged_man_suplica");
            offerings(f); aim(f, altarAt); sp = f.sp();
            f.cast();
            f.ck(WhisperArts.busy(f.p), "acquired prayer needs no separate physical formula discovery");
            f.ticks(100); f.near(f.sp(), sp - 4, "formula-independent prayer pays its announced SP");
            ready(f,9,"revamp_hanged_man_segredo"); f.ticks(20);
            // Denying use permission for one tick must end sustained source authority; permission
            // is restored for the rest of the run.
            WorldService.setUsePermission((p,b)->false); f.ticks(1);
            f.ck(!WhisperArts.sustained(f.p),"lost world permission clears temporary source authority");
            WorldService.setUsePermission((p,b)->true);

            f.ck(RevampModules.ids().containsAll(WhisperArts.ids()),
                "four modules join executable registry only after runtime integration");
            // Writes a pretty-printed report with the check count under build-reports, creating
            // the folder if needed.
            var report=new JsonObject();
            report.addProperty("status","PASS"); report.addProperty("checks",f.checks);
            report.addProperty("modules",4); report.addProperty("realSourcesAndKnowledge",true);
            report.addProperty("durableObservationReceipts",true);
            report.addProperty("inventoryFreePrayerAndAmbientProtection",true);
            report.addProperty("safeExitAndAuthority",true); report.addProperty("clientOpened",false);
            var out=java.nio.file.Path.of("build-reports/0640/whisper-server.json");
            java.nio.file.Files.createDirectories(out.getParent());
            java.nio.file.Files.writeString(out,new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return f.checks;
        }
    }

    /**
     * Private constructor; the class only holds static helpers and run.
     */
    private WhisperArtsSmoke(){}
}
