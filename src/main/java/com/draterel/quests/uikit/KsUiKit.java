package com.draterel.quests.uikit;

import com.hypixel.hytale.server.core.asset.common.CommonAsset;
import com.hypixel.hytale.server.core.asset.common.CommonAssetModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * Registers the UI textures shipped in the jar as common assets, once per JVM
 * and never below the highest version already registered (tracked in a
 * system property).
 *
 * kit.index lists the textures: 1 header line ("version=N") then one line
 * per texture file name.
 */
public final class KsUiKit {

    private static final String PACK = "DrateRel:UiKit";
    private static final String RESOURCE_DIR = "ks-ui-kit/";
    private static final String VERSION_PROPERTY = "draterel.uikit.version";

    public static final String ASSET_DIR = "UI/Custom/KSPremium/";
    public static final String JAVA_PATH = "KSPremium/";

    private KsUiKit() {
    }

    /** @return how many textures were registered by this call; 0 when a
     *          sufficient version was already registered or no kit is shipped */
    public static int register(Logger log) {
        List<String> index = readIndex();
        if (index.isEmpty() || !index.get(0).startsWith("version=")) {
            log.warning("[KS UI kit] " + RESOURCE_DIR + "kit.index missing - UI textures not registered");
            return 0;
        }
        // A header that does not parse gives 0, which never beats the stored default of 0, so such
        // a kit is never registered.
        int version = parseVersion(index.get(0));
        CommonAssetModule assets = CommonAssetModule.get();
        if (assets == null) {
            log.warning("[KS UI kit] CommonAssetModule not available - UI textures not registered");
            return 0;
        }
        // Locking on the JVM-wide System properties object makes the read, compare and write of
        // the version property one step, even for copies of this class loaded by other
        // classloaders, which do not share its static state.
        synchronized (System.getProperties()) {
            int registered = Integer.getInteger(VERSION_PROPERTY, 0);
            if (registered >= version) {
                // same or newer version already registered, possibly by another classloader
                return 0;
            }
            int count = 0;
            // Entry 0 is the version header, so only the rest are file names.
            for (String fileName : index.subList(1, index.size())) {
                byte[] bytes = readResource(RESOURCE_DIR + fileName);
                if (bytes == null) {
                    log.warning("[KS UI kit] texture missing in jar: " + fileName);
                    continue;
                }
                assets.addCommonAsset(PACK, new KitTexture(ASSET_DIR + fileName, bytes), false);
                count++;
            }
            // The version is recorded even when some textures were missing, so a partial kit still
            // counts as registered for this version.
            System.setProperty(VERSION_PROPERTY, Integer.toString(version));
            log.info("[KS UI kit] v" + version + " registered, " + count + " textures"
                    + (registered > 0 ? " (replaced v" + registered + ")" : ""));
            return count;
        }
    }

    /** kit.index lines including the version header, trimmed, blank lines skipped; empty on read failure */
    private static List<String> readIndex() {
        List<String> fileNames = new ArrayList<>();
        InputStream in = KsUiKit.class.getClassLoader().getResourceAsStream(RESOURCE_DIR + "kit.index");
        if (in == null) {
            return fileNames;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isBlank()) {
                    fileNames.add(line.trim());
                }
            }
        } catch (IOException e) {
            // Lines read before an error are dropped, so a failed read looks like a missing index
            // and register returns 0.
            fileNames.clear();
        }
        return fileNames;
    }

    private static int parseVersion(String header) {
        try {
            return Integer.parseInt(header.substring("version=".length()).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readResource(String path) {
        try (InputStream in = KsUiKit.class.getClassLoader().getResourceAsStream(path)) {
            return in != null ? in.readAllBytes() : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static final class KitTexture extends CommonAsset {

        private final byte[] bytes;

        KitTexture(String name, byte[] bytes) {
            super(name, bytes);
            this.bytes = bytes;
        }

        @Override
        protected CompletableFuture<byte[]> getBlob0() {
            return CompletableFuture.completedFuture(bytes);
        }
    }
}
