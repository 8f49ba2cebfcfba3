package kd.scmc.ism.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in of the internal settlement app's ProfitCenterGetPriceService: builds the internal
 * trade price table (ism_settlepricedetail) of bills traded between profit centers. A row of a
 * bill (entry sumentry: material, profitcenter, cprofitcenter) takes its price from the audited
 * settlement price lists (ism_settleprice: profitcenter, cprofitcenter, currency, taxrate in
 * percent, entry entryentity of material and price) of its profit center, those naming its
 * counterpart profit center before those naming none, the lowest id first; the price with tax is
 * price × (1 + taxrate / 100). The details of the bills are made anew each call.
 */
public class ProfitCenterGetPriceServiceImpl {

    private static final String DETAIL = "ism_settlepricedetail";

    /**
     * Makes the price details of the bills of the entity: source bill id to the ids of its
     * details, for the bills that got at least one.
     */
    public Map<Long, Set<Long>> genPriceTable(String entityName, Set<Long> billIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        DeleteServiceHelper.delete(DETAIL, new QFilter("sourcetype", "=", entityName).and("srcid", "in", billIds).toArray());
        List<DynamicObject> priceRows = new ArrayList<>(QueryServiceHelper.query("ism_settleprice",
                "id,profitcenter,cprofitcenter,currency,taxrate,entryentity.material material,entryentity.price price",
                new QFilter("billstatus", "=", "C").toArray(), "id asc"));
        List<DynamicObject> details = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entityName,
                "id,sumentry.id entryid,sumentry.material material,sumentry.profitcenter profitcenter,sumentry.cprofitcenter cprofitcenter",
                new QFilter("id", "in", billIds).toArray(), "id asc")) {
            DynamicObject price = findPrice(priceRows, row);
            if (price == null) {
                continue;
            }
            BigDecimal taxRate = price.getBigDecimal("taxrate") == null ? BigDecimal.ZERO : price.getBigDecimal("taxrate");
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(DETAIL);
            detail.set("sourcetype", entityName);
            detail.set("srcid", row.getLong("id"));
            detail.set("srcentryid", row.getLong("entryid"));
            detail.set("currency", price.getLong("currency"));
            detail.set("price", price.getBigDecimal("price"));
            detail.set("taxandprice", price.getBigDecimal("price").multiply(BigDecimal.ONE.add(taxRate.movePointLeft(2))));
            details.add(detail);
        }
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
            for (DynamicObject detail : details) {
                result.computeIfAbsent(detail.getLong("srcid"), id -> new HashSet<>(4)).add(detail.getLong("id"));
            }
        }
        return result;
    }

    /** The price of the row's material from its profit center's lists, its counterpart's list first. */
    private DynamicObject findPrice(List<DynamicObject> priceRows, DynamicObject row) {
        DynamicObject general = null;
        for (DynamicObject price : priceRows) {
            if (price.getLong("profitcenter") != row.getLong("profitcenter") || price.getLong("material") != row.getLong("material")
                    || price.getBigDecimal("price") == null) {
                continue;
            }
            if (price.getLong("cprofitcenter") == row.getLong("cprofitcenter")) {
                return price;
            }
            if (price.getLong("cprofitcenter") == 0L && general == null) {
                general = price;
            }
        }
        return general;
    }
}
