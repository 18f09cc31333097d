/*
 * Renders the view seen through paired surface portal apertures into offscreen textures, then
 * draws each texture as a quad over the aperture in the main scene. A view list arrives through
 * receive() and is dropped on disconnect, on a level change, or after more than 100 unpaused
 * client ticks without a new list. before() runs around a level render: it pushes a frame list,
 * picks at most two nearby, visible apertures, and for each one swaps in a remote camera and
 * render state, renders through the supplied callback into a TextureTarget, and restores
 * everything. after() pops that list, draws the quads, and at depth zero frees targets of views
 * that are gone. Shared static state (depth, budget, VISITING, override) ties the nested calls
 * together, so before() and after() must be called in pairs.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.revamp.SurfacePortals;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.TextureFilteringMethod;
import net.minecraft.client.renderer.GlobalSettingsUniform;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SectionUpdateRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

public final class SurfacePortalRendering {
    /**
     * Replaced as a whole by receive(), tick() and disconnected(), never mutated in place, so
     * readers on other threads see either the old list or the new one.
     */
    private static volatile List<SurfacePortals.View> views = List.of();
    /**
     * A stack with one list per before() call, popped by the matching after(); endFrame() empties
     * it in case a pair was left unbalanced.
     */
    private static final Deque<List<Rendered>> FRAMES = new ArrayDeque<>();
    /**
     * Ids of views whose destination is being rendered right now; before() skips them as
     * candidates.
     */
    private static final Set<UUID> VISITING = new HashSet<>();
    /**
     * Keyed by "depth/viewId/side", where side is true when the camera looks through the exit
     * aperture.
     */
    private static final Map<String, TextureTarget> TARGETS = new HashMap<>();
    private static final Map<String, ProjectionMatrixBuffer> PROJECTIONS = new HashMap<>();
    private static GlobalSettingsUniform destinationGlobals;
    /**
     * Set to the offscreen target only while a remote view is rendering; target() hands it out,
     * otherwise it is null.
     */
    private static RenderTarget override;
    /**
     * depth counts nested remote renders; budget is reset to 2 each top-level before(); resolution
     * is the preview width in pixels when Iris is not loaded.
     */
    private static int depth, budget, resolution = 384;
    private static Camera remoteCamera;
    private static boolean configured;
    private static Object viewLevel;
    /**
     * clientTicks only advances on unpaused ticks in the same level, so pausing does not expire
     * the views.
     */
    private static long clientTicks, lastReceiptTick;

    /**
     * Pairs the aperture the camera looked into with the texture holding the destination view
     * through it.
     */
    private record Rendered(SurfacePortals.Aperture aperture, TextureTarget texture) {}
    /**
     * Textured triangles with culling off, so the quad shows from both sides, and default depth
     * testing; registered by pipelines().
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.END_PORTAL_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("lotm","pipeline/surface_portal"))
            .withVertexShader(Identifier.fromNamespaceAndPath("lotm","core/surface_portal"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("lotm","core/surface_portal"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
            .withCull(false).withDepthStencilState(DepthStencilState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES).build();

    public static void pipelines(RegisterRenderPipelinesEvent e) { e.registerPipeline(PIPELINE); }
    /**
     * Records the level the list belongs to, so tick() drops it once the level changes.
     */
    public static void receive(List<SurfacePortals.View> value) {
        views = List.copyOf(value);
        lastReceiptTick = clientTicks;
        Minecraft mc = Minecraft.getInstance();
        viewLevel = mc == null ? null : mc.level;
    }
    /**
     * Uses only the first two views, each giving its entry and exit center, so at most four
     * points.
     */
    public static List<Vec3> centers() {
        if (!PortalRenderPolicy.liveViews()) return List.of();
        return views.stream().limit(2).flatMap(v -> Stream.of(v.entry().center(), v.exit().center())).toList();
    }
    /**
     * 1024 is 32 squared, so this means within 32 blocks of any center.
     */
    public static boolean near(Vec3 position) { return centers().stream().anyMatch(c -> c.distanceToSqr(position) < 1024); }
    public static boolean secondary() { return depth > 0; }
    public static Camera camera() { return remoteCamera; }
    public static void endFrame() { FRAMES.clear(); VISITING.clear(); }
    public static void disconnected(ClientPlayerNetworkEvent.LoggingOut e) { views = List.of(); viewLevel = null; }
    /**
     * With no remote render active and no views, GPU resources are freed, but only on the render
     * thread.
     */
    public static RenderTarget target() { if (!PortalRenderPolicy.liveViews()) return null; if (override == null && views.isEmpty() && RenderSystem.isOnRenderThread()) release(); return override; }
    /**
     * Example: a list received at tick 50 is dropped at tick 151, when 151 minus 50 exceeds 100.
     */
    public static void tick(ClientTickEvent.Post event) { Minecraft mc=Minecraft.getInstance(); if(mc.level==null||mc.level!=viewLevel){views=List.of(); viewLevel=mc.level; return;} if(mc.isPaused()) return; clientTicks++; if(clientTicks-lastReceiptTick>100) views=List.of(); }

    /**
     * Maps are cleared so before() rebuilds targets and projection buffers lazily.
     */
    private static void release() {
        for (TextureTarget t : TARGETS.values()) t.destroyBuffers();
        TARGETS.clear();
        for (ProjectionMatrixBuffer p : PROJECTIONS.values()) p.close();
        PROJECTIONS.clear();
        if (destinationGlobals != null) { destinationGlobals.close(); destinationGlobals = null; }
    }
    /**
     * Runs once per session. A missing file is written with the default 384; a value that does not
     * parse falls to the catch and gives 384; a valid value is clamped, so 1000 becomes 768 and 50
     * becomes 128.
     */
    private static void config() {
        if (configured) return;
        configured = true;
        Path p = FMLPaths.CONFIGDIR.get().resolve("lotm-portals.properties");
        try {
            Properties props = new Properties();
            if (Files.exists(p)) try (InputStream in = Files.newInputStream(p)) { props.load(in); }
            resolution = Math.clamp(Integer.parseInt(props.getProperty("resolution", "384")), 128, 768);
            if (!Files.exists(p)) { props.setProperty("resolution","384"); try(OutputStream out=Files.newOutputStream(p)){props.store(out,"Native preview resolution: 128..768. Iris uses full-size targets. At most two sequential destination views; no recursive world rendering.");}}
        } catch(Exception ignored) { resolution=384; }
    }

    /**
     * Pushes a frame list even when nested, so each inner after() pops its own empty list and the
     * outer list stays on the stack.
     */
    public static void before(LevelRenderer renderer, GraphicsResourceAllocator allocator, CameraRenderState camera, GpuBufferSlice fog, Vector4f color, boolean sky, Consumer<CameraRenderState> renderView) {
        if (!PortalRenderPolicy.liveViews()) return;
        ArrayList<Rendered> rendered = new ArrayList<>();
        FRAMES.push(rendered);
        if (depth != 0) return;
        // With no level the views are cleared and nothing renders; the pushed list is still popped
        // by after().
        if (depth == 0) { budget = 2; config(); if (Minecraft.getInstance().level == null) { views=List.of(); return; } } if (views.isEmpty() || camera.pos == null) return;
        // Each view gives two candidates: false looks through the entry into the exit, true looks
        // through the exit into the entry.
        ArrayList<Map.Entry<SurfacePortals.View, Boolean>> candidates = new ArrayList<>();
        for (SurfacePortals.View v : views) {
            if (VISITING.contains(v.id())) continue;
            candidates.add(Map.<SurfacePortals.View,Boolean>entry(v, false));
            candidates.add(Map.<SurfacePortals.View,Boolean>entry(v, true));
        }
        // Nearest first, measured from the camera to the aperture being looked into.
        candidates.sort(Comparator.comparingDouble(e -> camera.pos.distanceToSqr((e.getValue() ? e.getKey().exit() : e.getKey().entry()).center())));
        for (var candidate : candidates) {
            // Rendering a view spends one unit of budget, so together with the size check at most
            // two views are rendered per frame.
            if (rendered.size() >= 2 || budget <= 0) break;
            // Apertures farther than 48 blocks (2304 squared) are skipped.
            SurfacePortals.View pair = candidate.getKey(); SurfacePortals.Aperture in = candidate.getValue() ? pair.exit() : pair.entry(); SurfacePortals.Aperture out = candidate.getValue() ? pair.entry() : pair.exit(); if (camera.pos.subtract(in.center()).lengthSqr() > 48*48) continue;
            Vec3 relative = camera.pos.subtract(in.center());
            // The camera must lie in front of the aperture, more than 0.02 blocks along its unit
            // normal; from behind or edge-on it is skipped.
            if (relative.dot(in.normal().getUnitVec3()) <= 0.02) continue;
            /* Skip portals whose center projects well outside the current view. */
            Vector4f center = new Vector4f((float)-relative.x,(float)-relative.y,(float)-relative.z,1); camera.viewRotationMatrix.transform(center); camera.projectionMatrix.transform(center); if(center.w <= 0 || Math.abs(center.x) > center.w*1.5 || Math.abs(center.y) > center.w*1.5) continue;

            // Without Iris the height follows the main aspect ratio, at least 64: resolution 384
            // on a 1920x1080 target gives 384x216. A cached target of another size is destroyed
            // and replaced.
            String key=depth+"/"+pair.id()+"/"+candidate.getValue(); RenderTarget main=Minecraft.getInstance().gameRenderer.mainRenderTarget(); int width = PortalRenderPolicy.loaded("iris")?main.width:resolution; int height = PortalRenderPolicy.loaded("iris")?main.height:Math.max(64,Math.round(resolution*(float)main.height/main.width)); TextureTarget target=TARGETS.get(key); if(target==null||target.width!=width||target.height!=height){if(target!=null)target.destroyBuffers(); target=new TextureTarget("LotM surface "+key,width,height,GpuFormat.RGBA8_UNORM,GpuFormat.D32_FLOAT); TARGETS.put(key,target);}
            // The remote camera sits at the camera position moved by exit center minus entry
            // center, keeping its offset from the aperture and its orientation. Every render-state
            // field, section list and camera the remote pass overwrites is copied here so it can
            // be put back.
            CameraRenderState remote=copy(camera,camera.pos.add(out.center().subtract(in.center())),out); ProjectionMatrixBuffer projection=PROJECTIONS.computeIfAbsent(key,k->new ProjectionMatrixBuffer("LotM portal projection "+k)); LevelRenderState state=Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState; CameraRenderState original=state.cameraRenderState; Runnable callback=state.playerCompiledSectionCallback; boolean outlines=state.shouldShowEntityOutlines; BlockOutlineRenderState blockOutline=state.blockOutlineRenderState; ArrayList<SectionUpdateRenderState> pendingUpdates=new ArrayList<>(state.sectionUpdateRenderStates); ArrayList<SectionRenderDispatcher.RenderSection> visible=new ArrayList<>(renderer.visibleSections()); ArrayList<SectionRenderDispatcher.RenderSection> nearby=new ArrayList<>(renderer.nearbyVisibleSections()); Camera priorCamera=Minecraft.getInstance().gameRenderer.mainCamera();
            // The projection and global uniforms are also saved, since the remote pass installs
            // its own.
            RenderTarget priorTarget=override; GpuBufferSlice priorProjection=RenderSystem.getProjectionMatrixBuffer(); ProjectionType priorType=RenderSystem.getProjectionType(); GpuBuffer priorGlobals=RenderSystem.getGlobalSettingsUniform();
            // Extraction reruns with the remote camera, and cameraRenderState is set again
            // afterwards so the remote copy, with its own projection and frustum, is what renders.
            // Visible sections become up to 9x7x9 = 567 sections spaced 16 blocks apart around the
            // far aperture. The finally block restores state in any case, then extracts again with
            // the prior camera so the main view gets its own data back; a Rendered entry is only
            // added if renderView returns normally.
            try {
                depth++; budget--; VISITING.add(pair.id()); override=target; remoteCamera=new PortalCamera(remote); state.cameraRenderState=remote; state.playerCompiledSectionCallback=null; state.shouldShowEntityOutlines=false; state.blockOutlineRenderState=null; Minecraft mc=Minecraft.getInstance(); mc.levelExtractor.extract(mc.getDeltaTracker(),remoteCamera,state.worldPartialTicks); state.cameraRenderState=remote; mergeSectionUpdates(state.sectionUpdateRenderStates,pendingUpdates); renderer.visibleSections().clear(); renderer.nearbyVisibleSections().clear(); BlockPos at=BlockPos.containing(out.center()); if(renderer.viewArea() != null) for(int x=-4;x<=4;x++) for(int y=-3;y<=3;y++) for(int z=-4;z<=4;z++) {SectionRenderDispatcher.RenderSection section=renderer.viewArea().getRenderSectionAt(at.offset(x*16,y*16,z*16)); if(section!=null&&!renderer.visibleSections().contains(section))renderer.visibleSections().add(section);} RenderSystem.setProjectionMatrix(projection.getBuffer(remote.projectionMatrix), ProjectionType.PERSPECTIVE); if(destinationGlobals == null) destinationGlobals=new GlobalSettingsUniform(); var options=Minecraft.getInstance().gameRenderer.gameRenderState().optionsRenderState; destinationGlobals.update(width,height,options.glintStrength,state.gameTime,state.worldPartialTicks,options.menuBackgroundBlurriness,remote.pos,options.textureFiltering == TextureFilteringMethod.RGSS); PortalIrisBridge.begin(remote,out); PortalSodiumBridge.prepare(remoteCamera,remote,true); renderView.accept(remote); rendered.add(new Rendered(in,target));
            } finally { PortalIrisBridge.end(); RenderSystem.setGlobalSettingsUniform(priorGlobals); RenderSystem.setProjectionMatrix(priorProjection,priorType); state.cameraRenderState=original; state.playerCompiledSectionCallback=callback; state.shouldShowEntityOutlines=outlines; state.blockOutlineRenderState=blockOutline; override=priorTarget; remoteCamera=null; VISITING.remove(pair.id()); depth--; Minecraft.getInstance().levelExtractor.extract(Minecraft.getInstance().getDeltaTracker(),priorCamera,state.worldPartialTicks); state.cameraRenderState=original; renderer.visibleSections().clear(); renderer.visibleSections().addAll(visible); renderer.nearbyVisibleSections().clear(); renderer.nearbyVisibleSections().addAll(nearby); PortalSodiumBridge.prepare(priorCamera,camera,false); }
        }
    }

    /**
     * Pending updates go in first and the current ones overwrite by section node, keeping the
     * first position: pending A,B with current B2,C gives A,B2,C.
     */
    static void mergeSectionUpdates(List<SectionUpdateRenderState> current,List<SectionUpdateRenderState> pending){LinkedHashMap<Long,SectionUpdateRenderState> byNode=new LinkedHashMap<>();for(SectionUpdateRenderState update:pending)byNode.put(update.sectionNode(),update);for(SectionUpdateRenderState update:current)byNode.put(update.sectionNode(),update);current.clear();current.addAll(byNode.values());}

    /**
     * Orientation and view matrix are copied into new objects, so later changes to the remote
     * camera leave the main camera untouched. Without Iris shaders the projection comes from
     * PortalProjection.clip with the far aperture; the frustum is built from the copied matrices
     * and prepared at the new position.
     */
    private static CameraRenderState copy(CameraRenderState s, Vec3 at, SurfacePortals.Aperture out) { CameraRenderState c=new CameraRenderState(); c.pos=at; c.blockPos=BlockPos.containing(at); c.xRot=s.xRot; c.yRot=s.yRot; c.initialized=s.initialized; c.isFirstPerson=false; c.isPanoramicMode=s.isPanoramicMode; c.smartCull=false; c.orientation=new Quaternionf(s.orientation); c.cameraEntityPartialTicks=s.cameraEntityPartialTicks; c.fogType=s.fogType; c.fogData=s.fogData; c.hudFov=s.hudFov; c.depthFar=s.depthFar; c.viewRotationMatrix=new Matrix4f(s.viewRotationMatrix); c.projectionMatrix=PortalIrisBridge.shaders()?new Matrix4f(s.projectionMatrix):PortalProjection.clip(s.projectionMatrix,c.viewRotationMatrix,at,out); c.cullFrustum=new Frustum(c.viewRotationMatrix,c.projectionMatrix); c.cullFrustum.prepare(at.x,at.y,at.z); c.entityRenderState=s.entityRenderState; return c; }

    /**
     * Draws the quads from the list the matching before() pushed. At depth zero a target is kept
     * only if its key contains the id of a current view; other targets and their projection
     * buffers are released.
     */
    public static void after(CameraRenderState camera) {
        if (!PortalRenderPolicy.liveViews() || FRAMES.isEmpty()) return;
        for (Rendered rendered : FRAMES.pop()) draw(camera, rendered);
        if (depth == 0) { HashSet<String> allowed=new HashSet<>(); for(SurfacePortals.View v:views) for(String k:TARGETS.keySet()) if(k.contains(v.id().toString())) allowed.add(k); for(String key:List.copyOf(TARGETS.keySet())) if(!allowed.contains(key)) { TARGETS.remove(key).destroyBuffers(); ProjectionMatrixBuffer p=PROJECTIONS.remove(key); if(p!=null) p.close(); } }
    }

    /**
     * Coordinates are relative to the camera. The center is pushed 0.008 along the normal so the
     * quad does not depth-fight the surface; right and up scaled by 0.46 and 0.96 are
     * half-extents, giving corners in order bottom-left, bottom-right, top-right, top-left.
     */
    private static void draw(CameraRenderState camera, Rendered rendered) {
        SurfacePortals.Aperture a=rendered.aperture; Vec3 center=a.center().subtract(camera.pos).add(a.normal().getUnitVec3().scale(0.008)); Vec3 right=a.right().scale(.46),up=a.up().scale(.96); Vec3[] v={center.subtract(right).subtract(up),center.add(right).subtract(up),center.add(right).add(up),center.subtract(right).add(up)}; int[] indices={0,1,2,0,2,3}; float[][] uv={{0,0},{1,0},{1,1},{0,1}};
        // Indices 0,1,2 and 0,2,3 make two triangles, six vertices, each with the UV of its
        // corner.
        try(ByteBufferBuilder bytes=new ByteBufferBuilder(512)){var builder=new BufferBuilder(bytes,PrimitiveTopology.TRIANGLES,DefaultVertexFormat.POSITION_TEX); for(int index:indices) builder.addVertex((float)v[index].x,(float)v[index].y,(float)v[index].z).setUv(uv[index][0],uv[index][1]);
        // The pass targets the main color and depth views without clearing them, so the quad is
        // depth-tested against the scene already drawn. The same texture is bound to both samplers
        // with linear, clamp-to-edge filtering.
        try(var mesh=builder.buildOrThrow(); GpuBuffer buffer=RenderSystem.getDevice().createBuffer(()->"LotM portal quad",32,mesh.vertexBuffer())) { RenderTarget target=Minecraft.getInstance().gameRenderer.mainRenderTarget(); var encoder=RenderSystem.getDevice().createCommandEncoder(); try(RenderPass pass=encoder.createRenderPass(()->"LotM destination surface",target.getColorTextureView(),Optional.empty(),target.getDepthTextureView(),OptionalDouble.empty())) { pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE)); RenderSystem.bindDefaultUniforms(pass); pass.setUniform("DynamicTransforms",RenderSystem.getDynamicUniforms().writeTransform(camera.viewRotationMatrix)); GpuSampler sampler=RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR); pass.setUniform("Sampler0",rendered.texture.getColorTextureView(),sampler); pass.setUniform("Sampler1",rendered.texture.getColorTextureView(),sampler); pass.setVertexBuffer(0,buffer.slice()); pass.draw(6,1,0,0);} encoder.submit(); } }
    }

    /**
     * Only static members; no instances.
     */
    private SurfacePortalRendering() {}
}
