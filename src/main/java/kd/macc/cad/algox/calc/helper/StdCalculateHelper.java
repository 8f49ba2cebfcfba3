/*
 * Opens the task records a standard cost run reports under, and looks up two kinds of master data
 * the run needs: which product orgs a simulation cost type covers on a date, and the purchase
 * price of a bought-in material split by sub-element. createReport must run before the task ids on
 * StandCostCalcParam are read. The two lookups are stateless queries that do not depend on each
 * other.
 */
package kd.macc.cad.algox.calc.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * What the standard cost roll-up needs around a run: its task records (a check task and, when the
 * run calculates, a calculation task), the product orgs of a simulation cost type, and the purchase
 * prices of materials bought in (cad_purprices: per cost type and material, one price per
 * sub-element).
 */
public class StdCalculateHelper {

    private StdCalculateHelper() {
    }

    /**
     * Opens the run's task records under the names given: the check task and, unless the run only
     * checks (check type 2), the calculation task; their ids go on the parameter.
     */
    public static void createReport(StandCostCalcParam param, String checkTaskName, String calcTaskName) {
        // The cost type id is carried as text on the parameter. Long.valueOf throws
        // NumberFormatException when it is not a plain number, and then no task is saved.
        Long costTypeId = Long.valueOf(param.getCostTypeId());
        param.setCheckTaskId(TaskServiceHelper.createTask(costTypeId, checkTaskName, param.getAppNum(), param.getExecutorId()));
        // Check type 2 opens only the check task and leaves taskId as it was. Any other value
        // opens both tasks, the check task first.
        if (param.getCheckType() != 2) {
            param.setTaskId(TaskServiceHelper.createTask(costTypeId, calcTaskName, param.getAppNum(), param.getExecutorId()));
        }
    }

    /**
     * The product orgs of the cost type on the date: the production orgs (storageorgunit) of its
     * active org links in force then, or the accounting org of a link without one.
     */
    public static Set<Long> getProductOrgsByImitateCostType(Long costTypeId, Date date) {
        // The date must fall in the half-open window effectdate <= date < invaliddate, so a link
        // that becomes invalid on that very date is already excluded.
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("bizstatus", "=", "1");
        filter.and("effectdate", "<=", date);
        filter.and("invaliddate", ">", date);
        Set<Long> orgs = new LinkedHashSet<>(16);
        for (DynamicObject link : QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,storageorgunit", filter.toArray())) {
            long org = link.getLong("storageorgunit");
            // A link whose storageorgunit is 0 falls back to its calorg. The set drops duplicates
            // when several links point at the same org, and it keeps query order.
            orgs.add(org != 0L ? org : link.getLong("calorg"));
        }
        return orgs;
    }

    /** The purchase price of the material under the cost type, by sub-element; empty when it has none. */
    public static Map<Long, BigDecimal> getPurPrices(Long costTypeId, Long materialId) {
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("material", "=", materialId);
        Map<Long, BigDecimal> prices = new LinkedHashMap<>(4);
        for (DynamicObject price : QueryServiceHelper.query("cad_purprices", "subelement,price", filter.toArray())) {
            // Several rows for one sub-element are summed rather than overwritten: rows of 3.00
            // and 1.50 give 4.50.
            prices.merge(price.getLong("subelement"), price.getBigDecimal("price"), BigDecimal::add);
        }
        return prices;
    }
}
