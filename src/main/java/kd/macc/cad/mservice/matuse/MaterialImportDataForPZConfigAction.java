/*
 * Reuses the batch method flow and overrides two hooks: the calc method that selects the schemes
 * and cost centers, and the report slot for the variety cost centers.
 */
package kd.macc.cad.mservice.matuse;

import java.util.List;

import kd.macc.cad.common.enums.CostObjectEnum;

/**
 * 品种法的材料耗用归集：the variety method (PZ) schemes collect into material use bills of the
 * org's variety-method cost centers, matching each row to its cost center's cost object the way
 * the batch method does.
 */
public class MaterialImportDataForPZConfigAction extends MaterialImportDataForFPConfigAction {

    @Override
    protected String getCalMethod() {
        return CostObjectEnum.BIZTYPE_PZ.getValue();
    }

    @Override
    protected void setReportCostCenters(List<Long> costCenters) {
        getMatUseContext().getCollectReport().setPzCostCenters(costCenters);
    }
}
