/* Stand-in for the game server API (not part of the plug-in): the cooldowns of an entity's interactions. */
package com.hypixel.hytale.server.core.modules.interaction.interaction;

public class CooldownHandler {
}
