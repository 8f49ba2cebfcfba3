/*
 * Builds the query filters that select which bills a cost accounting collection takes, for both
 * ordinary and group cost accounts. isFlagged reads the group flags from cal_bd_costaccount. For a
 * group account, getGroupCostAccountLeafList walks the parent links down to the leaf cost
 * accounts, and getLeafOrgMap pairs each leaf with its org; the param, type and filter methods
 * build on these. Corporate group is always checked before group, so an account flagged as both
 * counts as corporate group.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Group cost accounting: which bills of an accounting org a cost account collects. The bills name
 * their org and cost account in fields that differ by entity: cad_plannedoutputbill keeps the org
 * in accountorg, cad_factnedoutputbill the cost account in collcostaccount; the others use org and
 * costaccount.
 */
public class GroupCostHelper {

    private GroupCostHelper() {
    }

    /** The filter on the entity's bills of the org and of the cost account or of none (cost account 0). */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity) {
        // The entity name picks the field names; any entity other than the two named uses org and
        // costaccount.
        String orgField = "cad_plannedoutputbill".equals(entity) ? "accountorg" : "org";
        String costAccountField = "cad_factnedoutputbill".equals(entity) ? "collcostaccount" : "costaccount";
        QFilter filter = new QFilter(orgField, "=", orgId);
        // Bills with no cost account (0) are taken along, and a null cost account gives
        // costaccount in (0, 0). Example: cost account 5 gives costaccount in (5, 0).
        filter.and(costAccountField, "in", Arrays.asList(costAccountId == null ? 0L : costAccountId, 0L));
        return filter;
    }

    /*
     * Group cost accounts (cal_bd_costaccount): isgroup marks a group cost account, whose
     * collections stamp the bills they take with grporg and grpcostacccount; iscropgroup a
     * corporate group one, stamping cropcostaccount. The cost accounts under one name it in
     * parent; those without cost accounts under them are its leaves, each of its org (calorg).
     */

    /** Whether the cost account is a group cost account; false for an empty or unknown one. */
    public static Boolean isGroupCostAccount(Long costAccountId) {
        return isFlagged(costAccountId, "isgroup");
    }

    /** Whether the cost account is a corporate group cost account; false for an empty or unknown one. */
    public static Boolean isCropGroupCostAccount(Long costAccountId) {
        return isFlagged(costAccountId, "iscropgroup");
    }

    /**
     * The leaf cost accounts under the cost account, at any depth; a cost account without any
     * under it is its own leaf.
     */
    public static List<Long> getGroupCostAccountLeafList(Long costAccountId) {
        List<Long> leaves = new ArrayList<>(8);
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return leaves;
        }
        // Breadth-first descent with one query per cost account visited. If A has children B and
        // C, and B has child D, the levels are [A], [B, C] and [D]. C is found to be a leaf on the
        // second level and D on the third, giving [C, D].
        List<Long> level = Arrays.asList(costAccountId);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>(8);
            for (Long parent : level) {
                List<Long> children = new ArrayList<>(4);
                for (DynamicObject child : QueryServiceHelper.query("cal_bd_costaccount", "id",
                        new QFilter("parent", "=", parent).toArray())) {
                    children.add(child.getLong("id"));
                }
                // A node is either expanded or recorded, never both, so only cost accounts without
                // children reach the result.
                if (children.isEmpty()) {
                    leaves.add(parent);
                } else {
                    next.addAll(children);
                }
            }
            level = next;
        }
        return leaves;
    }

    /**
     * What a group collection needs of its cost account: "costaccuntType", the kind of group
     * accounting ({@link GroupCostaccountTypeEnum} value, corporate group before group), and
     * "corpCostaccounMap", its leaf cost accounts each to its org. Empty for a cost account that is
     * neither kind of group cost account.
     */
    public static Map<String, Object> getCostaccountGroupParam(Long costAccountId) {
        Map<String, Object> param = new HashMap<>(4);
        String type = null;
        if (isCropGroupCostAccount(costAccountId)) {
            type = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue();
        } else if (isGroupCostAccount(costAccountId)) {
            type = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
        }
        // An account with neither flag yields an empty map, which callers can tell apart from a
        // group account by the missing keys.
        if (type == null) {
            return param;
        }
        param.put("costaccuntType", type);
        param.put("corpCostaccounMap", getLeafOrgMap(costAccountId));
        return param;
    }

    /**
     * Whether the cost account is a group cost account of either kind, and its kind
     * ({@link GroupCostaccountTypeEnum} value, corporate group before group; COMMON for a cost
     * account that is none).
     */
    public static Tuple2<Boolean, String> getGroupCostaccountType(Long costAccountId) {
        if (isCropGroupCostAccount(costAccountId)) {
            return new Tuple2<>(Boolean.TRUE, GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue());
        }
        // Not corporate group: the flag is the plain group flag, and the type is COMMON whether or
        // not that flag is set.
        return new Tuple2<>(isGroupCostAccount(costAccountId), GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue());
    }

    /**
     * The filter on the entity's bills a group collection of the cost account takes: those of each
     * leaf cost account under it in the leaf's org (for a cost account that is no group one, its
     * own bills in the org), with the bills of no cost account (0) of those orgs too when asked.
     */
    public static QFilter getGroupCropOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity,
                                                            Boolean includeNoCostAccount) {
        String orgField = "cad_plannedoutputbill".equals(entity) ? "accountorg" : "org";
        String costAccountField = "cad_factnedoutputbill".equals(entity) ? "collcostaccount" : "costaccount";
        Map<Long, Long> leafOrgMap = new LinkedHashMap<>(8);
        // Each flag check runs its own query; the leaf map is read only for a group account of
        // either kind.
        if (isGroupCostAccount(costAccountId) || isCropGroupCostAccount(costAccountId)) {
            leafOrgMap.putAll(getLeafOrgMap(costAccountId));
        }
        // This fallback covers both a non-group account and a group account whose leaves all lack
        // an org: it uses the account itself (0 when null) in the given org.
        if (leafOrgMap.isEmpty()) {
            leafOrgMap.put(costAccountId == null ? 0L : costAccountId, orgId);
        }
        QFilter filter = null;
        for (Map.Entry<Long, Long> leaf : leafOrgMap.entrySet()) {
            QFilter leafFilter = new QFilter(orgField, "=", leaf.getValue());
            if (Boolean.TRUE.equals(includeNoCostAccount)) {
                leafFilter.and(costAccountField, "in", Arrays.asList(leaf.getKey(), 0L));
            } else {
                leafFilter.and(costAccountField, "=", leaf.getKey());
            }
            // Leaf filters are joined by OR. Example: leaves 11 in org 100 and 12 in org 200, with
            // includeNoCostAccount true, give (org = 100 and costaccount in (11, 0)) or (org = 200
            // and costaccount in (12, 0)).
            filter = filter == null ? leafFilter : filter.or(leafFilter);
        }
        return filter;
    }

    /** The leaf cost accounts under the cost account, each to its org; leaves without an org left out. */
    private static Map<Long, Long> getLeafOrgMap(Long costAccountId) {
        Map<Long, Long> leafOrgMap = new LinkedHashMap<>(8);
        List<Long> leaves = getGroupCostAccountLeafList(costAccountId);
        if (leaves.isEmpty()) {
            return leafOrgMap;
        }
        for (DynamicObject leaf : QueryServiceHelper.query("cal_bd_costaccount", "id,calorg",
                new QFilter("id", "in", leaves).toArray(), "id asc")) {
            if (!CadEmptyUtils.isEmpty(leaf.getLong("calorg"))) {
                leafOrgMap.put(leaf.getLong("id"), leaf.getLong("calorg"));
            }
        }
        return leafOrgMap;
    }

    private static Boolean isFlagged(Long costAccountId, String flag) {
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return Boolean.FALSE;
        }
        QFilter filter = new QFilter("id", "=", costAccountId);
        filter.and(flag, "=", Boolean.TRUE);
        // True only when a row with this id has the flag set, so an unknown id reads as false.
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }
}
