/* Stand-in for the game server API (not part of the plug-in): the entities of one world and the systems that see their events. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import standin.Out;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Store<ECS> {
    private static final Logger LOGGER = Logger.getLogger("Store");
    private final ECS externalData;
    private final Map<Integer, Holder<ECS>> holders = new ConcurrentSkipListMap<>();
    private final Map<Integer, Ref<ECS>> refs = new ConcurrentSkipListMap<>();
    private final List<ISystem<ECS>> systems = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextIndex = new AtomicInteger(1);

    public Store(ECS externalData) { this.externalData = externalData; }

    public ECS getExternalData() { return externalData; }

    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        if (ref == null || !ref.isValid() || ref.getStore() != this) return null;
        Holder<ECS> holder = holders.get(ref.getIndex());
        return holder == null ? null : holder.getComponent(type);
    }

    /** Adds an entity made of the holder's components (the holder stays its live component set). */
    public Ref<ECS> addEntity(Holder<ECS> holder) {
        int index = nextIndex.getAndIncrement();
        Ref<ECS> ref = new Ref<>(this, index);
        holders.put(index, holder);
        refs.put(index, ref);
        return ref;
    }

    public void removeEntity(Ref<ECS> ref) {
        if (ref == null || ref.getStore() != this) return;
        holders.remove(ref.getIndex());
        refs.remove(ref.getIndex());
        ref.invalidate();
    }

    /** The entities now in the store, in the order they were added. */
    public List<Ref<ECS>> getEntities() { return new ArrayList<>(refs.values()); }

    public void registerSystem(ISystem<ECS> system) { systems.add(system); }

    /** Hands the event to every entity event system registered for its type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void invoke(Ref<ECS> ref, EcsEvent event) {
        if (ref == null || !ref.isValid()) return;
        for (ISystem<ECS> system : systems) {
            if (system instanceof EntityEventSystem ees && ees.getEventType().isInstance(event)) {
                try {
                    ees.handle(ref, this, new CommandBuffer<>(this), event);
                } catch (RuntimeException e) {
                    LOGGER.log(Level.SEVERE, "System " + system.getClass().getName() + " failed on " + event, e);
                    Out.say("server", "error: system " + system.getClass().getSimpleName() + " failed: " + e);
                }
            }
        }
    }
}
