/*
 * Builds per-slot replacement armor models from a JSON part tree on the classpath and caches them.
 * replace looks up the original model, then the slot, baking on a miss. bake parses the file and
 * walks each root recursively through part, keeping only nodes whose slot is empty or matches. The
 * result is a humanoid model on a 128 square texture.
 */
package br.com.dalnoren.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;

public final class HolyArmorModels {
    /**
     * Weak keys let an entry go once its original model is otherwise unreferenced; the inner
     * EnumMap holds one baked model per slot.
     */
    private static final Map<HumanoidModel<?>, Map<EquipmentSlot, HumanoidModel<?>>> CACHE = new WeakHashMap<>();

    public static HumanoidModel<?> replace(HumanoidModel<?> original, EquipmentSlot slot) {
        // bake uses only the slot, so identical geometry is baked again for each distinct original
        // model.
        return CACHE.computeIfAbsent(original, model -> new EnumMap<>(EquipmentSlot.class))
                .computeIfAbsent(slot, HolyArmorModels::bake);
    }

    public static HumanoidModel<HumanoidRenderState> bake(EquipmentSlot slot) {
        // The resource is reread on every bake. A missing file raises IllegalStateException, and
        // read failures are rethrown as UncheckedIOException.
        try (InputStream input = HolyArmorModels.class.getResourceAsStream("/assets/lotm/models/armor/holy_armor.json")) {
            if (input == null) throw new IllegalStateException("Missing holy armor geometry");
            JsonObject doc = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            MeshDefinition mesh = new MeshDefinition();
            // slot.getName() is the string compared with each node's "slot" field.
            for (JsonElement root : doc.getAsJsonArray("roots")) part(mesh.getRoot(), root.getAsJsonObject(), slot.getName());
            return new HumanoidModel<>(LayerDefinition.create(mesh, 128, 128).bakeRoot());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static float f(JsonArray values, int index) { return values.get(index).getAsFloat(); }

    private static void part(PartDefinition parent, JsonObject node, String slot) {
        String required = node.get("slot").getAsString();
        // Returning here drops the node's whole subtree, since children are visited only after
        // this check.
        if (!required.isEmpty() && !required.equals(slot)) return;
        CubeListBuilder cubes = CubeListBuilder.create();
        for (JsonElement raw : node.getAsJsonArray("cubes")) {
            JsonObject cube = raw.getAsJsonObject();
            JsonArray box = cube.getAsJsonArray("box"), uv = cube.getAsJsonArray("uv");
            // Each cube's "box" holds the origin x, y, z and then the sizes, and "uv" holds the
            // texture offset.
            cubes.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt()).addBox(f(box, 0), f(box, 1), f(box, 2), f(box, 3), f(box, 4), f(box, 5));
        }
        JsonArray offset = node.getAsJsonArray("offset"), rotation = node.getAsJsonArray("rotation");
        // The file stores rotations in degrees; this factor converts them to radians.
        float degrees = (float) (Math.PI / 180);
        PartDefinition child = parent.addOrReplaceChild(node.get("name").getAsString(), cubes,
                PartPose.offsetAndRotation(f(offset, 0), f(offset, 1), f(offset, 2), f(rotation, 0) * degrees, f(rotation, 1) * degrees, f(rotation, 2) * degrees));
        // Children attach to this node's part, so their offsets and rotations are relative to it.
        for (JsonElement next : node.getAsJsonArray("children")) part(child, next.getAsJsonObject(), slot);
    }

    private HolyArmorModels() {}
}
