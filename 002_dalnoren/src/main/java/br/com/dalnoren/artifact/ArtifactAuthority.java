/*
 * Keeps the authoritative state of each artifact in a per-id JSON archive under the world folder,
 * and lets server code mint, query, spend charges on and delay an artifact. Every read goes
 * through parse, which validates the record and upgrades schema 1 to schema 2. Each public method
 * also requires the stored identity to equal the caller's. Writes pass the text just read to
 * commit together with the new record, whose revision is one higher. sync copies a charge view
 * into the item's custom data as a cached display.
 */
package br.com.dalnoren.artifact;

import br.com.dalnoren.domain.ArtifactCharges;
import br.com.dalnoren.server.FinitePowerArchive;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.LevelResource;

public final class ArtifactAuthority {
    private static final Gson JSON = new Gson();
    /**
     * Key under which sync stores the charge view in the stack's custom data tag.
     */
    public static final String CACHE = "lotm_artifact_charge_view";
    private record Save(int schema, long revision, ArtifactData identity, long nextUse, long uses, int charges, long chargeAt) {}

    private static FinitePowerArchive archive(ServerLevel level, UUID id) {
        return new FinitePowerArchive(level.getServer().getWorldPath(LevelResource.ROOT).resolve("lotm/artifacts/v2/" + id + ".json"));
    }
    public static ItemStack mint(ServerLevel level, ArtifactData identity, ItemStack likeness) throws IOException {
        FinitePowerArchive file = archive(level, identity.id());
        String raw = file.read();
        // An empty read is taken as no record: the first mint writes revision 1 with three
        // charges, no cooldown and zero uses, while a later mint with the same identity reuses the
        // existing record.
        if (raw.isEmpty()) file.commit(raw, JSON.toJson(new Save(2, 1, identity, 0, 0, 3, 0)));
        else if (!parse(raw).identity.equals(identity)) throw new IOException("artifact_identity_collision");
        ItemStack stack = identity.item(likeness); sync(level, stack, identity, level.getServer().overworld().getGameTime()); return stack;
    }
    private static Save parse(String raw) throws IOException {
        try { Save v = JSON.fromJson(raw, Save.class); if (v == null || (v.schema != 1 && v.schema != 2) || v.revision < 1 || v.nextUse < 0 || v.uses < 0 || v.identity == null) throw new IllegalArgumentException();
            // Re-run the constructors so their validation applies to deserialized values
            new ArtifactData(v.identity.id(), v.identity.sequence(), v.identity.skill(), v.identity.appearance(), v.identity.author(), v.identity.origin(), v.identity.characteristic());
            // Schema 1 records carry no charge fields, so they are upgraded in memory to a full
            // three charges; the revision is kept and nothing is written here.
            if (v.schema == 1) return new Save(2, v.revision, v.identity, v.nextUse, v.uses, 3, 0);
            // Built only for its validation of the stored charge values.
            new ArtifactCharges(v.charges, v.chargeAt); return v;
        } catch (RuntimeException invalid) { throw new IOException("artifact_archive_invalid", invalid); }
    }
    private static Save verified(ServerLevel level, ArtifactData identity) throws IOException {
        String raw = archive(level, identity.id()).read();
        if (raw.isEmpty()) throw new IOException("artifact_identity_missing");
        Save v = parse(raw); if (!v.identity.equals(identity)) throw new IOException("artifact_identity_forged"); return v;
    }
    public static ArtifactCharges charges(ServerLevel level, ArtifactData identity, long now) throws IOException {
        Save v = verified(level, identity); return new ArtifactCharges(v.charges, v.chargeAt).at(now);
    }
    public static long remaining(ServerLevel level, ArtifactData identity, long now) throws IOException {
        // The wait is the longer of the cooldown and the charge wait: with nextUse 100 and now 40
        // the cooldown gives 60, so a charge wait of 80 yields 80.
        Save v = verified(level, identity); return Math.max(Math.max(0, v.nextUse - now), new ArtifactCharges(v.charges, v.chargeAt).waitTicks(now));
    }
    public static void use(ServerLevel level, ArtifactData identity, long now, int cooldown) throws IOException {
        FinitePowerArchive file = archive(level, identity.id()); String raw = file.read(); Save v = parse(raw); ArtifactCharges charges = new ArtifactCharges(v.charges, v.chargeAt).at(now);
        // Refuses a mismatched identity, an active cooldown, no charges, cooldowns under 20 ticks,
        // and sums that would overflow the cooldown end or the use count.
        if (!v.identity.equals(identity) || now < v.nextUse || charges.charges() == 0 || cooldown < 20 || now > Long.MAX_VALUE - cooldown || v.uses == Long.MAX_VALUE) throw new IOException("artifact_use_refused");
        ArtifactCharges paid = charges.spend(now);
        file.commit(raw, JSON.toJson(new Save(2, v.revision + 1, identity, now + cooldown, v.uses + 1, paid.charges(), paid.next())));
    }
    public static void disrupt(ServerLevel level, ArtifactData identity, long now, int ticks) throws IOException {
        FinitePowerArchive file = archive(level, identity.id()); String raw = file.read(); Save v = parse(raw);
        // Only delays the next use: charges, their regeneration and the use count stay as they
        // were. A later cooldown already in place is kept, so disruption never shortens a wait.
        if (!v.identity.equals(identity) || ticks <= 0 || now > Long.MAX_VALUE - ticks) throw new IOException("artifact_disrupt_refused");
        // Example: with nextUse 500, now 300 and ticks 100 this computes max(500, 400), so 500
        // stays.
        file.commit(raw, JSON.toJson(new Save(2, v.revision + 1, identity, Math.max(v.nextUse, now + ticks), v.uses, v.charges, v.chargeAt)));
    }
    public static void sync(ServerLevel level, ItemStack stack, ArtifactData identity, long now) throws IOException {
        ArtifactCharges c = charges(level, identity, now);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            // observed stores the tick the view was computed for, so readers can tell which moment
            // the charges and next values reflect.
            CompoundTag view = new CompoundTag(); view.putInt("charges", c.charges()); view.putLong("next", c.next()); view.putLong("observed", now); tag.put(CACHE, view);
        });
    }
    public static long uses(ServerLevel level, ArtifactData identity) throws IOException { return verified(level, identity).uses; }
    private ArtifactAuthority() {}
}
