/* Replacement of the core plug-in (not part of the plug-in): a dialog graph (as in dialogs.json). */
package com.draterel.core.dialog;

import java.util.ArrayList;
import java.util.List;

public class DialogTree {
    public String id;
    public String speakerName;
    /** Id of the first node; null means the first node of the list. */
    public String startNode;
    public List<DialogNode> nodes = new ArrayList<>();

    public DialogNode node(String nodeId) {
        if (nodes == null) return null;
        for (DialogNode n : nodes) if (n != null && n.nodeId != null && n.nodeId.equals(nodeId)) return n;
        return null;
    }
}
