/*
 * Reads the routing and rate data that roll in StandCostCalculateService uses for each material,
 * and builds JSON BOM structures for materials of one manufacturing org. getRouteOperations
 * returns the operations of one routing, and getResourceRates prices their resources by
 * sub-element; an empty rate map is what makes the roll-up fail a material under the rate check.
 * getConfigBomInfoJsStrByRoute turns each material's BOM into a JSON string through the common
 * StdCalculateHelper and reports materials without a BOM through the set it is given.
 */
package kd.macc.cad.algox.calc.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.common.helper.StdCalculateHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Routings and resources of the standard cost roll-up: the cost routing of a material
 * (cad_router: number, name, material, createorg, operations in entryentity with operationno,
 * resource and qty per unit), the standard rates of resources (cad_resourcerate: per cost type and
 * resource, one price per sub-element), and the BOM structures of sales-order lines taken by routing.
 */
public class ProcessCostCalcHelper {

    /**
     * Static helpers only; never instantiated.
     */
    private ProcessCostCalcHelper() {
    }

    /**
     * The BOM structures of the materials in the manufacturing org, each from the BOM its
     * sales-order line names, else from its latest audited BOM; materials without one go to
     * noBomMaterials. The date and the expansion setting do not narrow the choice here.
     */
    public static List<String> getConfigBomInfoJsStrByRoute(Long manuOrg, List<Material> materials, Date calcDate,
                                                            long expandConfigId, Set<Object> noBomMaterials) {
        // One string per material that has a BOM, in the order of materials, so the list is
        // shorter than materials when some have none.
        List<String> structures = new ArrayList<>(materials.size());
        for (Material material : materials) {
            // The BOM is looked up in this org alone, with the material's configured code and BOM
            // id.
            DynamicObject bom = StdCalculateHelper.getBom(material.getMaterialId(), material.getConfiguredcode(),
                    Collections.singleton(manuOrg), material.getBomId());
            if (bom == null) {
                // Material ids go into the caller's set, so a material listed twice is reported
                // once.
                noBomMaterials.add(material.getMaterialId());
                continue;
            }
            structures.add(StdCalculateHelper.toConfigBomInfoJsStr(material.getMaterialId(), material.getConfiguredcode(), bom));
        }
        return structures;
    }

    /** The operations of the material's cost routing in the orgs (any org when none are given); empty without one. */
    public static List<DynamicObject> getRouteOperations(Long materialId, Collection<Long> orgs) {
        QFilter filter = new QFilter("material", "=", materialId);
        if (!CadEmptyUtils.isEmpty(orgs)) {
            filter.and("createorg", "in", orgs);
        }
        // Routings come by ascending id, and only the first is used when several match, so the
        // lowest id wins.
        DynamicObject[] routers = BusinessDataServiceHelper.load("cad_router", "id,number,name,material,createorg,entryentity",
                filter.toArray(), "id asc");
        if (routers.length == 0) {
            return Collections.emptyList();
        }
        DynamicObjectCollection operations = routers[0].getDynamicObjectCollection("entryentity");
        // A copy of the operations, handed to callers as a plain list.
        return new ArrayList<>(operations);
    }

    /** The standard rate of the resource under the cost type, by sub-element; empty when it has none. */
    public static Map<Long, BigDecimal> getResourceRates(Long costTypeId, Long resourceId) {
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("resource", "=", resourceId);
        Map<Long, BigDecimal> rates = new LinkedHashMap<>(4);
        for (DynamicObject rate : QueryServiceHelper.query("cad_resourcerate", "subelement,price", filter.toArray())) {
            // Rows of the same sub-element are summed, so two rows at 10 and 2 give 12; the map
            // keeps the query's order.
            rates.merge(rate.getLong("subelement"), rate.getBigDecimal("price"), BigDecimal::add);
        }
        return rates;
    }
}
