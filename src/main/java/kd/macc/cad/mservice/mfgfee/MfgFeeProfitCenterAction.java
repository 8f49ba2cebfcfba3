/*
 * Builds manufacturing fee collection bills (cad_mfgfeebill) for process report entries whose
 * profit center differs from their counterpart profit center. Each entry is priced at an internal
 * transaction price and converted into the cost account's currency. For each profit-center cost
 * account in the arguments, doExecute takes the production order entries behind the period's
 * planned output bills and loads matching sfc, om and prop report entries. It prices normal
 * entries through the ism price service and charge-off entries through their upstream entries,
 * then builds one bill per priced entry, linked to the cost object of its production order entry.
 * After every account has been handled, bills already imported for the same scope are deleted and
 * the collected bills are numbered and saved in one batch, with the counts written to the import
 * report.
 */
package kd.macc.cad.mservice.mfgfee;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Reads its arguments and its import report through getMfgFeeContext, inherited from
 * AbstractMfgFeeAction, and writes the number of saved bills back into that context.
 */
public class MfgFeeProfitCenterAction extends AbstractMfgFeeAction {

    private Log logger = LogFactory.getLog(MfgFeeProfitCenterAction.class);


    /**
     * Builds bills for all cost accounts into one shared list, then deletes old bills and saves
     * the new ones. The delete runs even when no new bill was built, so a run that finds nothing
     * clears earlier results for its scope.
     */
    @Override
    protected void doExecute() {
        MfgFeeImportReport report = getMfgFeeContext().getReport();
        MfgFeeArgs mfgFeeArgs = getMfgFeeContext().getMfgFeeArgs();
        String appNum = mfgFeeArgs.getAppNum();
        List<Long> costCenterIds = mfgFeeArgs.getCostCenterIds();
        List<Long> manuOrgIds = mfgFeeArgs.getManuOrgs();
        Long orgId = mfgFeeArgs.getAccountOrgId();
        Set<Long> costAccountIds = mfgFeeArgs.getCostAccountIds();

        // Keys are cost account ids as strings, plus the same id with "@exratetable" or
        // "@amtprecision" appended; for account 100 the keys are "100", "100@exratetable" and
        // "100@amtprecision".
        Map<String, String> currencyMap = getCurrencyMap(costAccountIds);
        // Filled from inside the forEach lambda below, which may mutate it because the reference
        // itself never changes; it is saved once after the loop.
        List<DynamicObject> saveBillList = new ArrayList<>(10);


        // Maps the app numbers sfc, om and prop to app ids, because report rows carry these
        // literal numbers in srcsys while the bill stores the app id. An app that is not found
        // leaves srcsys null on its bills.
        Map<String, String> srcSysMap = new HashMap<>(16);
        QFilter sysNumFilter = new QFilter("number", "in", Sets.newHashSet("sfc", "om", "prop"));
        DynamicObjectCollection sysApps = QueryServiceHelper.query("bos_devportal_bizapp", "id,number", sysNumFilter.toArray());
        for (DynamicObject sysApp : sysApps) {
            srcSysMap.put(sysApp.getString("number"), sysApp.getString("id"));
        }

        // Each return inside this lambda skips only the current cost account; the loop goes on
        // with the next account.
        costAccountIds.forEach(costAccountId -> {
            if (!ProfitCenterHelper.isProfitCenterCostAccount(costAccountId)) {
                return;
            }
            // Only the account's current period is used; its begin and end dates bound both the
            // planned output bills and the report book dates.
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if (currentPeriod == null) {
                return;
            }
            Set<Long> periodIds = new HashSet<>(2);
            periodIds.add(currentPeriod.getLong("id"));
            Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(periodIds);
            if (CadEmptyUtils.isEmpty(dateByPeriod)) {
                return;
            }
            // The data set is read once by the loop below, which drains it; only the production
            // order entry ids are kept, and the Set removes duplicates from the union of current
            // and earlier planned output bills.
            DataSet manuPlanOutPutObjsForClose = getManuPlanOutPutObjs(mfgFeeArgs.getAccountOrgId(), costAccountId, dateByPeriod);
            // 收集计划产出单对应成本对象的生产订单分录
            Set<Long> probillIds = new HashSet<>(10);
            while (manuPlanOutPutObjsForClose.hasNext()) {
                Row row = manuPlanOutPutObjsForClose.next();
                probillIds.add(row.getLong("probill"));
            }
            if (CadEmptyUtils.isEmpty(probillIds)) {
                return;
            }
            // Output maps filled by getDataSetByProBillId, keyed by report entity name: header ids
            // of normal entries, entry ids of charge-off entries, and the orgs of charge-off rows.
            Map<String, Set<Long>> entity2BillIdsMap = new HashMap<>(16);
            Map<String, Set<Long>> entity2ReverseEntryIdsMap = new HashMap<>(16);
            Map<String, Set<Long>> entity2OrgIds = new HashMap<>(16);
            report.logReportDetail(ResManager.loadKDString("获取内协加工的工序汇报单。", "MfgFeeProfitCenterAction_17", "macc-cad-mservice"));
            DataSet dataSet = getDataSetByProBillId(dateByPeriod, probillIds, entity2BillIdsMap, entity2ReverseEntryIdsMap, entity2OrgIds);

            // A null result means no query ran, which happens when the period dates are missing.
            if (dataSet == null) {
                report.logCheckDesc(ResManager.loadKDString("未获取到符合条件的工序汇报单。", "MfgFeeProfitCenterAction_15", "macc-cad-mservice"));
                logger.info("不存在利润中心和对方利润中心不同的汇报单");
                return;
            }
            // Counting a copy leaves dataSet itself unread, so it can still be split into
            // charge-off and normal rows further down.
            int billEntrySize = dataSet.copy().count("entryid", false);
            report.logCheckDesc(
                    String.format(ResManager.loadKDString("获取到%s条。", "MfgFeeProfitCenterAction_16", "macc-cad-mservice"), billEntrySize)
            );
            // Processing goes on when either some entries were returned or charge-off entries need
            // upstream prices.
            if (billEntrySize <= 0 && CadEmptyUtils.isEmpty(entity2ReverseEntryIdsMap)) {
                logger.info("不存在利润中心和对方利润中心不同的汇报单");
                return;
            }
            // 成本中心-生产组织映射
            Map<Long, Long> cc2ManuOrgMap = getCostCenter2ManuOrgMap(orgId, appNum);
            // Keyed by production order entry id; if several audited cost objects share one entry,
            // the last one returned wins.
            Map<Long, DynamicObject> existCostObjectMap = getExistCostObjectMap(probillIds);
            Date currentDate = new Date();

            // 回冲获取关系表
            DataSet relationDataSet = null;
            Set<Long> upBillEntryIds = new HashSet<>();
            if (!CadEmptyUtils.isEmpty(entity2ReverseEntryIdsMap)) {
                int reserveBillSize = entity2ReverseEntryIdsMap.values().stream().mapToInt(Set::size).sum();
                List<Object[]> dataTable = new ArrayList<>(reserveBillSize);
                for (Map.Entry<String, Set<Long>> stringSetEntry : entity2ReverseEntryIdsMap.entrySet()) {
                    String billType = stringSetEntry.getKey();
                    Set<Long> entryIds = stringSetEntry.getValue();
                    // One map per bill type; if a charge-off entry has several upstream nodes,
                    // only the last one put survives here, while upBillEntryIds keeps them all.
                    Map<Long, Long> cx2upBillMap = new HashMap<>();
                    try {
                        // Traces the sumentry rows of this bill type upward; getSNodes holds the
                        // source rows each charge-off entry was created from.
                        List<BFRowLinkUpNode> originBills = BFTrackerServiceHelper.loadLinkUpNodes(billType, "sumentry", entryIds.toArray(new Long[0]));
                        for (BFRowLinkUpNode originBill : originBills) {
                            Long cxEntryId = originBill.getRowId().getEntryId();
                            Map<BFRowId, BFRowLinkUpNode> upBillMap = originBill.getSNodes();
                            for (BFRowId bfRowId : upBillMap.keySet()) {
                                upBillEntryIds.add(bfRowId.getEntryId());
                                cx2upBillMap.put(cxEntryId, bfRowId.getEntryId());
                            }
                        }
                    } catch (Exception e) {
                        logger.error("内部交易价格表获取失败", e);
                    }
                    for (Map.Entry<Long, Long> cx2upBillEntry : cx2upBillMap.entrySet()) {
                        dataTable.add(new Object[]{cx2upBillEntry.getKey(), cx2upBillEntry.getValue()});
                    }
                }
                // When no link was found, relationDataSet stays null and charge-off rows are
                // dropped when the data set is split below.
                if (!dataTable.isEmpty()) {
                    relationDataSet = createRelationDs(dataTable);
                }
            }
            // 蓝字价格
            DataSet cxPriceDataSet = null;
            if (!upBillEntryIds.isEmpty()) {
                QFilter idFilter = new QFilter("srcentryid", "in", upBillEntryIds);
                // Charge-off rows are priced from the detail whose srcentryid is their upstream
                // entry id, not their own id. Details of bills priced in this run come with the
                // price rows below, so they are left out here, else the join would double rows.
                entity2BillIdsMap.values().forEach(billIds -> idFilter.and("srcid", "not in", billIds));
                // Selects the same columns as the normal price query below, so the two data sets
                // can be unioned.
                cxPriceDataSet = QueryServiceHelper.queryDataSet("getPriceTable", "ism_settlepricedetail", "id priceid,sourcetype,srcid,srcentryid,currency,price,taxandprice",
                        idFilter.toArray(), null);
            }
            // 正常的内部交易价取价

            DataSet priceDataSet = null;
            // Normal entries are priced by the ism service per entity; the keys of its result are
            // used as srcid values of the settle price details it produced.
            if (!CadEmptyUtils.isEmpty(entity2BillIdsMap)) {
                boolean isDispatchSuccess = true;
                for (Map.Entry<String, Set<Long>> stringSetEntry : entity2BillIdsMap.entrySet()) {
                    String entityName = stringSetEntry.getKey();
                    Set<Long> billIds = stringSetEntry.getValue();
                    Map<Long, Set<Long>> res = new HashMap<>();
                    try {
                        // On failure res stays the empty map it was initialised with, the flag
                        // records the failure, and the other entities are still processed.
                        res = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService("scmc", "ism", "ProfitCenterGetPriceService", "genPriceTable", new Object[]{entityName, billIds});
                    } catch (Exception e) {
                        isDispatchSuccess = false;
                        logger.error("内部交易价格表获取失败", e);
                    }

                    if (!res.isEmpty()) {
                        Set<Long> ids = Sets.newHashSet(res.keySet());
                        QFilter idFilter = new QFilter("srcid", "in", ids);
                        DataSet partPriceDataSet = QueryServiceHelper.queryDataSet("getPriceTable2", "ism_settlepricedetail", "id priceid,sourcetype,srcid,srcentryid,currency,price,taxandprice",
                                idFilter.toArray(), null);
                        // Partial price sets from each entity are unioned into one data set.
                        if (priceDataSet == null) {
                            priceDataSet = partPriceDataSet;
                        } else {
                            priceDataSet = priceDataSet.union(partPriceDataSet);
                        }
                    }
                }

                // A failed service call is only reported here; no error flag is set, and pricing
                // goes on with whatever price rows exist.
                if (!isDispatchSuccess) {
                    report.logReportDetail(ResManager.loadKDString(
                            "调用接口获取内协加工费的内部交易价。", "MfgFeeProfitCenterAction_12", "macc-cad-mservice"));
                    report.logCheckDesc(ResManager.loadKDString("接口调用失败。", "MfgFeeProfitCenterAction_13", "macc-cad-mservice"));
                    report.logTip(ResManager.loadKDString("请查看日志。", "MfgFeeProfitCenterAction_14", "macc-cad-mservice"), "");
                }
            }

            // With neither price source the account is marked as an error and skipped; other
            // accounts still run and the final delete and save still happen.
            if (priceDataSet == null && cxPriceDataSet == null) {
                // 为空不import
                report.setError(true);
                report.logReportDetail(ResManager.loadKDString(
                        "获取内协加工费的内部交易价。", "MfgFeeProfitCenterAction_9", "macc-cad-mservice"));
                report.logCheckDesc(ResManager.loadKDString("未获取到内部交易价。",
                        "MfgFeeProfitCenterAction_10", "macc-cad-mservice"));
                report.logTip(ResManager.loadKDString("请检查利润中心取价规则是否配置。",
                        "MfgFeeProfitCenterAction_11", "macc-cad-mservice"), "");
                logger.info("内部交易价表为空");
                return;
            }

            // Merges both price sources so the single join below can price normal and charge-off
            // rows alike.
            if (priceDataSet != null) {
                if (cxPriceDataSet != null) {
                    priceDataSet = priceDataSet.union(cxPriceDataSet);
                }
            }

            else {
                priceDataSet = cxPriceDataSet;
            }

            // Filtering a copy first leaves the original rows readable for the charge-off filter
            // on the next line.
            DataSet noChargeDataSet = dataSet.copy().filter("ischargeoff = false");
            DataSet chargeDataSet = dataSet.filter("ischargeoff = true");
            // Charge-off rows arrive with upentryid equal to their own entry id; that column is
            // replaced through an inner join on entryid, so charge-off rows without a traced
            // upstream entry are dropped.
            if (relationDataSet != null) {
                chargeDataSet = chargeDataSet.removeFields(new String[]{"upentryid"});
                chargeDataSet = chargeDataSet.join(relationDataSet).on("entryid", "entryid").select(chargeDataSet.getRowMeta().getFieldNames(), new String[]{"upentryid"}).finish();
                dataSet = chargeDataSet.union(noChargeDataSet);
            } else {
                // Without relation data only normal rows remain, and their upentryid is their own
                // entry id.
                dataSet = noChargeDataSet;
            }
            // The right join keeps every report row; rows with no matching price detail get null
            // currency and prices and are skipped in the loop. Several details sharing one
            // srcentryid would yield one row each.
            dataSet = priceDataSet.rightJoin(dataSet).on("srcentryid", "upentryid").select(new String[]{"currency", "price", "taxandprice"},
                    new String[]{"id", "entryid", "billno", "billtype", "srcsys", "bookdate", "entryseq", "manufactureentryid", "profitcenter", "completqty"}).finish();

            // 费用项目   固定值取值
            Long expenseItemId = getExpenseItem(orgId, costAccountId, appNum);
            if (CadEmptyUtils.isEmpty(expenseItemId)) {
                report.setError(true);
                report.logReportDetail(ResManager.loadKDString("获取内协加工费的费用项目固定值。", "MfgFeeProfitCenterAction_5", "macc-cad-mservice"));
                report.logCheckDesc(ResManager.loadKDString("未获取到费用项目固定值。", "MfgFeeProfitCenterAction_6", "macc-cad-mservice"));
                report.logTip(ResManager.loadKDString("请配置费用项目固定值。", "MfgFeeProfitCenterAction_7", "macc-cad-mservice"),
                        ResManager.loadKDString("实际费用导入方案或成本归集配置单中，来源单据类型为加工费时，请配置费用项目固定值。", "MfgFeeProfitCenterAction_8", "macc-cad-mservice"));
                return;
            }

            // 币别取成本账簿核算政策的币别
            long mfgCurrencyId = Long.parseLong(currencyMap.get(costAccountId.toString()));
            // 生产币别金额精度
            int currencyPrecision = Integer.parseInt(currencyMap.get(costAccountId + "@amtprecision"));
            // 汇率表
            long rateTableId = Long.parseLong(currencyMap.get(costAccountId + "@exratetable"));
            // Caches exchange rate lookups for this account; the key joins price currency, target
            // currency, rate table and book date, so rows on the same date and currency share one
            // lookup.
            Map<String, Map<String, Object>> exRateMap = new HashMap<>(16);

            // 组装实体
            while (dataSet.hasNext()) {
                DynamicObject mfgFeeBill = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeebill");
                Row row = dataSet.next();
                // 根据生产订单分录获取成本核算对象
                Long proBillId = row.getLong("manufactureentryid");
                DynamicObject costObject = existCostObjectMap.get(proBillId);

                if (costObject == null) {
                    logger.info("未根据工序汇报单获取到对应的成本核算对象，汇报单编号 ==>{}", row.getString("billno"));
                    continue;
                }
                mfgFeeBill.set("costobject", costObject.getLong("id"));
                Long costCenterId = costObject.getLong("costcenter");
                mfgFeeBill.set("costcenter", costCenterId);
                // 根据成本核算对象的orgduty判断
                String orgDuty = costObject.getString("orgduty");
                // Maps the orgduty number of the cost object's cost center to an allocation mode:
                // "4" gives C, "5" gives B, and any other value, including null, gives A.
                if ("4".equals(orgDuty)) {
                    mfgFeeBill.set("allocmold", "C");
                } else if ("5".equals(orgDuty)) {
                    mfgFeeBill.set("allocmold", "B");
                } else {
                    mfgFeeBill.set("allocmold", "A");
                }

                mfgFeeBill.set("profitcenter", costObject.getLong("profitcenter"));
                mfgFeeBill.set("expenseitem", expenseItemId);
                mfgFeeBill.set("expenseitem_id", expenseItemId);
                mfgFeeBill.set("outsourcetype", "A");
                mfgFeeBill.set("billstatus", "C");
                mfgFeeBill.set("source", SysParamEnum.COMPTYPE_SYS.getValue());
                // Every bill of one account gets the same create and modify timestamp, taken once
                // before the loop.
                mfgFeeBill.set("creator", RequestContext.get().getUserId());
                mfgFeeBill.set("createtime", currentDate);
                mfgFeeBill.set("modifier", RequestContext.get().getUserId());
                mfgFeeBill.set("modifytime", currentDate);
                mfgFeeBill.set("org", orgId);
                mfgFeeBill.set("org_id", orgId);
                mfgFeeBill.set("costaccount", costAccountId);
                mfgFeeBill.set("costaccount_id", costAccountId);
                // Only set when the cost center appears in the multi-factory map; otherwise
                // manuorg stays unset.
                if (cc2ManuOrgMap.get(mfgFeeBill.getLong("costcenter")) != null) {
                    long manuOrgId = cc2ManuOrgMap.get(mfgFeeBill.getLong("costcenter"));
                    mfgFeeBill.set("manuorg", manuOrgId);
                }
                mfgFeeBill.set("bookdate", row.getDate("bookdate"));
                mfgFeeBill.set("period", currentPeriod);
                mfgFeeBill.set("currency", mfgCurrencyId);
                mfgFeeBill.set("currency_id", mfgCurrencyId);
                mfgFeeBill.set("sourcetype", "SYS");
                mfgFeeBill.set("appnum", appNum);
                // The source app is written both to the single srcsys field and as one row of the
                // multi-valued mulsrcsys collection.
                mfgFeeBill.set("srcsys", srcSysMap.get(row.getString("srcsys")));
                DynamicObjectCollection mulSrcSys = mfgFeeBill.getDynamicObjectCollection("mulsrcsys");
                DynamicObject srcSys = mulSrcSys.addNew();
                srcSys.set("fbasedataid", srcSysMap.get(row.getString("srcsys")));
                BigDecimal qty = row.getBigDecimal("completqty");
                // The tax-inclusive price is used when present, else the plain price; for
                // taxandprice 11.3 and price 10 the result is 11.3, and a null taxandprice gives
                // 10.
                BigDecimal price = CadEmptyUtils.isEmpty(row.getBigDecimal("taxandprice")) ? row.getBigDecimal("price") : row.getBigDecimal("taxandprice");
                // The error key joins bill number, entry seq and bill type with "@", for example
                // "B001@1@sfc_processreportbill"; the row then yields no bill.
                if (price == null || price.compareTo(BigDecimal.ZERO) == 0) {
                    report.logErrorMsg(row.getString("billno").concat("@").concat(row.getString("entryseq")).concat("@").concat(row.getString("billtype")),
                            ResManager.loadKDString("未获取到内部交易价。", "MfgFeeProfitCenterAction_10", "macc-cad-mservice"));
                    logger.info("汇报单获取到内部交易价为0,汇报单单号==>{}", row.getString("billno"));
                    continue;
                }
                // 金额
                BigDecimal amount = qty.multiply(price);
                long priceCurreyId = row.getLong("currency");
                String rateKey = priceCurreyId + "@" + mfgCurrencyId + "@" + rateTableId + "@" + row.getDate("bookdate").toString();
                Map<String, Object> exchangeRateByRules;
                if (exRateMap.get(rateKey) == null) {
                    exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(priceCurreyId,
                            mfgCurrencyId, rateTableId, row.getDate("bookdate"));
                    exRateMap.put(rateKey, exchangeRateByRules);
                } else {
                    exchangeRateByRules = exRateMap.get(rateKey);
                }

                // With quoteType true the amount is divided by the rate, else multiplied, and
                // rounded half up to the currency precision; 56.5 at rate 7 with precision 2 gives
                // 8.07 when divided and 395.50 when multiplied.
                Boolean quoteType = (Boolean) exchangeRateByRules.get("quoteType");
                BigDecimal rate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
                if (rate != null && rate.compareTo(BigDecimal.ZERO) != 0) {
                    if (quoteType) {
                        amount = amount.divide(rate, currencyPrecision, RoundingMode.HALF_UP);
                    } else {
                        amount = amount.multiply(rate).setScale(currencyPrecision, RoundingMode.HALF_UP);
                    }
                } else {
                    logger.info("内协加工引入数据,调用接口获取汇率为空,接口key==>{},汇率==>{}", rateKey, exchangeRateByRules);
                    amount = new BigDecimal("0.00");
                }

                mfgFeeBill.set("totalamount", amount);
                // srcbilltype holds the literal entity name from the query, which is what
                // deleteInnerCoopBill matches on in later runs, so the two must stay in step.
                mfgFeeBill.set("srcbillid", row.getLong("id"));
                mfgFeeBill.set("srcbillentryid", row.getLong("entryid"));
                mfgFeeBill.set("srcbillnum", row.getString("billno"));
                mfgFeeBill.set("srcbilltype", row.getString("billtype"));
                saveBillList.add(mfgFeeBill);
            }
        });

        // 费用归集单删除
        int deleteInnerCoopNum = deleteInnerCoopBill(orgId, costAccountIds, costCenterIds, manuOrgIds, appNum);
        report.logReportDetail(ResManager.loadKDString("删除已导入的利润中心间交易的费用归集单。", "MfgFeeProfitCenterAction_3", "macc-cad-mservice"));
        report.logCheckDesc(String.format(ResManager.loadKDString("删除了%s条。", "MfgFeeProfitCenterAction_4", "macc-cad-mservice"), deleteInnerCoopNum));

        if (!CadEmptyUtils.isEmpty(saveBillList)) {
            // Bill numbers come from the code rule for cad_mfgfeebill and must be injected before
            // saving.
            CodeRuleServiceHelper.injectNumbers("cad_mfgfeebill", saveBillList);
            SaveServiceHelper.save(saveBillList.toArray(new DynamicObject[0]));
        }

        report.logReportDetail(String.format(ResManager.loadKDString("保存利润中心间交易的费用归集单。",
                "MfgFeeProfitCenterAction_0", "macc-cad-mservice")));
        report.logCheckDesc(String.format(
                ResManager.loadKDString("保存了%s条。", "MfgFeeProfitCenterAction_1", "macc-cad-mservice"),
                saveBillList.size()));
        getMfgFeeContext().setAddNum(saveBillList.size());
    }

