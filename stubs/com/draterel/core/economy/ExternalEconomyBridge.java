/*
 * Replacement of the core plug-in (not part of the plug-in): core's bridge to an economy. Here it
 * is a small economy of its own: balances per player in memory, saved to <core data>/balances.json.
 */
package com.draterel.core.economy;

import com.draterel.core.util.JsonFiles;
import com.google.gson.reflect.TypeToken;
import standin.Out;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ExternalEconomyBridge {
    private static final ExternalEconomyBridge INSTANCE = new ExternalEconomyBridge();

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    private volatile Path file;
    private volatile boolean available = true;

    private ExternalEconomyBridge() {}

    /** Never null. */
    public static ExternalEconomyBridge getInstance() { return INSTANCE; }

    public boolean isAvailable() { return available; }

    /** For tests: an economy that is switched off refuses every change. */
    public void setAvailable(boolean on) { available = on; }

    public String getProviderName() { return "Core economy"; }

    public String getCurrencyName() { return "Coins"; }

    public double getBalance(UUID player) { return balances.getOrDefault(player, 0.0); }

    public boolean deposit(UUID player, double amount) {
        if (!available || player == null || !(amount > 0)) return false;
        change(player, amount, "deposit");
        return true;
    }

    public boolean withdraw(UUID player, double amount, String source, String reason) {
        if (!available || player == null || !(amount > 0) || getBalance(player) < amount) return false;
        change(player, -amount, "withdraw" + (reason != null ? " (" + (source != null ? source + ": " : "") + reason + ")" : ""));
        return true;
    }

    public boolean withdraw(UUID player, double amount) { return withdraw(player, amount, null, null); }

    private synchronized void change(UUID player, double delta, String what) {
        double now = balances.merge(player, delta, Double::sum);
        Out.say(player, "balance " + what + " " + (delta > 0 ? "+" : "") + delta + " -> " + now);
        save();
    }

    /** Reads balances.json ({"<uuid>": amount, ...}); an absent file means all balances are 0. */
    public synchronized void load(Path balancesFile) {
        file = balancesFile;
        balances.clear();
        Map<String, Double> read = JsonFiles.read(balancesFile, new TypeToken<Map<String, Double>>() {}.getType());
        if (read != null) read.forEach((k, v) -> balances.put(UUID.fromString(k), v));
    }

    public synchronized void save() {
        if (file == null) return;
        Map<String, Double> out = new TreeMap<>();
        balances.forEach((k, v) -> out.put(k.toString(), v));
        JsonFiles.write(file, out);
    }
}
