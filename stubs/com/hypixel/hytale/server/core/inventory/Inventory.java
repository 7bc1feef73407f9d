/* Stand-in for the game server API (not part of the plug-in): a player's item containers. A change prints
   "item +N ITEM" / "item -N ITEM" for the player and fires InventoryChangeEvent on the world thread. */
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.Out;

import java.util.List;

public class Inventory {
    private final Player owner;
    private final ItemContainer hotbar;
    private final ItemContainer storage;
    private final ItemContainer backpack;

    public Inventory(Player owner) {
        this.owner = owner;
        this.hotbar = new ItemContainer((short) 9, this::changed);
        this.storage = new ItemContainer((short) 36, this::changed);
        this.backpack = new ItemContainer((short) 0, this::changed);
    }

    public ItemContainer getHotbar() { return hotbar; }

    public ItemContainer getStorage() { return storage; }

    public ItemContainer getBackpack() { return backpack; }

    private void changed(ItemContainer container, List<String> lines) {
        for (String line : lines) Out.say(owner.getUuid(), line);
        Ref<EntityStore> ref = owner.getPlayerRef().getReference();
        World world = owner.getWorld();
        if (ref == null || !ref.isValid() || world == null) return;
        Runnable fire = () -> ref.getStore().invoke(ref, new InventoryChangeEvent(container));
        if (world.isInThread()) fire.run();
        else world.execute(fire);
    }
}
