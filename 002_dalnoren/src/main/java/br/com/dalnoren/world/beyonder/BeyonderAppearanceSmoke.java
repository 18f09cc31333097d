/*
 * For every appearance profile, builds wild beyonders and organization contacts in the overworld.
 * It then checks that pathway, sequence, skin variant and arm width survive a native save/load
 * round trip and a copy of synced data into a fresh entity. It also checks that cosmetics leave
 * chest armor and maximum health unchanged. A static counter tallies each check; run resets it and
 * returns the total, and the first failed check throws. Every entity created, including unspawned
 * copies, goes into a list that the finally block discards whether the checks pass or throw.
 */
package br.com.dalnoren.world.beyonder;

import br.com.dalnoren.presentation.BeyonderAppearance;
import br.com.dalnoren.world.expansion.ContactStock;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

public final class BeyonderAppearanceSmoke {
    /**
     * Counts every call to check, passed or failed; run also reads it to pick each profile's skin
     * variant and arm width.
     */
    private static int checks;

    /**
     * The counter is bumped before the test, so a failing call is counted too.
     */
    private static void check(boolean ok, String message) {
        checks++;
        if (!ok) {
            throw new IllegalStateException("Beyonder outfit: " + message);
        }
    }

    /**
     * Serializes through entity.save with the entity's registry context, then loads the result
     * into a new entity of the same type. The copy is never added to the level, so the caller must
     * track and discard it.
     */
    private static Mob reload(Mob entity) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.registryAccess());
        check(entity.save(output), "entity saves");
        ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, entity.registryAccess(), output.buildResult());
        Mob restored = (Mob) entity.getType().create(entity.level(), EntitySpawnReason.EVENT);
        restored.load(input);
        return restored;
    }

    public static int run(MinecraftServer server) {
        checks = 0;
        ServerLevel level = server.overworld();
        ArrayList<Mob> entities = new ArrayList<>();
        try {
            for (BeyonderAppearance.Profile profile : BeyonderAppearance.profiles()) {
                WildBeyonderEntity wild = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
                entities.add(wild);
                // Skin variant and slim flag come from the running check count. The first profile
                // starts at checks=0, giving variant 0 and slim false. A profile with sequence
                // above 5 runs seven checks, so the next profile starts at 7, giving variant
                // 7/3%8=2 and slim true.
                wild.configure(profile.pathway(), profile.sequence(), checks / 3 % 8, (checks & 1) == 1);
                // The chest item and maximum health are captured before the round trip, so the
                // comparison is against the pre-save state.
                ItemStack chest = wild.getItemBySlot(EquipmentSlot.CHEST).copy();
                float maximum = wild.getMaxHealth();

                WildBeyonderEntity restored = (WildBeyonderEntity) reload(wild);
                entities.add(restored);
                check(restored.pathway().equals(profile.pathway())
                        && restored.sequence() == profile.sequence()
                        && restored.skinVariant() == wild.skinVariant()
                        && restored.slim() == wild.slim(), "wild appearance identity survives native save " + profile.id());
                check(ItemStack.matches(chest, restored.getItemBySlot(EquipmentSlot.CHEST))
                        && maximum == restored.getMaxHealth(), "cosmetics do not change physical armor or health");

                WildBeyonderEntity replica = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
                entities.add(replica);
                // Copies only non-default synced values, which is what a late-joining observer
                // receives; the null guard skips assignment when there is no snapshot.
                List<SynchedEntityData.DataValue<?>> packed = wild.getEntityData().getNonDefaultValues();
                if (packed != null) {
                    replica.getEntityData().assignValues(packed);
                }
                check(replica.pathway().equals(profile.pathway())
                        && replica.sequence() == profile.sequence()
                        && replica.slim() == wild.slim(), "wild late observer gets path/rank/rig");

                ExpansionOrganizations.ContactNpc contact = ExpansionOrganizations.CONTACTS.get(profile.pathway()).get().create(level, EntitySpawnReason.EVENT);
                entities.add(contact);
                // The rank is seeded through persistent data before ContactStock.ensure. The check
                // then requires both visualSequence and ContactStock.rank to equal the profile
                // sequence.
                contact.getPersistentData().putInt("lotm_organization_sequence", profile.sequence());
                contact.getPersistentData().putInt("lotm_shop_revision", 150);
                ContactStock.ensure(contact);
                check(contact.visualSequence() == profile.sequence()
                        && ContactStock.rank(contact) == profile.sequence(), "contact visual rank matches persisted merchant rank");
                ExpansionOrganizations.ContactNpc reloaded = (ExpansionOrganizations.ContactNpc) reload(contact);
                entities.add(reloaded);
                // ensure runs again on the reloaded copy before its appearance is read.
                ContactStock.ensure(reloaded);
                check(reloaded.visualSequence() == profile.sequence()
                        && reloaded.pathway().equals(profile.pathway()), "contact restores appearance from saved stock rank");

                ExpansionOrganizations.ContactNpc nativeReplica = ExpansionOrganizations.CONTACTS.get(profile.pathway()).get().create(level, EntitySpawnReason.EVENT);
                entities.add(nativeReplica);
                packed = contact.getEntityData().getNonDefaultValues();
                if (packed != null) {
                    nativeReplica.getEntityData().assignValues(packed);
                }
                check(nativeReplica.visualSequence() == profile.sequence(), "contact late native observer receives real rank " + profile.id());

                // Promotion is only exercised above sequence 5. It expects the rank to drop by
                // exactly one, e.g. 9 to 8, and the new pathway and sequence pair to still have a
                // supported outfit.
                if (profile.sequence() > 5) {
                    wild.getPersistentData().putString("lotm_resident", "outfit_fixture");
                    wild.advanceResident();
                    check(wild.sequence() == profile.sequence() - 1
                            && BeyonderAppearance.supported(wild.pathway(), wild.sequence()), "resident promotion selects next outfit");
                }
            }
            return checks;
        } finally {
            // Null entries are skipped because create may yield null.
            for (Mob entity : entities) {
                if (entity != null) {
                    entity.discard();
                }
            }
        }
    }

    private BeyonderAppearanceSmoke() {}
}
