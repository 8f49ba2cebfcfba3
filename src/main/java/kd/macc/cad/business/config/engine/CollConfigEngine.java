/*
 * Drives one collection. buildEngine fills the parameters of a fresh context.
 * getTargetDynamicObject derives calc methods and dimensions from the cost object rules, then
 * loads the matching collection configs with their mappings and filters. It stores the cost center
 * relation map in the shared context, and for each config queries the source entity and hands the
 * rows to the transfer for the target entity. The context lives as long as the engine, so every
 * config of a run sees the same relations and the same work center map is handed to every filter
 * build.
 */
package kd.macc.cad.business.config.engine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.costcenter.CostCenterRelationService;
import kd.macc.cad.business.config.engine.filter.CollConfigFilterService;
import kd.macc.cad.business.config.engine.helper.CollectEngineHelper;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MaterialPropHelper;

/**
 * The collection-config engine run in one go: for one accounting org, cost account and target
 * entity it loads the enabled schemes of the calc methods and cost calc dimensions of the org's
 * cost object rules, reads each scheme's source rows (its filters, the cost centers and
 * manufacturing orgs collected for) and turns them into target objects.
 */
public class CollConfigEngine {

    /**
     * Created with the engine and never replaced, so its parameters and maps are shared by every
     * config of a run.
     */
    private final CollConifgContext context = new CollConifgContext();

    private final Map<String, DynamicObject> objRules;

    private CollConfigEngine(Map<String, DynamicObject> objRules) {
        // A null rule map is treated as empty, so the rule loop simply adds nothing.
        this.objRules = objRules == null ? new HashMap<>(0) : objRules;
    }

    /**
     * An engine for the org's collection into the target entity: the cost account, its current
     * period (may be null), the manufacturing orgs and cost centers collected for, and the org's
     * cost object rules (keyed as {@link kd.macc.cad.common.helper.CostObjectHelper} makes them).
     */
    public static CollConfigEngine buildEngine(Long acctOrgId, Long costAccountId, Long periodId, Long[] manuOrgIds, Long[] costCenterIds,
                                               String targetEntity, Map<String, DynamicObject> objRules, String appNum) {
        // periodId, manuOrgIds and costCenterIds may be null; the parameter setters turn null
        // arrays into empty ones.
        CollConfigEngine engine = new CollConfigEngine(objRules);
        CollConifgParam param = engine.context.getParam();
        param.setAppnum(appNum);
        param.setCalOrgId(acctOrgId);
        param.setCostAccountId(costAccountId);
        param.setCurPeriodId(periodId);
        param.setManuOrgIds(manuOrgIds);
        param.setCostCenterIds(costCenterIds);
        param.setTargetEntity(targetEntity);
        return engine;
    }

