package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Stand-in of the platform's permission service over seeded data; it allows unless the data says
 * otherwise. Org permissions: {@code perm_userorg} objects (user, org, optional entity) limit a
 * user to those orgs; a user without any has every org. Role permission items: {@code perm_roleperm}
 * objects (role, entity, permitem).
 */
public class PermissionServiceHelper {

    /**
     * appId and permItemId are ignored in this stub, whereas the platform limits the orgs to those
     * where the user holds that permission item.
     */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        List<DynamicObject> rows = QueryServiceHelper.query("perm_userorg", "org,entity",
                new QFilter[]{new QFilter("user", "=", userId)});
        List<Long> orgIds = new ArrayList<>();
        if (rows.isEmpty()) {
            QueryServiceHelper.query("bos_org", "id", null, "id").forEach(org -> orgIds.add(org.getLong("id")));
            return new HasPermOrgResult(true, orgIds);
        }
        for (DynamicObject row : rows) {
            String entity = row.getString("entity");
            if ((entity == null || entity.isEmpty() || entity.equals(entityNum)) && !orgIds.contains(row.getLong("org"))) {
                orgIds.add(row.getLong("org"));
            }
        }
        return new HasPermOrgResult(false, orgIds);
    }

    /**
     * Appends permission items: each row is {source entity, source item, target entity, target
     * item, ...}. Every role holding the source item gets the target item, and the row is recorded
     * in {@code perm_permitemappend} (entity, permitem, targetentity, targetpermitem, appendtime);
     * what is there already is not added again. Empty rows carry nothing; an incomplete row stops
     * the batch, not ok.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> items, StringBuilder processInfo) {
        List<DynamicObject> toSave = new ArrayList<>();
        for (Object[] item : items) {
            if (item == null || item.length == 0) {
                continue;
            }
            if (item.length < 4 || blank(item[0]) || blank(item[1]) || blank(item[2]) || blank(item[3])) {
                processInfo.append("Incomplete permission item row: ").append(Arrays.toString(item)).append('\n');
                return new PermResult(false, processInfo.toString());
            }
            String entity = item[0].toString();
            String permItem = item[1].toString();
            String targetEntity = item[2].toString();
            String targetPermItem = item[3].toString();
            int granted = 0;
            for (DynamicObject holder : QueryServiceHelper.query("perm_roleperm", "role", new QFilter[]{
                    new QFilter("entity", "=", entity).and("permitem", "=", permItem)})) {
                if (add(toSave, "perm_roleperm", "role", holder.getLong("role"), "entity", targetEntity,
                        "permitem", targetPermItem)) {
                    granted++;
                }
            }
            if (add(toSave, "perm_permitemappend", "entity", entity, "permitem", permItem, "targetentity", targetEntity,
                    "targetpermitem", targetPermItem)) {
                toSave.get(toSave.size() - 1).set("appendtime", TimeServiceHelper.now());
            }
            processInfo.append(entity).append(' ').append(permItem).append(" -> ").append(targetEntity).append(' ')
                    .append(targetPermItem).append(": ").append(granted).append(" role(s)\n");
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        return new PermResult(true, processInfo.toString());
    }

    /** Adds an object with these field values unless the store or the pending list holds one. */
    private static boolean add(List<DynamicObject> pending, String entityName, Object... fieldValues) {
        QFilter filter = null;
        for (int i = 0; i < fieldValues.length; i += 2) {
            QFilter next = new QFilter((String) fieldValues[i], "=", fieldValues[i + 1]);
            filter = filter == null ? next : filter.and(next);
        }
        QFilter all = filter;
        boolean known = QueryServiceHelper.exists(entityName, new QFilter[]{all}) || pending.stream().anyMatch(
                o -> o.getDataEntityType().getName().equals(entityName) && all.test(o::get));
        if (known) {
            return false;
        }
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        pending.add(object);
        return true;
    }

    private static boolean blank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
