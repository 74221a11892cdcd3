// Stand-in for Minecraft's Entity (the host can't be had here): a position, a box, an eye
// height, a name and what it rides.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final float width;
    private final float height;
    private final float eyeHeight;
    private final boolean pickable;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Entity vehicle;
    private Component customName;

    public Entity(float width, float height, float eyeHeight, boolean pickable) {
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.pickable = pickable;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + eyeHeight, z);
    }

    public AABB getBoundingBox() {
        double half = width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    public boolean isPickable() {
        return pickable;
    }

    /** A rider moves with its vehicle and sits on top of it. */
    public void startRiding(Entity vehicle) {
        this.vehicle = vehicle;
        // The rider is placed on the vehicle once, at this call, and later moves of the vehicle
        // don't carry it; in the game the vehicle repositions its passengers every tick.
        setPos(vehicle.x, vehicle.y + vehicle.height, vehicle.z);
    }

    public void stopRiding() {
        this.vehicle = null;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public Component getCustomName() {
        return customName;
    }
}
