package net.bravotec.shuruisutilities.permissions.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * What one permissions-editor screen shows, sent to the client in a {@link PacketPermGui}.
 */
public class PermGuiData {
    /** 0 the group list, 1 a group's editor with its tabs, 2 node rows of a tab or a search. */
    public int mode;
    public String group = "";
    /** Where rows came from: {@code cat:<tab>} or {@code search:<query>}; a cycle redraws it. */
    public String context = "";
    public String prefix = "";
    public String suffix = "";
    public String priority = "";
    public String parents = "";
    public String rank = "";
    public List<String> groups = new ArrayList<>();
    public List<String> categories = new ArrayList<>();
    /** Rows of {node, state or value, description}. */
    public List<String[]> perms = new ArrayList<>();

    /** The screen as one line, the way a received packet's fields are printed. */
    @Override
    public String toString() {
        StringBuilder rows = new StringBuilder();
        for (String[] row : perms) {
            rows.append(rows.length() == 0 ? "" : ", ").append(String.join("|", row));
        }
        return "{mode=" + mode + " group=" + group + " context=" + context + " prefix=" + prefix + " suffix=" + suffix
                + " priority=" + priority + " parents=" + parents + " rank=" + rank + " groups=" + groups
                + " categories=" + categories + " perms=[" + rows + "]}";
    }
}
