// Stand-in for Minecraft's PartDefinition: only what this mod calls. Keeps its cubes, pose and
// named children, and bakes them into a ModelPart tree with the same names.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    public PartDefinition(List<CubeDefinition> cubes, PartPose partPose) {
        this.cubes = new ArrayList<>(cubes);
        this.partPose = partPose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.getCubes(), pose);
        PartDefinition old = children.put(name, child);
        if (old != null) child.children.putAll(old.children);
        return child;
    }

    public PartDefinition addOrReplaceChild(String name, PartDefinition child) {
        children.put(name, child);
        return child;
    }

    public PartDefinition clearChild(String name) {
        PartDefinition old = children.get(name);
        if (old == null) throw new NoSuchElementException("Can't find part " + name);
        return addOrReplaceChild(name, CubeListBuilder.create(), old.partPose);
    }

    public PartDefinition getChild(String name) {
        PartDefinition child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public boolean hasChild(String name) { return children.containsKey(name); }
    public Map<String, PartDefinition> children() { return children; }
    public List<CubeDefinition> cubes() { return cubes; }
    public PartPose partPose() { return partPose; }
    public void setPartPose(PartPose pose) { partPose = pose; }

    public ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(texWidth, texHeight)));
        List<ModelPart.Cube> parts = new ArrayList<>();
        // The cubes' texture scale and visible faces are not passed on here, while Minecraft's
        // bake multiplies the texture size by each cube's scale and builds only its visible faces.
        for (CubeDefinition c : cubes) parts.add(new ModelPart.Cube(c.texU(), c.texV(), c.originX(), c.originY(), c.originZ(),
                c.sizeX(), c.sizeY(), c.sizeZ(), c.grow().growX, c.grow().growY, c.grow().growZ, c.mirror(), texWidth, texHeight));
        ModelPart part = new ModelPart(parts, baked);
        part.setInitialPose(partPose);
        part.loadPose(partPose);
        return part;
    }
}
