package com.draterel.quests.ui.qadmin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Event data sent by the admin page's controls:
 *
 * <pre>
 *   "Action"   -> action       // the dispatch key
 *   "@Val"     -> value        // live value snapshot
 *   "@IpQuery" -> pickerQuery  // the item picker's query
 * </pre>
 */
public class AdminEvent {

    /** The dispatch key. */
    public static final String KEY_ACTION = "Action";
    /** Per-dispatch live-value snapshot. */
    public static final String KEY_VALUE = "@Val";
    /** The item picker's query. */
    public static final String KEY_PICKER_QUERY = "@IpQuery";

    /**
     * Each key must match what the page's controls send, so renaming a KEY_* constant changes the
     * wire format. All three values decode as strings, even the live value snapshot.
     */
    public static final BuilderCodec<AdminEvent> CODEC = BuilderCodec.builder(AdminEvent.class, AdminEvent::new)
            .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                    (d, v) -> d.action = v, d -> d.action)
            .addField(new KeyedCodec<>(KEY_VALUE, Codec.STRING),
                    (d, v) -> d.value = v, d -> d.value)
            .addField(new KeyedCodec<>(KEY_PICKER_QUERY, Codec.STRING),
                    (d, v) -> d.pickerQuery = v, d -> d.pickerQuery)
            .build();

    /**
     * These have no initializer and the codec lambdas are the only writers, so each stays null
     * until its key is decoded.
     */
    private String action;
    private String value;
    private String pickerQuery;

    /**
     * Read-only accessors; nothing outside the codec sets these fields.
     */
    public String action() { return action; }

    public String value() { return value; }

    public String pickerQuery() { return pickerQuery; }
}
