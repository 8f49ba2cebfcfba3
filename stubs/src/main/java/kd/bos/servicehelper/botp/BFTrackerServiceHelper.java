package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the platform's bill-link tracker. Links are objects of {@code botp_billlink}:
 * targetentity, targetentry, targetbillid, targetentryid, sourceentity, sourcebillid, sourceentryid.
 */
public class BFTrackerServiceHelper {

    /** For each given entry row of the entity, the node with the source rows it links up to. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] entryIds) {
        QFilter filter = new QFilter("targetentity", "=", entityNumber).and("targetentryid", "in", entryIds);
        if (entryKey != null) {
            filter.and("targetentry", "=", entryKey);
        }
        Map<Long, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("botp_billlink",
                "targetbillid,targetentryid,sourceentity,sourcebillid,sourceentryid", new QFilter[]{filter})) {
            long entryId = link.getLong("targetentryid");
            BFRowLinkUpNode node = nodes.computeIfAbsent(entryId,
                    id -> new BFRowLinkUpNode(new BFRowId(entityNumber, link.getLong("targetbillid"), id)));
            BFRowId source = new BFRowId(link.getString("sourceentity"), link.getLong("sourcebillid"), link.getLong("sourceentryid"));
            node.getSNodes().put(source, new BFRowLinkUpNode(source));
        }
        return new ArrayList<>(nodes.values());
    }
}
