package com.draterel.quests.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tree diff and path algebra over raw JSON elements.
 *
 * <p>Paths are in dotted form ({@code objectives[0].targetId}). Arrays of
 * non-primitives are compared element-wise by index; arrays of primitives
 * are compared whole.</p>
 */
final class JsonDiff {

    /** One differing leaf. Either side absent => the element does not exist there. */
    record Leaf(String path, JsonElement before, JsonElement after) {}

    /**
     * The leaves of one group (see {@link #groupOf(String)}), with whether
     * the group's element was added or removed as a whole.
     */
    record Group(String path, List<Leaf> leaves, boolean addedInAfter, boolean removedInAfter) {}

    private JsonDiff() {}

    static List<Leaf> leaves(JsonElement before, JsonElement after) {
        List<Leaf> out = new ArrayList<>();
        // The root path is "", so top-level keys get no leading dot.
        walk("", before, after, out);
        return out;
    }

    static List<Group> groups(JsonElement before, JsonElement after) {
        Map<String, List<Leaf>> byGroup = new LinkedHashMap<>();
        for (Leaf l : leaves(before, after)) {
            // The LinkedHashMap keeps groups in the order their first leaf appears.
            byGroup.computeIfAbsent(groupOf(l.path()), k -> new ArrayList<>()).add(l);
        }
        List<Group> out = new ArrayList<>();
        for (var e : byGroup.entrySet()) {
            // "Added" means the group's path did NOT exist before but does
            // after (removed: the reverse).
            JsonElement b = get(before, e.getKey());
            JsonElement a = get(after, e.getKey());
            out.add(new Group(e.getKey(), e.getValue(),
                    isAbsent(b) && !isAbsent(a), !isAbsent(b) && isAbsent(a)));
        }
        return out;
    }

    /**
     * The grouping unit: a leaf belongs to its top-level object member or,
     * when the path starts with an array index, to that array element.
     */
    static String groupOf(String path) {
        int dot = path.indexOf('.');
        int br = path.indexOf('[');
        // For example, "objectives[2].targetId" gives "objectives[2]" and "name.x" gives "name".
        // If the ']' is missing, the whole path is returned.
        if (br >= 0 && (dot < 0 || br < dot)) {
            int close = path.indexOf(']', br);
            return close > 0 ? path.substring(0, close + 1) : path;
        }
        return dot >= 0 ? path.substring(0, dot) : path;
    }

    /** The top-level section of a path ({@code objectives[1].x} -> {@code objectives}). */
    static String topOf(String path) {
        // A path that starts with an index, such as "[0].a", has the top section "".
        String group = groupOf(path);
        int br = group.indexOf('[');
        return br >= 0 ? group.substring(0, br) : group;
    }

