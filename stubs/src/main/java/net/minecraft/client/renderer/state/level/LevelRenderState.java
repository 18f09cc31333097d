// Stand-in for the renderer's LevelRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

public class LevelRenderState {
    public CameraRenderState cameraRenderState = new CameraRenderState();
    public BlockOutlineRenderState blockOutlineRenderState;
    public Runnable playerCompiledSectionCallback;
    public boolean shouldShowEntityOutlines;
    public long gameTime;
    public float worldPartialTicks;
    public final List<SectionUpdateRenderState> sectionUpdateRenderStates = new ArrayList<>();
}
