/* Stand-in for the game server API (not part of the plug-in): a background (colour or texture) of a UI element. */
package com.hypixel.hytale.server.core.ui;

public class PatchStyle {
    private Value<String> color;
    private Value<String> texturePath;

    public PatchStyle setColor(Value<String> color) {
        this.color = color;
        return this;
    }

    public PatchStyle setTexturePath(Value<String> texturePath) {
        this.texturePath = texturePath;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PatchStyle{");
        if (color != null) sb.append("color=").append(color);
        if (texturePath != null) sb.append(color != null ? ", " : "").append("texture=").append(texturePath);
        return sb.append('}').toString();
    }
}
