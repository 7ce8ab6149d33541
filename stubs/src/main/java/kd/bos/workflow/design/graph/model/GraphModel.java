package kd.bos.workflow.design.graph.model;

import java.util.Map;

/** Stand-in of the platform's workflow graph model: the properties of each cell (node) by cell id. */
public class GraphModel {
    private final Map<String, Object> cells;

    public GraphModel(Map<String, Object> cells) {
        this.cells = cells;
    }

    public Object getCellProperties(String cellId) {
        return cells == null ? null : cells.get(cellId);
    }
}
