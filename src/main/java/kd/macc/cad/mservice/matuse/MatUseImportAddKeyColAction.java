/*
 * Keys each material use bill row before the save, in two passes over the context's new bills. The
 * first pass resolves one cost type per production org, caching it so each org is looked up once,
 * and gathers the materials of each cost type. One dimension query per cost type then fetches the
 * calc dimensions of those materials. The second pass builds each row's key from its material's
 * dimension, or from the fixed row fields when there is none. It writes keycol and keycolid onto
 * the row and counts the keyed rows for the report.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.MatDimensionHelper;

/**
 * 关联主键列（实际成本）：before a batch is saved, every row of its material use bills gets the
 * calculation key column (keycol, keycolid) its cost is kept under — the material with the values
 * of the row's calc dimensions as the material's calc dimension names them in the cost type of
 * the cost account and the bill's production org (cad_matcalcdimension); a material without one
 * is keyed by all the dimension values the row carries. New key columns are registered.
 */
public class MatUseImportAddKeyColAction extends BaseImportDataAction {

    /**
     * The row dimensions used when the material names none, as the cost records keep them.
     */
    private static final List<String> ROW_DIMENSIONS = Arrays.asList("auxproperty", "configuredcode", "tracknumber",
            "project", "wbs", "lot");

    @Override
    protected void doExecute() {
        List<DynamicObject> bills = getMatUseContext().getNewBillList();
        // With no new bills there is nothing to key, so no report step is logged either.
        if (bills.isEmpty()) {
            return;
        }
        getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("关联主键列",
                "MatUseImportAddKeyColAction_0", "macc-cad-mservice"));
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        // 生产组织 - 成本类型, and the materials of each cost type
        Map<Long, Long> manuOrgCostTypes = new HashMap<>(4);
        // Materials are gathered into a set per cost type, so the dimension query for that cost
        // type asks for each material once.
        Map<Long, Set<Long>> costTypeMaterials = new HashMap<>(4);
        for (DynamicObject bill : bills) {
            Long manuOrg = getDynLongId(bill, "manuorg");
            if (!manuOrgCostTypes.containsKey(manuOrg)) {
                manuOrgCostTypes.put(manuOrg, CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(matUseArgs.getCostAccountId(),
                        matUseArgs.getAcctOrgId(), manuOrg));
            }
            Long costType = manuOrgCostTypes.get(manuOrg);
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                costTypeMaterials.computeIfAbsent(costType, k -> new HashSet<>(16)).add(getDynLongId(row, "material"));
            }
        }
        Map<Long, Map<Long, DynamicObject>> costTypeDimensions = new HashMap<>(4);
        costTypeMaterials.forEach((costType, materials) ->
                costTypeDimensions.put(costType, MatDimensionHelper.getDimensionByMatIds(costType, materials)));
        int rowCount = 0;
        for (DynamicObject bill : bills) {
            // Reuses the first pass's cost type for the bill's org, so both passes agree on which
            // dimensions apply to the bill.
            Map<Long, DynamicObject> dimensions = costTypeDimensions.get(manuOrgCostTypes.get(getDynLongId(bill, "manuorg")));
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                Long material = getDynLongId(row, "material");
                // Rows without a material get no key and are not counted: a bill with rows of
                // materials 0, 7 and 7 counts 2.
                if (material == 0L) {
                    continue;
                }
                Keycol keycol = getKeycol(row, material, dimensions.get(material));
                row.set("keycol", keycol.getKeycol());
                row.set("keycolid", keycol.getId());
                rowCount++;
            }
        }
        getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("关联主键列%s行。",
                "MatUseImportAddKeyColAction_1", "macc-cad-mservice"), rowCount));
    }

    /**
     * Builds the value map a calc key is made from: the material plus the row's value of every
     * dimension field. The field list comes from the material's calc dimension when there is one.
     */
    private Keycol getKeycol(DynamicObject row, Long material, DynamicObject dimension) {
        // These default fields, in this fixed order, are used only when the material has no calc
        // dimension.
        Set<String> fields = new LinkedHashSet<>(ROW_DIMENSIONS);
        List<String> extFields = new ArrayList<>(4);
        if (dimension != null) {
            for (DynamicObject ext : dimension.getDynamicObjectCollection("entryentity")) {
                extFields.add(ext.getString("field"));
            }
            // A calc dimension replaces the defaults entirely and its extension fields are
            // appended after it. The LinkedHashSet keeps first-seen order and drops a field named
            // twice.
            fields = new LinkedHashSet<>(CalcKeyHelper.getDimensions(dimension.getString("dimension")));
            fields.addAll(extFields);
        }
        Map<String, Object> values = new HashMap<>(8);
        values.put("material", material);
        for (String field : fields) {
            // The rows keep the auxiliary property as auxpty.
            boolean aux = "assist".equals(field) || "auxproperty".equals(field);
            String rowField = aux ? "auxpty" : field;
            // A field the row entity lacks is left out of the values, rather than put in as null.
            if (row.containsProperty(rowField)) {
                values.put(aux ? "auxproperty" : field, row.get(rowField));
            }
        }
        // The extension field list is passed as well; for a material without a calc dimension it
        // is empty.
        return CalcKeyHelper.getCalcKey(values, extFields, true);
    }
}
