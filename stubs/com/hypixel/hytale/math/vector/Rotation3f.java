/* Stand-in for the game server API (not part of the plug-in): a rotation (pitch, yaw, roll). */
package com.hypixel.hytale.math.vector;

public class Rotation3f {
    public float pitch;
    public float yaw;
    public float roll;

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    @Override
    public String toString() { return "(" + pitch + ", " + yaw + ", " + roll + ")"; }
}
