/*
 * Static lookup that lists the cost types passing the control-organization base-data filter and
 * having type 1. Each result is a map holding costTypeId, number and name. The DataSet is closed
 * in finally, so the rows are copied into plain maps before the method returns.
 */
package kd.macc.cad.mservice.ai.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;

/**
 * 成本核算类型查询辅助类
 * <p>
 * 封装控制组织隔离的成本核算类型查询逻辑。
 */
public class CostTypeRangeHelper {

    /**
     * Private constructor, because the class is used only through its static method.
     */
    private CostTypeRangeHelper() {
    }

    /**
     * 查询控制组织下的成本核算类型
     * <p>
     * 仅查询 type=1 的成本核算类型，过滤条件取自 CostTypeHelper.getCtrlBaseDataFilter()。
     *
     * @return 成本核算类型列表，每项包含 costTypeId、number、name
     */
    public static List<Map<String, Object>> queryOrgCostTypes() {
        DataSet ds = null;
        try {
            QFilter ctrlFilter = CostTypeHelper.getCtrlBaseDataFilter();
            ctrlFilter.and("type", "=", "1");

            ds = QueryServiceHelper.queryDataSet(
                    "CostTypeRangeHelper#queryOrgCostTypes",
                    "cad_costtype",
                    "id,number,name",
                    new QFilter[]{ctrlFilter},
                    null);

            List<Map<String, Object>> results = new ArrayList<>();
            // The null check covers queryDataSet returning null. A null or empty DataSet yields an
            // empty list, never null.
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> item = new HashMap<>();
                item.put("costTypeId", row.getLong("id"));
                item.put("number", row.getString("number"));
                item.put("name", row.getString("name"));
                results.add(item);
            }
            return results;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }
}
