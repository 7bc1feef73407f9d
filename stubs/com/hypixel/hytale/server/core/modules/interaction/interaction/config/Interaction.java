/* Stand-in for the game server API (not part of the plug-in): base of the interactions that items and entities run. */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;

public abstract class Interaction {
    /** The codec family that plug-ins register their interaction types under. */
    public static final BuilderCodec<Interaction> CODEC = BuilderCodec.builder(Interaction.class, () -> null).build();
}
