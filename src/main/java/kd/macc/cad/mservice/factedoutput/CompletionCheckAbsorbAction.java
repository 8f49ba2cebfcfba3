/*
 * Creates the missing fee absorb cost bills for the outsourced completion bills of the run.
 * getUnAbsorbCompletionIds first selects bills by org, cost account, cost centers, source bill
 * type, app and book-date scope, then drops those that a source-type "F" absorb bill already
 * names. doExecute loads the bills that are left, picks one key column per bill and builds one
 * absorb bill for each matching cost type. It then saves them all in one call and records the
 * count on the collect report. The cost centers and both price maps come in through the
 * constructor and are held as given.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.OutSourcePrice;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 检查是否有未生成费用吸收成本单的委外完工归集单，补生成吸收成本单：the outsourced completion bills
 * (from outsourcing completion receipts) already collected into the work-order cost centers in the
 * collection window that have no fee absorb bill (sca_resourceabsorb of source type "F") get one,
 * priced by the outsourcing standard prices of each cost type.
 */
public class CompletionCheckAbsorbAction extends AbstractCompletionAction {

    private static final Log logger = LogFactory.getLog(CompletionCheckAbsorbAction.class);

    private static final String OM_BILL = "im_mdc_omcmplinbill";

    /**
     * Held as passed; when it is null or empty the check finds nothing.
     */
    private final List<Long> costCenters;

    /**
     * "costAccount-manuOrg" (manuOrg 0 for every manufacturing org) to the cost type priced by.
     */
    private final Map<String, Long> accountManuorgAndCosttype;

    /**
     * Cost type to (key column id to its outsourcing prices).
     */
    private final Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice;

    public CompletionCheckAbsorbAction(List<Long> costCenters, Map<String, Long> accountManuorgAndCosttype,
                                       Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice) {
        this.costCenters = costCenters;
        this.accountManuorgAndCosttype = accountManuorgAndCosttype;
        this.costtypeAndMaterialAndOutPrice = costtypeAndMaterialAndOutPrice;
    }

    @Override
    protected void doExecute() {
        CompletionArgs args = getCompletionContext().getCompletionArgs();
        // An empty set ends the step before any load, and in that case no count is logged.
        Set<Long> unAbsorbIds = getUnAbsorbCompletionIds(args);
        if (unAbsorbIds.isEmpty()) {
            return;
        }
        DynamicObject[] completions = BusinessDataServiceHelper.load("cad_factnedoutputbill",
                "id,billno,manuorg,costcenter,material,auxpty,baseunit,completeqty,bookdate,bizdate,srcauditdate,"
                        + "entryentity.costobject,entrycost.entrykeycolid",
                new QFilter("id", "in", unAbsorbIds).toArray());
        List<DynamicObject> absorbs = new ArrayList<>(completions.length);
        for (DynamicObject completion : completions) {
            // The first cost row with a key column decides the prices, as at collection.
            Long keycolid = 0L;
            // If no row has a non-empty key column, the last row's value stays; with no cost rows
            // at all keycolid stays 0. The price look-up below then uses that value.
            for (DynamicObject costRow : completion.getDynamicObjectCollection("entrycost")) {
                keycolid = costRow.getLong("entrykeycolid");
                if (!CadEmptyUtils.isEmpty(keycolid)) {
                    break;
                }
            }
            for (Map.Entry<String, Long> costType : accountManuorgAndCosttype.entrySet()) {
                // Keys are split on "-". For example, "100-0" gives account 100 and org 0, which
                // matches every completion, while "100-200" matches only completions of
                // manufacturing org 200.
                String[] split = costType.getKey().split("-");
                Long costAccount = Long.valueOf(split[0]);
                Long manuOrg = Long.valueOf(split[1]);
                if (!(manuOrg == 0L || manuOrg.equals(completion.getLong("manuorg.id")))) {
                    continue;
                }
                // A cost type with no price map, or with no prices for this key column, still
                // yields a bill, built with an empty price set.
                Map<Long, Set<OutSourcePrice>> keycolPrices = costtypeAndMaterialAndOutPrice.get(costType.getValue());
                Set<OutSourcePrice> prices = keycolPrices == null ? Collections.emptySet()
                        : keycolPrices.getOrDefault(keycolid, Collections.emptySet());
                DynamicObject absorb = buildResourceAbsorbBill(completion, completion.getDynamicObjectCollection("entryentity"), costAccount, prices);
                // A null bill, or one with no entry rows, is dropped. So one completion can add
                // zero, one or several absorb bills, one per matching cost type.
                if (absorb != null && !absorb.getDynamicObjectCollection("entryentity").isEmpty()) {
                    absorbs.add(absorb);
                }
            }
        }
        if (!absorbs.isEmpty()) {
            SaveServiceHelper.save(absorbs.toArray(new DynamicObject[0]));
        }
        // The count is logged and written to the report even when it is zero.
        logger.info("完工产量归集：补生成费用吸收成本单{}张", absorbs.size());
        getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("补生成费用吸收成本单%s张。",
                "CompletionCheckAbsorbAction_0", "macc-cad-mservice"), absorbs.size()));
    }

    /**
     * The outsourced completion bills of the org, cost account and cost centers in the collection
     * window that no fee absorb bill points at.
     */
    private Set<Long> getUnAbsorbCompletionIds(CompletionArgs args) {
        Set<Long> ids = new HashSet<>(16);
        // Null or empty cost centers return the empty set before any query runs.
        if (CadEmptyUtils.isEmpty(costCenters)) {
            return ids;
        }
        QFilter filter = new QFilter("org", "=", args.getAcctOrgId());
        // Bills whose collection cost account is 0 are taken along with those of this account.
        filter.and("collcostaccount", "in", new Long[]{args.getCostAccountId(), 0L});
        filter.and("costcenter", "in", costCenters);
        filter.and("srcbilltype", "=", OM_BILL);
        filter.and("appnum", "=", args.getAppNum());
        // The book-date filter is the import time scope for this org, account and app.
        QFilter bookDateQf = SysParamHelper.getImportTimeScope(args.getAcctOrgId(), args.getCostAccountId(), "bookdate", args.getAppNum(), null);
        for (DynamicObject row : QueryServiceHelper.query("cad_factnedoutputbill", "id", new QFilter[]{filter, bookDateQf})) {
            ids.add(row.getLong("id"));
        }
        if (ids.isEmpty()) {
            return ids;
        }
        // Every bill id that a type "F" absorb bill names as its source is removed, leaving only
        // the bills that have none.
        QFilter absorbQf = new QFilter("sourcebill", "in", ids);
        absorbQf.and("sourcetype", "=", "F");
        for (DynamicObject row : QueryServiceHelper.query("sca_resourceabsorb", "sourcebill", absorbQf.toArray())) {
            ids.remove(row.getLong("sourcebill"));
        }
        return ids;
    }
}
