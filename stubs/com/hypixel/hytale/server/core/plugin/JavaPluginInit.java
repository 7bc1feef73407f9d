/* Stand-in for the game server API (not part of the plug-in): what the loader hands a plug-in's constructor. */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginManifest;

import java.nio.file.Path;

public class JavaPluginInit {
    private final PluginManifest manifest;
    private final Path dataDirectory;

    public JavaPluginInit(PluginManifest manifest, Path dataDirectory) {
        this.manifest = manifest;
        this.dataDirectory = dataDirectory;
    }

    public PluginManifest getPluginManifest() { return manifest; }

    public Path getDataDirectory() { return dataDirectory; }
}