    /**
     * Builds an in-memory data set of two long columns, entryid and upentryid, from the traced
     * pairs; its column names must match the join and select in doExecute.
     */
    private DataSet createRelationDs(List<Object[]> dataTable) {
        List<Field> fields = new ArrayList<>(2);
        fields.add(new Field("entryid", DataType.LongType));
        fields.add(new Field("upentryid", DataType.LongType));
        return Algo.create("getPriceDataSet").createDataSet(dataTable.iterator(), new RowMeta(fields.toArray(new Field[0])));
    }

    /**
     * Only audited cost objects (billstatus C) whose probill is one of the given production order
     * entries are loaded; orgduty comes from the cost center's org duty number.
     */
    private Map<Long, DynamicObject> getExistCostObjectMap(Set<Long> proBillIds) {
        Map<Long, DynamicObject> map = new HashMap<>(50);
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and("probill", "in", proBillIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costobject",
                "id,probill,profitcenter,srcbillnumber,srcbillrow,costcenter,costcenter.orgduty.number AS orgduty",
                new QFilter[]{filter});
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                long proBillEntryId = dynamicObject.getLong("probill");
                map.put(proBillEntryId, dynamicObject);
            }
        }
        return map;
    }


    /**
     * Collects the ids of bills imported from the three process report entity types for each
     * account's current period, then deletes them in one call and returns the count of distinct
     * ids. Accounts without a current period add nothing.
     */
    private int deleteInnerCoopBill(Long orgId, Set<Long> costAccountIdSet,
                                    List<Long> costCenterIdList,
                                    List<Long> manuOrgIds, Object appNum) {
        Set<String> billType = new HashSet<>();
        billType.add("sfc_processreportbill");
        billType.add("om_processreport");
        billType.add("prop_processreportbill");
        Set<Long> billIds = new HashSet<>(16);

        for (Long costAccountId : costAccountIdSet) {
            QFilter qf = new QFilter("org", "=", orgId);
            qf.and("costaccount", "=", costAccountId);
            // An empty cost center list leaves the cost center unfiltered, so all cost centers of
            // the account are covered.
            if (!CadEmptyUtils.isEmpty(costCenterIdList)) {
                qf.and("costcenter", "in", costCenterIdList);
            }
            qf.and("appnum", "=", appNum);
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if (currentPeriod == null) {
                continue;
            }
            qf.and("period", "=", currentPeriod.getLong("id"));
            qf.and("srcbilltype", "in", billType);
            // Explicit manufacturing orgs narrow the delete; without them and with multi-factory
            // enabled, it is limited to orgs the user has permission for; if that list is empty,
            // or multi-factory is off, no manuorg filter is added.
            if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
                qf.and("manuorg", "in", manuOrgIds);
            } else {
                boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                if (isEnableMultiFactory) {
                    List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "cad_mfgfeebill", String.valueOf(appNum));
                    if (!CadEmptyUtils.isEmpty(hasPermOrgIdsByOrgViewType)) {
                        qf.and("manuorg", "in", hasPermOrgIdsByOrgViewType);
                    }
                }
            }

            DynamicObjectCollection res = QueryServiceHelper.query("cad_mfgfeebill", "id,costcenter", new QFilter[]{qf});

            for (DynamicObject dy : res) {
                billIds.add(dy.getLong("id"));
            }
        }

        if (!billIds.isEmpty()) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
            DeleteServiceHelper.delete(dt, billIds.toArray());
        }

        return billIds.size();
    }

    /**
     * Reads currency, exchange rate table and amount precision from each account's calculation
     * policy and stores them as strings under the id-based keys described in doExecute; accounts
     * not found get no keys.
     */
    private Map<String, String> getCurrencyMap(Set<Long> costAccountSet) {
        DynamicObjectCollection costAccountCollec = QueryServiceHelper.query("cal_bd_costaccount",
                "id,calpolicy.currency AS currency,calpolicy.exratetable AS exratetable,calpolicy.currency.amtprecision AS amtprecision", new QFilter[]{new QFilter("id", "in", costAccountSet)});
        Map<String, String> currencyMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(costAccountCollec)) {
            return currencyMap;
        }
        for (DynamicObject costAccount : costAccountCollec) {
            currencyMap.put(costAccount.getString("id"), costAccount.getString("currency"));
            currencyMap.put(costAccount.getString("id") + "@exratetable", costAccount.getString("exratetable"));
            currencyMap.put(costAccount.getString("id") + "@amtprecision", costAccount.getString("amtprecision"));
        }
        return currencyMap;
    }

    /**
     * Used by doExecute to fill manuorg; an empty map makes every bill go without one.
     */
    private Map<Long, Long> getCostCenter2ManuOrgMap(Long orgId, String appNum) {
        // 仅在核算组织启用多工厂时建立成本中心与生产组织的映射
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        Map<Long, Long> centerManuMap = new HashMap<>();
        if (orgEnableMultiFactory) {
            DynamicObjectCollection centerManyByManuOrg = OrgHelper.getCenterManyByManuOrgIds(orgId, null, appNum);
            if (!CadEmptyUtils.isEmpty(centerManyByManuOrg)) {
                for (DynamicObject dynamicObject : centerManyByManuOrg) {
                    // If one cost center appears in several rows, the last manufacturing org read
                    // wins.
                    long centerId = dynamicObject.getLong("costcenterid");
                    centerManuMap.put(centerId, dynamicObject.getLong("manuorg"));
                }

            }
        }
        return centerManuMap;
    }


    /**
     * First looks for an audited import scheme for ap_process with a FIXED expense item type; if
     * none, it scans collection configs and returns the first fixed expense item found. Returns 0L
     * when neither source has one.
     */
    private Long getExpenseItem(Long orgId, Long costAccountId, String appNum) {
        MfgFeeArgs mfgFeeArgs = this.getMfgFeeContext().getMfgFeeArgs();
        List<Long> costCenterIds = mfgFeeArgs.getCostCenterIds();

        QFilter orgQF = new QFilter("org", QCP.equals, orgId);
        QFilter costAccountQF = new QFilter("costaccount", QCP.equals, costAccountId);
        QFilter billStatusQF = new QFilter("billstatus", QCP.equals, "C");
        QFilter appNumQF = new QFilter("appnum", QCP.equals, appNum);
        QFilter srcBizSysFilter = new QFilter("srcbizsys.number", QCP.equals, "ap");
        srcBizSysFilter.and(new QFilter("srcbill", QCP.equals, "ap_process"));
        srcBizSysFilter.and(new QFilter("entryentity.expenseitemtype", QCP.equals, "FIXED"));
        QFilter[] mfgFeeImpSchQF = new QFilter[]{orgQF, costAccountQF, billStatusQF, appNumQF, srcBizSysFilter};
        Long expenseItemId = 0L;
        // queryOne yields a single scheme row even if several match; its entry's expense item is
        // taken.
        DynamicObject expenseItem = QueryServiceHelper.queryOne("sca_mfgfeeimpsch",
                "id,entryentity.expenseitem expenseitem",
                mfgFeeImpSchQF);
        if (expenseItem != null) {
            expenseItemId = expenseItem.getLong("expenseitem");
        } else {
            // The cost object rules of the selected cost centers supply the calculation dimension
            // ids that the collection config lookup needs.
            Map<String, DynamicObject> ruleMap = CostObjectHelper.getCostObjectRulesMap(orgId, costAccountId, costCenterIds);
            List<DynamicObject> values = new ArrayList<>(ruleMap.values());
            Set<Long> calcDimensionIds = new HashSet<>(10);
            values.forEach(p -> calcDimensionIds.add(p.getLong("costcalcdimension")));
            List<DynamicObject> allCollConfigs = CommonCollConfigService.getCollConfigs(orgId, costAccountId, calcDimensionIds,
                    "cad_mfgfeebill", appNum, null);
            if (allCollConfigs != null) {
                for (DynamicObject collConfig : allCollConfigs) {
                    // 来源单据为应付单、数据类型为加工费且计算方式为RO的配置
                    if ((collConfig.getString("sourcebill.id").equals("ap_finapbill")
                            || collConfig.getString("sourcebill.id").equals("ap_busbill"))
                            && collConfig.getString("srcdatatype").equals("processfee")
                            && collConfig.getString("calmethod").equals("RO")) {
                        // 费用项目取选择值为2(固定值)时的源数据id
                        DynamicObjectCollection fieldMapEntity = collConfig.getDynamicObjectCollection("fieldmapentity");
                        // Selectvalue "2" marks a fixed value, whose source data id is the expense
                        // item; the first match ends the search.
                        for (DynamicObject dynamicObject : fieldMapEntity) {
                            if (dynamicObject.getString("costfield").equals("expenseitem")
                                    && dynamicObject.getString("selectvalue").equals("2")) {
                                expenseItemId = Long.parseLong(dynamicObject.get("sourcedata_id").toString());
                                return expenseItemId;
                            }
                        }
                    }
                }
            }
        }

        return expenseItemId;
    }


    /**
     * Unions the sfc, om and prop report entries in the period whose production order entry is in
     * proBillIds and whose profit center is set and differs from the counterpart. It fills the
     * three output maps from the same rows and returns null when no query ran.
     */
    private DataSet getDataSetByProBillId(Map<String, Date> dateByPeriod,
                                          Set<Long> proBillIds,
                                          Map<String, Set<Long>> entity2BillIdsMap,
                                          Map<String, Set<Long>> entity2ReverseEntryIdsMap,
                                          Map<String, Set<Long>> entity2OrgIds) {
        if (CadEmptyUtils.isEmpty(dateByPeriod)) {
            return null;
        }
        // The quantity field for each report type can be overridden by a background parameter; a
        // blank value falls back to sumentry.completbaseqty.
        String sfcQtyFieldForInnerCoop = CadBgParamUtils.getCadBgParamForString("sfcQtyFieldForInnerCoop", "sumentry.completbaseqty");
        if (CadEmptyUtils.isEmpty(sfcQtyFieldForInnerCoop)) {
            sfcQtyFieldForInnerCoop = "sumentry.completbaseqty";
        }
        // For om and prop the default passed in is sumentry.completqty, while the blank fallback
        // below is sumentry.completbaseqty.
        String omQtyFieldForInnerCoop = CadBgParamUtils.getCadBgParamForString("omQtyFieldForInnerCoop", "sumentry.completqty");
        if (CadEmptyUtils.isEmpty(omQtyFieldForInnerCoop)) {
            omQtyFieldForInnerCoop = "sumentry.completbaseqty";
        }
        String propQtyFieldForInnerCoop = CadBgParamUtils.getCadBgParamForString("propQtyFieldForInnerCoop", "sumentry.completqty");
        if (CadEmptyUtils.isEmpty(propQtyFieldForInnerCoop)) {
            propQtyFieldForInnerCoop = "sumentry.completbaseqty";
        }



        DataSet dataSet = null;
        List<Long> proBillIdsList = new ArrayList<>(proBillIds);
        // Queries run in chunks of 5000 production order entry ids to keep each IN list bounded,
        // and the results of all chunks are unioned.
        List<List<Long>> proBillIdSubLists = Lists.partition(proBillIdsList, 5000);
        for (List<Long> proBillIdSubList : proBillIdSubLists) {
            // Book dates are compared inclusively at both ends of the current period.
            QFilter timeQFilter = new QFilter("bookdate", ">=",
                    dateByPeriod.get("begindate"));
            timeQFilter.and(
                    new QFilter("bookdate", "<=", dateByPeriod.get("enddate")));
            QFilter manuEntryIdFilter = new QFilter("sumentry.manufactureentryid", "in", proBillIdSubList);

            // sfc_processreportbill   completqty默认取sumentry.completbaseqty
            DataSet sfcProDataSet = QueryServiceHelper.queryDataSet("getIdByProBillId#1",
                    "sfc_processreportbill",
                    "'sfc' srcsys,'sfc_processreportbill' billtype,id,org,billno,bookdate,ischargeoff,sumentry.id entryid,sumentry.seq entryseq,sumentry.manufactureentryid manufactureentryid,sumentry.profitcenter profitcenter,sumentry.cprofitcenter cprofitcenter," +
                            sfcQtyFieldForInnerCoop + " completqty,sumentry.id upentryid", new QFilter[]{timeQFilter, manuEntryIdFilter}, null);
            // Keeps entries whose profit center is set (greater than 0) and differs from the
            // counterpart profit center.
            sfcProDataSet = sfcProDataSet.filter("profitcenter != cprofitcenter and profitcenter > 0");


            // Reading a copy fills the maps without draining the data set that is returned.
            DataSet sfcProDataSetCopy = sfcProDataSet.copy();
            while (sfcProDataSetCopy.hasNext()) {
                Row row = sfcProDataSetCopy.next();
                // Normal rows record their bill header id for the price service; charge-off rows
                // record their entry id and org for upstream tracing.
                if (!row.getBoolean("ischargeoff")) {
                    entity2BillIdsMap.computeIfAbsent("sfc_processreportbill", s -> new HashSet<>()).add(row.getLong("id"));
                } else {
                    entity2OrgIds.computeIfAbsent("sfc_processreportbill", s -> new HashSet<>()).add(row.getLong("org"));
                    entity2ReverseEntryIdsMap.computeIfAbsent("sfc_processreportbill", s -> new HashSet<>()).add(row.getLong("entryid"));
                }
            }

            // om_processreport  completqty默认取sumentry.completqty
            DataSet omProDataSet = QueryServiceHelper.queryDataSet("getIdByProBillId#2",
                    "om_processreport",
                    "'om' srcsys,'om_processreport' billtype,id,org,billno,bookdate,ischargeoff,sumentry.id entryid,sumentry.seq entryseq,sumentry.manufactureentryid manufactureentryid,sumentry.profitcenter profitcenter,sumentry.cprofitcenter cprofitcenter," +
                            omQtyFieldForInnerCoop + " completqty,sumentry.id upentryid", new QFilter[]{timeQFilter, manuEntryIdFilter}, null);

            omProDataSet = omProDataSet.filter("profitcenter != cprofitcenter and profitcenter > 0");

            DataSet omProDataSetCopy = omProDataSet.copy();
            while (omProDataSetCopy.hasNext()) {
                Row row = omProDataSetCopy.next();
                if (!row.getBoolean("ischargeoff")) {
                    entity2BillIdsMap.computeIfAbsent("om_processreport", s -> new HashSet<>()).add(row.getLong("id"));
                } else {
                    entity2OrgIds.computeIfAbsent("om_processreport", s -> new HashSet<>()).add(row.getLong("org"));
                    entity2ReverseEntryIdsMap.computeIfAbsent("om_processreport", s -> new HashSet<>()).add(row.getLong("entryid"));
                }
            }

            // prop_processreportbill completqty默认取sumentry.completqty
            DataSet propProDataSet = QueryServiceHelper.queryDataSet("getIdByProBillId#2",
                    "prop_processreportbill",
                    "'prop' srcsys,'prop_processreportbill' billtype,id,org,billno,bookdate,ischargeoff,sumentry.id entryid,sumentry.seq entryseq,sumentry.manufactureentryid manufactureentryid,sumentry.profitcenter profitcenter,sumentry.cprofitcenter cprofitcenter," +
                            propQtyFieldForInnerCoop + " completqty,sumentry.id upentryid", new QFilter[]{timeQFilter, manuEntryIdFilter}, null);
            propProDataSet = propProDataSet.filter("profitcenter != cprofitcenter and profitcenter > 0");

            DataSet propProDataSetCopy = propProDataSet.copy();
            while (propProDataSetCopy.hasNext()) {
                Row row = propProDataSetCopy.next();
                if (!row.getBoolean("ischargeoff")) {
                    entity2BillIdsMap.computeIfAbsent("prop_processreportbill", s -> new HashSet<>()).add(row.getLong("id"));
                } else {
                    entity2OrgIds.computeIfAbsent("prop_processreportbill", s -> new HashSet<>()).add(row.getLong("org"));
                    entity2ReverseEntryIdsMap.computeIfAbsent("prop_processreportbill", s -> new HashSet<>()).add(row.getLong("entryid"));
                }
            }
            // All three entity results for this chunk are unioned, then added to the result of
            // earlier chunks.
            sfcProDataSet = sfcProDataSet.union(omProDataSet);
            sfcProDataSet = sfcProDataSet.union(propProDataSet);
            if (dataSet == null) {
                dataSet = sfcProDataSet;
            } else {
                dataSet = dataSet.union(sfcProDataSet);
            }
        }

        return dataSet;
    }

    /**
     * Returns the planned output bills of RO cost objects for the accounting org: those dated in
     * the current period, plus unclosed ones dated earlier. Rows may repeat a probill, which the
     * caller removes by collecting into a Set.
     */
    private DataSet getManuPlanOutPutObjs(Long accountOrgId, Long costAccountId, Map<String, Date> dateByPeriod) {
        QFilter orgFilter = new QFilter("accountorg", QCP.equals, accountOrgId);
        // Bills whose cost account is 0 are matched as well as bills of this account.
        orgFilter.and(new QFilter("costaccount", QCP.in, Lists.newArrayList(0L, costAccountId)));
        QFilter bizTypeFilter = new QFilter("costobject.biztype", QCP.equals, CostObjectEnum.BIZTYPE_RO.getValue());
        QFilter billlTypeFilter = new QFilter("srcbilltype", "not in",
                new String[]{"pom_xmftorderlog", "pom_mftorder_splitlog", "om_mftorder_splitog", "om_xmftorderlog", "prop_xmftorderlog"});
        QFilter curPeridFilter = new QFilter("bizdate", QCP.large_equals, dateByPeriod.get("begindate"));
        curPeridFilter.and(new QFilter("bizdate", QCP.less_equals, dateByPeriod.get("enddate")));

        // 本期的计划产出单
        DataSet dataSet = QueryServiceHelper.queryDataSet("getManuPlanOutPutObjsForClose#1",
                "cad_plannedoutputbill",
                "id,costobject,costobject.probill probill",
                new QFilter[]{orgFilter, curPeridFilter, bizTypeFilter, billlTypeFilter}, null);

        // 以前期间未关闭的计划产出单
        QFilter crossPeridFilter = new QFilter("bizdate", QCP.less_than, dateByPeriod.get("begindate"));
        // Earlier bills are included only while their close status is false, so cost objects still
        // open carry into the current period.
        QFilter closeStatuFilter = new QFilter("closestatu", QCP.equals, Boolean.FALSE);
        DataSet crossDataSet = QueryServiceHelper.queryDataSet("getManuPlanOutPutObjsForClose#2",
                "cad_plannedoutputbill",
                "id,costobject,costobject.probill probill",
                new QFilter[]{orgFilter, crossPeridFilter, closeStatuFilter, bizTypeFilter, billlTypeFilter}, null);
        // The union keeps rows from both queries and does not drop duplicates itself.
        dataSet = dataSet.union(crossDataSet);
        return dataSet;
    }
}
