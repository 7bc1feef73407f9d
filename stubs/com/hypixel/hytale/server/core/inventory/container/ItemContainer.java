/* Stand-in for the game server API (not part of the plug-in): a fixed number of item slots. Adds either fit
   completely or change nothing (the transaction then fails); every change is reported to the owner. */
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

public class ItemContainer {
    private final ItemStack[] slots;
    private final BiConsumer<ItemContainer, List<String>> listener;

    public ItemContainer(short capacity) { this(capacity, null); }

    /** Stand-in constructor: the listener gets the lines "item +N ITEM" / "item -N ITEM" of each change. */
    public ItemContainer(short capacity, @Nullable BiConsumer<ItemContainer, List<String>> listener) {
        this.slots = new ItemStack[capacity];
        this.listener = listener;
    }

    public short getCapacity() { return (short) slots.length; }

    @Nullable
    public synchronized ItemStack getItemStack(short slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    public ItemStackSlotTransaction setItemStackForSlot(short slot, @Nullable ItemStack stack) {
        ItemStack[] before;
        ItemStack old;
        synchronized (this) {
            if (slot < 0 || slot >= slots.length) return new ItemStackSlotTransaction(false);
            before = slots.clone();
            old = slots[slot];
            slots[slot] = stack == null || stack.isEmpty() ? null : stack;
        }
        changed(before);
        return new ItemStackSlotTransaction(true);
    }

    public ItemStackTransaction addItemStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return new ItemStackTransaction(false);
        ItemStack[] before;
        synchronized (this) {
            ItemStack[] plan = slots.clone();
            int left = stack.getQuantity();
            int max = maxStack(stack.getItemId());
            for (int i = 0; i < plan.length && left > 0; i++) {
                ItemStack s = plan[i];
                if (s != null && s.getItemId().equals(stack.getItemId()) && s.getQuantity() < max) {
                    int put = Math.min(left, max - s.getQuantity());
                    plan[i] = s.withQuantity(s.getQuantity() + put);
                    left -= put;
                }
            }
            for (int i = 0; i < plan.length && left > 0; i++) {
                if (plan[i] == null) {
                    int put = Math.min(left, max);
                    plan[i] = stack.withQuantity(put);
                    left -= put;
                }
            }
            if (left > 0) return new ItemStackTransaction(false);
            before = slots.clone();
            System.arraycopy(plan, 0, slots, 0, slots.length);
        }
        changed(before);
        return new ItemStackTransaction(true);
    }

    public ItemStackSlotTransaction addItemStackToSlot(short slot, ItemStack stack) {
        ItemStack[] before;
        ItemStack old;
        ItemStack now;
        synchronized (this) {
            if (stack == null || stack.isEmpty() || slot < 0 || slot >= slots.length) {
                return new ItemStackSlotTransaction(false);
            }
            old = slots[slot];
            int max = maxStack(stack.getItemId());
            if (old == null && stack.getQuantity() <= max) {
                now = stack;
            } else if (old != null && old.getItemId().equals(stack.getItemId()) && old.getQuantity() + stack.getQuantity() <= max) {
                now = old.withQuantity(old.getQuantity() + stack.getQuantity());
            } else {
                return new ItemStackSlotTransaction(false);
            }
            before = slots.clone();
            slots[slot] = now;
        }
        changed(before);
        return new ItemStackSlotTransaction(true);
    }

    private static int maxStack(String itemId) {
        Item item = Item.getAssetMap().getAsset(itemId);
        return item != null ? item.getMaxStack() : 100;
    }

    /** Reports the per-item difference between the slots before and now. */
    private void changed(ItemStack[] before) {
        Map<String, Integer> delta = new LinkedHashMap<>();
        synchronized (this) {
            for (int i = 0; i < slots.length; i++) {
                if (before[i] != null) delta.merge(before[i].getItemId(), -before[i].getQuantity(), Integer::sum);
                if (slots[i] != null) delta.merge(slots[i].getItemId(), slots[i].getQuantity(), Integer::sum);
            }
        }
        List<String> lines = new ArrayList<>();
        delta.forEach((id, n) -> {
            if (n != 0) lines.add("item " + (n > 0 ? "+" : "") + n + " " + id);
        });
        if (!lines.isEmpty() && listener != null) listener.accept(this, lines);
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(i).append(": ").append(slots[i]);
        }
        return sb.length() == 0 ? "(empty)" : sb.toString();
    }
}
