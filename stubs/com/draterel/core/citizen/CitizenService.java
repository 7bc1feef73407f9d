/*
 * Replacement of the core plug-in (not part of the plug-in): the citizen registry, read from
 * <core data>/citizens.json, with per-player markers, listeners, dialog interceptors and
 * reference providers.
 */
package com.draterel.core.citizen;

import com.draterel.core.util.JsonFiles;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.npc.NPCPlugin;
import org.joml.Vector3d;
import standin.Out;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CitizenService {
    private static volatile CitizenService instance;

    private final Map<String, CitizenData> citizens = new LinkedHashMap<>();
    private final List<CitizenListener> listeners = new CopyOnWriteArrayList<>();
    private final List<CitizenDialogInterceptor> interceptors = new CopyOnWriteArrayList<>();
    private final Map<String, CitizenReferenceProvider> referenceProviders = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, String>> markers = new ConcurrentHashMap<>();

    private CitizenService() {}

    /** The running service, or null before core started. */
    public static CitizenService getInstance() { return instance; }

    /** Reads the citizens (a JSON list of CitizenData objects; an absent file means none), spawns them in the default world and installs the service. */
    public static CitizenService load(Path file) {
        CitizenService s = new CitizenService();
        CitizenData[] read = JsonFiles.read(file, CitizenData[].class);
        World world = Universe.get().getDefaultWorld();
        for (CitizenData c : read == null ? new CitizenData[0] : read) {
            if (c == null || c.id == null) continue;
            if (c.spawned && c.spawnedEntityUUID == null) {
                c.spawnedEntityUUID = UUID.nameUUIDFromBytes(("citizen:" + c.id).getBytes(StandardCharsets.UTF_8));
            }
            if (c.spawned) {
                c.resolvedPosX = c.posX;
                c.resolvedPosZ = c.posZ;
                NPCPlugin.Spawned npc = world == null ? null : NPCPlugin.get().spawnNPC(world.getEntityStore().getStore(),
                        c.id, null, new Vector3d(c.posX, c.posY, c.posZ), new Rotation3f(0, 0, 0));
                if (npc != null) c.entityRef = npc.first();
            }
            s.citizens.put(c.id, c);
        }
        instance = s;
        return s;
    }

    public static void unload() { instance = null; }

    public static boolean matchesWorld(String citizenWorld, String playerWorld) {
        return citizenWorld == null || citizenWorld.isBlank() || citizenWorld.equalsIgnoreCase(playerWorld);
    }

    public Collection<CitizenData> getAllCitizens() { return Collections.unmodifiableCollection(citizens.values()); }

    public CitizenData getCitizen(String id) { return id == null ? null : citizens.get(id); }

    /** Shows a marker over the citizen for one player (printed when it changes). */
    public void setMarker(String citizenId, UUID playerId, String marker) {
        String old = markers.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>()).put(citizenId, marker);
        if (!Objects.equals(old, marker)) Out.say(playerId, "marker " + citizenId + ": " + marker);
    }

    public void clearMarker(String citizenId, UUID playerId) {
        Map<String, String> m = markers.get(playerId);
        if (m != null && m.remove(citizenId) != null) Out.say(playerId, "marker " + citizenId + ": none");
    }

    /** The marker a player sees over a citizen, or null. */
    public String getMarker(String citizenId, UUID playerId) {
        Map<String, String> m = markers.get(playerId);
        return m == null ? null : m.get(citizenId);
    }

    /** Where the citizen stands; spawn-relative positions count from the world origin here. */
    public Vector3d resolvePosition(CitizenData citizen, World world) {
        return citizen == null ? null : new Vector3d(citizen.posX, citizen.posY, citizen.posZ);
    }

    /** Citizens do not walk in this replacement, so there is nothing to resume. */
    public void resumeMovement(String npcId) {}

    public void addListener(CitizenListener listener) { if (listener != null) listeners.add(listener); }

    public void removeListener(CitizenListener listener) { listeners.remove(listener); }

    public List<CitizenListener> getListeners() { return listeners; }

    public void addDialogInterceptor(CitizenDialogInterceptor i) { if (i != null) interceptors.add(i); }

    public void removeDialogInterceptor(CitizenDialogInterceptor i) { interceptors.remove(i); }

    public List<CitizenDialogInterceptor> getDialogInterceptors() { return interceptors; }

    public void registerReferenceProvider(String owner, CitizenReferenceProvider provider) {
        referenceProviders.put(owner, provider);
    }

    public void unregisterReferenceProvider(String owner) { referenceProviders.remove(owner); }

    /** Everything the reference providers report for a citizen (core asks this before deleting one). */
    public List<CitizenReference> findReferences(String citizenId) {
        List<CitizenReference> out = new ArrayList<>();
        for (CitizenReferenceProvider p : referenceProviders.values()) {
            List<CitizenReference> found = p.find(citizenId);
            if (found != null) out.addAll(found);
        }
        return out;
    }
}
