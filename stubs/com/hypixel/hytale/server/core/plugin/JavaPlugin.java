/* Stand-in for the game server API (not part of the plug-in): base of a plug-in. The server calls setup(), then
   start(), and shutdown() at the end, and uses what the plug-in put in its registries. */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.plugin.registry.CodecRegistry;
import com.hypixel.hytale.server.core.plugin.registry.EntityStoreRegistry;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final Map<BuilderCodec<?>, CodecRegistry<?>> codecRegistries = new ConcurrentHashMap<>();

    public JavaPlugin(JavaPluginInit init) { this.init = init; }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public Path getDataDirectory() { return init.getDataDirectory(); }

    public PluginManifest getManifest() { return init.getPluginManifest(); }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }

    public EventRegistry getEventRegistry() { return eventRegistry; }

    public EntityStoreRegistry getEntityStoreRegistry() { return entityStoreRegistry; }

    /** The registry of the types the plug-in adds to that codec family (e.g. Interaction.CODEC). */
    @SuppressWarnings("unchecked")
    public <T> CodecRegistry<T> getCodecRegistry(BuilderCodec<T> codec) {
        return (CodecRegistry<T>) codecRegistries.computeIfAbsent(codec, c -> new CodecRegistry<T>());
    }
}
