/* Stand-in for the game server API (not part of the plug-in): marker of the systems an entity store runs. */
package com.hypixel.hytale.component.system;

public interface ISystem<ECS> {
}
