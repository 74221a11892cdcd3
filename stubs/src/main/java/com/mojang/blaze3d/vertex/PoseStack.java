// Stand-in for Minecraft's PoseStack (the host can't be had here): the render transform, kept as
// the identity here.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    private final Pose pose = new Pose();

    public Pose last() {
        return pose;
    }

    public static final class Pose {
    }
}
