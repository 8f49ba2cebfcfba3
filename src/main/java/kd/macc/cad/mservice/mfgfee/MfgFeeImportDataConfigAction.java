/*
 * Builds fee collection bills for one accounting organization from source bill rows that
 * collection configurations have already mapped to target bills, and marks outdated bills for
 * deletion. doExecute reads the arguments and the shared context, works out which cost centers are
 * allowed, and loads the target entity's existing SYS and CONFIG bills into keyed maps. It then
 * walks each configuration and each source/target pair, filtering rows, resolving a cost object
 * and calling createBills to decide whether a new bill is needed. getMaterialMap and getEntrySeq
 * support that loop. The results go back through the context's bill, deletion, zero-amount and
 * bill-type collections and its report.
 */
package kd.macc.cad.mservice.mfgfee;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.dto.MfgFeeReportConfig;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description:实际费用归集配置生成数据操作
 */
public class MfgFeeImportDataConfigAction extends AbstractMfgFeeAction {

    private static final Log logger = LogFactory.getLog(MfgFeeImportDataConfigAction.class);
    /**
     * Fields read from existing bills when the target is cad_mfgfeebill or pct_mfgfee. The same
     * string also decides which mapped fields need appending, by String.contains, so the check is
     * by substring: a key such as "org" counts as present because it occurs inside "manuorg".
     */
    private final static String selectFields = "id,org,costaccount,manuorg,period,costcenter,expenseitem,totalamount,currency,productgroup,costobject,bookdate,outsourcetype,srcbilltype,srcbillid,srcbillentryid,voucherentry,createtime,sourcetype";
    /**
     * Narrower list used when the app number is "pct". It has no productgroup or outsourcetype.
     * The extra-field check at the configuration loop still tests against selectFields, not this
     * list.
     */
    private final static String selectPctFields = "id,org,costaccount,manuorg,period,costcenter,expenseitem,totalamount,currency,costobject,bookdate,srcbilltype,srcbillid,srcbillentryid,voucherentry,createtime,sourcetype";
    /**
     * Fields read from existing plan fee bills. There are no entry or voucher fields, because plan
     * fee keys never use them.
     */
    private final static String selectPlanFeeFields = "id,org,costaccount,manuorg,period,costcenter,expenseitem,totalamount,currency,srcbilltype,srcbillid,createtime,sourcetype";
    private final static Integer BATCH_SIZE = 85;

