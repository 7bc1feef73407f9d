package com.draterel.quests.service;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.draterel.core.util.PlayerInventoryAccess;
import com.draterel.quests.config.QuestConfig;

import java.util.logging.Logger;

/**
 * Service for managing the QuestBook item.
 * Gives Quest players a quest book item in a hotbar slot.
 */
public class QuestItemService {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Item");

    private final QuestConfig config;

    public QuestItemService(QuestConfig config) {
        this.config = config;
    }

    /**
     * Gives the QuestBook item to a player if they don't have one.
     * The item is placed in the configured hotbar slot.
     *
     * @param player The player to give the item to
     */
    public void giveQuestBookItem(Player player) {
        // When disabled, nothing is checked and nothing is given.
        if (!config.isQuestItemEnabled()) {
            return;
        }

        // Check if player already has the QuestBook item
        if (hasQuestBookItem(player)) {
            LOGGER.fine("Player " + player.getPlayerRef().getUsername() + " already has QuestBook item");
            return;
        }

        try {
            // Create the QuestBook item stack
            ItemStack questItem = createQuestBookItem();
            // A null stack means construction threw. An invalid stack is not given at all.
            if (questItem == null || !questItem.isValid()) {
                LOGGER.warning("Invalid QuestBook Item ID: " + config.getQuestItemId());
                return;
            }

            PlayerInventoryAccess access = PlayerInventoryAccess.of(player);
            ItemContainer hotbar = access.getHotbar();
            // Only slots 0 to 8 are tried; any other configured value goes straight to the
            // fallback. An occupied slot is never overwritten: its item stays and the book goes
            // elsewhere.
            int targetSlot = config.getQuestItemSlot();

            // Try to place in the configured slot
            if (hotbar != null && targetSlot >= 0 && targetSlot <= 8) {
                ItemStack existing = hotbar.getItemStack((short) targetSlot);
                if (existing == null || !existing.isValid()) {
                    ItemStackSlotTransaction transaction = hotbar.addItemStackToSlot(
                        (short) targetSlot,
                        questItem
                    );

                    if (transaction != null && transaction.succeeded()) {
                        LOGGER.fine("Gave QuestBook to " + player.getPlayerRef().getUsername() +
                            " in slot " + targetSlot);
                        return;
                    }
                }
            }

            // Fallback: add to any free slot in hotbar
            if (hotbar != null) {
                // Reached when the configured slot is out of range or taken, or when adding to it
                // failed.
                ItemStackTransaction transaction = hotbar.addItemStack(questItem);
                if (transaction != null && transaction.succeeded()) {
                    LOGGER.fine("Gave QuestBook to " + player.getPlayerRef().getUsername() +
                        " in hotbar");
                    return;
                }
            }

            // Last resort: add to main inventory
            ItemContainer main = access.getStorage();
            if (main != null) {
                ItemStackTransaction transaction = main.addItemStack(questItem);
                if (transaction != null && transaction.succeeded()) {
                    LOGGER.fine("Gave QuestBook to " + player.getPlayerRef().getUsername() +
                        " in main inventory");
                    return;
                }
            }

            LOGGER.warning("Could not give QuestBook to " + player.getPlayerRef().getUsername() +
                " - inventory full?");

        } catch (Exception e) {
            LOGGER.warning("Failed to give QuestBook item: " + e.getMessage());
        }
    }

    /**
     * Checks if a player has the QuestBook item in their inventory.
     *
     * @param player The player to check
     * @return true if the player has a QuestBook item
     */
    public boolean hasQuestBookItem(Player player) {
        // A book is recognised by its exact item id only, so any stack with this id counts.
        String targetItemId = config.getQuestItemId();

        try {
            PlayerInventoryAccess access = PlayerInventoryAccess.of(player);

            // Check hotbar
            ItemContainer hotbar = access.getHotbar();
            if (hotbar != null && containsItem(hotbar, targetItemId)) {
                return true;
            }

            // Check main inventory
            ItemContainer main = access.getStorage();
            if (main != null && containsItem(main, targetItemId)) {
                return true;
            }

            return false;

        } catch (Exception e) {
            // On error the player counts as having no book, so giveQuestBookItem goes on to give
            // one.
            LOGGER.fine("Error checking for QuestBook item: " + e.getMessage());
            return false;
        }
    }

    /**
     * Scans a container for a specific item by its itemId.
     *
     * @param container The container to scan
     * @param targetItemId The item ID to look for
     * @return true if the item was found
     */
    private boolean containsItem(ItemContainer container, String targetItemId) {
        try {
            // Iterate over every slot of the container's capacity
            for (int i = 0; i < container.getCapacity(); i++) {
                ItemStack stack = container.getItemStack((short) i);
                // Empty and invalid slots are skipped, and the first match ends the scan.
                if (stack != null && stack.isValid()) {
                    String itemId = stack.getItemId();
                    if (targetItemId.equals(itemId)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // A failure part-way through the scan returns false, as if nothing was found.
            LOGGER.fine("Error scanning container: " + e.getMessage());
        }
        return false;
    }

    /**
     * Creates a new QuestBook item stack.
     *
     * @return New ItemStack instance, or null if creation failed
     */
    private ItemStack createQuestBookItem() {
        try {
            // The book is always created as a single item.
            return new ItemStack(config.getQuestItemId(), 1);
        } catch (Exception e) {
            LOGGER.warning("Failed to create QuestBook ItemStack: " + e.getMessage());
            return null;
        }
    }
}