    /** The array index an element group addresses, or -1 for an object-member group. */
    static int indexOf(String groupPath) {
        int br = groupPath.indexOf('[');
        int close = groupPath.indexOf(']');
        // close < br also covers a missing ']', where close is -1.
        if (br < 0 || close < br) {
            return -1;
        }
        try {
            return Integer.parseInt(groupPath.substring(br + 1, close));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Read the element at {@code path} in {@code root}, or null when absent. */
    static JsonElement get(JsonElement root, String path) {
        // A null or empty path addresses the root itself.
        if (path == null || path.isEmpty()) {
            return root;
        }
        JsonElement cur = root;
        for (Object seg : segments(path)) {
            if (cur == null || cur.isJsonNull()) {
                return null;
            }
            if (seg instanceof Integer i) {
                // An index past the end gives null instead of an exception.
                if (!cur.isJsonArray() || i >= cur.getAsJsonArray().size()) {
                    return null;
                }
                cur = cur.getAsJsonArray().get(i);
            } else {
                if (!cur.isJsonObject()) {
                    return null;
                }
                cur = cur.getAsJsonObject().get((String) seg);
            }
        }
        return cur;
    }

    /**
     * Write (or remove) the element at {@code path}, creating missing
     * containers. A {@code null} value removes the object member or array
     * element. Arrays grow with {@link com.google.gson.JsonNull} padding or —
     * when {@code insertIntoArray} and the index is within the array or right
     * at its end — get the new element inserted at that index.
     */
    static void set(JsonElement root, String path, JsonElement value, boolean insertIntoArray) {
        List<Object> segs = segments(path);
        // An empty path writes nothing, so the root can never be replaced.
        if (segs.isEmpty()) {
            return;
        }
        JsonElement cur = root;
        for (int k = 0; k < segs.size() - 1; k++) {
            Object seg = segs.get(k);
            Object next = segs.get(k + 1);
            JsonElement child;
            if (seg instanceof Integer i) {
                // Containers that already exist on the path must match the segment kind. Otherwise
                // getAsJsonArray or getAsJsonObject throws.
                JsonArray arr = cur.getAsJsonArray();
                while (arr.size() <= i) {
                    arr.add(JsonNull.INSTANCE);
                }
                child = arr.get(i);
                if (child == null || child.isJsonNull()) {
                    // The container is chosen by the next segment. For example, "a[0].b" creates
                    // an array under "a" and an object at index 0.
                    child = next instanceof Integer ? new JsonArray() : new JsonObject();
                    arr.set(i, child);
                }
            } else {
                JsonObject obj = cur.getAsJsonObject();
                child = obj.get((String) seg);
                if (child == null || child.isJsonNull()) {
                    child = next instanceof Integer ? new JsonArray() : new JsonObject();
                    obj.add((String) seg, child);
                }
            }
            cur = child;
        }
        Object last = segs.getLast();
        // The value is deep-copied, so later edits to the value or to root do not show up in each
        // other.
        JsonElement v = value == null ? null : value.deepCopy();
        if (last instanceof Integer i) {
            JsonArray arr = cur.getAsJsonArray();
            if (v == null) {
                // Removing past the end does nothing. A removal shifts the later elements down by
                // one.
                if (i < arr.size()) {
                    arr.remove(i.intValue());
                }
            } else if (insertIntoArray && i <= arr.size()) {
                // JsonArray cannot insert at an index, so the tail is popped and re-added. For
                // example, inserting x at 1 turns [a,b,c] into [a,x,b,c].
                List<JsonElement> tail = new ArrayList<>();
                while (arr.size() > i) {
                    tail.add(arr.remove(arr.size() - 1));
                }
                arr.add(v);
                for (int k = tail.size() - 1; k >= 0; k--) {
                    arr.add(tail.get(k));
                }
            } else {
                // For example, setting index 3 on [a] gives [a,null,null,v].
                while (arr.size() <= i) {
                    arr.add(JsonNull.INSTANCE);
                }
                arr.set(i, v);
            }
        } else {
            JsonObject obj = cur.getAsJsonObject();
            if (v == null) {
                obj.remove((String) last);
            } else {
                obj.add((String) last, v);
            }
        }
    }

    /** {@code true} when the element is missing or JSON null. */
    static boolean isAbsent(JsonElement e) {
        return e == null || e.isJsonNull();
    }

    /**
     * Semantic equality of two elements: absences (missing or JSON null)
     * compare equal, and numbers compare by value ({@code 5} vs {@code 5.0}).
     */
    static boolean same(JsonElement a, JsonElement b) {
        if (isAbsent(a) || isAbsent(b)) {
            // Missing and JSON null are equal; one absent side against a present one is unequal.
            return isAbsent(a) && isAbsent(b);
        }
        if (a.isJsonPrimitive() && b.isJsonPrimitive()) {
            return samePrimitive(a.getAsJsonPrimitive(), b.getAsJsonPrimitive());
        }
        // Containers are equal when they have no differing leaves.
        return leaves(a, b).isEmpty();
    }

    /**
     * Short readable rendering of a value: primitives as text, primitive
     * arrays comma-joined, clipped to 60 characters. {@code null} for absent
     * values and for objects or arrays holding non-primitives.
     */
    static String text(JsonElement e) {
        if (isAbsent(e)) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            return clip(e.getAsString());
        }
        if (e.isJsonArray()) {
            List<String> parts = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) {
                // A single non-primitive element makes the whole array render as null.
                if (!x.isJsonPrimitive()) {
                    return null;
                }
                parts.add(x.getAsString());
            }
            return clip(String.join(", ", parts));
        }
        return null;
    }