    /**
     * Runs every scheme: per scheme its source rows with their target objects, and every scheme's
     * field and rule mappings. A voucher scheme (source gl_voucher) whose account book is not the
     * cost account's is skipped, and collectParamMap (when given) then gets "matchAccountBook"
     * false with the reason under "matchAccountBookTip".
     */
    public TransferResult getTargetDynamicObject(CollectReport collectReport, List<Long> mftOrderEntryIds, Map<String, Object> collectParamMap) {
        TransferResult result = new TransferResult();
        CollConifgParam param = context.getParam();
        Set<String> calMethods = new HashSet<>(8);
        Set<Long> calcDimensionIds = new HashSet<>(8);
        for (Map.Entry<String, DynamicObject> rule : objRules.entrySet()) {
            // Rule keys are split on "@". A three-part key carries its calc method second and a
            // four-part key carries it third, e.g. "a@M@b" and "a@b@M@c" both add M. Keys of other
            // lengths add only their dimension.
            String[] parts = rule.getKey().split("@");
            if (parts.length == 3) {
                calMethods.add(parts[1]);
            } else if (parts.length == 4) {
                calMethods.add(parts[2]);
            }
            // Every rule adds its cost calc dimension, whatever the shape of its key.
            calcDimensionIds.add(rule.getValue().getLong("costcalcdimension"));
        }
        List<DynamicObject> configs = ImportServiceHelper.getCollConfigs(param.getCalOrgId(), param.getCostAccountId(), calMethods,
                calcDimensionIds, param.getTargetEntity(), param.getAppnum(), null);
        // When no config matches these methods and dimensions, the result is returned empty, with
        // no mappings.
        if (configs.isEmpty()) {
            return result;
        }
        CollConfigMappingService mappingService = new CollConfigMappingService();
        // Mappings and filters are loaded once for all configs and looked up by config id inside
        // the loop. The field and rule mappings are also handed back to the caller.
        Map<Long, Map<String, String>> mappingMap = mappingService.getCollConfigMappingMap(configs);
        Map<Long, Map<String, String>> selectValueMap = mappingService.getCollSelectValueMappingMap(configs);
        Map<Long, Map<String, String>> ruleMappingMap = mappingService.getCollConfigRuleMappingMap(configs);
        Map<Long, List<QFilter>> filterMap = new CollConfigFilterService().getCollConfigFilterMap(configs);
        result.getCollConfigMappingMap().putAll(mappingMap);
        result.getCollConfigRuleMappingMap().putAll(ruleMappingMap);

        // Relations are read once per run for the cost centers collected for, limited to the
        // import scope window of the org, cost account and app.
        context.setCostCenterSourceDataMap(new CostCenterRelationService().getCostCenterSourceDataMap(param.getCostCenterIds(),
                SysParamHelper.getImportScopeDate(param.getCalOrgId(), param.getCostAccountId(), param.getAppnum())));
        Map<String, Set<Long>> sourceTypeDataMap = new HashMap<>(8);
        // Only keys that name an object feed the filter map: "bos_org@100" adds 100 under bos_org,
        // while a type-only key such as "bos_org" is left out.
        context.getCostCenterSourceDataMap().keySet().forEach(key -> {
            String[] parts = key.split("@");
            if (parts.length == 2) {
                sourceTypeDataMap.computeIfAbsent(parts[0], k -> new HashSet<>(8)).add(Long.parseLong(parts[1]));
            }
        });

        for (DynamicObject config : configs) {
            long configId = config.getLong("id");
            // A voucher config on another account book is skipped before any filter or query is
            // built for it.
            if (!matchAccountBook(config, collectParamMap)) {
                continue;
            }
            List<QFilter> filters = ImportServiceHelper.getSrcQFilters(param.getCalOrgId(), Arrays.asList(param.getCostCenterIds()),
                    Arrays.asList(param.getManuOrgIds()), config, filterMap, mappingMap.get(configId), selectValueMap.get(configId),
                    sourceTypeDataMap, mftOrderEntryIds, collectParamMap, param.getCostAccountId(), param.getCurPeriodId(),
                    param.getAppnum(), context.getConfigProEntryIdWorkCenterMap(), collectReport);
            String selectFields = CollectEngineHelper.getSrcSelectFields(config, mappingMap.get(configId), ruleMappingMap.get(configId), context);
            // A config with no source fields to select is skipped rather than queried.
            if (CadEmptyUtils.isEmpty(selectFields)) {
                continue;
            }
            DynamicObjectCollection rows = QueryServiceHelper.query(config.getString("sourcebill.id"), selectFields,
                    filters.toArray(new QFilter[0]), "id desc");
            MaterialPropHelper.queryMaterialPropAndSet(rows, selectFields);
            // The transfer is chosen by target entity and app, and it shares the engine's context.
            BillTransferResult transfer = IBillTransfer.getTransferInstance(param.getTargetEntity(), param.getAppnum())
                    .doTransfer(rows.toArray(new DynamicObject[0]), config, context);
            // Results are keyed by config, so a skipped config has no entry.
            result.getConfigSrcAndTargetBillMap().put(config, transfer.getSrcAndTargetBillsMap());
        }
        return result;
    }

    /** Whether a voucher scheme's account book (accountbook) is the cost account's; true for other schemes. */
    private boolean matchAccountBook(DynamicObject config, Map<String, Object> collectParamMap) {
        long accountBook = config.getLong("accountbook");
        // Non-voucher configs, and voucher configs without an account book, always match without
        // running a query.
        if (!"gl_voucher".equals(config.getString("sourcebill.id")) || accountBook == 0L) {
            return true;
        }
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,accountbook",
                new QFilter("id", "=", context.getParam().getCostAccountId()).toArray());
        // A missing cost account counts as a mismatch.
        if (costAccount != null && costAccount.getLong("accountbook") == accountBook) {
            return true;
        }
        // The tip names the config's number. With several mismatched voucher configs, only the
        // last one's tip remains, because each one overwrites the key.
        if (collectParamMap != null) {
            collectParamMap.put("matchAccountBook", false);
            collectParamMap.put("matchAccountBookTip", String.format(ResManager.loadKDString(
                    "归集配置方案“%s”的会计账簿与成本账簿对应的会计账簿不一致。", "CollConfigEngine_0", "macc-cad-business"),
                    config.getString("number")));
        }
        return false;
    }
}
