/*
 * Collects material-usage data from inventory, production and outsourcing source bills into
 * material usage bills for the sca and aca apps. Parameter records in cad_sysparam decide which
 * source bill forms each cost center draws from. Helpers map a source bill's organization, work
 * center or department to a cost center, match each source line to an audited cost object, and
 * compare incoming lines with bills already saved. getMatUseBillBySrcBill and getMaterialUseBill
 * are the two main paths. Each first reconciles existing bills, then skips unchanged lines,
 * refreshes changed bills in place or fills new ones, and adds its counts to the shared
 * MatUseContext returned by getMatUseContext.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 材料耗用引入 action 基类
 * 
 */
public class BaseImportDataAction extends AbstractMatUseAction {

    /**
     * logger 对象
     */
    private Log logger = LogFactory.getLog(BaseImportDataAction.class);

    /**
     * Result-map key for the production bill-form filter built in getQFilter. INVRANGE and
     * OMVRANGE below key the inventory and outsourcing filters the same way, so callers must look
     * the filters up by these exact strings.
     */
    private static final String PRODUCTRANGE = "productRange";

    private static final String INVRANGE = "invRange";

    private static final String OMVRANGE = "omRange";

    /**
     * Inventory scheme ids read by setSourceAndBiztype. A source bill whose invscheme id is any of
     * these three is tagged PRODUCTMATFALLBACK instead of PRODUCTMATGET.
     */
    private static final Long PRO_FALLBACK_SHEMEID = 767253254882251776L;

    private static final Long PRO_OUTSTORAGE_FALLBACK_SHEMEID = 699737860114593792L;

    private static final Long PRO_FALLBACK_OMSHEMEID = 1234608103266191360L;

    /**
     * 业务类型记为 PRODUCTMATFALLBACK 的方案Id
     */
    private static final HashSet<Long> fallbackShemeList = new HashSet<Long>() {
        private static final long serialVersionUID = 1L;

        {
            add(PRO_FALLBACK_SHEMEID);
            add(PRO_OUTSTORAGE_FALLBACK_SHEMEID);
            add(PRO_FALLBACK_OMSHEMEID);
        }
    };

    /**
     * Does no work at this level; the class holds the shared import helpers below.
     */
    @Override
    protected void doExecute() {

    }

    /**
     * Maps "sca" to sca_matusecollect and every other value, null included, to aca_matusecollect.
     * getEntity below defaults the other way, to the sca entity, so the two must not be swapped
     * blindly.
     */
    protected String getEntityId(String appNum) {
        return "sca".equals(appNum) ? "sca_matusecollect" : "aca_matusecollect";
    }

    /**
     * 根据确定的组织带出参数配置中的权限控制范围，构造对应权限控制范围的单据过滤条件
     * 
     * @param orgId
     * @param costCenterIds
     * @param appNum
     * @return
     */
    protected Map<String, QFilter> getQFilter(Long orgId, List<Long> costCenterIds, String appNum) {
        // The result holds at most three entries, keyed by PRODUCTRANGE, INVRANGE and OMVRANGE. A
        // key is present only when the configured range names at least one form of that group, and
        // the map is empty when no parameter record is found at either level.
        Map<String, QFilter> resultMap = new HashMap<>(16);
        Set<String> proBillFormNumSet = new HashSet<>();
        Set<String> invBillFormNumSet = new HashSet<>();
        Set<String> oMBillFormNumSet = new HashSet<>();
        // 组织过滤条件
        QFilter orgFilter = new QFilter("accountorg", "=", orgId);
        QFilter costCenterFilter = null;
        // 应用id
        QFilter appNumFilter = new QFilter("appnum", "=", appNum);
        // 成本中心
        if (costCenterIds.size() > 0 && !StringUtils.isEmpty(costCenterIds.get(0))) {
            costCenterFilter = new QFilter("costcenter", "in", costCenterIds);
        }
        // queryOne yields a single record. When several of the given cost centers each have their
        // own record, only one of them supplies the range, so the filters reflect one cost
        // center's settings.
        DynamicObject sysParam = QueryServiceHelper.queryOne("cad_sysparam", "matcollectrange",
            new QFilter[] {orgFilter, costCenterFilter, appNumFilter});
        if (sysParam == null) {
            // 如果根据成本中心找不到参数配置，则取组织级参数配置（成本中心为空）
            costCenterFilter = new QFilter("costcenter", "=", 0L);
            sysParam = QueryServiceHelper.queryOne("cad_sysparam", "matcollectrange",
                new QFilter[] {orgFilter, costCenterFilter, appNumFilter});
        }
        if (sysParam == null) {
            return resultMap;
        }
        // PRO_GET:生产领料单,GET_OUTSTORAGE:材料出库单,WLL:委外发料单
        String matcollectrange = sysParam.getString("matcollectrange");
        // The range is a comma-separated list of codes. For example, "PRO_GET,WLL" puts the three
        // production forms into proBillFormNumSet and the three outsourcing forms into
        // oMBillFormNumSet, giving a map with productRange and omRange only. Unknown codes fall to
        // default and are ignored.
        String[] ranges = matcollectrange.split(",");
        for (String range : ranges) {
            switch (range) {
                case "PRO_GET":
                    proBillFormNumSet.add("im_mdc_mftproorder");
                    proBillFormNumSet.add("im_mdc_mftreturnorder");
                    proBillFormNumSet.add("im_mdc_mftfeedorder");
                    break;
                case "GET_OUTSTORAGE":
                    invBillFormNumSet.add("im_materialreqoutbill");
                    break;
                case "WLL":
                    oMBillFormNumSet.add("im_mdc_omoutbill");
                    oMBillFormNumSet.add("im_mdc_omreturnbill");
                    oMBillFormNumSet.add("im_mdc_omfeedbill");
                    break;
                default:
                    break;
            }
        }
        if (proBillFormNumSet.size() > 0) {
            // 生产模块单据范围
            QFilter invSchemeFiter_pro =
                new QFilter("invscheme.billform.number", "in", proBillFormNumSet);
            resultMap.put(PRODUCTRANGE, invSchemeFiter_pro);
        }
        if (invBillFormNumSet.size() > 0) {
            // 库存模块单据范围，通过方案的"所属单据"字段进行过滤
            QFilter invShemeFilter_inv =
                new QFilter("invscheme.billform.number", "in", invBillFormNumSet);
            resultMap.put(INVRANGE, invShemeFilter_inv);
        }
        if (oMBillFormNumSet.size() > 0) {
            // 委外模块单据范围，通过方案的"所属单据"字段进行过滤
            QFilter invShemeFilter_pro =
                new QFilter("invscheme.billform.number", "in", oMBillFormNumSet);
            resultMap.put(OMVRANGE, invShemeFilter_pro);
        }

        return resultMap;
    }

    /**
     * 获取成本中心对应的单据范围，并将请求参数中含有的，但未获取到权限配置范围的成本中心单据归为组织级范围
     * 
     * @param orgId
     * @param costCenterIds
     * @param appNum
     * @return
     */
    protected Map<String, List<Long>> getRangeCostCenters(Long orgId, List<Long> costCenterIds,
        String appNum) {
        // Works on a copy, so the caller's list is untouched while cost centers that have their
        // own parameter record are removed. Whatever remains in the copy afterwards is the set of
        // cost centers that fall back to the organization-level record.
        List<Long> costCentersCopy = Lists.newArrayList(costCenterIds);
        // 根据范围进行分类后的成本中心，用于后续单据取数使用
        Map<String, List<Long>> billCostCentersMap = Maps.newHashMapWithExpectedSize(8);
        // 成本中心单据范围，存缓存用于后续日志展示使用
        Map<Long, String> ccRangeMap = Maps.newHashMapWithExpectedSize(8);

        List<QFilter> filters = new ArrayList<>();
        QFilter orgQf = new QFilter("accountorg", "=", orgId);

        // The org and cost-center conditions are added only when present. With an empty
        // cost-center list, the query returns every parameter record of the org and app, and that
        // includes the org-level row whose cost center is 0.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            filters.add(orgQf);
        }
        if (!CadEmptyUtils.isEmpty(costCentersCopy)) {
            filters.add(new QFilter("costcenter", "in", costCentersCopy));
        }
        filters.add(new QFilter("appnum", "=", appNum));

