/*
 * Runs a server-side smoke check of the tutorial book against a live server through a SeaFixture,
 * recording every assertion with f.ck. It first checks that the guide is handed out once and that
 * using it leaves the player's serialized character unchanged. It then resolves the altar and
 * replacement-book recipes through the level's real recipe lookup. Next it empties saved
 * organization branches and expansion contacts and builds location snapshots from controlled
 * fixtures, with a finally block that puts the original maps back. Finally it writes a JSON report
 * and returns the check count.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.tutorial.TutorialBookItem;
import br.com.dalnoren.tutorial.TutorialBookService;
import br.com.dalnoren.world.expansion.ExpansionState;
import br.com.dalnoren.world.structures.MonumentalStructureCatalog;
import br.com.dalnoren.world.structures.OrganizationStructureCatalog;
import br.com.dalnoren.world.structures.OrganizationStructureState;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;

/** Tutorial items, native recipe use, content metadata, bounded snapshots and zero progression grants. */
public final class TutorialBookSmoke {
    /**
     * Asks the level's recipe access for a crafting recipe matching the grid and assembles its
     * result. items are read row by row, so width times height entries are expected. A grid with
     * no match yields ItemStack.EMPTY rather than null, so callers can test the result with is().
     */
    private static ItemStack craft(SeaFixture f, int width, int height, List<ItemStack> items) {
        CraftingInput input = CraftingInput.of(width, height, items);
        return f.l.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, f.l)
                .map(recipe -> ((CraftingRecipe) recipe.value()).assemble(input))
                .orElse(ItemStack.EMPTY);
    }

    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 21632)) {
            // This character JSON is the baseline that later checks compare against, to prove that
            // tutorial and location actions change no progression.
            SeaFixture.Probe p = f.p; String character = PlayerService.state(p).toJson();
            // Clearing the inventory and the receipt flag makes giveOnce see a first connection,
            // whatever earlier runs left behind.
            p.getInventory().clearContent(); p.getPersistentData().remove("lotm_tutorial_received");
            f.ck(TutorialBookService.giveOnce(p) && p.getInventory().countItem(LotmMod.GUIDE.get()) == 1, "first connection gives the real tutorial item");
            f.ck(!TutorialBookService.giveOnce(p) && p.getInventory().countItem(LotmMod.GUIDE.get()) == 1, "repeated login cannot duplicate manual");
            f.ck(p.getPersistentData().getBooleanOr("lotm_tutorial_received", false), "receipt saved in native player data");
            p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(LotmMod.GUIDE.get()));
            f.ck(LotmMod.GUIDE.get() instanceof TutorialBookItem, "old field guide identity now opens tutorial");
            // Uses the guide from the off hand, where the stack was placed just above.
            LotmMod.GUIDE.get().use(f.l, p, InteractionHand.OFF_HAND);
            f.ck(PlayerService.state(p).toJson().equals(character), "reading tutorial grants no formula acting skill or progression");

            // The altar check runs twice: once with the pattern in columns 0 and 1, once shifted
            // into columns 1 and 2.
            for (boolean mirrored : new boolean[] {false, true}) {
                ArrayList<ItemStack> altar = new ArrayList<>();
                for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) {
                    // Unmirrored, source equals x, so columns 0 and 1 are filled and column 2 is
                    // empty. Mirrored, x=0 gives source -1 and stays empty, while x=1 and x=2 are
                    // filled.
                    int source = x - (mirrored ? 1 : 0);
                    // Row 0 is leather. Below it, plank type follows the parity of y+x using the
                    // grid column: y=1,x=0 gives birch and y=1,x=1 gives oak, so both plank kinds
                    // appear.
                    altar.add(source < 0 || source >= 2 ? ItemStack.EMPTY : new ItemStack(y == 0 ? Items.LEATHER : (y + x) % 2 == 0 ? Items.OAK_PLANKS : Items.BIRCH_PLANKS));
                }
                f.ck(craft(f, 3, 3, altar).is(LotmMod.ALTAR_ITEM.get()), "native altar recipe accepts mixed plank tags and left/right alignment");
                // Slot 0, or slot 1 when mirrored, is the first leather cell of row 0, because
                // column 0 is empty in the mirrored layout.
                altar.set(mirrored ? 1 : 0, ItemStack.EMPTY);
                f.ck(!craft(f, 3, 3, altar).is(LotmMod.ALTAR_ITEM.get()), "missing leather cannot craft altar");
            }
            // In row-major 2x2 order the book sits top-left and the ink sac bottom-left.
            f.ck(craft(f, 2, 2, List.of(new ItemStack(Items.BOOK), ItemStack.EMPTY, new ItemStack(Items.INK_SAC), ItemStack.EMPTY)).is(LotmMod.GUIDE.get()), "replacement book craft works in personal two-by-two grid");

            OrganizationStructureState state = OrganizationStructureState.get(f.l);
            // Copies are taken before the maps are cleared so the finally block can restore them.
            var originalBranches = new LinkedHashMap<>(state.branches);
            ExpansionState expansion = ExpansionState.get(f.l);
            var originalContacts = new LinkedHashMap<>(expansion.contacts);
            try {
                state.branches.clear(); expansion.contacts.clear();
                var definitions = MonumentalStructureCatalog.definitions();
                String snapshot = TutorialBookService.snapshot(p, false);
                // Builds the network view payload from the real snapshot string.
                new LotmNetwork.TutorialView(snapshot);
                JsonObject data = JsonParser.parseString(snapshot).getAsJsonObject();
                // The landmark count must match the catalogue, and the catalogue must hold exactly
                // sixteen definitions.
                f.ck(data.getAsJsonArray("landmarks").size() == definitions.size() && definitions.size() == 16, "all sixteen real catalogue landmarks included");
                f.ck(data.getAsJsonArray("branches").isEmpty(), "absent branches never receive invented coordinates");
                for (JsonElement item : data.getAsJsonArray("landmarks")) {
                    JsonObject entry = item.getAsJsonObject();
                    // With no branches saved, every landmark must report exact=false and state
                    // "queued".
                    f.ck(!entry.get("exact").getAsBoolean() && entry.get("state").getAsString().equals("queued"), "unbuilt site clearly queued with no false entrance height");
                }

                MonumentalStructureCatalog.Definition town = MonumentalStructureCatalog.definition("fantasy_town");
                String townKey = "landmark08:fantasy_town:fixed:0";
                // The same key serves as the map key, the branch's last field and the contact's
                // branch. The branch sits at -1800,64,0 while the contact sits at -1791,77,11.
                state.branches.put(townKey, new OrganizationStructureState.Branch("fool", -1800, 64, 0, town.sha256(), townKey));
                ExpansionState.Contact contact = new ExpansionState.Contact();
                contact.branch = townKey; contact.pathway = "fool"; contact.x = -1791; contact.y = 77; contact.z = 11;
                expansion.contacts.put(townKey, contact);
                data = JsonParser.parseString(TutorialBookService.snapshot(p, false)).getAsJsonObject();
                JsonObject townEntry = data.getAsJsonArray("landmarks").asList().stream().map(JsonElement::getAsJsonObject)
                        .filter(entry -> entry.get("id").getAsString().equals("fantasy_town")).findFirst().orElseThrow();
                // The entry must take x -1791 and y 77 from the contact, not -1800 and 64 from the
                // branch, and report exact and complete.
                f.ck(townEntry.get("exact").getAsBoolean() && townEntry.get("y").getAsInt() == 77
                        && townEntry.get("x").getAsInt() == -1791 && townEntry.get("state").getAsString().equals("complete"), "actual saved contact replaces region coordinates after completion");

                var building = OrganizationStructureCatalog.get("fool");
                // Five fool branches are placed 64 blocks apart along x, starting 8192 blocks east
                // of base, at z 8192.
                for (int i = 0; i < 5; i++) state.branches.put("tutorial:" + i, new OrganizationStructureState.Branch("fool", f.base.getX() + 8192 + i * 64, 64, 8192, building.sha256(), "tutorial:" + i));
                BlockPos far = new BlockPos(f.base.getX() + 8192, 64, 8192);
                // This guard ensures the cap check below is not passing just because those chunks
                // happen to be loaded.
                f.ck(!f.l.hasChunkAt(far), "recorded distant branch fixture is genuinely unloaded");
                data = JsonParser.parseString(TutorialBookService.snapshot(p, false)).getAsJsonObject();
                // Five branches are saved but only three are listed, and the distant chunk is
                // still unloaded after the snapshot.
                f.ck(data.getAsJsonArray("branches").size() == 3 && !f.l.hasChunkAt(far), "nearest saved branches capped at three without forcing chunks");
                // Measures the snapshot's length in characters, which must stay under 60000.
                f.ck(TutorialBookService.snapshot(p, false).length() < 60_000, "location snapshot remains within separate packet budget");
            } finally {
                // The maps are cleared before putAll so no fixture entries survive, and setDirty
                // marks the restored data for saving.
                state.branches.clear(); state.branches.putAll(originalBranches); state.setDirty();
                expansion.contacts.clear(); expansion.contacts.putAll(originalContacts); expansion.setDirty();
            }
            f.ck(PlayerService.state(p).toJson().equals(character), "all tutorial and location actions preserve progression");
            Path report = Path.of("build-reports/0550/tutorial-server.json");
            Files.createDirectories(report.getParent());
            // The fixed flags record which scenarios this run covered alongside the check count.
            Files.writeString(report, new Gson().toJson(Map.of("status", "PASS", "checks", f.checks, "realRecipeLookup", true, "locationMetadataFixture", true, "fullCityPlacement", false, "clientOpened", false, "connectedMultiplayer", false)));
            return f.checks;
        }
    }
    private TutorialBookSmoke() {}
}
