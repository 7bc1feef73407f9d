package com.draterel.quests.book;

/**
 * Item id with amount.
 *
 * @param itemId item identifier
 * @param amount amount
 */
public record ItemAmount(String itemId, int amount) {}
