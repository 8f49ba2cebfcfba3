/*
 * Narrows the shared cost-center lookup to the WBS cost-object type, and records any cost centers
 * it finds on the collect report as the WBS cost centers.
 */
package kd.macc.cad.mservice.matuse;

import java.util.List;

import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 暂估处理——材料耗用量分摊，共用序时簿：WBS
 *
 */
public class MaterialImportDataForWbsConfigAction extends MaterialImportDataForPCTConfigAction {
    @Override
    protected String getCostobjectType() {
        return CostObjectEnum.BIZTYPE_WBS.getValue();
    }

    @Override
    protected List<Long> getMethodCostcenter() {
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        Long accountOrgId = matUseArgs.getAcctOrgId();
        // The key is the accounting org id followed directly by the WBS type value, with no
        // separator: org 100 gives "100" plus that value. It has to match the keys of the
        // org-to-cost-center map.
        String key = accountOrgId + this.getCostobjectType();
        List<Long> cuCostCenters = (List)getMatUseContext().getOrgMethodCostCenters().get(key);
        // An empty list is returned as is and is not written to the report.
        if (CadEmptyUtils.isEmpty(cuCostCenters)) {
            return cuCostCenters;
        }
        // 设置参与核算的成本中心WBS
        getMatUseContext().getCollectReport().setWbsCostCenters(cuCostCenters);
        return cuCostCenters;
    }

}