        // 查询有设置单据范围的成本中心
        // PRO_GET:生产领料单,GET_OUTSTORAGE:材料出库单,WLL:委外发料单
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam",
            "costcenter,matcollectrange", filters.toArray(new QFilter[0]));

        // 再查询组织级参数配置（成本中心为0），用于未设置单据范围的成本中心取数
        filters.clear();
        // The second query adds orgQf unconditionally, unlike the first, and selects only the
        // organization-level record (cost center 0) of this app.
        filters.add(orgQf);

        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(new QFilter("costcenter", "=", 0L));
        DynamicObject orgSysParam = QueryServiceHelper.queryOne("cad_sysparam",
            "costcenter,matcollectrange", filters.toArray(new QFilter[0]));

        // 获取不同的单据范围对应的成本中心
        if (sysParams != null && sysParams.size() > 0) {
            for (DynamicObject sysParam : sysParams) {
                String matCollectRange = sysParam.getString("matcollectrange");
                long costCenter = sysParam.getLong("costcenter");
                if (kd.bos.login.utils.StringUtils.isNotBlank(matCollectRange)) {
                    ccRangeMap.put(costCenter, matCollectRange);

                    // A cost center is listed under every code of its range. For example, cost
                    // center 300 with "PRO_GET,GET_OUTSTORAGE" is appended to both lists, and
                    // ccRangeMap keeps the raw string for the log.
                    String[] ranges = matCollectRange.split(",");
                    for (String range : ranges) {
                        billCostCentersMap.computeIfAbsent(range, cc -> new ArrayList<>())
                            .add(costCenter);
                    }
                    costCentersCopy.remove(costCenter);
                } else {
                    // A record with a blank range still counts as configured. The cost center is
                    // grouped under that blank value and removed from the copy, so it does not
                    // inherit the org-level range.
                    ccRangeMap.put(costCenter, matCollectRange);

                    billCostCentersMap.computeIfAbsent(matCollectRange, cc -> new ArrayList<>())
                        .add(costCenter);
                    costCentersCopy.remove(costCenter);
                }
            }

            // 没有设置单据范围的成本中心，归为组织级设置的类型
            if (!costCentersCopy.isEmpty() && orgSysParam != null) {
                String matCollectRange = orgSysParam.getString("matcollectrange");
                if (kd.bos.login.utils.StringUtils.isNotBlank(matCollectRange)) {
                    String[] ranges = matCollectRange.split(",");
                    for (String range : ranges) {
                        billCostCentersMap.computeIfAbsent(range, cc -> new ArrayList<>())
                            .addAll(costCentersCopy);
                    }
                    for (Long costCenter : costCentersCopy) {
                        ccRangeMap.put(costCenter, matCollectRange);
                    }
                } else {
                    // 日志展示类型
                    for (Long costCenter : costCentersCopy) {
                        ccRangeMap.put(costCenter, matCollectRange);
                    }
                }
            }
        } else { // 如果成本中心级没有找到设置范围的，则直接按组织级参数配置取数
            // With no cost-center records at all, every requested cost center uses the org-level
            // range. Unlike the branch above, a blank org range here still groups them under the
            // blank key. If there is no org-level record either, the result stays empty.
            if (!costCentersCopy.isEmpty() && orgSysParam != null) {
                String matCollectRange = orgSysParam.getString("matcollectrange");
                if (kd.bos.login.utils.StringUtils.isNotBlank(matCollectRange)) {
                    String[] ranges = matCollectRange.split(",");
                    for (String range : ranges) {
                        billCostCentersMap.computeIfAbsent(range, cc -> new ArrayList<>())
                            .addAll(costCentersCopy);
                    }
                    for (Long costCenter : costCentersCopy) {
                        ccRangeMap.put(costCenter, matCollectRange);
                    }
                } else {// 日志展示类型
                    billCostCentersMap
                        .computeIfAbsent(matCollectRange, cc -> new ArrayList<>())
                        .addAll(costCentersCopy);
                    for (Long costCenter : costCentersCopy) {
                        ccRangeMap.put(costCenter, matCollectRange);
                    }
                }
            }
        }
        // The per-cost-center range strings are merged into the collect report's shared map for
        // log display. An entry already there for the same cost center is overwritten.
        getMatUseContext().getCollectReport().getCcRangeMap().putAll(ccRangeMap);
        return billCostCentersMap;
    }

    /**
     * 获取已经存在的成本核算对象
     * 
     * @param orgId 核算组织
     * @param impCostCenters 引入的成本中心
     * @param productIds 引入的产品Id
     * @param manuOrgIds 引入的生产组织
     * @return 已经存在的成本核算对象
     */
    protected DynamicObjectCollection getExistCostObjectsByProduct(Long orgId,
        Set<Long> impCostCenters, Set<Long> productIds, List<Long> manuOrgIds) {
        // Each condition is added only when its argument is present. impCostCenters is checked for
        // null only, so an empty set still yields an in filter. Only audited cost objects
        // (billstatus C) are returned.
        List<QFilter> qfList = new ArrayList<>();
        if (orgId != null) {
            qfList.add(new QFilter("org", "=", orgId));
        }
        if (impCostCenters != null) {
            qfList.add(new QFilter("costcenter", "in", impCostCenters));
        }
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            qfList.add(new QFilter("manuorg", "in", manuOrgIds));
        }
        qfList.add(new QFilter("billstatus", "=", "C"));

        if (!CadEmptyUtils.isEmpty(productIds)) {
            qfList.add(new QFilter("material", "in", productIds));
        }

        // The selected fields include biztype, org, costcenter, material and productgroup, which
        // the wrap methods below join into lookup keys.
        DynamicObjectCollection existCostObjects =
            QueryServiceHelper.query(
                "cad_costobject",
                "id, org, manuorg, costcenter, material, biztype, producttype, productgroup, "
                    + "probill, srcbillnumber, srcbillrow, bomversion, auxpty",
                qfList.toArray(new QFilter[0]));
        return existCostObjects;
    }

    /**
     * 将查询到的成本核算对象转换成 Map 对象
     * 
     * @param existCostObjects 已存在的成本核算对象
     * @return 转换出的 MAP 对象
     */
    protected Map<String, DynamicObject> wrapCostObjectMapByProduct(
        DynamicObjectCollection existCostObjects) {
        // Builds the key biztype@org@costcenter@material from the row values; for example
        // "B@100@200@300". Rows sharing a key overwrite each other, and the last one iterated
        // wins.
        Map<String, DynamicObject> costObjectMap = new HashMap<>(16);
        existCostObjects.forEach(existCostObject -> {
            StringBuilder sb = new StringBuilder();
            sb.append(existCostObject.get("biztype")).append("@").append(existCostObject.get("org"))
                .append("@").append(existCostObject.get("costcenter")).append("@")
                .append(existCostObject.get("material"));
            costObjectMap.put(sb.toString(), existCostObject);
        });
        return costObjectMap;
    }

    /**
     * 将查询到的成本核算对象转换成 Map 对象
     * 
     * @param existCostObjects 已存在的成本核算对象
     * @return 转换出的 MAP 对象
     */
    protected Map<String, DynamicObject> wrapCostObjectMapByProductGroup(
        DynamicObjectCollection existCostObjects) {
        // Same as the product key, with productgroup inserted before material. For example,
        // "B@100@200@9@300" for product group 9.
        Map<String, DynamicObject> costObjectMap = new HashMap<>(16);
        existCostObjects.forEach(existCostObject -> {
            StringBuilder sb = new StringBuilder();
            sb.append(existCostObject.get("biztype")).append("@").append(existCostObject.get("org"))
                .append("@").append(existCostObject.get("costcenter")).append("@")
                .append(existCostObject.get("productgroup")).append("@")
                .append(existCostObject.get("material"));
            costObjectMap.put(sb.toString(), existCostObject);
        });
        return costObjectMap;
    }

    /**
     * 将查询到的成本核算对象转换成 Map 对象
     * 
     * @param existCostObjects 已存在的成本核算对象
     * @return 转换出的 MAP 对象
     */
    protected Map<String, DynamicObject> wrapCostObjectMapByProductAndPno(
        DynamicObjectCollection existCostObjects) {
        // Uses producenum as the last segment, so the given rows must carry that property. A
        // missing value is appended as the text "null".
        Map<String, DynamicObject> costObjectMap = new HashMap<>(16);
        existCostObjects.forEach(existCostObject -> {
            StringBuilder sb = new StringBuilder();
            sb.append(existCostObject.get("biztype")).append("@").append(existCostObject.get("org"))
                .append("@").append(existCostObject.get("costcenter")).append("@")
                .append(existCostObject.get("material")).append("@")
                .append(existCostObject.get("producenum"));
            costObjectMap.put(sb.toString(), existCostObject);
        });
        return costObjectMap;
    }

    /**
     * 来源组织转换为成本中心
     * 
     * @param entity 单据类型
     * @param srcBill 来源单据
     * @param workCenterMap 工作中心
     * @return 成本中心
     */
    protected Long srcBizOrgOrWorkCenterToCostCenterId(String entity, DynamicObject srcBill,
        Map<Long, Long> workCenterMap) {
        // Resolves the cost center in up to three steps, each used only when the previous one
        // found nothing. First the business org's cost-center mapping valid on the book date. Then
        // the work center map, for production issue and outsourcing issue bills only. Then the
        // business department's mapping.
        Long orgId = srcBill.getLong("bizorg");// 业务组织
        QFilter qfDataId = new QFilter("entryentity.sourcedata", "=", orgId);
        qfDataId.and("entryentity.sourcetype", "=", "bos_org");
        DynamicObjectCollection centerSourceMap =
            QueryServiceHelper.query("bos_costcentersourcemap", "id,costcenter,effectdate,expdate",
                new QFilter[] {qfDataId});

        Long costCenterId = null;

        if (!CadEmptyUtils.isEmpty(centerSourceMap)) {
            // A missing book date falls back to the current time for this first lookup only.
            Date bookDate = srcBill.getDate("bookdate");
            if (bookDate == null) {
                bookDate = new Date();
            }
            // 取第一个在有效期内的对照关系
            for (DynamicObject costCenterSource : centerSourceMap) {
                // The valid window is effectdate inclusive to expdate exclusive. For example,
                // effect 100 and expire 200 match book times 100 through 199 but not 200. The
                // first matching row wins even when its cost center is null, so later rows are not
                // tried.
                if (costCenterSource.getDate("effectdate").getTime() <= bookDate.getTime()
                    && costCenterSource.getDate("expdate").getTime() > bookDate.getTime()) {
                    DynamicObject costCenterDy = costCenterSource.getDynamicObject("costcenter");
                    if (costCenterDy != null) {
                        costCenterId = costCenterDy.getLong("id");
                    }
                    break;
                }
            }
        }
        // 按BOS组织取不到时，生产领料单、委外发料单按工作中心转换成本中心
        if (("im_mdc_mftproorder".equals(entity) || "im_mdc_omoutbill".equals(entity))
            && CadEmptyUtils.isEmpty(costCenterId)) {
            // Looks up the row's operation work center in workCenterMap. A work center absent from
            // the map leaves the result null, so the department step below runs.
            costCenterId = workCenterMap.get(getCostCenterBySource(srcBill));
        }
        // 若上述均为空，则根据来源单据取业务部门转成本中心
        Date bookDate = srcBill.getDate("bookdate");

        // getCostCenterByAdminOrgId returns 0L rather than null when the department has no valid
        // mapping.
        if (CadEmptyUtils.isEmpty(costCenterId)) {
            Long adminOrgId = srcBill.getLong("bizdept");
            if (!CadEmptyUtils.isEmpty(adminOrgId)) {
                costCenterId = getCostCenterByAdminOrgId(adminOrgId, bookDate);
            }
        }
        return costCenterId;
    }

    /**
     * 根据行政组织取对应有效的来源成本中心
     * 
     * @param adminOrgId 行政组织
     * @param bizDate 业务日期
     * @return 来源成本中心
     */
    private Long getCostCenterByAdminOrgId(Long adminOrgId, Date bizDate) {
        // Rows with source type bos_adminorg for this department are narrowed by
        // CostObjectHelper.getCostCenterBySrcBillDate to the one valid on bizDate. The cost center
        // id of that row is returned, or 0L when none applies; the result is never null.
        QFilter sourTypeAndDataIdQf = new QFilter("entryentity.sourcetype", "=", "bos_adminorg");
        sourTypeAndDataIdQf = sourTypeAndDataIdQf
            .and(new QFilter("entryentity.sourcedata", "=", adminOrgId));
        DynamicObjectCollection centerSourceMap = QueryServiceHelper.query("bos_costcentersourcemap",
            "id,costcenter,effectdate,expdate", new QFilter[] {sourTypeAndDataIdQf});

        List<DynamicObject> costCenterSourceList = new ArrayList<>(8);
        centerSourceMap.forEach(s -> costCenterSourceList.add(s));
        DynamicObject costCenterBySrcBillDate =
            CostObjectHelper.getCostCenterBySrcBillDate(bizDate, costCenterSourceList);
        Long costCenterId = 0L;
        if (costCenterBySrcBillDate != null) {
            costCenterId = costCenterBySrcBillDate.getLong("costcenter");
        }
        return costCenterId;

    }

    /**
     * Reads the operation work center through the billentry path, so the source bill must have
     * been queried with that field.
     */
    private Long getCostCenterBySource(DynamicObject sourceBill) {
        return sourceBill.getLong("billentry.oprworkcenter");
    }

    /**
     * Removes cost change records of the given source bills, except those with bizstatus B.
     * getChangeRecordBySettled treats status B as month-end settled, so settled records are kept.
     */
    protected void delChangeRecord(Set<Long> srcBillIds) {
        QFilter filter = new QFilter("sourcebill", "in", srcBillIds);
        filter.and("bizstatus", "!=", "B");
        DeleteServiceHelper.delete("sca_costchangerecord", new QFilter[] {filter});
    }

    /**
     * 对被删除的材料耗用分配单更新成本变化记录
     * 
     * @param matUseBills 被删除的材料耗用分配单
     */
    protected void writeCostChangeRecForDel(DynamicObjectCollection matUseBills) {
        // Builds a map from cost object to cost accounts from active account links (bizstatus B).
        // Duplicate usage rows collapse because the values are sets.
        DynamicObjectCollection costObjectAccounts = getCostObjectAccount(matUseBills, "costobject");
        Map<Long, Set<Long>> costObjectAccountMap = new HashMap<>();
        // 成本核算对象，成本核算账簿（材料耗用数据可能重复）
        costObjectAccounts.forEach(e -> costObjectAccountMap
            .computeIfAbsent(e.getLong("costobject"), s -> new HashSet<>())
            .add(e.getLong("costaccount")));
        List<Long> srcbillIds = new ArrayList<>(10);
        matUseBills.forEach(p -> srcbillIds.add(p.getLong("sourcebillid")));
        // 已月结的来源单
        List<Long> settlChangeRecords = getChangeRecordBySettled(srcbillIds);
        List<DynamicObject> costUpdateResList = new ArrayList<>(10);
        for (DynamicObject matUseBill : matUseBills) {
            Long costobjectId = matUseBill.getLong("costobject");
            if (CadEmptyUtils.isEmpty(costobjectId)) {
                continue;
            }
            // 该耗用数据关联的成本核算账簿
            Set<Long> costAccounts = costObjectAccountMap.get(costobjectId);

            if (costAccounts == null
                || !settlChangeRecords.contains(matUseBill.getLong("sourcebillid"))) {
                continue;
            }
            // Writes one change record per linked account. For example, cost object 10 linked to
            // accounts 1 and 2 yields two records that share org, cost center and source fields.
            for (Long costAccountId : costAccounts) {
                DynamicObject costChangeObject = getCostChangeObject(matUseBill);
                costChangeObject.set("costobject", costobjectId);
                costChangeObject.set("costaccount", costAccountId);
                costUpdateResList.add(costChangeObject);
            }
        }
        if (!costUpdateResList.isEmpty()) {
            // All records are saved in one batch, and only when at least one was built.
            SaveServiceHelper.save(costUpdateResList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 查询已月结的来源单
     * 
     * @param srcbillIds 来源
     * @return 已月结来源单id
     */
    protected List<Long> getChangeRecordBySettled(List<Long> srcbillIds) {
        // Clears the passed list and refills it with the source bill ids of settled change
        // records, then returns that same list. A source bill with several settled records appears
        // once per record.
        QFilter filter = new QFilter("sourcebill", "in", srcbillIds);
        filter.and("bizstatus", "=", "B");
        DynamicObjectCollection sourceBills =
            QueryServiceHelper.query("sca_costchangerecord", "sourcebill", new QFilter[] {filter});
        srcbillIds.clear();
        sourceBills.forEach(p -> srcbillIds.add(p.getLong("sourcebill")));
        return srcbillIds;
    }

    /**
     * 构造成本变化动态变化对象
     * 
     * @param bill 参数
     * @return 动态变化对象
     */
    protected DynamicObject getCostChangeObject(DynamicObject bill) {
        // Builds an unsaved change record tagged with businessbill sca_matusecollect and copies
        // org, cost center, source id and book date from the bill. The creator is the current user
        // and createtime is server time. The caller sets costobject and costaccount.
        DynamicObject costChange =
            BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
        costChange.set("org", bill.get("org"));
        costChange.set("costcenter", bill.get("costcenter"));
        costChange.set("businessbill", "sca_matusecollect");
        costChange.set("sourcebill", bill.getLong("sourcebillid"));
        costChange.set("creator", RequestContext.get().getCurrUserId());
        costChange.set("createtime", TimeServiceHelper.now());
        costChange.set("sourcebiztime", bill.getDate("bookdate"));
        return costChange;
    }

    /**
     * 获取成本核算对象对应的成本核算账簿
     * 
     * @param existCostObjects 成本核算对象 集合
     * @param field 核算对象字段
     * @return DynamicObjectCollection 成本核算账簿集合
     */
    protected DynamicObjectCollection getCostObjectAccount(DynamicObjectCollection existCostObjects,
        String field) {
        // Ids are collected from the named field of each row, then passed to the set overload.
        Set<Long> costObjectIds = DynamicObjectHelper.getIdSet(existCostObjects, field);
        return getCostObjectAccount(costObjectIds);
    }

    /**
     * 按成本核算对象取核算账簿
     * 
     * @param costObjectIds 成本核算对象
     * @return 核算账簿集合
     */
    protected DynamicObjectCollection getCostObjectAccount(Set<Long> costObjectIds) {
        // Only links with bizstatus B are returned, one row per cost object and account pair.
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("costobject", "in", costObjectIds));
        qfList.add(new QFilter("bizstatus", "=", "B"));
        DynamicObjectCollection costObjectAccounts =
            QueryServiceHelper.query("cad_costobjectaccount",
                "costobject, costaccount", qfList.toArray(new QFilter[0]));
        return costObjectAccounts;
    }

    /**
     * 根据来源单据和状态获取当前导入对应的单据
     * 
     * @param aduitedSrcBillIds 已审核的来源单据
     * @param appId 应用id
     * @param aduitedSrcBillnos 单据编号
     * @return 当前导入的材料耗用单据
     */
    @Deprecated
    protected DynamicObject[] getCurrMatUseBills(Set<Long> aduitedSrcBillIds, String appId,
        Set<String> aduitedSrcBillnos) {
        // 应用id
        QFilter appnumFilter = new QFilter("appnum", "=", appId);

        // The ids are gathered in a set, so a bill matched by both source id and bill number is
        // loaded only once.
        Set<Long> repeatIds = new HashSet<>(1024);
        // 根据单据来源Id查询
        List<List<Object>> listIds = Lists.partition(new ArrayList<>(aduitedSrcBillIds),
            HugeInConfig.inMaxSize() - 1);
        for (List<Object> list : listIds) {
            QFilter srcBillQf = new QFilter("sourcebillid", "in", list);

            DynamicObjectCollection repeatIdCollec =
                QueryServiceHelper.query(getEntity(appId), "id",
                    new QFilter[] {srcBillQf, appnumFilter});
            repeatIds.addAll(DynamicObjectHelper.getIdSet(repeatIdCollec, "id"));
        }

        // Matching by bill number is done only for the sca app. aca bills are found by source id
        // alone.
        if ("sca".equals(appId)) {
            // 根据单据编号查询
            List<List<Object>> listbillNos = Lists.partition(new ArrayList<>(aduitedSrcBillnos),
                HugeInConfig.inMaxSize() - 1);
            for (List<Object> list : listbillNos) {
                QFilter srcBillnoQf = new QFilter("billno", "in", list);

                DynamicObjectCollection repeatIdCollec =
                    QueryServiceHelper.query(getEntity(appId), "id",
                        new QFilter[] {srcBillnoQf, appnumFilter});
                repeatIds.addAll(DynamicObjectHelper.getIdSet(repeatIdCollec, "id"));
            }
        }
        // 重复的单据
        DynamicObject[] matUseCollects = BusinessDataServiceHelper.load(repeatIds.toArray(),
            EntityMetadataCache.getDataEntityType(getEntity(appId)));
        return matUseCollects;
    }

    /**
     * Unknown or null app numbers yield the sca entity, unlike getEntityId, which yields aca.
     */
    protected String getEntity(String appNum) {
        if ("sca".equals(appNum)) {
            return "sca_matusecollect";
        } else if ("aca".equals(appNum)) {
            return "aca_matusecollect";
        }
        return "sca_matusecollect";

    }

    /**
     * 根据单据转换来源构造导入/更新的材料耗用分配单
     * 
     * 1、取已转换为材料耗用分配单的来源单 2、与本次导入的来源单比对单据字段，比对通过的不再导入，不通过的更新材料耗用分配单
     * 3、遍历其余来源单，按成本中心与业务类型匹配已有成本核算对象，未找到的核算对象取0
     * 
     * @param orgId 核算组织
     * @param costAccountId 导入的核算账簿
     * @param costCenters 引入的成本中心
     * @param srcAndTargetBillsMap 来源单据与目标单据转换关系映射
     * @param existCostObjectMap 已存在的成本核算对象
     * @param collConfigRuleMappingMap 成本核算对象字段映射关系
     * @param configMappingMap 目标单据字段与来源单据字段映射关系(destfield,srcfield)
     * @param type 类型
     * @param appNum 应用
     * @param calMethod 业务类型
     * @return 目标单据明细
     */
    protected List<DynamicObject> getMatUseBillBySrcBill(Long orgId, Long costAccountId,
        List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
        Map<String, Map<String, DynamicObject>> existCostObjectMap,
        TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap,
        String type, String appNum, String calMethod) {
        // Iterates over a copy of the map keys. Each source row maps to one prebuilt target bill,
        // which is either returned as new or replaced by the existing bill it updates.
        List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
        // 需要更新的材料耗用分配单（来源单id-分录id -> 已有单据）
        Map<String, DynamicObject> changeMatUseMap = new HashMap<>(16);
        List<DynamicObject> matUseBills = new ArrayList<>(10);
        List<String> existBillNos = new ArrayList<>(10);
        // 查询已转换为材料耗用分配单的来源单
        Set<String> existsMatUse =
            dealExistMatUseBills(orgId, costAccountId, costCenters, srcAndTargetBillsMap,
                new HashSet<>(configMappingMap.keySet()), changeMatUseMap, existBillNos, appNum);
        logger.info("已经存在的材料耗用分配单:{}", existsMatUse);

        int updNum = 0;
        int addNum = 0;
        MatUseContext context = getMatUseContext();
        for (DynamicObject srcBill : srcBills) {
            DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
            // A target without a cost center is logged and skipped. One whose cost center is
            // outside the requested list is skipped without a log entry.
            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3",
                    "macc-cad-mservice", new Object[0]),
                    String.format(
                        ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心，导入结束。",
                            "BaseImportDataAction_63", "macc-cad-mservice", new Object[0]),
                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            if (!costCenters.contains(costCenterId)) {
                // 非本次导入成本中心的跳过处理
                continue;
            }
            // 来源单id-来源单分录id
            String idAndEntryId =
                srcBill.getString("id") + "-" + srcBill.getString("entryId");
            boolean isNeedChangeData = changeMatUseMap.containsKey(idAndEntryId);
            // 存在材料耗用分配单，且不需要更新数据，跳过该来源单
            if (existsMatUse.contains(idAndEntryId) && !isNeedChangeData) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3",
                    "macc-cad-mservice", new Object[0]),
                    String.format(ResManager.loadKDString(
                        "源单“%1$s”行号“%2$s”已存在材料耗用分配单据，且没有数据变化，该单导入结束。",
                        "BaseImportDataAction_64", "macc-cad-mservice", new Object[0]),
                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在材料耗用分配单据，且没有数据变化，该单引入结束。", srcBill.getString("billno"),
                    srcBill.getString("entryseq"));
                continue;
            }

            // step1.取成本核算对象
            // 从映射关系中找到用于成本核算对象hash的字段值
            String srcStr = getCostObjectHashCodeBySrcBill(srcBill, collConfigRuleMappingMap);
            // 成本核算对象填充,按业务类型匹配对应的成本核算对象
            logger.info("匹配成本核算对象成本计算方法->{}，成本中心->{}", calMethod, costCenterId);
            // Cost objects are looked up first under org, cost center and calculation method
            // concatenated with no separator. For example, org 100, cost center 200 and method "M"
            // give "100200M". A missing or empty group falls back to the org-only key "100".
            Map<String, DynamicObject> matInfoList =
                existCostObjectMap.get(String.valueOf(orgId).concat(String.valueOf(costCenterId))
                    .concat(calMethod));
            // 若没找到对应业务类型的成本核算对象，则取组织级的成本核算对象
            if (CadEmptyUtils.isEmpty(matInfoList)) {
                matInfoList = existCostObjectMap.get(String.valueOf(orgId));
            }
            logger.info("matInfoList大小：{}",
                matInfoList == null ? "null" : matInfoList.size());
            // When neither group exists, the target keeps whatever cost object it already had.
            // Otherwise setCostObject writes an id or 0.
            if (matInfoList != null) {
                DynamicObject costObject = matInfoList.get(srcStr);
                setCostObject(targetBill, orgId, costCenterId, costObject);
            }
            // 如果已经存在，则取该材料耗用分配单，填充写入内容后更新
            if (!isNeedChangeData) {
                // 当前材料耗用分配单
                addNum++;
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", TimeServiceHelper.now());
                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                targetBill.set("auditdate", TimeServiceHelper.now());
            } else {
                // For changed data the existing bill is reused. Only the mapped target fields are
                // copied onto it, so its id and other stored fields survive, and it replaces the
                // new target in the output.
                DynamicObject matUseBill = changeMatUseMap.get(idAndEntryId);
                // 填充字段值
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    matUseBill.set(cost, targetBill.get(cost));
                }
                targetBill = matUseBill;
                updNum++;
            }
            // Both new and updated bills are reset to status A before being returned.
            targetBill.set("billstatus", "A");
            matUseBills.add(targetBill);
        }
        // The local counts are added to the running totals in the context, so several calls
        // accumulate.
        getMatUseContext().setAddNum(getMatUseContext().getAddNum() + addNum);
        getMatUseContext().setUpdateNum(getMatUseContext().getUpdateNum() + updNum);
        logger.info("新增的材料耗用分配单:{}", matUseBills.size());
        return matUseBills;
    }

    /**
     * Returns number and level of the two preset dimensions CBHSWD005 and CBHSWD006, whose levels
     * isGenMatBill compares.
     */
    private DynamicObjectCollection getDimensions() {
        QFilter[] filters = new QFilter[] {
            new QFilter("number", "in", new String[] {"CBHSWD005", "CBHSWD006"}),
            new QFilter("preset", "=", Boolean.TRUE)};
        return QueryServiceHelper.query("cad_costcalcdimension", "number,level", filters);
    }

    /**
     * 获取核算记录，按来源单Id和来源单据分录Id分组
     *
     * @param costAccountId
     * @param sourceBillIds 来源单Id集合
     * @return
     */
    public Map<Long, Map<Long, List<DynamicObject>>> getCalCostRecord(Long costAccountId,
        List<Long> sourceBillIds) {
        // Groups the query rows by record id, then by entry id. Because the query reaches into
        // sub-entries, one entry id can hold several rows, one per cost element. For example, rows
        // (7,70), (7,70) and (7,71) give {7:{70:[2 rows], 71:[1 row]}}.
        DynamicObjectCollection costRecords = getCalCostRecordData(costAccountId, sourceBillIds);
        Map<Long, Map<Long, List<DynamicObject>>> resultMap = new HashMap<>();
        costRecords.forEach(e -> {
            Long bizbillid = e.getLong("id");
            long bizbillentryid = e.getLong("entryid");
            Map<Long, List<DynamicObject>> calCostRecEntryMap = resultMap.get(bizbillid);
            if (calCostRecEntryMap == null) {
                calCostRecEntryMap = new HashMap<>();
                resultMap.put(bizbillid, calCostRecEntryMap);
            }
            calCostRecEntryMap.computeIfAbsent(bizbillentryid, s -> new ArrayList<>()).add(e);
        });
        return resultMap;
    }

    private DynamicObjectCollection getCalCostRecordData(Long costAccountId,
        List<Long> sourceBillIds) {
        String fields =
            "id,entry.id entryid,entry.actualcost actualcost,entry.material material,"
                + "entry.subentrycostelement.sub_actualcost subactualcost,entry.subentrycostelement.sub_unitactualcost subunitactualcost,"
                + "entry.subentrycostelement.costelement costelement,entry.subentrycostelement.costsubelement costsubelement";
        // Record ids are matched against the given source bill ids and limited to one cost
        // account. Rows whose datatype is 'A' are left out.
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", sourceBillIds),
            new QFilter("costaccount", "=", costAccountId), new QFilter("datatype", "!=", 'A')};
        return QueryServiceHelper.query("cal_costrecord_subentity", fields,
            filters);
    }

    /**
     * Returns false when there are no existing bills, true when the dimensions are absent, false
     * when either level is missing, and true when the CBHSWD006 level is not below CBHSWD005.
     * Otherwise it removes from the context's bill list the first existing bill whose source id
     * and entry id form idAndEntryId, lowers the add count by one, and returns false.
     */
    private boolean isGenMatBill(List<DynamicObject> existsBills, DynamicObjectCollection dimensions,
        String idAndEntryId) {
        if (existsBills.isEmpty()) {
            return Boolean.FALSE;
        }
        if (dimensions.isEmpty()) {
            return Boolean.TRUE;
        }
        Map<String, Integer> levels = new HashMap<>(2);
        for (DynamicObject dimension : dimensions) {
            levels.put(dimension.getString("number"), dimension.getInt("level"));
        }
        Integer sw = levels.get("CBHSWD005");
        Integer sp = levels.get("CBHSWD006");

        if(sw == null || sp == null){
            return Boolean.FALSE;
        } else if (sp >= sw) {
            return Boolean.TRUE;
        } else {
            for (DynamicObject existsBill : existsBills) {
                if (idAndEntryId.equals(existsBill.getString("matcollect") + "-"
                    + existsBill.getString("matusesrcbillentryid"))) {
                    getMatUseContext().getMatUseBills().remove(existsBill);
                    getMatUseContext().setAddNum(getMatUseContext().getAddNum() - 1);
                    break;
                }
            }
            return Boolean.FALSE;
        }
    }

    private void setCostObject(DynamicObject targetBill, Long orgId, Long costCenterId,
        DynamicObject costObject) {
        // A missing cost object is written as 0 and logged.
        if (costObject == null) {
            targetBill.set("costobject", 0L);
            logger.info("costObject == null");
        } else {
            boolean isExistMulCostObjects = false;
            long mainProductId = costObject.getLong("material"/* 主产品 */);
            DynamicObject product =
                BusinessDataServiceHelper.loadSingleFromCache(mainProductId, "bd_material");
            // The duplicate check runs only for products that enable material versions or
            // auxiliary properties. If more than one audited (billstatus C) cost object with
            // producttype C exists for the org, cost center and product, 0 is written instead of
            // the matched id.
            if (product != null
                && (BomRouterHelper.isEnableMatversion(product) || product.getBoolean("isuseauxpty"))) {
                QFilter qFilter = new QFilter("org", "=", orgId);
                qFilter.and("costcenter", "=", costCenterId);
                qFilter.and("billstatus", "=", "C");
                qFilter.and("material", "=", mainProductId);
                qFilter.and("producttype", "=", "C");
                List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(
                    "cad_costobject", qFilter.toArray(), null, -1);
                // 启用物料版本或辅助属性的产品找到多个成本核算对象时，核算对象取0值
                if (!CadEmptyUtils.isEmpty(primaryKeys) && primaryKeys.size() > 1) {
                    logger.info("核算组织:{},成本中心:{},产品:{},找到多个成本核算对象", orgId, costCenterId,
                        mainProductId);
                    isExistMulCostObjects = true;
                }
            }
            if (isExistMulCostObjects) {
                targetBill.set("costobject", 0L);
                logger.info("costObject 设置为0");
            } else {
                // 最终设定
                targetBill.set("costobject", costObject.getLong("id"));
                logger.info("costObject 设置为{}", costObject.getLong("id"));
            }
        }
    }

    /**
     * 处理已经存在的数据
     * 
     * @param acctOrg 核算组织
     * @param costAccountId 导入的核算账簿
     * @param costCenters 引入的成本中心
     * @param srcAndTargetBillsMap 来源单转换目标单映射关系
     * @param selectFields 比较的属性字段
     * @param changeMatUseMap 需要更新的材料耗用分配单
     * @param existBillNos 存在的单据编号
     * @param appNum 应用标志
     * @return 源单已存在的材料耗用集合
     */
    private Set<String> dealExistMatUseBills(Long acctOrg, Long costAccountId, List<Long> costCenters,
        Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Set<String> selectFields,
        Map<String, DynamicObject> changeMatUseMap, List<String> existBillNos, String appNum) {
        // 需要返回的信息
        Set<String> needReturnInfo = new HashSet<>(16);
        // 来源单id集合
        Set<Long> srcIds = new HashSet<>(16);
        // 来源单分录id集合
        Set<Long> srcEntryIds = new HashSet<>(16);
        // 来源单编号集合
        Set<String> srcBillno = new HashSet<>(16);
        // 来源单id-分录id -> 目标单比较字段值
        Map<String, String> newManuInfo = new HashMap<>(16);

        // For each source row, collects its id, entry id, cost account, bill number with entry
        // sequence, and the target's compared field values under the key "id-entryId".
        List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

        // 来源单核算账簿Id
        Set<String> costAccountIds = new HashSet<>(srcBills.size());
        // 取核算账簿id、来源单id、来源分录id
        for (DynamicObject srcBill : srcBills) {
            DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
            srcIds.add(srcBill.getLong("id"));
            costAccountIds.add(srcBill.getString("costaccount"));
            srcEntryIds.add(srcBill.getLong("entryId"));

            // This string, built from selectFields, is what later decides whether an existing bill
            // has changed. getBillInfoBySelectFields is applied the same way to stored bills
            // below.
            newManuInfo.put(srcBill.getString("id") + "-" + srcBill.getString("entryId"),
                CommonCollConfigService.getBillInfoBySelectFields(targetBill, selectFields));
            srcBillno.add(srcBill.getString("billno") + "-" + srcBill.getString("entryseq"));
        }
        // 按来源单id与来源单分录id，或单据编号过滤
        QFilter qfSourceBill = new QFilter("matcollect", "in", srcIds);
        qfSourceBill.and("matusesrcbillentryid", "in", srcEntryIds);
        QFilter qfBillNo = new QFilter("billno", "in", srcBillno);
        qfSourceBill = qfSourceBill.or(qfBillNo);

        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        // 当前组织和引入的成本中心过滤
        QFilter qfOrgAndCostCenter = new QFilter("org", "=", acctOrg);
        // 如果成本中心为空，则是不分成本中心
        if (!CadEmptyUtils.isEmpty(costCenters)) {
            qfOrgAndCostCenter = qfOrgAndCostCenter.and(new QFilter("costcenter", "in", costCenters));
        }
        // 中间变量过滤器(本次引入核算账簿及其期间)
        QFilter filter1 = null;
        // Account and period pairs are joined with OR for the accounts found on source rows only.
        // When the source rows carry no account, the always-false filter 1=0 means no existing
        // bills are found. An empty period map adds no account condition.
        if (!CadEmptyUtils.isEmpty(costAccountIds)) {
            Map<Long, Long> costAccountPeriodMap =
                getMatUseContext().getMatUseArgs().getCostAccountPeriodMap();
            if (!CadEmptyUtils.isEmpty(costAccountPeriodMap)) {
                for (Map.Entry<Long, Long> costAccountPeriod : costAccountPeriodMap.entrySet()) {
                    // 只处理来源单中出现的核算账簿
                    if (!costAccountIds.contains(String.valueOf(costAccountPeriod.getKey()))) {
                        continue;
                    }
                    QFilter tempFilter = new QFilter("costaccount", "=", costAccountPeriod.getKey());
                    tempFilter.and("period", "=", costAccountPeriod.getValue());
                    if (filter1 == null) {
                        filter1 = tempFilter;
                    } else {
                        filter1.or(tempFilter);
                    }
                }
            }
        } else {
            filter1 = QFilter.of("1=0");
        }
        if (filter1 != null) {
            qfOrgAndCostCenter.and(filter1);
        }

        // 日期控制按业务日期,按照所设置的起始日期
        QFilter qfbizTime =
            SysParamHelper.getImportTimeScope(acctOrg, costAccountId, "bizdate", appNum, null);
        // 满足日期范围的，与本次导入的来源单按来源单分录进行OR过滤
        qfbizTime = qfbizTime.or(qfSourceBill);
        // 获取已存在的记录
        Set<String> costSelectFields = new HashSet<>(selectFields);
        costSelectFields.add("id");
        costSelectFields.add("billno");
        costSelectFields.add("matcollect");
        // 来源单分录id
        costSelectFields.add("matusesrcbillentryid");
        // 材料耗用金额
        costSelectFields.add("useamount");

        DynamicObjectCollection matUseBills = QueryServiceHelper.query(
            "aca_matalloc", String.join(",", costSelectFields),
            new QFilter[] {qfbizTime, qfOrgAndCostCenter, qfAppNum});

        if (CadEmptyUtils.isEmpty(matUseBills)) {
            return needReturnInfo;
        }

        // Complete objects are loaded once for all found bills, so a changed one can be updated in
        // place rather than re-read.
        Map<Long, DynamicObject> matUseMap = getMatUseMap(matUseBills, selectFields);
        // Every found bill is first counted as existing. The comparison loop removes the ones it
        // deletes.
        for (DynamicObject matUseBill : matUseBills) {
            existBillNos.add(matUseBill.getString("billno"));
            // 来源单id-来源单分录id
            needReturnInfo.add(matUseBill.getString("matcollect") + "-"
                + matUseBill.getString("matusesrcbillentryid"));
        }
        logger.info("材料耗用分配-处理源单-已存在的材料耗用分配单：{}", existBillNos);

        List<Long> sourceBillIds = new ArrayList<>(srcIds.size());
        sourceBillIds.addAll(srcIds);
        Set<Long> needDeleteIds = new HashSet<>(16);
        Set<Long> needDeleteSrcIds = new HashSet<>(16);
        // Cost records come from the context's cost account, not the costAccountId parameter.
        Map<Long, Map<Long, List<DynamicObject>>> costRecords = getCalCostRecord(
            getMatUseContext().getMatUseArgs().getCostAccountId(), sourceBillIds);
        // 根据变化找出需要更新或删除的单据
        for (DynamicObject matUse : matUseBills) {
            // 来源单id-来源单分录id
            String key =
                matUse.getString("matcollect") + "-" + matUse.getString("matusesrcbillentryid");
            String newVal = newManuInfo.get(key);
            // 本次来源单中已不存在
            if (CadEmptyUtils.isEmpty(newVal)) {
                if (!CadEmptyUtils.isEmpty(matUse.getLong("matcollect"))) {
                    needDeleteIds.add(matUse.getLong("id"));
                    needDeleteSrcIds.add(matUse.getLong("matcollect"));
                    needReturnInfo.remove(key);
                }
                continue;
            }
            needReturnInfo.add(key);
            String oldVal = CommonCollConfigService.getBillInfoBySelectFields(matUse, selectFields);
            // A differing field string queues the bill for update, using its fully loaded object.
            if (!newVal.equals(oldVal)) {
                changeMatUseMap.put(key, matUseMap.get(matUse.getLong("id")));
            } else {
                // 核算记录实际成本与耗用金额不一致的需删除
                Long sourceBillId = matUse.getLong("matcollect");
                Map<Long, List<DynamicObject>> entryIdActualCostMap = costRecords.get(sourceBillId);
                if (!CadEmptyUtils.isEmpty(entryIdActualCostMap)) {
                    Long sourceBillEntryId = matUse.getLong("matusesrcbillentryid");
                    List<DynamicObject> calCostRecList = entryIdActualCostMap.get(sourceBillEntryId);
                    if (!CadEmptyUtils.isEmpty(calCostRecList)) {
                        // When the fields match, the actual cost of the first cost record row is
                        // compared by value with useamount, so 10.0 and 10.00 count as equal. A
                        // mismatch deletes the bill so it is rebuilt from the source. A null on
                        // either side keeps the bill.
                        BigDecimal actualCost = calCostRecList.get(0).getBigDecimal("actualcost");
                        BigDecimal useAmount = matUse.getBigDecimal("useamount");
                        if (actualCost != null && useAmount != null
                            && actualCost.compareTo(useAmount) != 0) {
                            needDeleteIds.add(matUse.getLong("id"));
                            needDeleteSrcIds.add(matUse.getLong("matcollect"));
                            needReturnInfo.remove(key);
                        }
                    }
                }
            }
        }
        logger.info("材料耗用分配-处理源单-需要删除的材料耗用分配单:{}", needDeleteIds);
        // Deletes the allocation bills, then any eca_costcarrybill created from them whose voucher
        // number is a single space, which the code treats as not yet vouchered. The deleted bill
        // count is added to the context.
        if (!needDeleteIds.isEmpty() && !needDeleteSrcIds.isEmpty()) {
            DeleteServiceHelper.delete(
                EntityMetadataCache.getDataEntityType("aca_matalloc"),
                needDeleteIds.toArray(new Long[0]));
            // 删除eca_costcarrybill，只删未生成凭证的
            QFilter[] filters = new QFilter[] {new QFilter("billtype", "=",
                "aca_matalloc"), new QFilter("srcbillid", "in", needDeleteIds),
                new QFilter("vouchernum", "=", " ")};
            DeleteServiceHelper.delete("eca_costcarrybill", filters);
            getMatUseContext().addDelNum(needDeleteIds.size());
        }
        return needReturnInfo;
    }

    /**
     * 按id加载材料耗用分配单
     * 
     * @param matUseBills 材料耗用单
     * @param srcFields 来源字段
     * @return 材料耗用map
     */
    private Map<Long, DynamicObject> getMatUseMap(DynamicObjectCollection matUseBills,
        Set<String> srcFields) {
        // Loads complete aca_matalloc objects with the compared fields plus id, sourcebillentryid,
        // billstatus and nsrcauditdate, keyed by id. A null srcFields loads just those four.
        Map<Long, DynamicObject> resultMap = new HashMap<>(16);
        Set<Long> ids = new HashSet<>(16);
        matUseBills.forEach(p -> ids.add(p.getLong("id")));
        Set<String> selectFieldSet = new HashSet<>(10);
        if (srcFields != null) {
            selectFieldSet.addAll(srcFields);
        }
        Set<String> fields =
            Sets.newHashSet("id", "sourcebillentryid", "billstatus", "nsrcauditdate");
        selectFieldSet.addAll(fields);
        String selectFields = String.join(",", selectFieldSet);
        DynamicObject[] matAllocs = BusinessDataServiceHelper.load("aca_matalloc",
            selectFields, new QFilter[] {new QFilter("id", "in", ids)});

        for (DynamicObject matAlloc : matAllocs) {
            resultMap.put(matAlloc.getLong("id"), matAlloc);
        }
        return resultMap;
    }

    /**
     * 写入单据来源和业务类型
     * 
     * @param matusecollect 处理单据实体
     * @param sourceBill 源单
     */
    protected void setSourceAndBiztype(DynamicObject matusecollect, DynamicObject sourceBill) {
        // The form number and scheme id are both read through the source's invscheme reference.
        // The switch below throws on a null form number, so the source bill must carry that field.
        String srcBillEntityNum = sourceBill.getString("invscheme.billform.number");
        Long invschemeId = sourceBill.getLong("invscheme.id");
        // 业务类型
        if (fallbackShemeList.contains(invschemeId)) {
            matusecollect.set("biztype", "PRODUCTMATFALLBACK");
        } else {
            matusecollect.set("biztype", "PRODUCTMATGET");
        }

        // The source bill's own biztype is kept separately as srcbiztype.
        matusecollect.set("srcbiztype", sourceBill.getLong("biztype"));
        // 单据转换来源
        switch (srcBillEntityNum) {
            case "im_mdc_mftproorder":
                matusecollect.set("source", "SYSIMPORT_PROGET");
                break;
            case "im_mdc_mftreturnorder":
                matusecollect.set("source", "SYSIMPORT_PROBACK");
                break;
            case "im_mdc_mftfeedorder":
                matusecollect.set("source", "SYSIMPORT_PROADD");
                break;
            case "im_materialreqoutbill":
                matusecollect.set("source", "SYSIMPORT_OUT");
                break;
            case "im_mdc_omoutbill":
                matusecollect.set("source", "SYSIMPORT_IMMDCOMOUT");
                break;
            case "im_mdc_omreturnbill":
                matusecollect.set("source", "SYSIMPORT_IMMDCOMRETURN");
                break;
            case "im_mdc_omfeedbill":
                matusecollect.set("source", "SYSIMPORT_IMMDCOMFEED");
                break;
            default:
                break;

        }
    }

    /**
     * 根据组织ID获取组织名称
     * 
     * @param orgId 组织ID
     * @return 组织名称
     */
    protected String getOrgName(Long orgId) {
        // Expects the org to exist, since getString is called directly on the queryOne result.
        return QueryServiceHelper.queryOne("bos_org", "name",
            new QFilter[] {new QFilter("id", "=", orgId)}).getString("name");
    }

    /**
     * 获取生产订单行Id对应的成本核算对象
     * 
     * @param acctOrg 核算组织ID
     * @param costaccountId 核算账簿
     * @param costCenters 引入的成本中心
     * @param srcAndTargetBillsMap 本次引入的来源单以及对应的转换为材料耗用分配单据
     * @param collConfigRuleMappingMap 成本核算对象字段映射
     * @param sourceBillEntity 来源单实体
     * @param appNum 应用编码
     * @param calmethod 成本核算方法
     * @return 来源单分录-成本核算对象映射
     */
    protected Map<Long, DynamicObject> getProBillEntryIdCostObjectMap(Long acctOrg, Long costaccountId,
        List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
        Map<String, String> collConfigRuleMappingMap, String sourceBillEntity, String appNum,
        String calmethod) {
        // step1.收集来源单关联的生产订单行实体Id
        Map<Long, DynamicObject> proBillEntryIdCostObjectMap = Maps.newHashMap();
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return proBillEntryIdCostObjectMap;
        }
        Set<Long> proBillEntryIds = new HashSet<>(16);
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap
            .entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            // The form check depends only on sourceBillEntity, so it gives the same answer for
            // every row. Other forms, or a material mapping not based on manuentryid, leave the id
            // set empty and return an empty map.
            if (!("im_mdc_mftproorder".equals(sourceBillEntity)
                // 生产退料单
                || "im_mdc_mftreturnorder".equals(sourceBillEntity) || "im_mdc_mftfeedorder".equals(sourceBillEntity)// 生产补料单
                || "im_mdc_omoutbill".equals(sourceBillEntity) // 委外发料单
                || "im_mdc_omreturnbill".equals(sourceBillEntity) // 委外退料单
                // 委外补料单
                || "im_mdc_omfeedbill".equals(sourceBillEntity))) {
                continue;
            }
            String coField = collConfigRuleMappingMap.get("material");
            if (!(coField != null && coField.contains("manuentryid"))) {
                // 物料未按生产订单行映射
                continue;
            }
            // The mapped material field holds the production or outsourcing order line id here,
            // not a material id.
            proBillEntryIds.add(srcBill.getLong(coField));
        }
        if (CadEmptyUtils.isEmpty(proBillEntryIds)) {
            return proBillEntryIdCostObjectMap;
        }

        // step2.查询已存在的成本核算对象
        // 【Key:成本中心@物料@物料版本@辅助属性】->【成本核算对象】
        Map<String, DynamicObject> existCostObjectMaterialMap =
            CostObjectHelper.getExistCostObjectMapForMaterial(acctOrg, costaccountId, costCenters,
                appNum);

        QFilter filter = new QFilter("treeentryentity.id", "in", proBillEntryIds);
        // 物料取主档id
        String selectFields =
            "id,treeentryentity.id entryid,treeentryentity.material.masterid as material,"
                + "treeentryentity.bomid.version as bomversion,treeentryentity.auxproperty as auxpty,"
                // 物料的启用物料版本和辅助属性
                + "treeentryentity.material.masterid.isenablematerialversion as isenablematerialversion,"
                + "treeentryentity.material.masterid.isuseauxpty as isuseauxpty";

        DynamicObjectCollection manuBills;
        // Production forms query both pom_mftorder and prop_mftorder and merge their rows.
        // Outsourcing forms query om_mftorder only.
        if ("im_mdc_mftproorder".equals(sourceBillEntity)
            || "im_mdc_mftreturnorder".equals(sourceBillEntity)
            || "im_mdc_mftfeedorder".equals(sourceBillEntity)) {
            // 生产领退补料
            manuBills = QueryServiceHelper.query("pom_mftorder", selectFields, filter.toArray());
            DynamicObjectCollection propManuBills =
                QueryServiceHelper.query("prop_mftorder", selectFields, filter.toArray());
            manuBills.addAll(propManuBills);
        } else {
            // 委外发退补料
            manuBills = QueryServiceHelper.query("om_mftorder", selectFields, filter.toArray());
        }
        // 建立【明细行Id】-【key】映射
        Map<Long, String> proBillEntryIdKeyMap = new HashMap<>(manuBills.size());
        // 收集启用辅助属性的产品Id
        Set<Long> materialIds = new HashSet<>(10);
        // Materials using auxiliary properties are collected first, so getAssistMap is called once
        // for all of them rather than per line.
        for (DynamicObject manuBill : manuBills) {
            if (manuBill.getBoolean("isuseauxpty")) {
                materialIds.add(manuBill.getLong("material"));
            }
        }
        // 物料 -> 假匹配Map
        Map<Long, Boolean> materialMap =
            CostObjectHelper.getAssistMap(materialIds, acctOrg, costaccountId);
        // The key is the master material id, then the BOM version when versioning is enabled or
        // else 0, then the effective auxiliary property when used or else 0. For example, material
        // 7 with version V2 and no auxiliary property gives "7@V2@0".
        for (DynamicObject manuBill : manuBills) {
            String key = manuBill.getString("material");
            if (manuBill.getBoolean("isenablematerialversion")) {
                key = key.concat("@").concat(manuBill.getString("bomversion"));
            } else {
                key = key.concat("@").concat("0");
            }
            if (manuBill.getBoolean("isuseauxpty")) {
                Long material = manuBill.getLong("material"); // 物料Id
                Long auxpty = manuBill.getLong("auxpty"); // 辅助属性Id
                // 通过辅助属性取假匹配可用辅助属性
                Long effectCostAuxpty = getEffectCostAuxpty(material, auxpty, materialMap, calmethod);
                key = key.concat("@").concat(String.valueOf(effectCostAuxpty));
            } else {
                key = key.concat("@").concat("0");
            }
            proBillEntryIdKeyMap.put(manuBill.getLong("entryid"), key);
        }
        // step3.建立【来源单分录Id】->【成本核算对象】映射
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetEntry : srcAndTargetBillsMap
            .entrySet()) {
            DynamicObject srcBill = srcAndTargetEntry.getKey();
            DynamicObject target = srcAndTargetEntry.getValue();
            String coField = collConfigRuleMappingMap.get("material");
            if (!(coField != null && coField.contains("manuentryid"))) {
                continue;
            }
            // 来源单关联的生产订单行实体Id
            Long entryId = srcBill.getLong(coField);
            // 找到生产订单的Key
            String key = proBillEntryIdKeyMap.get(entryId);
            if (CadEmptyUtils.isEmpty(key)) {
                continue;
            }

            // Prefixed with the target's cost center; for example, "5@7@V2@0" for cost center 5.
            // Without a cost center the bare key is used.
            String costCenterId = target.getString("costcenter.id");
            if (!CadEmptyUtils.isEmpty(costCenterId)) {
                key = costCenterId.concat("@").concat(key);
            }
            // 找到成本核算对象
            DynamicObject costObject = existCostObjectMaterialMap.get(key);
            if (costObject == null) {
                continue;
            }
            // 写入
            proBillEntryIdCostObjectMap.put(srcBill.getLong("entryid"), costObject);
        }
        return proBillEntryIdCostObjectMap;
    }

    /**
     * 获取导入的材料耗用分配单
     * 
     * @param acctOrg 核算组织
     * @param costAccountId 核算账簿
     * @param costCenters 成本中心
     * @param config 当前规则
     * @param srcAndTargetBillsMap 来源单和目标单对应关系
     * @param existCostObjectMap 已存在的成本核算
     * @param collConfigRuleMappingMap 成本核算对象映射字段
     * @param configMappingMap 配置的映射字段
     * @param idEntryIdCompleteMap 已存在的数据
     * @param existBillNos 已存在的单据编号
     * @param sourceBillEntity 来源单
     * @param appNum 应用
     * @return 材料耗用分配单
     */
    public List<DynamicObject> getMaterialUseBill(Long acctOrg, Long costAccountId,
        List<Long> costCenters, DynamicObject config,
        Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
        Map<String, Map<String, DynamicObject>> existCostObjectMap,
        TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap,
        Map<String, DynamicObject> idEntryIdCompleteMap, Set<String> existBillNos,
        String sourceBillEntity, String appNum) {
        List<DynamicObject> materialBills = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return materialBills;
        }

        // step1.获取物料是否启用物料版本与辅助属性
        Map<Long, Boolean> materialMap =
            getMaterialMap(acctOrg, costAccountId, srcAndTargetBillsMap, collConfigRuleMappingMap);
        // 【来源单分录Id】-》【成本核算对象】映射,包括生产领料，生产退料，生产补料，委外发料，委外退料，委外补料
        MatUseContext context = getMatUseContext();
        // The entry-to-cost-object map uses the cost account from the context arguments, not the
        // costAccountId parameter.
        Map<Long, DynamicObject> entryIdCostObjectMap = getProBillEntryIdCostObjectMap(acctOrg,
            context.getMatUseArgs().getCostAccountId(), costCenters, srcAndTargetBillsMap,
            collConfigRuleMappingMap, sourceBillEntity, appNum, config.getString("calmethod"));
        Map<String, DynamicObject> changeMaterialMap = new HashMap<>(16);
        // step2.已存在且来源单审核日期不一致的，记录为需要更新的数据
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changeMaterialMap,
            new HashSet<>(configMappingMap.keySet()), appNum);
        // 【来源单分录Id】-》【来源单】映射，用于匹配成本核算对象
        Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap =
            getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap, sourceBillEntity,
                new HashSet<>(collConfigRuleMappingMap.values()),
                new HashSet<>(configMappingMap.values()));
        logger.info("已经存在的材料耗用量归集单:{}", existBillNos);
        int updNum = 0;
        int addNum = 0;
        // Bill numbers already queued by earlier calls sharing this context. The check below stops
        // one number from being queued twice.
        List<DynamicObject> planOutPutList = getMatUseContext().getNewBillList();
        Set<String> willSaveBillNoSet = planOutPutList.stream().map(o -> o.getString("billno"))
            .collect(Collectors.toSet());
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        // This copy keeps existing bills for setMatUseResultArgs while unchanged ones are removed
        // from idEntryIdCompleteMap. A changed bill is replaced here by a clone taken before it is
        // modified.
        Map<String, DynamicObject> existMaterialBills = new HashMap<>(idEntryIdCompleteMap);

        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrg);// 当前核算组织是否启用多工厂
        Set<Long> sourceEntryIds = context.getSourceEntryIds();// 单据重复导入判断
        boolean checkStProductCbCheck = false;
        // The background parameter stProductCbCheck defaults to "1". That turns on the product
        // checks for requisition lines that lack a cost object.
        if ("1".equals(CadBgParamUtils.getCadBgParamForString("stProductCbCheck", "1"))) {
            checkStProductCbCheck = true;
        }
        CloneUtils cloneUtils = new CloneUtils(Boolean.TRUE, Boolean.FALSE);
        Set<String> commonUseBillRanges = getCommonUseBillRanges();
        // 参数-匹配成本核算对象失败，是否允许生成
        boolean matAllowCostobjNull = "1"
            .equals(CadBgParamUtils.getCadBgParamForString(acctOrg, "matAllowCostobjNull", "0"));

        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap
            .entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            // 单据类型不相关的跳过
            if (!sourceBillEntity.equals(srcBill.getString("billtype"))) {
                continue;
            }
            if (targetBill == null) {
                context.logErrorMsg(
                    srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                        .concat("@").concat(srcBill.getString("billtype")),
                    String.format(ResManager.loadKDString("源单“%s”没有找到对应转换的完工产量归集单据。",
                        "BaseImportDataAction_29", "macc-cad-mservice", new Object[0]),
                        srcBill.getString("billno")));
                continue;
            }
            // The key is target bill number and source id; for example, "MU001-501". It must match
            // the billno-sourcebillid key that dealExitsData builds.
            String billnoAndSrcId = targetBill.getString("billno") + "-" + srcBill.getString("id");
            boolean isNeedChangeData = changeMaterialMap.containsKey(billnoAndSrcId);
            // 存在材料耗用分配单，且不需要更新数据，跳过该来源单
            if (existsIds.contains(billnoAndSrcId) && !isNeedChangeData) {
                context.getCollectReport()
                    .logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3",
                        "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString(
                            "源单“%s”已存在材料耗用归集单据，且没有数据变化，该单导入结束。",
                            "BaseImportDataAction_30", "macc-cad-mservice", new Object[0]),
                            srcBill.getString("billno")));
                logger.info("源单{}已存在材料耗用归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"));

                // 已存在，且没有变化直接移除该数据
                idEntryIdCompleteMap.remove(billnoAndSrcId);
                continue;
            }
            // 已存在相同编号的单据
            if (!existsIds.contains(billnoAndSrcId) && existBillNos.contains(targetBill.getString("billno"))) {
                context.getCollectReport()
                    .logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3",
                        "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString(
                            "源单“%s”已存在相同编号的材料耗用归集单，该单导入结束。", "BaseImportDataAction_31",
                            "macc-cad-mservice", new Object[0]),
                            srcBill.getString("billno")));
                logger.info("源单{}已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
                continue;
            }

            // 其它方案已引入相同来源单分录
            if (sourceEntryIds != null) {
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                if (entryentity != null && !entryentity.isEmpty()
                    && sourceEntryIds.contains(entryentity.get(0).getLong("sourcebillentryid"))) {
                    context.getCollectReport()
                        .logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3",
                            "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString(
                                "源单“%s”在其它方案已存在相同编号的材料耗用归集单，该单导入结束。",
                                "BaseImportDataAction_77", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")));
                    logger.info("源单{}在其它方案已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
                    continue;
                }
            }
            // 上月已引入相同来源单分录
            if (context.getLastSourceEntryIds() != null) {
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                if (entryentity != null && !entryentity.isEmpty()
                    && context.getLastSourceEntryIds().contains(entryentity.get(0).getLong("sourcebillentryid"))) {
                    context.getCollectReport()
                        .logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3",
                            "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString(
                                "源单“%s”在上月已存在相同编号的材料耗用归集单，该单导入结束。",
                                "BaseImportDataAction_78", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")));
                    logger.info("源单{}在上月已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
                    continue;
                }
            }
            // 检查本次导入单据中是否存在相同编号的数据
            if (willSaveBillNoSet.contains(targetBill.getString("billno"))) {
                context.getCollectReport()
                    .logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3",
                        "macc-cad-mservice", new Object[0]),
                        String.format(
                            ResManager.loadKDString("源单“%s”已导入，该单导入结束。", "BaseImportDataAction_32",
                                "macc-cad-mservice", new Object[0]),
                            srcBill.getString("billno")));
                continue;
            }
            // 成本中心为空，不生成材料耗用分配单
            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(
                    srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                        .concat("@").concat(srcBill.getString("billtype")),
                    String.format(ResManager.loadKDString("源单“%s”没有找到对应的成本中心。",
                        "BaseImportDataAction_33", "macc-cad-mservice", new Object[0]),
                        srcBill.getString("billno")));
                continue;
            }
            if (!costCenters.contains(costCenterId)) {
                // 非本次导入成本中心的跳过处理
                continue;
            }
            // 领料单：需求组织无生产组织职能或无委托生产组织时跳过
            if ("im_materialreqoutbill".equals(sourceBillEntity)) {
                String manuorgField = configMappingMap.get("manuorg");
                long bizorg = manuorgField == null ? 0 : srcBill.getLong(manuorgField);
                if (isEnableMultiFactory) {
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg,
                        getEntityId(appNum), appNum);
                    if (CadEmptyUtils.isEmpty(manuorgList)) {
                        getMatUseContext().logErrorMsg(
                            srcBill.getString("billno").concat("@")
                                .concat(srcBill.getString("entryseq")),
                            ResManager.loadKDString("需求组织无生产组织职能，或无委托生产组织。",
                                "BaseImportDataAction_12", "macc-cad-mservice", new Object[0]));
                        context.getCollectReport().logTip(ResManager.loadKDString("提示",
                            "BaseImportDataAction_3", "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString(
                                "源单“%s”的需求组织无生产组织职能，或无委托生产组织，该单导入结束。",
                                "BaseImportDataAction_35", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")));
                        logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单",
                            bizorg);
                        continue;
                    }
                }
            }

            // step3.取该核算组织+成本中心下的成本核算对象
            Map<String, DynamicObject> matInfoList = existCostObjectMap
                .get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));

            if (isNeedChangeData) {
                // 更新时取出已存在的材料耗用单
                DynamicObject materialUse = idEntryIdCompleteMap.remove(billnoAndSrcId);
                existMaterialBills.remove(billnoAndSrcId);
                existMaterialBills.put(billnoAndSrcId, (DynamicObject) cloneUtils.clone(materialUse));
                String entryField = "";
                // 取分录标识
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    if (cost.contains(".")) {
                        entryField = cost.split("\\.")[0];
                        break;
                    }
                }
                // 新增或减少明细行
                DynamicObjectCollection entry = materialUse.getDynamicObjectCollection(entryField);
                DynamicObjectCollection srcentry =
                    targetBill.getDynamicObjectCollection(entryField);
                // Aligns the stored rows with the new ones by source entry id before values are
                // copied.
                updateEntry(entry, srcentry);

                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    if (cost.contains(".")) {
                        String field = cost.split("\\.")[1];
                        // 按sourcebillentryid对应填充值
                        for (DynamicObject row : entry) {
                            for (DynamicObject srcrow : srcentry) {
                                if (row.getLong("sourcebillentryid") == srcrow
                                    .getLong("sourcebillentryid")) {
                                    row.set(field, srcrow.get(field));
                                    // 重工标识
                                    row.set("isrework", srcrow.get("isrework"));
                                }
                            }
                        }
                    } else {
                        materialUse.set(cost, targetBill.get(cost));
                    }
                }
                // 来源单审核日期
                materialUse.set("srcauditdate", targetBill.get("srcauditdate"));
                materialUse.set("nsrcauditdate", targetBill.get("nsrcauditdate"));

                // 当前材料耗用分配单
                targetBill = materialUse;
                updNum++;
            } else {
                addNum++;
            }
            DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
            boolean isNoCostObject = false;
            boolean isNoProfitCenter = false;// 无利润中心
            for (DynamicObject entry : entryentity) {
                // 利润中心判空
                if (getMatUseContext().isProfitCenterCalc()
                    && CadEmptyUtils.isEmpty(getDynLongId(entry, "profitcenter"))) {
                    isNoProfitCenter = true;
                    continue;
                }

                DynamicObject costObject;
                // 已带出成本核算对象的，更新时按来源单重新匹配
                if (entry.getDynamicObject("costobject") != null) {
                    costObject = entry.getDynamicObject("costobject");
                    if (isNeedChangeData) {
                        long sourceBillEntryId = entry.getLong("sourcebillentryid");
                        DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourceBillEntryId);
                        // 根据来源单据获取成本核算对象
                        DynamicObject newCostObject =
                            getCostObjectBySrcBillInfo(srcBillData, collConfigRuleMappingMap,
                                sourceBillEntity, entryIdCostObjectMap, matInfoList, materialMap,
                                CostObjectEnum.BIZTYPE_RO.getValue()
                                .equals(config.getString("calmethod")));
                        if (newCostObject != null) {
                            if (newCostObject.getLong("id") != costObject.getLong("id")) {
                                costObject = newCostObject;
                            }
                        } else {
                            costObject = null;
                        }
                    }
                } else {
                    long sourcebillEntryId = entry.getLong("sourcebillentryid");
                    DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);
                    // 根据来源单据获取成本核算对象
                    costObject =
                        getCostObjectBySrcBillInfo(srcBillData, collConfigRuleMappingMap,
                            sourceBillEntity, entryIdCostObjectMap, matInfoList, materialMap,
                            CostObjectEnum.BIZTYPE_RO.getValue()
                                .equals(config.getString("calmethod")));
                }
                if (costObject == null) {
                    // For requisition lines with a product, when product checks are on, method SO
                    // blocks the bill only if a product number is present, and methods PZ and FL
                    // always block it.
                    if ("im_materialreqoutbill".equals(sourceBillEntity)) {
                        long sourcebillEntryId = entry.getLong("sourcebillentryid");
                        DynamicObject srcBillData =
                            srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);
                        if (srcBillData != null) {
                            Long product = 0L;
                            if (srcBillData.containsProperty("billentry.product")) {
                                product = srcBillData.getLong("billentry.product");
                            }
                            // 有产品且开启参数检查时
                            if (!CadEmptyUtils.isEmpty(product) && checkStProductCbCheck) {
                                if (CostObjectEnum.BIZTYPE_SO.getValue()
                                    .equals(config.getString("calmethod"))) {
                                    String productnum = "";
                                    if (srcBillData.containsProperty("billentry.productnum")) {
                                        productnum =
                                            srcBillData.getString("billentry.productnum");
                                    }
                                    if (!CadEmptyUtils.isEmpty(productnum)) {
                                        isNoCostObject = true;
                                    }
                                }
                                // 跟产品有关成本计算方法直接没取到的不允许引入
                                if (CostObjectEnum.BIZTYPE_PZ.getValue()
                                    .equals(config.getString("calmethod"))
                                    || CostObjectEnum.BIZTYPE_FL.getValue()
                                        .equals(config.getString("calmethod"))) {
                                    isNoCostObject = true;
                                }
                            }
                        }
                    } else if (!commonUseBillRanges.contains(sourceBillEntity)) {
                        // 非通用单据范围：参数允许匹配失败时仍生成，否则跳过
                        if (matAllowCostobjNull) {
                            isNoCostObject = false;
                        } else {
                            isNoCostObject = true;
                        }
                    }
                    if (isNoCostObject) {
                        continue;
                    }
                }

                // 领料单在该计算方法下缺少物料或产品编号时，成本核算对象不填
                if (CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))
                    && "im_materialreqoutbill".equals(sourceBillEntity)
                    && (CadEmptyUtils.isEmpty(entry.getLong("material"))
                        || CadEmptyUtils.isEmpty(entry.getString("productnum")))) {
                    costObject = null;
                }
                // Both the reference and its raw id field are written, with 0 when there is no
                // cost object.
                entry.set("costobject", costObject == null ? 0 : costObject.getLong("id"));
                entry.set("costobject_id", costObject == null ? 0 : costObject.getLong("id"));

                if (costObject != null) {
                    Long matVersionId = 0L;
                    // The material version comes from the cost object's bomversion, whether it is
                    // loaded as a reference or a raw Long. Otherwise it is 0.
                    if (costObject.get("bomversion") instanceof DynamicObject) {
                        matVersionId = costObject.getLong("bomversion.id");
                    } else if (costObject.get("bomversion") instanceof Long) {
                        matVersionId = costObject.getLong("bomversion");
                    }
                    entry.set("matversion", matVersionId);
                }
            }

            // A missing profit center is reported before a missing cost object. A bill reported
            // here is not added to the output. Bills without errors are stamped with the current
            // user and time and returned.
            if (isNoProfitCenter){
                context.logErrorMsg(
                        srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                .concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应的利润中心。",
                                "BaseImportDataAction_83", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")));
            }else if (isNoCostObject) {

                if ("sca".equals(appNum)) {
                    context.logErrorMsg(
                        srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                            .concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到已审核且未结算的成本核算对象。",
                            "BaseImportDataAction_54", "macc-cad-mservice", new Object[0]),
                            srcBill.getString("billno")));
                } else {
                    context.logErrorMsg(
                        srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                            .concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到已审核的成本核算对象。",
                            "BaseImportDataAction_55", "macc-cad-mservice", new Object[0]),
                            srcBill.getString("billno")));
                }
            } else {
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", TimeServiceHelper.now());
                targetBill.set("modifier", RequestContext.get().getCurrUserId());
                targetBill.set("modifytime", TimeServiceHelper.now());
                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                targetBill.set("auditdate", TimeServiceHelper.now());
                materialBills.add(targetBill);
            }
        }
        // The new bills are appended to the context's list, so later calls see their numbers in
        // willSaveBillNoSet. The result arguments are stored under this config's id.
        getMatUseContext().setAddNum(getMatUseContext().getAddNum() + addNum);
        getMatUseContext().setUpdateNum(getMatUseContext().getUpdateNum() + updNum);
        getMatUseContext().getNewBillList().addAll(materialBills);
        setMatUseResultArgs(acctOrg, costCenters, config.getLong("id"), materialBills,
            existCostObjectMap, existMaterialBills);
        logger.info("新增或更新的材料耗用量归集单:{}", materialBills.size());
        return materialBills;
    }

    /**
     * Makes the stored rows match the new rows by sourcebillentryid. For example, current ids
     * {1,2,3} and new ids {2,3,4} remove row 1 and add row 4. Rows 2 and 3 stay, so the caller can
     * copy values onto them.
     */
    protected void updateEntry(DynamicObjectCollection entry, DynamicObjectCollection srcentry) {
        if (entry == null || srcentry == null) {
            return;
        }
        Set<Long> curSrcEntryIds = DynamicObjectHelper.getIdSet(entry, "sourcebillentryid");
        Set<Long> tarSrcEntryIds = DynamicObjectHelper.getIdSet(srcentry, "sourcebillentryid");
        Set<Long> curEntryIds = new HashSet<>(curSrcEntryIds);
        curEntryIds.removeAll(tarSrcEntryIds);
        tarSrcEntryIds.removeAll(curSrcEntryIds);
        // 需要移除的行
        List<DynamicObject> needRemove = new ArrayList<>(10);
        // 需要新增的行
        List<DynamicObject> needAdd = new ArrayList<>(10);
        // 遍历当前行，收集需要移除的行
        for (DynamicObject row : entry) {
            if (curEntryIds.contains(row.getLong("sourcebillentryid"))) {
                needRemove.add(row);
            }
        }
        // 遍历目标行，收集需要添加的行
        for (DynamicObject row : srcentry) {
            if (tarSrcEntryIds.contains(row.getLong("sourcebillentryid"))) {
                needAdd.add(row);
            }
        }
        // The added rows are the objects from srcentry themselves. A null on either side leaves
        // the stored rows as they are.
        entry.removeAll(needRemove);
        entry.addAll(needAdd);
    }

    /**
     * 根据来源单信息获取成本核算对象
     * 
     * @param srcBillData
     * @param collConfigRuleMappingMap
     * @param sourceBillEntity
     * @param entryIdCostObjectMap
     * @param existCostObjectMap
     * @param materialMap
     * @param isBizTypeRO 是否收发类型专用
     * @return
     */
    protected DynamicObject getCostObjectBySrcBillInfo(DynamicObject srcBillData,
        TreeMap<String, String> collConfigRuleMappingMap, String sourceBillEntity,
        Map<Long, DynamicObject> entryIdCostObjectMap, Map<String, DynamicObject> existCostObjectMap,
        Map<Long, Boolean> materialMap, Boolean isBizTypeRO) {
        // step1.来源单数据存在判空
        if (srcBillData == null) {
            return null;
        }
        DynamicObject costObject = null;
        // For the six production and outsourcing forms with a manuentryid material mapping, the
        // cost object is taken by the source line id from entryIdCostObjectMap. Every other case
        // builds a hash key from the mapped source fields and looks it up in the org and
        // cost-center group.
        if ("im_mdc_mftproorder".equals(sourceBillEntity)
            || "im_mdc_mftreturnorder".equals(sourceBillEntity)
            || "im_mdc_mftfeedorder".equals(sourceBillEntity)
            || "im_mdc_omoutbill".equals(sourceBillEntity)
            // 委外发料单
            || "im_mdc_omreturnbill".equals(sourceBillEntity)
            // 委外退料单
            || "im_mdc_omfeedbill".equals(sourceBillEntity)) {
            // 委外补料单
            String coField = collConfigRuleMappingMap.get("material");
            if (coField != null && coField.contains("manuentryid")
                && entryIdCostObjectMap != null) {
                costObject = entryIdCostObjectMap.get(srcBillData.getLong("billentry.id"));
            } else {
                // 根据成本核算对象匹配规则拼接字段取值
                String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBillNew(srcBillData,
                    collConfigRuleMappingMap, materialMap, isBizTypeRO);
                costObject = existCostObjectMap == null ? null : existCostObjectMap.get(srcStr);
            }
        } else {
            // 根据成本核算对象匹配规则拼接字段取值
            String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBillNew(srcBillData,
                collConfigRuleMappingMap, materialMap, isBizTypeRO);
            costObject = existCostObjectMap == null ? null : existCostObjectMap.get(srcStr);
        }
        return costObject;
    }

    /**
     * 获取来源单明细行Id对应的来源单信息
     *
     * @param srcAndTargetBillsMap 来源单--转换目标单
     * @param sourceBillEntity 来源单实体id
     * @param ruleMappings 成本核算对象字段取值源单字段映射
     * @param fieldMappings 目标单据字段和来源单据字段对应关系
     * @return 【来源单分录Id】-》【来源单】映射
     */
    protected Map<Long, DynamicObject> getSrcBillEntryIdAndSrcDataMap(
        Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, String sourceBillEntity,
        Set<String> ruleMappings, Set<String> fieldMappings) {
        // 【来源单分录Id】->【来源单信息】映射
        Map<Long, DynamicObject> SrcBillEntryIdAndSrcDataMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return SrcBillEntryIdAndSrcDataMap;
        }
        // 收集来源单Id
        Set<Long> srcIds = new HashSet<>(16);
        // Mapping values may hold several comma-separated source fields, and each becomes a
        // selected field.
        srcAndTargetBillsMap.keySet().forEach(p -> srcIds.add(p.getLong("id")));
        // 选择字段集合
        Set<String> selectFields = new HashSet<>(16);
        // 分录标识，取第一个带分录前缀的字段
        String entryEntity = "";
        if (!CadEmptyUtils.isEmpty(fieldMappings)) {
            for (String fieldMapping : fieldMappings) {
                if (CadEmptyUtils.isEmpty(fieldMapping)) {
                    continue;
                }
                String[] splitValue = fieldMapping.split(",");
                if (CadEmptyUtils.isEmpty(splitValue)) {
                    continue;
                }
                selectFields.addAll(Arrays.asList(splitValue));
            }
        }
        // 获取来源单分录标识
        for (String selectField : selectFields) {
            if (CadEmptyUtils.isEmpty(entryEntity) && selectField.contains(".")) {
                entryEntity = selectField.split("\\.")[0];
            }
        }
        // 成本核算对象字段规则
        if (!CadEmptyUtils.isEmpty(ruleMappings)) {
            for (String value : ruleMappings) {
                if (!CadEmptyUtils.isEmpty(value)) {
                    selectFields.add(value);
                }
            }
        }
        if (CadEmptyUtils.isEmpty(selectFields)) {
            return SrcBillEntryIdAndSrcDataMap;
        }
        // Selecting the entry id makes the query return one row per source line, so the map is
        // keyed by line id.
        String selectFieldStr = entryEntity + ".id," + String.join(",", selectFields);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(sourceBillEntity,
            selectFieldStr, new QFilter[] {new QFilter("id", "in", srcIds)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            SrcBillEntryIdAndSrcDataMap.put(dynamicObject.getLong(entryEntity + ".id"),
                dynamicObject);
        }
        return SrcBillEntryIdAndSrcDataMap;
    }

    /**
     * 通过辅助属性取假匹配可用辅助属性
     * 
     * @param material 物料
     * @param auxpty 辅助属性
     * @param calmethod 计算方法
     * @return 生效辅助属性
     */
    private Long getEffectCostAuxpty(Long material, Long auxpty, Map<Long, Boolean> materialMap,
        String calmethod) {
        // A line without an auxiliary property yields 0, matching the 0 placeholder used in the
        // cost object keys.
        if (CadEmptyUtils.isEmpty(auxpty)) {
            return 0L;
        }

        DynamicObject auxptyObj =
            BusinessDataServiceHelper.loadSingleFromCache(auxpty, "bd_flexauxprop");
        return CostObjectHelper.getEffectCostAuxptyNew(CostObjectHelper.getMaterialById(material),
            auxptyObj, materialMap, calmethod);

    }

    /**
     * 已存在的数据来源单审核日期发生了变化时，记录变化的实体
     * 
     * @param idEntryIdCompleteMap 已存在的数据完整数据
     * @param srcAndTargetBillsMap 源单生成目标单
     * @param changeMaterialMap 发生变化的数据
     * @param selectFields 中间表字段名
     * @param appNum 应用id
     */
    protected void dealExitsData(Map<String, DynamicObject> idEntryIdCompleteMap,
        Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
        Map<String, DynamicObject> changeMaterialMap, Set<String> selectFields, String appNum) {
        // The key is billno-sourcebillid; for example, "MU001-501". An entry is marked as changed
        // only when both nsrcauditdate values are present and differ. A null on either side counts
        // as unchanged.
        if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap)
            || CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return;
        }

        for (Map.Entry<DynamicObject, DynamicObject> srcAndTartgetBill : srcAndTargetBillsMap
            .entrySet()) {
            DynamicObject newBill = srcAndTartgetBill.getValue();
            // 构造键值
            String key = newBill.getString("billno").concat("-").concat(newBill
                .getString("sourcebillid"));
            DynamicObject oldBill = idEntryIdCompleteMap.get(key);
            if (oldBill == null) {
                continue;
            }
            Date nsrcAuditDate = newBill.getDate("nsrcauditdate");
            Date oldNsrcAuditDate = oldBill.getDate("nsrcauditdate");
            // 时间戳不同的需要进行更新
            if (nsrcAuditDate != null && oldNsrcAuditDate != null
                && nsrcAuditDate.compareTo(oldNsrcAuditDate) != 0) {
                changeMaterialMap.put(key, newBill);
            }
        }
    }

    /**
     * 设置材料耗用量归集结果参数
     * 
     * @param acctOrg 核算组织
     * @param costCenters 成本中心
     * @param configId 参数id
     * @param materialBills 需要导入的材料耗用单
     * @param existCostObjectMap 已存在的成本核算对象
     * @param existMaterialBills 已存在的材料耗用量归集单
     */
    protected void setMatUseResultArgs(Long acctOrg, List<Long> costCenters, Long configId,
        List<DynamicObject> materialBills, Map<String, Map<String, DynamicObject>> existCostObjectMap,
        Map<String, DynamicObject> existMaterialBills) {
        MatUseResultArgs matUseResultArgs = new MatUseResultArgs();
        // Only the org-level cost object group (key = org id) is reported as existing cost
        // objects.
        Map<String, DynamicObject> objectMap = existCostObjectMap.get(String.valueOf(acctOrg));
        DynamicObjectCollection existObjectList = new DynamicObjectCollection();
        if (!CadEmptyUtils.isEmpty(objectMap)) {
            existObjectList.addAll(objectMap.values());
        }
        matUseResultArgs.setExistCostObjects(existObjectList);
        matUseResultArgs.setNewBillList(materialBills);
        if (!CadEmptyUtils.isEmpty(existMaterialBills)) {
            matUseResultArgs.setOldMatUseCollects(existMaterialBills.values().toArray(new DynamicObject[0]));
        }
        matUseResultArgs.setImpCostCenters(new HashSet<Long>(costCenters));
        // Stored under the config id as text, replacing any result stored earlier for the same
        // config.
        getMatUseContext().getMatUseResultMap().put(String.valueOf(configId), matUseResultArgs);
    }

    /**
     * Concatenates the mapped source values in key order with no separator. With a TreeMap,
     * "costcenter" sorts before "material", so values 5 and 7 give "57". An empty mapping returns
     * an empty key, and null values append as "null".
     */
    private String getCostObjectHashCodeBySrcBill(DynamicObject srcBill,
        Map<String, String> collConfigRuleMappingMap) {
        logger.info("collConfigRuleMappingMap:{}", collConfigRuleMappingMap);
        String str = "";
        if (CadEmptyUtils.isEmpty(collConfigRuleMappingMap)) {
            return str;
        }
        logger.info("计算hashCode");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> configRule : collConfigRuleMappingMap.entrySet()) {
            String srcField = configRule.getValue();
            if (CadEmptyUtils.isEmpty(srcField)) {
                logger.info("srcField为空，{}", configRule);
                continue;
            }
            logger.info("成本核算对象匹配信息源单字段：{}", srcField);
            sb.append(srcBill.getString(srcField));
        }
        logger.info("计算hashCode值：{}", sb.toString());
        return sb.toString();
    }

    /**
     * Handles both a loaded reference, whose id is read, and a raw Long. Any other value,
     * including null, gives 0.
     */
    public Long getDynLongId(DynamicObject obj, String key) {
        /* 利润中心 */
        Long profitCenterId = 0L;
        Object val = obj.get(key);
        if (val instanceof DynamicObject) {
            profitCenterId = obj.getLong(key + ".id");
        } else if (val instanceof Long) {
            profitCenterId = (Long) val;
        }
        return profitCenterId;
    }

    /**
     * 可以导入的通用来源单据范围
     *
     * @return
     */
    protected Set<String> getCommonUseBillRanges() {
        // Four forms are always allowed. The matAlloCommonUseBillRanges parameter can add more as
        // a comma-separated list, skipping empty parts.
        Set<String> commonUseBillRanges = Sets.newHashSet();
        commonUseBillRanges.add("im_materialreqoutbill");
        commonUseBillRanges.add("cal_costadjust_subentity");
        commonUseBillRanges.add("im_otheroutbill");
        commonUseBillRanges.add("im_otherinbill");
        String matAlloCommonUseBillRanges =
            CadBgParamUtils.getCadBgParamForString("matAlloCommonUseBillRanges", "");
        if (!CadEmptyUtils.isEmpty(matAlloCommonUseBillRanges)) {
            String[] split = matAlloCommonUseBillRanges.split(",");
            for (String range : split) {
                if (!CadEmptyUtils.isEmpty(range)) {
                    commonUseBillRanges.add(range);
                }
            }

        }
        return commonUseBillRanges;
    }

    /**
     * 获取物料是否启用物料版本与辅助属性
     * 
     * @param acctOrg 核算组织
     * @param costAccountId 核算账簿
     * @param srcAndTargetBillsMap 本次导入的来源单与目标单据
     * @param collConfigRuleMappingMap 成本核算对象字段映射
     * @return 物料是否启用物料版本与辅助属性
     */
    protected Map<Long, Boolean> getMaterialMap(Long acctOrg, Long costAccountId,
        Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
        TreeMap<String, String> collConfigRuleMappingMap) {
        // 收集物料Id
        Set<Long> materialIds = new HashSet<>(10);
        // A row is skipped when its target is missing, when it has an entryentity whose first line
        // already holds a cost object, or when no material mapping is set. Because && binds
        // tighter than ||, the mapping checks apply on their own.
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap
            .entrySet()) {
            DynamicObject srcBillDyn = srcAndTargetBills.getKey();
            DynamicObject targetBillDyn = srcAndTargetBills.getValue();
            // 目标单不存在、已带出成本核算对象或未配置物料映射字段的跳过
            if (targetBillDyn == null
                || (targetBillDyn.containsProperty("costobject")
                    && !CadEmptyUtils.isEmpty(targetBillDyn.getDynamicObjectCollection("entryentity"))
                    && targetBillDyn.getDynamicObjectCollection("entryentity").get(0)
                        .getDynamicObject("costobject") != null
                    || collConfigRuleMappingMap == null
                    || !collConfigRuleMappingMap.containsKey("material")
                    || CadEmptyUtils.isEmpty(collConfigRuleMappingMap.get("material")))) {
                continue;
            }
            String material1Field = collConfigRuleMappingMap.get("material");
            // The mapped field's value is converted through its text form, so it must hold a
            // numeric id.
            Long materialId = Long.parseLong(srcBillDyn.get(material1Field).toString());
            materialIds.add(materialId);
        }
        // 物料 -> 是否启用物料版本与辅助属性Map
        Map<Long, Boolean> materialMap =
            CostObjectHelper.getAssistMap(materialIds, acctOrg, costAccountId);
        return materialMap;
    }
}
