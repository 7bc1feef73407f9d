/*
 * Stores quest facts, which are key/value pairs kept per player and world-wide, and evaluates text
 * conditions such as "level >= 5" against them. Player facts sit in a concurrent map of per-player
 * concurrent maps, and world facts sit in one concurrent map. The single-fact setters and
 * removePlayerFact notify one optional listener with the player id. The bulk setters and
 * clearPlayerFacts do not. Condition checks feed a key lookup function into one shared evaluator,
 * so player facts and any caller-supplied map follow the same comparison rules.
 */
package com.draterel.quests.facts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FactsDatabase {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Facts");
    /**
     * Captures an identifier key, an operator and the rest of the text. Because ">=" and "<=" come
     * before ">" and "<" in the alternation, "level >= 5" yields "level", ">=", "5" rather than
     * ">" with "= 5".
     */
    private static final Pattern CONDITION_PATTERN = Pattern.compile(
        "^\\s*([a-zA-Z_][a-zA-Z0-9_]*)\\s*(==|!=|>=|<=|>|<)\\s*(.+)\\s*$"
    );

    /**
     * Inner maps are created lazily on the first set for a player, so a player with no facts has
     * no entry at all.
     */
    private final Map<UUID, Map<String, Object>> playerFacts = new ConcurrentHashMap<>();
    private final Map<String, Object> worldFacts = new ConcurrentHashMap<>();

    // Listener that fires whenever a player fact changes (set or remove).
    private volatile Consumer<UUID> playerFactListener;
    public void setPlayerFactListener(Consumer<UUID> listener) {
        this.playerFactListener = listener;
    }

    private void notifyChanged(UUID playerId) {
        // The volatile field is read once into a local, so the null check and the call use the
        // same listener even if it is replaced at the same moment.
        var listener = playerFactListener;
        if (listener == null) return;
        // Listener exceptions are logged at fine level and swallowed, so a failing listener never
        // makes a set or remove fail.
        try { listener.accept(playerId); } catch (Exception e) {
            LOGGER.fine("Fact listener failed: " + e.getMessage());
        }
    }

    // ======================== PLAYER FACTS ========================

    public void setPlayerFact(UUID playerId, String key, Object value) {
        // ConcurrentHashMap rejects null keys and values, so a null key or value throws
        // NullPointerException here and the listener is not notified.
        playerFacts.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>()).put(key, value);
        LOGGER.fine("Set player fact: " + playerId + "." + key + " = " + value);
        notifyChanged(playerId);
    }

    public Object getPlayerFact(UUID playerId, String key) {
        Map<String, Object> facts = playerFacts.get(playerId);
        return facts != null ? facts.get(key) : null;
    }

    public boolean getPlayerFactBoolean(UUID playerId, String key) {
        Object value = getPlayerFact(playerId, key);
        if (value instanceof Boolean) return (Boolean) value;
        // Only a case-insensitive "true" string counts; "yes", "1" or a missing fact all give
        // false.
        if (value instanceof String) return "true".equalsIgnoreCase((String) value);
        return false;
    }

    public int getPlayerFactInt(UUID playerId, String key) {
        Object value = getPlayerFact(playerId, key);
        // intValue truncates, so a stored 2.9 reads as 2.
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try { return Integer.parseInt((String) value); }
            catch (NumberFormatException e) { return 0; }
        }
        // A missing fact, an unparsable string and a stored zero all read as 0; use hasPlayerFact
        // to tell them apart.
        return 0;
    }

    public String getPlayerFactString(UUID playerId, String key) {
        Object value = getPlayerFact(playerId, key);
        return value != null ? value.toString() : null;
    }

    /**
     * Increments a numeric player fact (get current, add, set back).
     * If the fact doesn't exist, it's treated as 0 before adding.
     *
     * @param playerId The player's UUID
     * @param key The fact key
     * @param amount The amount to add (can be negative to decrement)
     * @return The new value after incrementing
     */
    public int incrementPlayerFact(UUID playerId, String key, int amount) {
        int current = getPlayerFactInt(playerId, key);
        int newValue = current + amount;
        // The result is stored as an Integer whatever type was there before: a fact holding the
        // string "3" plus an amount of 2 becomes Integer 5, and a missing fact becomes just the
        // amount.
        setPlayerFact(playerId, key, newValue);
        return newValue;
    }

    public boolean hasPlayerFact(UUID playerId, String key) {
        Map<String, Object> facts = playerFacts.get(playerId);
        return facts != null && facts.containsKey(key);
    }

    public void removePlayerFact(UUID playerId, String key) {
        Map<String, Object> facts = playerFacts.get(playerId);
        if (facts != null) {
            // The listener fires whenever the player has a fact map, even if the key was not
            // present; it does not fire for a player without one.
            facts.remove(key);
            notifyChanged(playerId);
        }
    }

    public Map<String, Object> getAllPlayerFacts(UUID playerId) {
        Map<String, Object> facts = playerFacts.get(playerId);
        // Callers get a detached HashMap copy, so their edits never reach the stored facts.
        return facts != null ? new HashMap<>(facts) : new HashMap<>();
    }

    public void setAllPlayerFacts(UUID playerId, Map<String, Object> facts) {
        // A null or empty map leaves the player's existing facts in place rather than clearing
        // them. Otherwise the whole map is replaced, without notifying the listener.
        if (facts != null && !facts.isEmpty()) {
            playerFacts.put(playerId, new ConcurrentHashMap<>(facts));
        }
    }

    public void clearPlayerFacts(UUID playerId) {
        // Drops every fact for the player without notifying the listener.
        playerFacts.remove(playerId);
    }

    // ======================== WORLD FACTS ========================

    public void setWorldFact(String key, Object value) {
        worldFacts.put(key, value);
        LOGGER.fine("Set world fact: " + key + " = " + value);
    }

    public Object getWorldFact(String key) {
        return worldFacts.get(key);
    }

    public boolean getWorldFactBoolean(String key) {
        Object value = getWorldFact(key);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) return "true".equalsIgnoreCase((String) value);
        return false;
    }

    public Map<String, Object> getAllWorldFacts() {
        return new HashMap<>(worldFacts);
    }

    public void setAllWorldFacts(Map<String, Object> facts) {
        // Unlike setAllPlayerFacts, world facts are cleared first, so a null or empty map leaves
        // no world facts at all.
        worldFacts.clear();
        if (facts != null) worldFacts.putAll(facts);
    }

    // ======================== CONDITION EVALUATION ========================

    public boolean checkCondition(UUID playerId, String condition) {
        return checkCondition(key -> getPlayerFact(playerId, key), condition);
    }

    public static boolean checkCondition(Map<String, ?> facts, String condition) {
        return checkCondition(key -> facts != null ? facts.get(key) : null, condition);
    }

    private static boolean checkCondition(Function<String, Object> facts, String condition) {
        // A null or blank condition always passes.
        if (condition == null || condition.trim().isEmpty()) return true;

        // Only one kind of connective is used per expression: if "&&" appears anywhere, the text
        // is split only on "&&", and any "||" stays inside a part's value text. There is no
        // grouping or precedence.
        if (condition.contains("&&")) {
            String[] parts = condition.split("&&");
            for (String part : parts) {
                if (!checkSingleCondition(facts, part.trim())) return false;
            }
            return true;
        }

        if (condition.contains("||")) {
            // The pipes are escaped because split takes a regular expression.
            String[] parts = condition.split("\\|\\|");
            for (String part : parts) {
                if (checkSingleCondition(facts, part.trim())) return true;
            }
            return false;
        }

        return checkSingleCondition(facts, condition);
    }

    private static boolean checkSingleCondition(Function<String, Object> facts, String condition) {
        Matcher matcher = CONDITION_PATTERN.matcher(condition);

        // Text that doesn't match the pattern, such as a key starting with a digit, fails the
        // check and logs a warning.
        if (!matcher.matches()) {
            LOGGER.warning("Invalid condition syntax: " + condition);
            return false;
        }

        String factKey = matcher.group(1);
        String operator = matcher.group(2);
        // Trimmed because the greedy value group also swallows trailing whitespace before the
        // optional \s* can take it.
        String expectedValue = matcher.group(3).trim();

        Object actualValue = facts.apply(factKey);

        // Against the literal null, "==" passes only when the fact is missing, and every other
        // operator, even ">", acts as "!=".
        if ("null".equalsIgnoreCase(expectedValue)) {
            boolean isNull = actualValue == null;
            return "==".equals(operator) ? isNull : !isNull;
        }

        if (actualValue == null) {
            // A missing fact compared with any non-null value passes only for "!=", so "level >=
            // 5" fails for a player without a level fact.
            return "!=".equals(operator);
        }

        // Boolean comparison treats "==" as equality and every other operator as inequality.
        // Numbers count as true when non-zero, and other types count as false: with a stored
        // Integer 2, "flag == true" passes.
        if ("true".equalsIgnoreCase(expectedValue) || "false".equalsIgnoreCase(expectedValue)) {
            boolean expected = "true".equalsIgnoreCase(expectedValue);
            boolean actual = false;
            if (actualValue instanceof Boolean) actual = (Boolean) actualValue;
            else if (actualValue instanceof String) actual = "true".equalsIgnoreCase((String) actualValue);
            else if (actualValue instanceof Number) actual = ((Number) actualValue).intValue() != 0;
            return "==".equals(operator) ? actual == expected : actual != expected;
        }

        try {
            double expected = Double.parseDouble(expectedValue);
            double actual = 0;
            // Values that are neither numbers nor strings compare as 0.
            if (actualValue instanceof Number) actual = ((Number) actualValue).doubleValue();
            else if (actualValue instanceof String) actual = Double.parseDouble((String) actualValue);

            switch (operator) {
                case "==": return actual == expected;
                case "!=": return actual != expected;
                case ">=": return actual >= expected;
                case "<=": return actual <= expected;
                case ">": return actual > expected;
                case "<": return actual < expected;
                default: return false;
            }
        } catch (NumberFormatException e) {
            // Text values support only case-insensitive "==" and "!="; any ordering operator fails
            // the check and logs a warning.
            String actualText = actualValue.toString();
            switch (operator) {
                case "==": return actualText.equalsIgnoreCase(expectedValue);
                case "!=": return !actualText.equalsIgnoreCase(expectedValue);
                default:
                    LOGGER.warning("Cannot use operator " + operator + " with non-numeric values");
                    return false;
            }
        }
    }

    /**
     * Every condition must pass, and a null or empty list passes.
     */
    public boolean checkConditions(UUID playerId, List<String> conditions) {
        if (conditions == null || conditions.isEmpty()) return true;
        for (String condition : conditions) {
            if (!checkCondition(playerId, condition)) return false;
        }
        return true;
    }

    /**
     * Turns config text into a typed value, trying boolean, then int, then double, then a
     * double-quoted string: "42" gives Integer 42, "4.2" gives Double 4.2, "\"hi\"" gives hi, and
     * anything else is returned trimmed.
     */
    public static Object parseValue(String valueStr) {
        if (valueStr == null) return null;
        String trimmed = valueStr.trim();
        if ("true".equalsIgnoreCase(trimmed)) return true;
        if ("false".equalsIgnoreCase(trimmed)) return false;
        try { return Integer.parseInt(trimmed); }
        catch (NumberFormatException e) {}
        try { return Double.parseDouble(trimmed); }
        catch (NumberFormatException e) {}
        if (trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }
}
