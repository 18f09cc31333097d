// Stand-in for the renderer's GpuDevice: only what this mod calls. No GPU.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuDevice {
    /**
     * The label is ignored and only the data's byte count is kept; nothing is uploaded.
     */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) { return new GpuBuffer(usage, data == null ? 0 : data.remaining()); }
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) { return new GpuBuffer(usage, size); }
    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }
}
