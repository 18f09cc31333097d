/*
 * A block entity storing owner, contract, role and index values that configure sets together.
 * saveAdditional and loadAdditional persist them under keys with the same names. Missing keys load
 * as empty strings and 0.
 */
package br.com.dalnoren.quest;

import br.com.dalnoren.LotmMod;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class MissionMarkerEntity extends BlockEntity {
    private String owner = "", contract = "", role = ""; private int index;
    public MissionMarkerEntity(BlockPos pos, BlockState state) { super(LotmMod.MISSION_MARKER_ENTITY.get(), pos, state); }
    public String owner() { return owner; } public String contract() { return contract; } public String role() { return role; } public int index() { return index; }
    /**
     * setChanged marks the entity dirty so the new values are saved with the chunk.
     */
    public void configure(String owner, String contract, String role, int index) { this.owner = owner; this.contract = contract; this.role = role; this.index = index; setChanged(); }
    @Override protected void saveAdditional(ValueOutput out) { super.saveAdditional(out); out.putString("owner", owner); out.putString("contract", contract); out.putString("role", role); out.putInt("index", index); }
    /**
     * The defaults mean a marker saved before configure reloads with blank values and index 0.
     */
    @Override protected void loadAdditional(ValueInput in) { super.loadAdditional(in); owner = in.getStringOr("owner", ""); contract = in.getStringOr("contract", ""); role = in.getStringOr("role", ""); index = in.getIntOr("index", 0); }
}
