/*
 * Reuses the whole batch method flow and changes only two hooks: the calc method that picks the
 * schemes and cost centers, and the report slot the cost centers are logged into.
 */
package kd.macc.cad.mservice.matuse;

import java.util.List;

import kd.macc.cad.common.enums.CostObjectEnum;

/**
 * 分类法的材料耗用归集：the category method (FL) schemes collect into material use bills of the
 * org's category-method cost centers, matching each row to its cost center's cost object the way
 * the batch method does.
 */
public class MaterialImportDataForFLConfigAction extends MaterialImportDataForFPConfigAction {

    @Override
    protected String getCalMethod() {
        return CostObjectEnum.BIZTYPE_FL.getValue();
    }

    @Override
    protected void setReportCostCenters(List<Long> costCenters) {
        getMatUseContext().getCollectReport().setFlCostCenters(costCenters);
    }
}