    @Override
    protected void doExecute() {
        // The accounting organization ID scopes every query below: cost centers, existing bills
        // and cost objects.
        MfgFeeArgs mfgFeeArgs = getMfgFeeContext().getMfgFeeArgs();
        long orgId = mfgFeeArgs.getAccountOrgId();

        // 成本核算组织是否启用利润中心所在组织
        boolean orgEnablePc = ProfitCenterHelper.isEnableProfitCenter(orgId);

        Set<Long> costAccountIds = mfgFeeArgs.getCostAccountIds();
        
        // For each selected cost account, these record whether it uses profit-center accounting
        // and which profit center IDs it allows. The row loop reads them only when the
        // organization itself has profit centers enabled.
        Map<Long, Boolean> costAccountIsPc = new HashMap<>(16);
        Map<Long, List<Long>> costAccount2Pc = new HashMap<>(16);
        costAccountIds.forEach(costAccountId -> {
            costAccountIsPc.put(costAccountId,
                    ProfitCenterHelper.isProfitCenterCostAccount(costAccountId));

            List<Long> profitCenterIds = ProfitCenterHelper
                    .getProfitCenterIdsByCostAccount(costAccountId);
            costAccount2Pc.put(costAccountId, profitCenterIds);
        });
        String appNum = mfgFeeArgs.getAppNum();
        List<Long> costCenterIds = mfgFeeArgs.getCostCenterIds();
        // Cost centers are loaded only for costCenterIds. createBills looks them up here to put
        // the full cost center object on each bill it keeps.
        Map<Long, DynamicObject> costCenterDyMap = new HashMap<>(16);
        MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_costcenter");
        DynamicObject[] costCenterArr = BusinessDataServiceHelper.load(costCenterIds.toArray(),
                dt);

        for (DynamicObject csDy : costCenterArr) {
            costCenterDyMap.put(csDy.getLong("id"), csDy);
        }

        // 2：多工厂 成本中心使用生产组织对应表
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        // Whitelist of cost center IDs. A source row whose cost center is missing from this set is
        // rejected in the row loop.
        Set<Long> allCostCenterIds = new HashSet<>(16);
        // With multiple factories, the whitelist is the cost centers mapped to the production
        // organizations the current user may operate for this target entity and app.
        if (enableMulFactory) {
            // 获取当前用户参与的组织
            List<Long> manuList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId,
                    getMfgFeeContext().getTargetEntity(), appNum);
            allCostCenterIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuList, appNum);
        } else {
            // Without multiple factories, the whitelist is every cost center of this accounting
            // organization whose status is "C" and that is enabled. Primary keys come back as
            // Object and are converted through their string form.
            QFilter qFilter = new QFilter("accountorg", "=", orgId);
            qFilter.and("status", "=", "C");
            qFilter.and("enable", "=", true);
            List<Object> costCenterPrimaryIds = QueryServiceHelper.queryPrimaryKeys("bos_costcenter",
                    qFilter.toArray(), null, -1);
            if (!CadEmptyUtils.isEmpty(costCenterPrimaryIds)) {
                for (Object primaryId : costCenterPrimaryIds) {
                    allCostCenterIds.add(Long.parseLong(String.valueOf(primaryId)));
                }
            }
        }

        Map<Long, Long> costAccountPeriodMap = mfgFeeArgs.getCostAccountPeriodMap();
        Map<Long, DynamicObject> costAccountPeriodDynMap = mfgFeeArgs.getCostAccountPeriodDynMap();
        Map<Long, Long> costAccountCurrencyMap = mfgFeeArgs.getCostAccountCurrencyMap();
        // Grouped by merge key, holds the target bills kept in this run, as filled at the end of
        // the row loop.
        Map<String, List<DynamicObject>> saveMfgFeeBillsMap = new HashMap<>(16);// 保存的归集单集合
        // Merge keys already claimed by earlier configurations in this run. A later configuration
        // that produces the same key skips that row.
        Set<String> dimensionKeySet = new HashSet<>(16);
        // Cache from source entity number to the ID of the application that owns it, so each
        // entity's metadata is looked up once.
        Map<String, String> srcSysMap = new HashMap<>(16);// 源单据表单与表单ID对应关系
        // This context map is changed in place: the row loop adds each row's source bill type
        // under its cost account, even for rows rejected later.
        Map<Long, Set<String>> costAccountBillTypeMap = getMfgFeeContext().getCostAccountBillTypeMap();
        // 获取费用归集配置单与源单据、费用归集单关系
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMfgFeeContext()
                .getConfigSrcAndTargetBillsMap();

        // With no configuration-to-bill mapping, the method returns before any query, and the
        // context's save and delete lists stay untouched.
        if (CadEmptyUtils.isEmpty(configSrcAndTargetBillsMap)) {
            return;
        }
        // Configuration ID to field mapping. The keys are target field names, and createBills
        // compares exactly those fields against existing bills.
        Map<Long, Map<String, String>> collConfigMappingMap = getMfgFeeContext()
                .getCollConfigMappingMap();// 缓存本次所有归集配置的字段映射
        Set<String> otherFieldSet = new HashSet<>(16);
        MfgFeeImportReport report = getMfgFeeContext().getReport();
        Collection<Map<String, String>> collConfigs = collConfigMappingMap.values();

        // Collects mapped target fields that the base select list lacks, so that the existing-bill
        // query also returns them for the comparison in createBills.
        for (Map<String, String> collConfig : collConfigs) {
            Set<String> collConfigKeys = collConfig.keySet();
            for (String configKey : collConfigKeys) {
                if ("cad_mfgfeebill".equals(getMfgFeeContext().getTargetEntity())
                        || "pct_mfgfee".equals(getMfgFeeContext().getTargetEntity())) {
                    if (!selectFields.contains(configKey)) {
                        otherFieldSet.add(configKey);
                    }
                } else {
                    if (!selectPlanFeeFields.contains(configKey)) {
                        otherFieldSet.add(configKey);
                    }
                }
            }
        }

        // The pct app uses the narrower field list. Other apps use the full one.
        String selectFieldsStr = "pct".equals(mfgFeeArgs.getAppNum()) ? selectPctFields
                : selectFields;
        String selectPlanFeeFieldsStr = selectPlanFeeFields;

        // Each extra field is appended with a leading comma. For example, fields {a, b} turn
        // "id,org" into "id,org,a,b".
        if (!CadEmptyUtils.isEmpty(otherFieldSet)) {
            StringBuffer otherFields = new StringBuffer();
            otherFieldSet.forEach(s -> otherFields.append(",").append(s));
            if ("cad_mfgfeebill".equals(getMfgFeeContext().getTargetEntity())
                    || "pct_mfgfee".equals(getMfgFeeContext().getTargetEntity())) {
                selectFieldsStr = selectFieldsStr + otherFields;
            } else {
                selectPlanFeeFieldsStr = selectPlanFeeFieldsStr + otherFields;
            }
        }

        // Holds "costAccount@book@sourceBill" keys already recorded in the report. Seeding it from
        // the report's set stops a combination from being added twice.
        Set<String> feeReportRangeSet = new HashSet<>(16);
        Set<MfgFeeReportConfig> mfgFeeReportConfigSet = new HashSet<>(10);

        // When there is no report, mfgFeeReportConfigSet stays a new local set, so additions made
        // in the configuration loop reach nothing outside this method.
        if (report != null) {
            mfgFeeReportConfigSet = report.getMfgFeeReportConfigSet();
            mfgFeeReportConfigSet
                    .forEach(s -> feeReportRangeSet.add(String.format("%s@%s@%s",
                            s.getAccountOrgId(), s.getAccountBook(), s.getSrcBill())));
        }

        // Existing bills match on org, the selected cost accounts, the app, the current period of
        // each account, and the selected cost centers. Only source types SYS and CONFIG are
        // included, so other bills are never compared or scheduled for deletion here.
        QFilter qf = new QFilter("org", "=", orgId);
        qf.and(new QFilter("costaccount", "in", costAccountIds));
        qf.and(new QFilter("appnum", "=", appNum));
        qf.and(new QFilter("period", "in", costAccountPeriodMap.values()));
        qf.and(new QFilter("costcenter", "in", costCenterIds));
        qf.and(new QFilter("sourcetype", "in", new String[]{"SYS", "CONFIG"}));
        DynamicObjectCollection existMfgFeeBills;

        // Both branches query the target entity and differ only in the field list.
        if ("cad_mfgfeebill".equals(getMfgFeeContext().getTargetEntity())
                || "pct_mfgfee".equals(getMfgFeeContext().getTargetEntity())) {
            existMfgFeeBills = QueryServiceHelper.query(getMfgFeeContext().getTargetEntity(),
                    selectFieldsStr, new QFilter[]{qf});
        } else {
            existMfgFeeBills = QueryServiceHelper.query(getMfgFeeContext().getTargetEntity(),
                    selectPlanFeeFieldsStr, new QFilter[]{qf});
        }

        // existMfgMap maps a dimension key to its existing bill. needDeleteMfgBillIds starts as
        // the set of deletion candidates and shrinks as rows are found still valid.
        Map<String, DynamicObject> existMfgMap = new HashMap<>(16);// 存在的归集单集合
        Map<String, Long> needDeleteMfgBillIds = new HashMap<>(16);// 需要删除的源单据id
        Map<String, Map<Long, Date>> existMfgBillDateMap = new HashMap<>(16);
        Set<String> importEntryIds = new HashSet<>(16);
        // Entries have the form "costAccount@voucherEntryId". They let the row loop detect
        // vouchers already imported under the same cost account.
        Set<String> costAccountVouCherIdSet = new HashSet<>(128);

        if (!CadEmptyUtils.isEmpty(existMfgFeeBills)) {
            if ("cad_mfgfeebill".equals(getMfgFeeContext().getTargetEntity())
                    || "pct_mfgfee".equals(getMfgFeeContext().getTargetEntity())) {
                // voucherentry can hold several IDs joined by "@". For example, "v1@v2" on cost
                // account 7 records v1 and v2 as imported, and adds "7@v1" and "7@v2".
                existMfgFeeBills.forEach(s -> {
                    String voucherEntry = s.getString("voucherentry");
                    if (!CadEmptyUtils.isEmpty(voucherEntry)) {
                        String costAccount = s.getString("costaccount");
                        String[] voucherEntryArr = voucherEntry.split("@");
                        if (voucherEntryArr != null) {
                            for (String vouCher : voucherEntryArr) {
                                importEntryIds.add(vouCher);
                                costAccountVouCherIdSet.add(costAccount.concat("@").concat(vouCher));
                                Map<Long, Date> billDateMap = new HashMap<>(2);
                                billDateMap.put(s.getLong("id"), s.getDate("createtime"));
                                // Only one bill ID and create time are kept per voucher entry. If
                                // a later bill carries the same voucher entry, it overwrites the
                                // earlier one.
                                existMfgBillDateMap.put(vouCher, billDateMap);
                            }
                        }
                    }

                    // This key uses the same five parts, in the same order, as the merge key built
                    // in the row loop, so a reimported row finds its existing bill here.
                    String dimensionBillKey = String.format("%s@%s@%s@%s@%s", s.get("costaccount"),
                            s.get("srcbilltype"), s.get("srcbillid"), s.get("srcbillentryid"),
                            s.get("voucherentry"));

                    // 保存配置生成的源单数据
                    if ("CONFIG".equals(s.getString("sourcetype"))) {
                        needDeleteMfgBillIds.put(dimensionBillKey, s.getLong("id"));
                    }
                    existMfgMap.put(dimensionBillKey, s);

                });
            } else if ("cad_planfeebill".equals(getMfgFeeContext().getTargetEntity())) {
                // The plan fee key matches the plan fee merge key in the row loop: account,
                // period, cost center, source bill type, expense item and source bill ID.
                existMfgFeeBills.forEach(s -> {
                    String dimensionBillKey = String.format("%s@%s@%s@%s@%s@%s",
                            s.get("costaccount"), s.get("period"), s.get("costcenter"),
                            s.get("srcbilltype"), s.get("expenseitem"), s.get("srcbillid"));
                    // 保存系统生成的源单数据
                    if ("SYS".equals(s.getString("sourcetype"))) {
                        needDeleteMfgBillIds.put(dimensionBillKey, s.getLong("id"));
                    }
                    existMfgMap.put(dimensionBillKey, s);
                });
            }
        }

        List<DynamicObject> saveMfgFeeBillList = new ArrayList<>();
        // 缓存本次所有归集配置的字段映射
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMfgFeeContext()
                .getCollConfigRuleMappingMap();

        // 循环处理每张归集配置单
        for (Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
                .entrySet()) {
            // Counts the bills kept for this configuration, for the report line after the row
            // loop.
            int collectMfgBillSize = 0;
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourceBill = config.getString("sourcebill.id");

            // The source bill value is an entity number. Its metadata gives the app ID that is
            // later written as the bill's source system.
            if (!srcSysMap.containsKey(sourceBill)) {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(sourceBill);
                String sourceSysId = AppMetadataCache.getAppInfo(((MainEntityType) type).getAppId())
                        .getId();
                srcSysMap.put(sourceBill, sourceSysId);
            }

            // 核算维度取值条件，未配置时不过滤
            boolean isAll = false;
            String assgrp = config.getString("assgrp");
            String assgrpCondition = config.getString("assgrpcondition");
            Map<String, List<String>> assgrpMap = new HashMap<>(16);

            // A missing assgrp string, or one that parses to an empty map, sets isAll, which turns
            // off dimension-value filtering for this configuration.
            if (StringUtils.isEmpty(assgrp)) {
                isAll = true;
            } else {
                assgrpMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(assgrp,
                        Map.class);
                if (CadEmptyUtils.isEmpty(assgrpMap)) {
                    isAll = true;
                }
            }

            Map<String, String> assgrpConditionMap = CadEmptyUtils.isEmpty(assgrpCondition)
                    ? new HashMap<>(8)
                    : (Map<String, String>) SerializationUtils.fromJsonString(assgrpCondition,
                    Map.class);

            // 记录有数据的核算维度、会计主体、账簿、源单组合
            long accountOrgId = config.get("costaccount") == null ? 0
                    : config.getLong("costaccount.id");
            long accountBookId = config.get("accountbook") == null ? 0
                    : config.getLong("accountbook.id");
            String feeReportRange = String.format("%s@%s@%s", accountOrgId, accountBookId, sourceBill);

            // Set.add returns true only the first time, so two configurations with the same
            // account, book and source bill add one report entry.
            if (feeReportRangeSet.add(feeReportRange)) {
                MfgFeeReportConfig mfgFeeReportConfig = new MfgFeeReportConfig();
                mfgFeeReportConfig.setAccountOrgId(accountOrgId);
                mfgFeeReportConfig.setAccountBook(accountBookId);
                mfgFeeReportConfig.setPeriodId(costAccountPeriodMap.get(accountOrgId));
                mfgFeeReportConfig.setSrcBill(sourceBill);
                mfgFeeReportConfigSet.add(mfgFeeReportConfig);
            }

            // Copying into a TreeMap sorts the rule keys, so the comma-joined field list below
            // comes out in a fixed order.
            TreeMap<String, String> configRuleMappingMap = null;
            if (!CadEmptyUtils.isEmpty(collConfigRuleMappingMap)
                    && collConfigRuleMappingMap.get(config.getLong("id")) != null) {
                configRuleMappingMap = new TreeMap<>(
                        collConfigRuleMappingMap.get(config.getLong("id")));
            }

            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(16);
            long costaccountId = 0L;

            // Existing cost objects are fetched only when the configuration has a rule mapping and
            // at least one source row. Otherwise existCostObjectMap stays empty.
            if (!(configRuleMappingMap == null || CadEmptyUtils.isEmpty(configRuleMappingMap))
                    && !srcAndTargetBillsMap.isEmpty()) {
                String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                // This loop leaves costaccountId at the last ID the set yields. With several cost
                // accounts, only that one scopes the cost object lookup.
                for (Long cId : costAccountIds) {
                    costaccountId = cId;
                }

                List<Long> manuIds = null;
                List<Long> costcenterCbIds = costCenterIds;

                // For the BIZTYPE_RO calculation method with a probill rule, matching uses only
                // probill. The cost center list is emptied, and the distinct non-empty production
                // bill IDs from the source rows are collected to narrow the lookup.
                if (CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))
                        && configRuleMappingMap.containsKey("probill")) {
                    costObjectFields = "probill";
                    costcenterCbIds = new ArrayList<>(10);
                    Set<Long> manuIdSet = Sets.newHashSetWithExpectedSize(10);
                    String srcBillField = configRuleMappingMap.get("probill");

                    for (DynamicObject dyn : srcAndTargetBillsMap.keySet()) {
                        if (!CadEmptyUtils.isEmpty(dyn.getLong(srcBillField))) {
                            manuIdSet.add(dyn.getLong(srcBillField));
                        }
                    }

                    manuIds = new ArrayList<>(manuIdSet);
                }

                // For pct, WBS-type and project-type cost objects are merged into one map by group
                // key. Project entries are added second, so they replace WBS entries that share an
                // inner key.
                if ("pct".equals(mfgFeeArgs.getAppNum())) {
                    // 获取WBS 类型的成本核算对象
                    existCostObjectMap = CostObjectHelper.getPctExistCostObjectMap(orgId,
                            costaccountId, "wbs", CostObjectEnum.BIZTYPE_WBS.getValue());
                    // 获取项目类型的成本核算对象
                    Map<String, Map<String, DynamicObject>> xmExistCostObjectMap = CostObjectHelper
                            .getPctExistCostObjectMap(orgId, costaccountId, "projectnumber",
                                    CostObjectEnum.BIZTYPE_XM.getValue());

                    for (Map.Entry<String, Map<String, DynamicObject>> entry : xmExistCostObjectMap
                            .entrySet()) {
                        existCostObjectMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>())
                                .putAll(entry.getValue());
                    }
                } else {
                    // For other apps, cost objects are fetched by the cost centers, production
                    // bill IDs, joined rule fields and calculation method worked out above.
                    existCostObjectMap = CostObjectHelper.getExistCostObjectMap(orgId,
                            costaccountId, costcenterCbIds, costObjectFields, appNum, manuIds,
                            config.getString("calmethod"));
                }
            }

            if (report != null) {
                report.logReportDetail(String.format(ResManager
                                .loadKDString("归集配置方案【%1$s】，查询【%2$s】", "MfgFeeImportDataConfigAction_0",
                                        "macc-cad-mservice"), config.getString("number"),
                        config.getString("sourcebill.name")));
                report.logCheckDesc(String.format(
                        ResManager.loadKDString("获取到【%s】条数据",
                                "MfgFeeImportDataConfigAction_1", "macc-cad-mservice"),
                        srcAndTargetBillsMap.size()));
            }

            // Assist flags are fetched once per configuration for the materials of rows that still
            // need a cost object. The hash-key builder then reads them.
            Map<Long, Boolean> materialMap = getMaterialMap(orgId, costaccountId,
                    srcAndTargetBillsMap, configRuleMappingMap);
            // Keys from this configuration are merged into dimensionKeySet only after the row
            // loop. Rows of the same configuration therefore never block each other through that
            // check.
            Set<String> tempDimensionKeySet = new HashSet<>(16);
            // Collects per-row tips for this configuration. They are written to the report as one
            // tip after the loop.
            StringBuilder tipTag = new StringBuilder();

            // 循环处理源单据的数据
            for (Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap
                    .entrySet()) {
                // The map key is the source row and the value is its pre-mapped target bill. The
                // target bill is the object that gets completed and saved.
                DynamicObject srcBill = srcAndTargetBills.getKey();
                DynamicObject mfgFeeBill = srcAndTargetBills.getValue();
                long costAccountId = mfgFeeBill.getLong("costaccount");
                String srcBillType = mfgFeeBill.getString("srcbilltype");

                // 已引入的应付单据分录不重复引入
                if (("ap_busbill".equals(srcBillType)
                        || "ap_finapbill".equals(srcBillType)) && importEntryIds.contains(
                        String.valueOf(mfgFeeBill.get("srcbillentryid")))) {
                    logger.info("成本账簿{}下应付单据:{} 已引入，不重复引入", costAccountId,
                            mfgFeeBill.get("voucherentry"));
                    tipTag.append(String.format(
                            ResManager.loadKDString("源单“%1$s”行号“%2$s”已导入，不重复导入。",
                                    "MfgFeeImportDataConfigAction_17", "macc-cad-mservice"),
                            srcBill.getString("billno"), getEntrySeq(srcBill)));
                    continue;
                }

                costAccountBillTypeMap.computeIfAbsent(costAccountId, s -> new HashSet<>(16))
                        .add(srcBillType);
                // The cost center may be a raw Long ID or a loaded object. Both forms are reduced
                // to an ID, and a missing object rejects the row.
                Object costCenter = mfgFeeBill.get("costcenter");
                long costCenterId;

                if (costCenter instanceof Long) {
                    costCenterId = (long) costCenter;
                } else {
                    DynamicObject dynamicObject = mfgFeeBill.getDynamicObject("costcenter");

                    if (dynamicObject == null) {
                        if (report != null) {
                            report.logErrorMsg(
                                    srcBill.getString("billno").concat("@")
                                            .concat(getEntrySeq(srcBill)).concat("@")
                                            .concat(srcBill.getString("billtype")),
                                    ResManager.loadKDString("成本中心为空",
                                            "MfgFeeImportDataConfigAction_2",
                                            "macc-cad-mservice"));
                        }
                        logger.info("成本中心为空,源单单号:{}", mfgFeeBill.getString("srcbillnum"));
                        continue;
                    }

                    costCenterId = dynamicObject.getLong("id");
                }

                // 过滤本核算组织下的成本中心
                // 过滤获取当前用户有权限操作的生产组织
                if (!allCostCenterIds.contains(costCenterId)) {
                    if (report == null) {
                        continue;
                    } else if (enableMulFactory) {
                        report.logErrorMsg(srcBill.getString("billno").concat("@")
                                        .concat(getEntrySeq(srcBill)).concat("@")
                                        .concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString(
                                                "源单“%1$s”行号“%2$s”，成本中心未设置“成本中心与生产组织对应表”。",
                                                "MfgFeeImportDataConfigAction_14",
                                                "macc-cad-mservice"), srcBill.getString("billno"),
                                        getEntrySeq(srcBill)));
                    } else {
                        report.logErrorMsg(srcBill.getString("billno").concat("@")
                                        .concat(getEntrySeq(srcBill)).concat("@")
                                        .concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString(
                                                "源单“%1$s”行号“%2$s”，成本中心不属于当前核算组织。",
                                                "MfgFeeImportDataConfigAction_15",
                                                "macc-cad-mservice"), srcBill.getString("billno"),
                                        getEntrySeq(srcBill)));
                    }

                    continue;
                }

                // The profit center check applies only when the organization and the row's cost
                // account both use profit centers. A profit center of 0, or an empty allowed list,
                // passes.
                if (orgEnablePc) {
                    Object profitCenter = mfgFeeBill.get("profitcenter");
                    long profitCenterId = 0L;
                    if (profitCenter instanceof Long) {
                        profitCenterId = (long) profitCenter;
                    } else {
                        DynamicObject dynamicObject = mfgFeeBill.getDynamicObject("profitcenter");
                        if (dynamicObject != null) {
                            profitCenterId = dynamicObject.getLong("id");
                        }

                    }

                    // 开启利润中心
                    if (costAccountIsPc.get(costAccountId)) {
                        List<Long> profitCenterIds = costAccount2Pc.get(costAccountId);
                        // 利润中心不为空
                        if (!CadEmptyUtils.isEmpty(profitCenterId) && profitCenterIds.size() > 0
                                && !profitCenterIds.contains(profitCenterId)) {
                            if (report != null) {
                                report.logErrorMsg(srcBill.getString("billno").concat("@")
                                                .concat(getEntrySeq(srcBill)).concat("@")
                                                .concat(srcBill.getString("billtype")), String.format(
                                                ResManager.loadKDString(
                                                        "源单“%1$s”行号“%2$s”，利润中心不在成本账簿设置的利润中心范围内。",
                                                        "MfgFeeImportDataConfigAction_19",
                                                        "macc-cad-mservice"), srcBill.getString("billno"),
                                        getEntrySeq(srcBill)));
                            }
                            continue;
                        }
                    }
                }

                // Period is taken per cost account from the arguments, so every bill of one
                // account gets that account's current period.
                long periodId = costAccountPeriodMap.get(costAccountId);
                DynamicObject period = costAccountPeriodDynMap.get(costAccountId);
                long expenseItemId = mfgFeeBill.getLong("expenseitem");
                long sourceBillId = mfgFeeBill.getLong("srcbillid");
                long sourceBillEntryId = 0;
                String vouCherEntryId = "";

                // 计划费用不需要分录id
                if (!"cad_planfeebill".equals(getMfgFeeContext().getTargetEntity())) {
                    sourceBillEntryId = mfgFeeBill.getLong("srcbillentryid");
                    vouCherEntryId = mfgFeeBill.getString("voucherentry");
                }

                //计划费用：账簿、期间、成本中心、来源单据类型、来源单据ID，费用项目唯一
                String mergeBillKey = "";

                if ("cad_mfgfeebill".equals(getMfgFeeContext().getTargetEntity()) || "pct_mfgfee".equals(getMfgFeeContext().getTargetEntity())) {
                    // 账簿、源单单据类型、源单单据ID、源单分录ID，凭证分录ID唯一
                    mergeBillKey = String.format("%s@%s@%s@%s@%s", costAccountId, sourceBill,
                            sourceBillId, sourceBillEntryId, vouCherEntryId);

                    // A voucher already imported under this account is skipped unless the source
                    // has an audit date later than the stored bill's create time. For example,
                    // auditdate 5000 ms against createtime 6000 ms skips, while 7000 ms reimports.
                    if (costAccountVouCherIdSet.contains(
                            String.valueOf(costAccountId).concat("@").concat(vouCherEntryId))) {
                        Map<Long, Date> existBillDateMap = existMfgBillDateMap.get(vouCherEntryId);

                        //按审核时间与已有归集单的创建时间判断凭证是否有更新
                        if (!srcBill.containsProperty("auditdate")
                                || srcBill.get("auditdate") == null || CadEmptyUtils
                                .isEmpty(existBillDateMap) || srcBill.getDate("auditdate").getTime()
                                <= existBillDateMap.values().iterator().next().getTime()) {
                            // Removing the key keeps the existing bill out of deletion, because
                            // the row still backs it.
                            needDeleteMfgBillIds.remove(mergeBillKey);
                            logger.info("成本账簿{}下凭证:{} 已引入，不重复引入", costAccountId, vouCherEntryId);
                            tipTag.append(String.format(
                                    ResManager.loadKDString("源单“%1$s”行号“%2$s”已导入，不重复导入。",
                                            "MfgFeeImportDataConfigAction_17",
                                            "macc-cad-mservice"), srcBill.getString("billno"),
                                    getEntrySeq(srcBill)));
                            continue;
                        } else {
                            logger.info("审核时间发生改变，需要重新更新凭证 ==>{}", vouCherEntryId);
                        }
                    }

                    // The dimension filter applies only to rows that carry an assgrpValue
                    // property. Rows without it pass, and an empty value is checked as an empty
                    // map.
                    if (!isAll) {
                        // 判断凭证是否符合生成方案核算维度取值条件 如果不符合跳过
                        if (srcBill.containsProperty("assgrpValue")) {
                            String assgrpValue = srcBill.getString("assgrpValue");
                            LinkedHashMap<String, Object> vAssgrpValueMap = new LinkedHashMap<>();

                            if (!CadEmptyUtils.isEmpty(assgrpValue)) {
                                vAssgrpValueMap = (LinkedHashMap<String, Object>) SerializationUtils
                                        .fromJsonString(assgrpValue, Map.class);
                            }

                            boolean filterAssgrp = MfgfeeBillImportHelper
                                    .isFilterAssgrp(vAssgrpValueMap, assgrpMap, assgrpConditionMap);
                            if (filterAssgrp) {
                                logger.info("凭证:{} 核算维度不匹配归集方案核算维度取值条件，不引入", vouCherEntryId);
                                tipTag.append(String.format(
                                        ResManager.loadKDString(
                                                "源单“%1$s”行号“%2$s”核算维度不匹配归集方案核算维度取值条件，不引入。",
                                                "MfgFeeImportDataConfigAction_9",
                                                "macc-cad-mservice"), srcBill.getString("billno"),
                                        getEntrySeq(srcBill)));
                                continue;
                            }
                        }
                    }
                } else if ("cad_planfeebill".equals(getMfgFeeContext().getTargetEntity())) {

                    mergeBillKey = String.format("%s@%s@%s@%s@%s@%s", costAccountId, periodId,
                            costCenterId, sourceBill, expenseItemId, sourceBillId);
                }

                DynamicObject costObject = null;// 成本核算对象

                // A cost object already on the target bill is used as is. Only when it is absent
                // is one looked up from the prefetched map.
                if (mfgFeeBill.get("costobject") == null) {
                    if ("pct".equals(mfgFeeArgs.getAppNum())) {
                        // pct 不需要传成本中心
                        Map<String, DynamicObject> pctMatInfoList = existCostObjectMap
                                .get(String.valueOf(orgId));

                        // pct cost objects are looked up only under the organization key, with no
                        // cost center part.
                        costObject = CostObjectHelper.getPCTCostObject(srcBill, configRuleMappingMap,
                                pctMatInfoList);

                    } else {
                        String srcStr = null;

                        // Under BIZTYPE_RO with a probill rule, the match key is built from
                        // probill alone, in line with the probill-only prefetch above.
                        if (CostObjectEnum.BIZTYPE_RO.getValue()
                                .equals(config.getString("calmethod"))
                                && configRuleMappingMap != null && configRuleMappingMap
                                .containsKey("probill")) {
                            TreeMap<String, String> ruleMap = new TreeMap<>();
                            ruleMap.put("probill", configRuleMappingMap.get("probill"));
                            srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBillNew(srcBill,
                                    ruleMap, materialMap, Boolean.TRUE);
                        } else {
                            srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBillNew(srcBill,
                                    configRuleMappingMap, materialMap, Boolean.FALSE);
                        }

                        // The cost-center-specific group is tried first, keyed by organization ID
                        // directly followed by cost center ID. If it is empty, the
                        // organization-wide group is used.
                        Map<String, DynamicObject> matInfoList = existCostObjectMap
                                .get(String.valueOf(orgId) + costCenterId);

                        if (CadEmptyUtils.isEmpty(matInfoList)) {
                            matInfoList = existCostObjectMap.get(String.valueOf(orgId));
                        }

                        costObject = matInfoList == null ? null : matInfoList.get(srcStr);
                    }
                } else {
                    Object mfgCostObject = mfgFeeBill.get("costobject");

                    // A bare Long cost object ID is loaded from cache as a cad_costobject. Any
                    // other type leaves costObject null.
                    if (mfgCostObject instanceof DynamicObject) {
                        costObject = (DynamicObject) mfgCostObject;
                    } else if (mfgCostObject instanceof Long) {
                        costObject = BusinessDataServiceHelper.loadSingleFromCache(
                                mfgCostObject,
                                EntityMetadataCache.getDataEntityType("cad_costobject"));
                    }
                }
                // Both the object and its id field are set, so either form can be read downstream.
                if (costObject != null) {
                    mfgFeeBill.set("costobject", costObject);
                    long costObjectId = costObject.getLong("id");
                    mfgFeeBill.set("costobject_id", costObjectId);
                }
                // pct 如果未找到 并且 费用中心单据的wbs，或者是费用中心单据成本节点项目 没有找到就不能过
                if (mfgFeeBill.get("costobject") == null && "pct"
                        .equals(mfgFeeArgs.getAppNum())) {
                    if (mfgFeeBill.get("wbs") != null) {
                        if (report != null) {
                            report.logErrorMsg(
                                    srcBill.getString("billno").concat("@")
                                            .concat(getEntrySeq(srcBill)).concat("@")
                                            .concat(srcBill.getString("billtype")),
                                    String.format(ResManager.loadKDString(
                                                    "源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象",
                                                    "MfgFeeImportDataConfigAction_20",
                                                    "macc-cad-mservice"), srcBill.getString("billno"),
                                            getEntrySeq(srcBill)));
                        }
                        continue;
                    } else if (mfgFeeBill.get("projectnumber") != null) {
                        DynamicObject project = (DynamicObject) mfgFeeBill.get("projectnumber");
                        // 成本节点项目 需要预先判断是不是成本核算对象 如果是 没有找到就不能保存
                        if (project.getBoolean("costobj")) {
                            if (report != null) {
                                report.logErrorMsg(
                                        srcBill.getString("billno").concat("@")
                                                .concat(getEntrySeq(srcBill)).concat("@")
                                                .concat(srcBill.getString("billtype")),
                                        String.format(ResManager.loadKDString(
                                                        "源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象",
                                                        "MfgFeeImportDataConfigAction_20",
                                                        "macc-cad-mservice"), srcBill.getString("billno"),
                                                getEntrySeq(srcBill)));
                            }
                            continue;
                        }
                    }
                }

                // If an earlier configuration in this run already produced this merge key, the row
                // is skipped and a tip is added, so the first configuration wins.
                if (dimensionKeySet.contains(mergeBillKey)) {
                    logger.info("归集配置单:{} 对应的源单数据已被其他配置单引入，不重复引入，引入维度:{}", config.getString("id"),
                            mergeBillKey);
                    tipTag.append(String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已导入，不重复导入。",
                                    "MfgFeeImportDataConfigAction_17", "macc-cad-mservice"),
                            srcBill.getString("billno"), getEntrySeq(srcBill)));
                    continue;
                }

                // A cost center ID of 0 or an empty expense item rejects the row. This check runs
                // only after the whitelist and cost object steps.
                if (CadEmptyUtils.isEmpty(costCenterId)) {
                    if (report != null) {
                        report.logErrorMsg(srcBill.getString("billno").concat("@")
                                        .concat(getEntrySeq(srcBill)).concat("@")
                                        .concat(srcBill.getString("billtype")),
                                ResManager.loadKDString("成本中心为空",
                                        "MfgFeeImportDataConfigAction_2",
                                        "macc-cad-mservice"));
                    }
                    logger.info("成本中心为空,源单单号:{}", mfgFeeBill.getString("srcbillnum"));
                    continue;
                }

                if (CadEmptyUtils.isEmpty(expenseItemId)) {
                    if (report != null) {
                        report.logErrorMsg(srcBill.getString("billno").concat("@")
                                        .concat(getEntrySeq(srcBill)).concat("@")
                                        .concat(srcBill.getString("billtype")),
                                ResManager.loadKDString("费用项目为空",
                                        "MfgFeeImportDataConfigAction_3",
                                        "macc-cad-mservice"));
                    }
                    logger.info("费用项目为空,源单单号:{}", mfgFeeBill.getString("srcbillnum"));
                    continue;
                }

                // The mapped target fields decide what createBills compares. With no mapping, the
                // set is empty and any existing bill counts as unchanged.
                Map<String, String> collConfigMapping = collConfigMappingMap
                        .get(config.getLong("id"));
                Set<String> targetFieldSet = CadEmptyUtils.isEmpty(collConfigMapping) ? new HashSet<>(16)
                        : collConfigMapping.keySet();

                // A null result means a zero amount or unchanged data. Either way the row adds
                // nothing to the save list.
                DynamicObject mfgBill = createBills(costCenterId, mergeBillKey, targetFieldSet,
                        existMfgMap, costCenterDyMap, mfgFeeBill, srcBill, tipTag,
                        needDeleteMfgBillIds, getMfgFeeContext().getTargetEntity());

                if (mfgBill == null) {
                    continue;
                }

                // Org, cost account, period, currency and expense item are set from the run's
                // arguments, not from the source row.
                mfgBill.set("org_id", orgId);
                mfgBill.set("costaccount_id", costAccountId);
                mfgBill.set("period", period);
                mfgBill.set("currency", costAccountCurrencyMap.get(costAccountId));
                mfgBill.set("currency_id", costAccountCurrencyMap.get(costAccountId));
                mfgBill.set("expenseitem_id", expenseItemId);

                //来源系统 用编码去查源单据表单的应用信息
                if (!"pct".equals(appNum)) {
                    mfgBill.set("srcsys", srcSysMap.get(sourceBill));
                }

                // Only actual fee bills also record the source system in the multi-value mulsrcsys
                // collection.
                if ("cad_mfgfeebill".equals(getMfgFeeContext().getTargetEntity())) {
                    DynamicObjectCollection mulSrcSys = mfgBill
                            .getDynamicObjectCollection("mulsrcsys");
                    DynamicObject srcSys = mulSrcSys.addNew();
                    srcSys.set("fbasedataid", srcSysMap.get(sourceBill));
                }

                saveMfgFeeBillList.add(mfgBill); // 收集这个归集单对象
                collectMfgBillSize++;
                // createBills returns the same object it was given, so the map and the save list
                // hold the same bill instances.
                saveMfgFeeBillsMap.computeIfAbsent(mergeBillKey, s -> new ArrayList<>())
                        .add(mfgFeeBill);
                tempDimensionKeySet.add(mergeBillKey);
            }

            if (report != null) {
                report.logReportDetail(String.format(
                        ResManager.loadKDString("归集配置方案【%s】，处理源单", "MfgFeeImportDataConfigAction_4",
                                "macc-cad-mservice"), config.getString("number")));

                String generateDesc = "pct".equals(appNum)
                        ? ResManager.loadKDString("生成项目费用归集单【%s】条数据",
                        "MfgFeeImportDataConfigAction_21", "macc-cad-mservice")
                        : ResManager.loadKDString("生成实际费用归集单【%s】条数据",
                                "MfgFeeImportDataConfigAction_5", "macc-cad-mservice");
                report.logCheckDesc(
                        String.format(generateDesc, collectMfgBillSize));

                if (!CadEmptyUtils.isEmpty(tipTag.toString())) {
                    report.logTip("", tipTag.toString());
                }
            }
            // This is where the configuration's keys become visible to later configurations.
            dimensionKeySet.addAll(tempDimensionKeySet);
        }

        // Candidates not removed during the loop are bills whose source was not confirmed in this
        // run. Their IDs go to the context for deletion, and the report logs the count first.
        if (!CadEmptyUtils.isEmpty(needDeleteMfgBillIds)) {
            if (report != null) {
                String deleteDetail = "pct".equals(appNum)
                        ? ResManager.loadKDString("删除源单不在本次归集范围内的项目费用归集单据",
                        "MfgFeeImportDataConfigAction_22", "macc-cad-mservice")
                        : ResManager.loadKDString("删除源单不在本次归集范围内的实际费用归集单据",
                                "MfgFeeImportDataConfigAction_10", "macc-cad-mservice");

                report.logReportDetail(deleteDetail);

                String deleteDesc = "pct".equals(appNum)
                        ? ResManager.loadKDString("删除项目费用归集单【%s】条数据",
                        "MfgFeeImportDataConfigAction_23", "macc-cad-mservice")
                        : ResManager.loadKDString("删除实际费用归集单【%s】条数据",
                                "MfgFeeImportDataConfigAction_11", "macc-cad-mservice");

                report.logCheckDesc(String.format(deleteDesc, needDeleteMfgBillIds.size()));
            }

            getMfgFeeContext().getDeleteMfgBillIds().addAll(needDeleteMfgBillIds.values());
        }

        // Every bill kept across all configurations is handed to the context in one step at the
        // end.
        getMfgFeeContext().getMfgFeeBills().addAll(saveMfgFeeBillList);
    }

    /**
     * 创建归集单
     */
    private DynamicObject createBills(Long costCenterId, String mergeKey, Set<String> targetFieldSet,
            Map<String, DynamicObject> existMfgMap, Map<Long, DynamicObject> costCenterDyMap,
            DynamicObject saveMfgFeeBill, DynamicObject srcBill, StringBuilder tipTag,
            Map<String, Long> needDeleteMfgBillIds, String targetEntity) {

        // Decides whether a mapped target bill must be saved. Bills with a null or zero amount are
        // rejected, and so are existing matches whose compared fields are all unchanged. For the
        // rest, the method fills in the cost center and allocation type and returns the same
        // object.
        MfgFeeImportReport report = getMfgFeeContext().getReport();
        // compareTo treats 0.00 and 0 alike. A zero-amount bill is added to the context's
        // zero-bill list rather than dropped silently.
        if (saveMfgFeeBill.get("totalamount") == null
                || saveMfgFeeBill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) == 0) {
            getMfgFeeContext().getMfgFeeZeroBills().add(saveMfgFeeBill);
            if (report != null) {
                report.logErrorMsg(
                        srcBill.getString("billno").concat("@").concat(getEntrySeq(srcBill)).concat("@")
                                .concat(srcBill.getString("billtype")),
                        ResManager.loadKDString("费用金额为零", "MfgFeeImportDataConfigAction_6",
                                "macc-cad-mservice"));
            }
            return null;
        }

        String sourceBillNum = "";
        if ("cad_mfgfeebill".equals(targetEntity) || "pct_mfgfee".equals(targetEntity)) {
            sourceBillNum = saveMfgFeeBill.getString("srcbillnum");
        }

        boolean isNeedChange = true;

        // With no existing bill, the result is always a change. With one, a change is found only
        // when some mapped field differs: referenced objects are compared by id, decimals by
        // compareTo, and other values by Objects.equals.
        if (existMfgMap.containsKey(mergeKey)) {
            DynamicObject existMfgBill = existMfgMap.get(mergeKey);

            isNeedChange = false;

            for (String fieldKey : targetFieldSet) {
                if (saveMfgFeeBill.get(fieldKey) instanceof DynamicObject) {
                    if (existMfgBill.getLong(fieldKey) != saveMfgFeeBill.getDynamicObject(fieldKey)
                            .getLong("id")) {
                        isNeedChange = true;
                        break;
                    }
                } else if (saveMfgFeeBill.get(fieldKey) instanceof BigDecimal) {
                    // A decimal that is null on the existing bill never counts as a difference.
                    // For example, 1.0 against 1.00 compares equal.
                    if (existMfgBill.getBigDecimal(fieldKey) != null && existMfgBill
                            .getBigDecimal(fieldKey)
                            .compareTo(saveMfgFeeBill.getBigDecimal(fieldKey)) != 0) {
                        isNeedChange = true;
                        break;
                    }
                } else {
                    if (!Objects.equals(existMfgBill.get(fieldKey), saveMfgFeeBill.get(fieldKey))) {
                        isNeedChange = true;
                        break;
                    }
                }
            }
        }

        // Unchanged data keeps the existing bill, so its key leaves the deletion set. When data
        // has changed, the key stays there, so the old bill is deleted and the new one saved.
        if (!isNeedChange) {
            needDeleteMfgBillIds.remove(mergeKey);
            logger.info("源单引入数据未发生改变，无需重新引入，引入维度:{}", mergeKey);
            tipTag.append(String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”导入数据未发生改变，不重复导入。",
                    "MfgFeeImportDataConfigAction_16", "macc-cad-mservice"), srcBill.getString("billno"),
                    getEntrySeq(srcBill)));
            return null;
        }

        if ("cad_mfgfeebill".equals(targetEntity) || "pct_mfgfee".equals(targetEntity)) {
            saveMfgFeeBill.set("srcbillnum", sourceBillNum);
        }

        saveMfgFeeBill.set("srcbillid", saveMfgFeeBill.getString("srcbillid"));
        saveMfgFeeBill.set("totalamount", saveMfgFeeBill.getBigDecimal("totalamount"));
        // The cost center comes from the preloaded map. It is null when the ID was not among the
        // arguments' cost center IDs.
        DynamicObject costCenter = costCenterDyMap.get(costCenterId);
        saveMfgFeeBill.set("costcenter", costCenter);

        // pct bills always get allocation type "C". Other bills use the cost center's duty number:
        // "4" gives "C", "5" gives "B", and anything else, including no cost center, gives "A".
        if ("pct_mfgfee".equals(targetEntity)) {
            saveMfgFeeBill.set("allocmold", "C");
        } else {
            String orgDuty = CadEmptyUtils.isEmpty(costCenter) ? ""
                    : costCenter.getString("orgduty.number");

            if ("4".equals(orgDuty)) {
                saveMfgFeeBill.set("allocmold", "C");
            } else if ("5".equals(orgDuty)) {
                saveMfgFeeBill.set("allocmold", "B");
            } else {
                saveMfgFeeBill.set("allocmold", "A");
            }
        }

        return saveMfgFeeBill;
    }

    /**
     * Returns the entry sequence used in messages, or an empty string when the row is null or has
     * no entryseq property.
     */
    private String getEntrySeq(DynamicObject srcBill) {
        if (srcBill != null) {
            if (srcBill.containsProperty("entryseq")) {
                return srcBill.getString("entryseq");
            }
        }
        return "";
    }

    /**
     * Collects material IDs only from rows that have no cost object yet and whose rule mapping
     * names a non-empty "material" field, then fetches their assist flags in one call. Each such
     * row needs a non-null material value that parses as a long.
     */
    protected Map<Long, Boolean> getMaterialMap(Long acctOrg, Long costaccountId,
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
            TreeMap<String, String> collConfigRuleMappingMap) {
        Set<Long> materialIds = new HashSet<>(10);
        for (Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap
                .entrySet()) {
            DynamicObject srcBillDyn = srcAndTargetBills.getKey();
            DynamicObject targetBillDyn = srcAndTargetBills.getValue();

            //已经获取到核算对象或未配置物料映射的不必设置辅助分类
            if ((targetBillDyn.containsProperty("costobject")
                    && targetBillDyn.get("costobject") != null)
                    || !(collConfigRuleMappingMap != null
                    && collConfigRuleMappingMap.containsKey("material")
                    && !CadEmptyUtils.isEmpty(collConfigRuleMappingMap.get("material")))) {
                continue;
            }

            String material1Field = collConfigRuleMappingMap.get("material");
            Long materialId = Long.parseLong(srcBillDyn.get(material1Field).toString());
            materialIds.add(materialId);
        }

        // With no qualifying rows, an empty ID set is still passed to the helper.
        Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, acctOrg,
                costaccountId);
        return materialMap;
    }
}
