/*
 * Renders paired surface portals by drawing the world as seen from each portal's far side into an
 * offscreen texture, then pasting that texture onto a quad at the near aperture. before() chooses
 * up to two nearby, on-screen apertures, swaps the shared level render state to a camera shifted
 * through the portal, and calls LevelRenderer.render again while target() exposes the offscreen
 * texture being drawn into. after() pops that level's results, draws their quads into the main
 * target, and at the top level frees textures of portals no longer received. Nesting depth, a
 * six-view budget per frame and the VISITING set bound the recursion; each before() pushes a frame
 * that the matching after() must pop.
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
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

public final class SurfacePortalRendering {
    /**
     * Replaced whole by receive() with an immutable copy, never mutated, so readers see either the
     * old list or the new one.
     */
    private static volatile List<SurfacePortals.View> views = List.of();
    private record Rendered(SurfacePortals.Aperture aperture, TextureTarget texture) {}
    /**
     * One list per nested before() call, so after() at each depth draws only the portals rendered
     * at that depth.
     */
    private static final Deque<List<Rendered>> FRAMES = new ArrayDeque<>();
    /**
     * Ids of pairs currently being rendered through, so a pair is never rendered again from inside
     * its own view.
     */
    private static final Set<UUID> VISITING = new HashSet<>();
    /**
     * Textures kept across frames under "depth/pairId/direction" and reused until their size
     * changes; PROJECTIONS uses the same keys.
     */
    private static final Map<String, TextureTarget> TARGETS = new HashMap<>();
    private static final Map<String, ProjectionMatrixBuffer> PROJECTIONS = new HashMap<>();
    /**
     * Non-null only while a nested render is running.
     */
    private static RenderTarget override;
    /**
     * depth is the current nesting level; budget is how many world views remain this frame;
     * resolution and recursion come from config.
     */
    private static int depth, budget, resolution = 384, recursion = 0;
    private static boolean configured;

    /**
     * Culling is off so the quad draws whichever way it faces; vertices carry position and texture
     * coordinates only.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(
                    RenderPipelines.END_PORTAL_SNIPPET)
            .withLocation("lotm:pipeline/surface_portal")
            .withVertexShader("lotm:core/surface_portal")
            .withFragmentShader("lotm:core/surface_portal")
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX).withCull(false)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES).build();

    public static void pipelines(RegisterRenderPipelinesEvent e) { e.registerPipeline(PIPELINE); }

    public static void receive(List<SurfacePortals.View> value) { views = List.copyOf(value); }

    public static List<Vec3> centers() {
        // Only the first two views count, giving at most four centers.
        return views.stream().limit(2).flatMap(v ->
                Stream.of(v.entry().center(), v.exit().center())).toList();
    }

    public static boolean near(Vec3 position) {
        // 1024 is 32 squared, so true within 32 blocks of any listed center.
        return centers().stream().anyMatch(c -> c.distanceToSqr(position) < 1024D);
    }

    public static boolean secondary() { return depth > 0; }

    public static void disconnected(ClientPlayerNetworkEvent.LoggingOut e) {
        views = List.of();
    }

    public static RenderTarget target() {
        // Once no portals remain and nothing is being rendered, all cached targets and projections
        // are freed, but only when called on the render thread.
        if (override == null && views.isEmpty() && RenderSystem.isOnRenderThread()) release();
        return override;
    }

    private static void release() {
        for (var t : TARGETS.values()) t.destroyBuffers();
        TARGETS.clear();
        for (var p : PROJECTIONS.values()) p.close();
        PROJECTIONS.clear();
    }

    private static void config() {
        // Marked done before reading, so a failed read is not retried; the catch leaves defaults
        // instead.
        if (configured) return; configured = true;
        Path p = FMLPaths.CONFIGDIR.get().resolve("lotm-portals.properties");
        try {
            var props = new Properties();
            if (Files.exists(p)) try (var in = Files.newInputStream(p)) { props.load(in); }
            // Values are clamped, e.g. "1000" becomes 768; a non-numeric value throws and falls to
            // the defaults.
            resolution = Math.clamp(Integer.parseInt(props.getProperty("resolution", "384")), 128, 768);
            recursion = Math.clamp(Integer.parseInt(props.getProperty("recursion", "0")), 0, 1);
            // Defaults are written only when no file exists, so an existing file is never
            // overwritten.
            if (!Files.exists(p)) {
                props.setProperty("resolution", "384"); props.setProperty("recursion", "0");
                try (var out = Files.newOutputStream(p)) {
                    props.store(out, "Longest texture dimension: 128..768. Extra portal recursion: 0..1. At most six world views per frame.");
                }
            }
        } catch (Exception ex) {
            resolution = 384; recursion = 0;
        }
    }

    public static void before(LevelRenderer renderer, GraphicsResourceAllocator allocator,
                              CameraRenderState camera, GpuBufferSlice fog, Vector4f color, boolean sky) {
        var rendered = new ArrayList<Rendered>(); FRAMES.push(rendered);
        // At the top level the budget resets to six each frame; with no level the views are
        // dropped, and the pushed empty frame still lets after() pop evenly.
        if (depth == 0) { budget = 6; config(); if (Minecraft.getInstance().level == null) { views = List.of(); return; } }
        // With recursion 0 only the top level renders portals; with 1, one nested level may too.
        if (depth > recursion || budget <= 0 || views.isEmpty() || camera.pos == null
                || renderer.viewArea() == null) return;
        var candidates = new ArrayList<Map.Entry<SurfacePortals.View, Boolean>>();
        // Each pair yields two candidates: false means looking into the entry and out of the exit,
        // true the reverse.
        for (var v : views) if (!VISITING.contains(v.id())) {
            candidates.add(Map.entry(v, false)); candidates.add(Map.entry(v, true));
        }
        // Nearest apertures are tried first.
        candidates.sort(Comparator.comparingDouble(e -> camera.pos.distanceToSqr(
                (e.getValue() ? e.getKey().exit() : e.getKey().entry()).center())));
        for (var candidate : candidates) {
            // At most two portals per level, and the shared budget caps the whole frame at six.
            if (rendered.size() >= 2 || budget <= 0) break;
            var pair = candidate.getKey(); var in = candidate.getValue() ? pair.exit() : pair.entry();
            var out = candidate.getValue() ? pair.entry() : pair.exit();
            Vec3 relative = camera.pos.subtract(in.center());
            // Skipped beyond 48 blocks, or when the camera is behind or nearly edge-on to the
            // aperture, its offset along the normal must exceed 0.02.
            if (relative.lengthSqr() > 48D * 48D || relative.dot(in.normal().getUnitVec3()) <= .02D) continue;
            Vector4f center = new Vector4f((float) -relative.x, (float) -relative.y,
                    (float) -relative.z, 1F);
            camera.viewRotationMatrix.transform(center);
            camera.projectionMatrix.transform(center);
            // Projects the aperture center to clip space: w <= 0 is behind the camera, and |x| or
            // |y| beyond 1.5w is off screen with a 50% margin, e.g. w 2 and x 3.2 is skipped.
            if (center.w <= 0F || Math.abs(center.x) > center.w * 1.5D
                    || Math.abs(center.y) > center.w * 1.5D) continue;

            // Depth is in the key, so nested levels never share a texture with their parent.
            String key = depth + "/" + pair.id() + "/" + candidate.getValue();
            var main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            // Height follows the window's aspect with a 64 floor, e.g. 384 wide with a 1920x1080
            // window gives 216.
            int width = resolution, height = Math.max(64,
                    Math.round(resolution * (float) main.height / main.width));
            var target = TARGETS.get(key);
            if (target == null || target.width != width || target.height != height) {
                if (target != null) target.destroyBuffers();
                target = new TextureTarget("LotM surface " + key, width, height,
                        GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
                TARGETS.put(key, target);
            }
            // Remote camera keeps the orientation but moves by the offset from the near center to
            // the far one.
            var remote = copy(camera, camera.pos.add(out.center().subtract(in.center())), out);
            var projection = PROJECTIONS.computeIfAbsent(key, k ->
                    new ProjectionMatrixBuffer("LotM portal projection " + k));
            // Everything the nested render mutates is saved here and put back in the finally
            // block, even if rendering throws.
            var state = Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState;
            var original = state.cameraRenderState;
            var callback = state.playerCompiledSectionCallback;
            boolean outlines = state.shouldShowEntityOutlines;
            var blockOutline = state.blockOutlineRenderState;
            var visible = new ArrayList<>(renderer.visibleSections());
            var nearby = new ArrayList<>(renderer.nearbyVisibleSections());
            var priorTarget = override;
            var priorProjection = RenderSystem.getProjectionMatrixBuffer();
            var priorType = RenderSystem.getProjectionType();
            try {
                depth++; budget--; VISITING.add(pair.id()); override = target;
                // Nested views skip the player's section callback, entity outlines and block
                // outline.
                state.cameraRenderState = remote; state.playerCompiledSectionCallback = null;
                state.shouldShowEntityOutlines = false; state.blockOutlineRenderState = null;
                // Visible sections become a 9x7x9 box of sections around the far center, 144 by
                // 112 by 144 blocks; the contains check avoids duplicates.
                renderer.visibleSections().clear(); renderer.nearbyVisibleSections().clear();
                BlockPos at = BlockPos.containing(out.center());
                for (int x=-4; x<=4; x++) for (int y=-3; y<=3; y++) for (int z=-4; z<=4; z++) {
                    var section = renderer.viewArea().getRenderSectionAt(at.offset(x*16, y*16, z*16));
                    if (section != null && !renderer.visibleSections().contains(section)) renderer.visibleSections().add(section);
                }
                RenderSystem.setProjectionMatrix(projection.getBuffer(remote.projectionMatrix),
                        ProjectionType.PERSPECTIVE);
                renderer.render(allocator, false, remote, fog, color, sky, false);
                // Recorded only if the render returned normally, so after() never draws a
                // half-rendered texture.
                rendered.add(new Rendered(in, target));
            } finally {
                RenderSystem.setProjectionMatrix(priorProjection, priorType);
                state.cameraRenderState = original; state.playerCompiledSectionCallback = callback;
                state.shouldShowEntityOutlines = outlines; state.blockOutlineRenderState = blockOutline;
                override = priorTarget; VISITING.remove(pair.id()); depth--;
                renderer.visibleSections().clear(); renderer.visibleSections().addAll(visible);
                renderer.nearbyVisibleSections().clear(); renderer.nearbyVisibleSections().addAll(nearby);
            }
        }
    }

    /**
     * Orientation and view matrix are fresh copies so the nested render cannot alter the main
     * camera's; smart culling is off, and the projection is clipped to the far aperture by
     * PortalProjection.clip. Frustum, fog and entity state are assigned as-is.
     */
    private static CameraRenderState copy(CameraRenderState s, Vec3 at, SurfacePortals.Aperture out) {
        var c = new CameraRenderState();
        c.pos = at;
        c.blockPos = BlockPos.containing(at);
        c.xRot = s.xRot;
        c.yRot = s.yRot;
        c.initialized = s.initialized;
        c.isFirstPerson = s.isFirstPerson;
        c.isPanoramicMode = s.isPanoramicMode;
        c.smartCull = false;
        c.orientation = new Quaternionf(s.orientation);
        c.cameraEntityPartialTicks = s.cameraEntityPartialTicks;
        c.cullFrustum = s.cullFrustum;
        c.fogType = s.fogType;
        c.fogData = s.fogData;
        c.hudFov = s.hudFov;
        c.depthFar = s.depthFar;
        c.viewRotationMatrix = new Matrix4f(s.viewRotationMatrix);
        c.projectionMatrix = PortalProjection.clip(s.projectionMatrix, c.viewRotationMatrix, at, out);
        c.entityRenderState = s.entityRenderState;
        return c;
    }

    public static void after(CameraRenderState camera) {
        // Frame is popped before the depth check, so each level draws only its own portals.
        if (FRAMES.isEmpty()) return;
        for (var r : FRAMES.pop()) draw(camera, r);
        if (depth == 0) {
            var allowed = new HashSet<String>();
            // A key is kept when it contains a current view's id; others are destroyed with their
            // projection.
            for (var v : views) for (String k : TARGETS.keySet()) if (k.contains(v.id().toString())) allowed.add(k);
            for (var key : List.copyOf(TARGETS.keySet())) if (!allowed.contains(key)) {
                TARGETS.remove(key).destroyBuffers();
                var p = PROJECTIONS.remove(key); if (p != null) p.close();
            }
        }
    }

    private static void draw(CameraRenderState camera, Rendered rendered) {
        var a = rendered.aperture;
        // Nudged 0.008 along the normal so the quad does not depth-fight with the surface it sits
        // on.
        Vec3 center = a.center().subtract(camera.pos)
                .add(a.normal().getUnitVec3().scale(.008D));
        // Half extents of 0.46 along right and 0.96 along up give a quad spanning 0.92 right by
        // 1.92 up.
        Vec3 right = a.right().scale(.46D), up = a.up().scale(.96D);
        Vec3[] v = {center.subtract(right).subtract(up), center.add(right).subtract(up),
                center.add(right).add(up), center.subtract(right).add(up)};
        // Two triangles, 0-1-2 and 0-2-3, with texture corners matching vertex order.
        int[] indices = {0,1,2,0,2,3};
        float[][] uv = {{0,0},{1,0},{1,1},{0,1}};
        try (var bytes = new ByteBufferBuilder(512)) {
            var builder = new BufferBuilder(bytes, PrimitiveTopology.TRIANGLES,
                    DefaultVertexFormat.POSITION_TEX);
            for (int index : indices) builder.addVertex((float) v[index].x, (float) v[index].y,
                    (float) v[index].z).setUv(uv[index][0], uv[index][1]);
            try (var mesh = builder.buildOrThrow();
                 var buffer = RenderSystem.getDevice().createBuffer(
                         () -> "LotM portal quad", 32, mesh.vertexBuffer())) {
                var target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
                var encoder = RenderSystem.getDevice().createCommandEncoder();
                // No clear values, so the main image and depth stay and the quad is depth tested
                // against the scene.
                try (var pass = encoder.createRenderPass(() -> "LotM destination surface",
                        target.getColorTextureView(), Optional.empty(),
                        target.getDepthTextureView(), OptionalDouble.empty())) {
                    pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
                    RenderSystem.bindDefaultUniforms(pass);
                    pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms()
                            .writeTransform(camera.viewRotationMatrix));
                    GpuSampler sampler = RenderSystem.getSamplerCache()
                            .getClampToEdge(FilterMode.LINEAR);
                    pass.setUniform("Sampler0", rendered.texture.getColorTextureView(), sampler);
                    // Same offscreen texture is bound to both samplers.
                    pass.setUniform("Sampler1", rendered.texture.getColorTextureView(), sampler);
                    pass.setVertexBuffer(0, buffer.slice());
                    // Six vertices, one instance: the two triangles.
                    pass.draw(0, 6, 0, 1);
                }
                // Submitted only after the pass has closed.
                encoder.submit();
            }
        }
    }

    private SurfacePortalRendering() {}
}