    private static void walk(String path, JsonElement before, JsonElement after, List<Leaf> out) {
        if (isAbsent(before) && isAbsent(after)) {
            return;
        }
        // A value present on only one side is a single leaf.
        if (isAbsent(before) || isAbsent(after)) {
            out.add(new Leaf(path, before, after));
            return;
        }
        if (before.isJsonObject() && after.isJsonObject()) {
            // Keys of before come first, then keys that exist only in after.
            Set<String> keys = new LinkedHashSet<>(before.getAsJsonObject().keySet());
            keys.addAll(after.getAsJsonObject().keySet());
            for (String k : keys) {
                walk(path.isEmpty() ? k : path + "." + k,
                        before.getAsJsonObject().get(k), after.getAsJsonObject().get(k), out);
            }
            return;
        }
        if (before.isJsonArray() && after.isJsonArray()) {
            JsonArray beforeArr = before.getAsJsonArray();
            JsonArray afterArr = after.getAsJsonArray();
            // Arrays of primitives are diffed whole, as one leaf.
            if (isPrimitiveArray(beforeArr) && isPrimitiveArray(afterArr)) {
                if (!beforeArr.equals(afterArr)) {
                    out.add(new Leaf(path, before, after));
                }
                return;
            }
            // Indexes past the shorter array get a null side, which gives one leaf each.
            int n = Math.max(beforeArr.size(), afterArr.size());
            for (int i = 0; i < n; i++) {
                walk(path + "[" + i + "]",
                        i < beforeArr.size() ? beforeArr.get(i) : null,
                        i < afterArr.size() ? afterArr.get(i) : null, out);
            }
            return;
        }
        // Numbers equal by value (5.0 == 5) are not a change.
        if (before.isJsonPrimitive() && after.isJsonPrimitive()
                && samePrimitive(before.getAsJsonPrimitive(), after.getAsJsonPrimitive())) {
            return;
        }
        // Different shapes, such as an object against an array, give a single leaf at this path.
        if (!before.equals(after)) {
            out.add(new Leaf(path, before, after));
        }
    }

    /**
     * Numbers compare by numeric value ({@code 5} vs {@code 5.0}); other
     * primitives by plain equality.
     */
    private static boolean samePrimitive(JsonPrimitive x, JsonPrimitive y) {
        if (x.isNumber() && y.isNumber()) {
            // BigDecimal.compareTo ignores scale, so 5 and 5.0 are equal. equals would report them
            // as different.
            return x.getAsBigDecimal().compareTo(y.getAsBigDecimal()) == 0;
        }
        return x.equals(y);
    }

    private static boolean isPrimitiveArray(JsonArray arr) {
        for (JsonElement e : arr) {
            if (!e.isJsonPrimitive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * For example, "objectives[0].targetId" gives ["objectives", 0, "targetId"]. A bracket must
     * close and hold an integer, otherwise this throws.
     */
    private static List<Object> segments(String path) {
        List<Object> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '.') {
                if (!sb.isEmpty()) {
                    out.add(sb.toString());
                }
                sb.setLength(0);
            } else if (c == '[') {
                if (!sb.isEmpty()) {
                    out.add(sb.toString());
                }
                sb.setLength(0);
                int close = path.indexOf(']', i);
                out.add(Integer.parseInt(path.substring(i + 1, close)));
                i = close;
            } else {
                sb.append(c);
            }
        }
        if (!sb.isEmpty()) {
            out.add(sb.toString());
        }
        return out;
    }

    private static String clip(String s) {
        if (s == null) {
            return null;
        }
        // Clipping keeps 57 characters plus "...", so the result is 60 characters at most.
        return s.length() > 60 ? s.substring(0, 57) + "..." : s;
    }
}
