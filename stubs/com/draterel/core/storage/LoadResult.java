/* Replacement of the core plug-in (not part of the plug-in): the result of reading one player record. */
package com.draterel.core.storage;

public final class LoadResult {
    private static final LoadResult MISSING = new LoadResult(null);

    private final String json;

    private LoadResult(String json) { this.json = json; }

    public static LoadResult found(String json) { return new LoadResult(json); }

    public static LoadResult missing() { return MISSING; }

    public boolean isFound() { return json != null; }

    public String json() { return json; }
}
