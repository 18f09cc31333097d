// Stand-in for the renderer's PoseStack: only what this mod calls. A stack of plain matrices.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;
import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new Pose(new Matrix4f(), new Matrix3f())); }

    public void pushPose() {
        Pose top = poses.peek();
        poses.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        if (poses.size() <= 1) throw new IllegalStateException("Pose stack underflow");
        poses.pop();
    }

    public boolean isEmpty() { return poses.size() == 1; }
    public Pose last() { return poses.peek(); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { poses.peek().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) {
        Pose top = poses.peek();
        top.pose.scale(x, y, z);
        // The real PoseStack only flips signs of the normal matrix for a uniform scale; this stub
        // always divides it by each factor, and skips that if any factor is zero.
        if (x != 0 && y != 0 && z != 0) top.normal.scale(1 / x, 1 / y, 1 / z);
    }

    public void mulPose(Quaternionfc rotation) {
        Pose top = poses.peek();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public void rotate(Quaternionfc rotation) { mulPose(rotation); }
    public void rotateDegrees(Axis axis, float degrees) { mulPose(axis.rotationDegrees(degrees)); }
    public void rotateAround(Quaternionfc rotation, float x, float y, float z) {
        Pose top = poses.peek();
        top.pose.rotateAround(rotation, x, y, z);
        top.normal.rotate(rotation);
    }

    public void setIdentity() {
        Pose top = poses.peek();
        top.pose.identity();
        top.normal.identity();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
    }
}
