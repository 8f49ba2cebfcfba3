package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in of the platform's upstream link node: a row and the source rows it was made from. */
public class BFRowLinkUpNode {

    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkUpNode> sourceNodes = new LinkedHashMap<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sourceNodes;
    }
}
