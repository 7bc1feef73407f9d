/* Stand-in for the game server API (not part of the plug-in): base of the events an entity store hands to its systems. */
package com.hypixel.hytale.component.system;

public abstract class EcsEvent {
}
