/*
 * Turns source documents into plan resource records for one plan scheme and reconciles them with
 * what earlier runs stored. The cost centers gathered in the shared context bound both the
 * engine's source query and the load of stored records. collect then consumes that stored map row
 * by row, queueing additions and updates in the context for the save step. Whatever is left in the
 * map after every config has run had no matching source row and is deleted at once, so the
 * per-config loop must finish before the deletion.
 */
package kd.macc.cad.mservice.planresource;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划资源归集：按归集配置方案将源单转换为计划资源（cad_planresource）。
 * <p>
 * The collection-config engine turns the source rows of the schemes making cad_planresource into
 * records of the plan scheme: each names the scheme (planscheme), its source row (srcbillid,
 * srcentryid) and takes the number "scheme number-source bill number-entry seq". A row already
 * collected for the scheme is updated when a mapped field changed and left alone otherwise; a
 * row without a cost center is reported; the scheme's records of these schemes and cost centers
 * whose source row no longer turns up are deleted.
 */
public class PlanResourceTransferAction extends AbstractPlanResourceAction {

    /**
     * Shared with the save step, which runs the save operation against the same entity.
     */
    static final String ENTITY = "cad_planresource";

    @Override
    protected void doExecute() {
        PlanResourceContext context = getPlanResourceContext();
        PlanResourceArgs args = context.getPlanResourceArgs();
        // Without any cost center there is nothing to bound the query, so the step ends before
        // touching the report.
        if (context.getOrgMethodCostCenters().isEmpty()) {
            return;
        }
        CollectReport report = context.getCollectReport();
        refreshProgress(ResManager.loadKDString("源单转换为目标单。", "PlanResourceTransferAction_0", "macc-cad-mservice"), 2, 5);
        // Cost centers of every org and method group are merged; the linked set drops duplicates
        // and keeps the order in which they were first seen.
        Set<Long> costCenters = new LinkedHashSet<>(16);
        context.getOrgMethodCostCenters().values().forEach(costCenters::addAll);
        // An absent manufacturing org list becomes an empty array rather than null.
        Long[] manuOrgIds = CadEmptyUtils.isEmpty(args.getManuOrgs()) ? new Long[0] : args.getManuOrgs().toArray(new Long[0]);
        CollConfigEngine configEngine = CollConfigEngine.buildEngine(args.getAcctOrgId(), args.getCostAccountId(), null, manuOrgIds,
                costCenters.toArray(new Long[0]), ENTITY, context.getRulesMap(), args.getAppNum());
        TransferResult transferResult = configEngine.getTargetDynamicObject(report, null, null);
        report.logReportDetail(ResManager.loadKDString("获取归集配置方案。", "PlanResourceTransferAction_1", "macc-cad-mservice"));
        // When no config produced a source-to-target map, nothing is collected and nothing stored
        // is deleted.
        if (transferResult.getConfigSrcAndTargetBillMap().isEmpty()) {
            report.logCheckDesc(ResManager.loadKDString("没有可用的计划资源归集配置方案。", "PlanResourceTransferAction_2", "macc-cad-mservice"));
            return;
        }
        Set<Long> configIds = new HashSet<>(8);
        Set<String> mappingFields = new LinkedHashSet<>(16);
        // The union of every config's mapped fields is loaded with the stored records, so each
        // later comparison has the values it needs whichever config it runs under.
        for (DynamicObject config : transferResult.getConfigSrcAndTargetBillMap().keySet()) {
            configIds.add(config.getLong("id"));
            mappingFields.addAll(transferResult.getCollConfigMappingMap().get(config.getLong("id")).keySet());
        }
        Map<String, DynamicObject> storedRecords = getStoredRecords(args, new ArrayList<>(costCenters), configIds, mappingFields);
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configBills : transferResult.getConfigSrcAndTargetBillMap().entrySet()) {
            DynamicObject config = configBills.getKey();
            Set<String> fields = transferResult.getCollConfigMappingMap().get(config.getLong("id")).keySet();
            report.logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。", "PlanResourceTransferAction_3",
                    "macc-cad-mservice"), config.getString("number")));
            // The per-config count is how much both queues grew during this config; for example,
            // 10 queued before and 14 after gives 4.
            int before = context.getAddBills().size() + context.getUpdateBills().size();
            configBills.getValue().forEach((srcBill, target) -> collect(srcBill, target, costCenters, fields, storedRecords));
            report.logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "PlanResourceTransferAction_4", "macc-cad-mservice"),
                    context.getAddBills().size() + context.getUpdateBills().size() - before));
        }
        report.logReportDetail(ResManager.loadKDString("删除源单已不存在的计划资源。", "PlanResourceTransferAction_5", "macc-cad-mservice"));
        // The stored records still left were matched by no source row in this run, including those
        // whose source row now resolves to a cost center outside the run.
        if (!storedRecords.isEmpty()) {
            List<Object> ids = new ArrayList<>(storedRecords.size());
            storedRecords.values().forEach(record -> ids.add(record.getPkValue()));
            // The recorded delete count is the number of rows the delete reports.
            context.setDelNum(DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", ids)}));
        }
        report.logCheckDesc(String.format(ResManager.loadKDString("删除%s条。", "PlanResourceTransferAction_6", "macc-cad-mservice"), context.getDelNum()));
    }

    /**
     * One source row: a new record, an update of the stored one (taken out of storedRecords), or
     * nothing when the stored one already holds the mapped values.
     */
    private void collect(DynamicObject srcBill, DynamicObject target, Set<Long> costCenters, Set<String> fields,
                         Map<String, DynamicObject> storedRecords) {
        PlanResourceContext context = getPlanResourceContext();
        PlanResourceArgs args = context.getPlanResourceArgs();
        // Header-level sources carry no entry sequence and fall back to "0", which then also
        // appears in the bill number.
        String entryseq = srcBill.containsProperty("entryseq") ? srcBill.getString("entryseq") : "0";
        DynamicObject costCenter = target.getDynamicObject("costcenter");
        // A row without a cost center is logged against billno@seq@billtype, and any stored record
        // for it stays in the map and is deleted at the end.
        if (costCenter == null) {
            context.logErrorMsg(srcBill.getString("billno") + "@" + entryseq + "@" + srcBill.getString("billtype"),
                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "PlanResourceTransferAction_7",
                            "macc-cad-mservice"), srcBill.getString("billno"), entryseq));
            return;
        }
        // Rows of cost centers outside the run are skipped without a message.
        if (!costCenters.contains(costCenter.getLong("id"))) {
            return;
        }
        // The match key joins source id and entry id, for example "100-0" for header-level source
        // 100, in the same form getStoredRecords uses.
        long entryId = srcBill.containsProperty("entryId") ? srcBill.getLong("entryId") : 0L;
        // Removing instead of reading means each stored record is claimed at most once; whatever
        // no row claims is deleted afterwards.
        DynamicObject stored = storedRecords.remove(srcBill.getLong("id") + "-" + entryId);
        if (stored == null) {
            target.set("planscheme", args.getPlanSchemeId());
            target.set("srcbillid", srcBill.getLong("id"));
            target.set("srcentryid", entryId);
            // For scheme number PS01, source bill SO-1 and entry seq 3, the number becomes
            // "PS01-SO-1-3".
            target.set("billno", args.getPlanSchemeNumber() + "-" + srcBill.getString("billno") + "-" + entryseq);
            context.getAddBills().add(target);
        } else if (!CommonCollConfigService.getBillInfoBySelectFields(stored, fields)
                .equals(CommonCollConfigService.getBillInfoBySelectFields(target, fields))) {
            // Mapped fields are copied onto the stored record, so its id and unmapped fields are
            // kept and the save step updates it in place; when the values are equal this branch is
            // skipped and nothing is queued.
            for (String field : fields) {
                stored.set(field, target.get(field));
            }
            context.getUpdateBills().add(stored);
        }
    }

    /**
     * The plan scheme's records of the org, the cost account (or none), the app, the cost centers
     * and the schemes run, by "srcbillid-srcentryid".
     */
    private Map<String, DynamicObject> getStoredRecords(PlanResourceArgs args, List<Long> costCenters, Set<Long> configIds,
                                                        Set<String> mappingFields) {
        QFilter filter = new QFilter("planscheme", "=", args.getPlanSchemeId());
        filter.and("org", "=", args.getAcctOrgId());
        // A run without a cost account matches only records with cost account 0; a run with one
        // matches records of that account and records with none.
        filter.and("costaccount", "in", Arrays.asList(args.getCostAccountId() == null ? 0L : args.getCostAccountId(), 0L));
        filter.and("appnum", "=", args.getAppNum());
        filter.and("costcenter", "in", costCenters);
        filter.and("collconfig", "in", configIds);
        // Besides the mapped fields, id is needed for the deletion and the source ids are needed
        // to build the key.
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("id", "billno", "srcbillid", "srcentryid"));
        fields.addAll(mappingFields);
        Map<String, DynamicObject> storedRecords = new HashMap<>(16);
        for (DynamicObject record : BusinessDataServiceHelper.load(ENTITY, String.join(",", fields), filter.toArray())) {
            storedRecords.put(record.getLong("srcbillid") + "-" + record.getLong("srcentryid"), record);
        }
        return storedRecords;
    }
}
