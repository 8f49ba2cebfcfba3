package kd.macc.pct.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in of the project cost app's material allocation service ({@code PctMatAllocService}).
 * Spreading a common-use bill over that app's cost objects belongs to the pct app; this stand-in
 * records each bill that has a cost driver as allocated, with the status the caller asks for.
 */
public class PctMatAllocServiceImpl {

    public void matAlloc(Long orgId, Long costAccountId, Long periodId, List<Long> billIds, Map<String, Object> params) {
        Object status = params == null ? null : params.get("status");
        DynamicObject[] bills = BusinessDataServiceHelper.load("pct_matalloc", "id,costdriver,allocstatus",
                new QFilter("id", "in", billIds).toArray());
        List<DynamicObject> allocated = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (bill.get("costdriver") != null && status != null) {
                bill.set("allocstatus", status);
                allocated.add(bill);
            }
        }
        SaveServiceHelper.save(allocated.toArray(new DynamicObject[0]));
    }
}
