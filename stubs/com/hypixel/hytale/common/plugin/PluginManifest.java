/* Stand-in for the game server API (not part of the plug-in): the plug-in's manifest.json. */
package com.hypixel.hytale.common.plugin;

public class PluginManifest {
    private final String name;
    private final String version;
    private final String main;

    public PluginManifest(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }
}
