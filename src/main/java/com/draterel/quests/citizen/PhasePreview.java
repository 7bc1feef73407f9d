package com.draterel.quests.citizen;

import java.util.List;

/**
 * Vorschau einer Phasen-Auswahl: gewählte Phase, zugehörige Quest(s) und die
 * erste Dialogzeile. Immutable.
 *
 * @param phase      Phasenname (siehe {@link PhaseSelector}) oder {@link #DELIVERY}
 * @param questId    primäre Quest der Phase, sonst {@code null}
 * @param questIds   alle zur Wahl gestellten Quests (sonst leer)
 * @param firstLine  Text der ersten Dialogzeile
 * @param exact      {@code true} = exakt dieser Text
 */
public record PhasePreview(String phase, String questId, List<String> questIds,
                           String firstLine, boolean exact) {

    /** Zusaetzliche Phase ausserhalb der {@link PhaseSelector}-Phasen. */
    public static final String DELIVERY = "delivery";

    /**
     * Same text as PhaseSelector.NONE, so preview phases and selector phases can be compared as
     * strings.
     */
    public static final String NONE = "none";
}
