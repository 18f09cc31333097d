/*
 * For each catalogue recipe, builds a stack for the book item and for the output item, and checks
 * the model id, the item class and the sequence id. It then adds a custom name, and a random
 * identity for potions, and stores the stack in slot 0 of a two-slot container. The stack is
 * encoded and decoded with ItemStack.CODEC, the decoded stack goes into slot 1, and the check
 * confirms that the components, model and identity survived. A set of ids guards against repeats,
 * and the run ends by writing a JSON report and returning the check count.
 */
package br.com.dalnoren.item;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Round-trips every formula book and potion through a native inventory and NBT, checking their model ids. */
public final class PotionAppearanceSmoke {
    /**
     * Set to zero at the start of run and returned at its end.
     */
    private static int checks;
    /**
     * Counts a check before testing it; a failure throws and skips the report.
     */
    private static void ck(boolean ok, String why) { checks++; if (!ok) throw new IllegalStateException("Potion appearance: " + why); }

    public static int run(net.minecraft.server.MinecraftServer server) throws Exception {
        checks = 0;
        var ops = net.minecraft.resources.RegistryOps.create(net.minecraft.nbt.NbtOps.INSTANCE, server.registryAccess());
        var ids = new HashSet<String>();
        var inventory = new net.minecraft.world.SimpleContainer(2);
        for (Catalog.Recipe r : Catalog.INSTANCE.recipes()) for (String id : List.of(r.bookItemId(), r.outputItemId())) {
            ItemStack s = new ItemStack(LotmMod.item(id));
            // Each item is expected to use the model lotm:<id>, with the registry id reused as the
            // model path.
            var key = net.minecraft.resources.Identifier.fromNamespaceAndPath("lotm", id);
            ck(key.equals(s.get(net.minecraft.core.component.DataComponents.ITEM_MODEL)),
                    "ordinary registered stack selects its own native model " + id);
            // Anything that is not a BeyonderPotionItem must be a FormulaBookItem, so the casts in
            // the next check match the type that passed.
            boolean potion = s.getItem() instanceof BeyonderPotionItem;
            ck(potion || s.getItem() instanceof FormulaBookItem, "actual formula/potion item " + id);
            ck((potion ? ((BeyonderPotionItem) s.getItem()).sequenceId()
                    : ((FormulaBookItem) s.getItem()).sequenceId()).equals(r.sequenceId()),
                    "original Sequence identity " + id);
            // Prove a complete component payload, name and brewing identity also survive native storage.
            s.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal("Saved inventory / " + r.sequenceId()));
            String identity = UUID.randomUUID().toString();
            if (potion) s.set(LotmMod.POTION_IDENTITY.get(), identity);
            // The copy keeps s as an untouched reference for the component comparison after
            // decoding.
            inventory.setItem(0, s.copy());
            var saved = ItemStack.CODEC.encodeStart(ops, inventory.getItem(0)).getOrThrow();
            var loaded = ItemStack.CODEC.parse(ops, saved).getOrThrow();
            inventory.setItem(1, loaded);
            // isSameItemSameComponents compares the item and the full component map, including the
            // custom name and identity, but not the count.
            ck(ItemStack.isSameItemSameComponents(s, loaded), "native NBT roundtrip preserves complete old-item components " + id);
            ck(key.equals(inventory.getItem(1).get(net.minecraft.core.component.DataComponents.ITEM_MODEL)),
                    "inventory reload keeps corresponding appearance " + id);
            // ids.add returns false for an id already seen, so a book or output id shared by two
            // recipes fails here.
            ck(inventory.getItem(1).getCount() == 1 && ids.add(id), "unique original ID and stack size " + id);
            if (potion) ck(identity.equals(loaded.get(LotmMod.POTION_IDENTITY.get())),
                    "brewing identity remains attached " + id);
        }
        // 396 is two ids for each of 198 recipes, so the check holds only if the catalogue has
        // exactly 198 recipes.
        ck(ids.size() == 396, "all 198 pairs roundtripped through native inventory/NBT");
        var report = new LinkedHashMap<String, Object>();
        report.put("status", "PASS"); report.put("checks", checks); report.put("items", ids.size());
        report.put("nativeNbtInventoryRoundtrip", true); report.put("potionIdentityPreserved", true);
        report.put("defaultModelIdsPreserved", true);
        report.put("clientOpened", false); report.put("realPlayerRelog", false);
        Path out = Path.of("build-reports/0590/item-persistence-server.json");
        Files.createDirectories(out.getParent());
        Files.writeString(out, new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(report));
        return checks;
    }

    private PotionAppearanceSmoke() { }
}
