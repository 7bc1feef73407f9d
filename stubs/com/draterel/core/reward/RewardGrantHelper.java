/*
 * Replacement of the core plug-in (not part of the plug-in): pays out rewards -- items into the
 * player's containers, XP to a per-player tally per levelling system, currency through the
 * economy bridge, commands through the server.
 */
package com.draterel.core.reward;

import com.draterel.core.CoreRuntime;
import com.draterel.core.economy.ExternalEconomyBridge;
import com.draterel.core.util.PlayerInventoryAccess;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import standin.Out;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RewardGrantHelper {
    private static final Map<String, Integer> XP = new ConcurrentHashMap<>();

    private RewardGrantHelper() {}

    /** Adds up to amount items to hotbar, storage and backpack; returns how many fit (-1 on a bad request). */
    public static int grantItemPartial(Player player, String itemId, int amount) {
        if (player == null || itemId == null || itemId.isBlank() || amount <= 0) return -1;
        PlayerInventoryAccess inv = PlayerInventoryAccess.of(player);
        int left = amount;
        for (ItemContainer c : new ItemContainer[]{inv.getHotbar(), inv.getStorage(), inv.getBackpack()}) {
            // Try the whole rest, then halves, until the container takes nothing more.
            for (int n = left; c != null && left > 0 && n > 0; ) {
                ItemStackTransaction tx = c.addItemStack(new ItemStack(itemId, n));
                if (tx != null && tx.succeeded()) {
                    left -= n;
                    n = Math.min(n, left);
                } else {
                    n /= 2;
                }
            }
        }
        return amount - left;
    }

    public static boolean grantMmoXp(Player player, String skill, int amount) { return xp(player, "mmo:" + skill, amount); }

    public static boolean grantRpgXp(Player player, int amount) { return xp(player, "rpg", amount); }

    public static boolean grantEndlessXp(Player player, int amount) { return xp(player, "endless", amount); }

    public static boolean grantLevelingXp(Player player, int amount) { return xp(player, "leveling", amount); }

    /** XP a player got from one system ("rpg", "endless", "leveling" or "mmo:SKILL"). */
    public static int getXp(UUID player, String system) { return XP.getOrDefault(player + "|" + system, 0); }

    private static boolean xp(Player player, String system, int amount) {
        if (player == null || amount <= 0) return false;
        int total = XP.merge(player.getUuid() + "|" + system, amount, Integer::sum);
        Out.say(player.getUuid(), "xp " + system + " +" + amount + " -> " + total);
        return true;
    }

    public static boolean grantCurrency(Player player, String currency, int amount) {
        return player != null && ExternalEconomyBridge.getInstance().deposit(player.getPlayerRef().getUuid(), amount);
    }

    /** Runs the command ("{player}" = the player's name) as the console, or as the player when executor is "player". */
    public static boolean grantCommand(Player player, String command, String executor) {
        if (player == null || command == null || command.isBlank()) return false;
        String name = player.getPlayerRef().getUsername();
        CoreRuntime.runCommand("player".equalsIgnoreCase(executor) ? player.getPlayerRef() : null,
                command.replace("{player}", name).replace("%player%", name));
        return true;
    }
}
