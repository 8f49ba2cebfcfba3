/*
 * Answers read-only cost questions for an AI-facing API: each public method builds QFilter
 * conditions, reads rows through QueryServiceHelper, folds them into DTOs and wraps the outcome in
 * CustomApiResult, turning any exception into a failure result carrying the exception message.
 * Current costs come from cad_calcsimulationresult rows flagged as main data. Previous-period
 * costs are found in a fixed order: loadAccountingCostTypeId maps the given cost type to its
 * accounting-reference cost type, cad_matcostinfo headers whose expdate equals
 * StandCostCalculateService.maxExpDate() supply matcostid values, cad_calceffectiveresult is read
 * by those ids, and cad_matcostinfo entries fill in what is still missing. The only state held
 * between calls is the static logger.
 */
package kd.macc.cad.mservice.ai;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.mservice.ai.dto.BomCostTreeDTO;
import kd.macc.cad.mservice.ai.dto.CostDriverAnalysisDTO;
import kd.macc.cad.mservice.ai.dto.CostDriverDTO;
import kd.macc.cad.mservice.ai.dto.CostFluctuationDTO;
import kd.macc.cad.mservice.ai.dto.CostTrendDTO;
import kd.macc.cad.mservice.ai.dto.CostTypeDTO;
import kd.macc.cad.mservice.ai.dto.PrecheckItemDTO;
import kd.macc.cad.mservice.ai.dto.SubElementCostDTO;
import kd.macc.cad.mservice.ai.helper.AiCalcHelper;
import kd.macc.cad.mservice.ai.helper.DepartmentMapper;

/**
 * AI查询Service（只读查询服务）。
 *
 * <p>提供成本构成查询、成本趋势查询、成本波动分析、任务错误查询、成本类型查询、成本驱动因素分析。
 *
 * <p>数据读取策略：
 * <ul>
 *   <li>成本构成：优先查询 {@code cad_calcsimulationresult}（主数据），
 *       无记录时回退到 {@code cad_matcostinfo}</li>
 *   <li>成本趋势：查询 {@code cad_matcostinfo}（按 effectdate 分组）</li>
 *   <li>成本波动分析：当前成本取 {@code cad_calcsimulationresult}，
 *       上期成本取 {@code cad_calceffectiveresult}，缺失时回退 {@code cad_matcostinfo}</li>
 *   <li>成本驱动：对比 {@code cad_calcsimulationresult}（当前）与
 *       {@code cad_calceffectiveresult} / {@code cad_matcostinfo}（上期）</li>
 *   <li>任务错误：查询 {@code cad_calctaskrecord}</li>
 * </ul>
 */
public class QueryServiceImpl {

    private static final Log logger = LogFactory.getLog(QueryServiceImpl.class);

    // ====================================================================
    // 接口1：成本构成查询
    // ====================================================================

    /**
     * 查询物料成本构成
     *
     * <p>数据来源：</p>
     * <ol>
     *   <li>优先查 cad_calcsimulationresult（主数据）</li>
     *   <li>无记录时回退到 cad_matcostinfo</li>
     * </ol>
     *
     * <p>综合结构说明（isComprehensive）：</p>
     * <ul>
     *   <li>false：分录 datatype 取 2、3</li>
     *   <li>true：分录 datatype 取 2、4</li>
     * </ul>
     *
     * @param costTypeId       成本类型ID
     * @param material         物料及辅助属性（keycol）
     * @param isComprehensive  是否综合结构
     * @return BomCostTreeDTO
     */
    public CustomApiResult<BomCostTreeDTO> queryBomCostTree(Long costTypeId, Material material, boolean isComprehensive) {
        // Read before the try block, so a null material throws out of the method instead of coming
        // back as a 50002 failure result.
        String keycol = material.getKeycol();
        logger.info("查询成本构成，costTypeId={}，keycol={}，综合结构={}", costTypeId, keycol, isComprehensive);
        try {
            QFilter costTypeFilter = new QFilter("costtype", QCP.equals, costTypeId);
            QFilter keycolFilter = new QFilter("keycol", QCP.equals, keycol);
            QFilter mainDataFilter = new QFilter("ismaindata", QCP.equals, 1);
            // The sets hold Character values, not Strings. Both variants keep datatype 2; the
            // comprehensive variant takes 4 where the other takes 3.
            QFilter datetypeFilter = isComprehensive
                    ? new QFilter("entryentity.datatype", QCP.in, Sets.newHashSet('2', '4'))
                    : new QFilter("entryentity.datatype", QCP.in, Sets.newHashSet('2', '3'));
            // 只取 calcrecord 为 0 或为空的行
            QFilter calcrecordFilter = new QFilter("calcrecord", QCP.equals, 0L)
                    .or(new QFilter("calcrecord", "is null", null));

            // The tree is built before the query so that the first returned row can fill the
            // material header fields while later rows only add cost details.
            BomCostTreeDTO tree = new BomCostTreeDTO();
            tree.setKeycol(keycol);

            List<SubElementCostDTO> details = new ArrayList<>(16);
            boolean hasData = false;

            // 优先查 calcsimulationresult（主数据）
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "queryBomCostTree#simulation", "cad_calcsimulationresult",
                    "keycol,material.number matnumber,material.name matname,auxproperty," +
                            "entryentity.subelement subelement,entryentity.subelement.name subename," +
                            "entryentity.stdprice stdprice," +
                            "entryentity.submaterial.name submatname," +
                            "entryentity.resource.name resourcename," +
                            "entryentity.operationno operationno," +
                            "entryentity.activity.name activityname",
                    new QFilter[]{costTypeFilter, keycolFilter, mainDataFilter, datetypeFilter, calcrecordFilter}, null)) {
                // Each row is one header-plus-entry combination, so a material with five entry
                // lines yields five rows and five SubElementCostDTO objects, with no merging by
                // subelement.
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // hasData serves two purposes: it makes only the first row set the material
                    // number, name and auxiliary property, and it later decides whether the
                    // cad_matcostinfo fallback runs.
                    if (!hasData) {
                        tree.setMaterialNumber(row.getString("matnumber"));
                        tree.setMaterialName(row.getString("matname"));
                        Long auxPtyId = row.getLong("auxproperty");
                        tree.setAuxPtyName(AiCalcHelper.queryAuxPtyName(auxPtyId));
                        hasData = true;
                    }
                    SubElementCostDTO detail = new SubElementCostDTO();
                    detail.setSubElementId(row.getLong("subelement"));
                    detail.setSubElementName(row.getString("subename"));
                    // The stdprice value is stored as read; a null here is not turned into zero,
                    // unlike the fluctuation and driver paths.
                    detail.setStdCost(row.getBigDecimal("stdprice"));
                    // 子材料名称为空时取资源名称；另填工序号、作业名称
                    String subMatName = row.getString("submatname");
                    // Both null and empty submaterial names fall back to the resource name, so an
                    // entry with submatname "" and resourcename "R1" shows "R1".
                    if (subMatName == null || subMatName.isEmpty()) {
                        subMatName = row.getString("resourcename");
                    }
                    detail.setSubMaterialName(subMatName);
                    detail.setOperationNo(row.getString("operationno"));
                    detail.setActivityName(row.getString("activityname"));
                    details.add(detail);
                }
            }

            // 无模拟结果，回退到 cad_matcostinfo
            if (!hasData) {
                logger.info("成本构成：cad_calcsimulationresult无记录，回退查询cad_matcostinfo，keycol={}", keycol);
                // The fallback builds its own result, including its own 40004 failure when
                // cad_matcostinfo has no rows either, so this method never reports that case
                // itself.
                return queryBomCostTreeFromMatCostInfo(costTypeId, keycol);
            }

            tree.setCostDetails(details);
            // Children are always set to an empty list, so callers get a flat tree whose whole
            // content is costDetails.
            tree.setChildren(Collections.emptyList());

            return CustomApiResult.success(tree);
        } catch (Exception e) {
            logger.error("查询成本构成异常，costTypeId={}，keycol={}", costTypeId, keycol, e);
            // The failure code is 50002 and the localized template receives the exception message
            // through %s.
            return CustomApiResult.fail("50002", String.format(ResManager.loadKDString("查询成本构成异常：%s", "QueryServiceImpl_0", "macc-cad-mservice", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 从cad_matcostinfo查询成本构成（cad_calcsimulationresult无记录时使用）。
     * cad_matcostinfo是扁平结构，不产生children。
     */
    private CustomApiResult<BomCostTreeDTO> queryBomCostTreeFromMatCostInfo(Long costTypeId, String keycol) {
        // Filters only on cost type and keycol; there is no main-data, datatype or calcrecord
        // condition because cad_matcostinfo is read directly, and it uses the cost type given by
        // the caller without accounting-type mapping.
        try {
            QFilter filter = new QFilter("costtype", QCP.equals, costTypeId)
                    .and("keycol", QCP.equals, keycol);

            BomCostTreeDTO tree = new BomCostTreeDTO();
            tree.setKeycol(keycol);

            List<SubElementCostDTO> details = new ArrayList<>(16);
            boolean first = true;

            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "queryBomCostTree#matcostinfo", "cad_matcostinfo",
                    "keycol,material.number matnumber,material.name matname,auxpty," +
                            "entryentity.subelement subelement,entryentity.subelement.name subename," +
                            "entryentity.standardcost standardcost",
                    new QFilter[]{filter}, null)) {
                // Checking hasNext before the loop lets an empty result become a 40004 failure;
                // returning inside try-with-resources still closes the DataSet.
                if (!ds.hasNext()) {
                    return CustomApiResult.fail("40004",
                            String.format(ResManager.loadKDString("该物料无成本记录，keycol=%s", "QueryServiceImpl_1", "macc-cad-mservice", new Object[0]), keycol));
                }
                while (ds.hasNext()) {
                    Row row = ds.next();
                    if (first) {
                        tree.setMaterialNumber(row.getString("matnumber"));
                        tree.setMaterialName(row.getString("matname"));
                        Long auxPtyId = row.getLong("auxpty");
                        tree.setAuxPtyName(AiCalcHelper.queryAuxPtyName(auxPtyId));
                        first = false;
                    }
                    SubElementCostDTO detail = new SubElementCostDTO();
                    detail.setSubElementId(row.getLong("subelement"));
                    detail.setSubElementName(row.getString("subename"));
                    // This table stores the amount in standardcost instead of stdprice, and
                    // submaterial, operation and activity fields stay unset in this path.
                    detail.setStdCost(row.getBigDecimal("standardcost"));
                    details.add(detail);
                }
            }
            tree.setCostDetails(details);
            tree.setChildren(Collections.emptyList());

            return CustomApiResult.success(tree);
        } catch (Exception e) {
            logger.error("从matcostinfo查询成本构成异常，keycol={}", keycol, e);
            return CustomApiResult.fail("50002", String.format(ResManager.loadKDString("查询成本信息异常：%s", "QueryServiceImpl_2", "macc-cad-mservice", new Object[0]), e.getMessage()));
        }
    }

    // ====================================================================
    // 接口2：成本趋势查询
    // ====================================================================

    /**
     * 查询成本趋势（基于cad_matcostinfo有效期记录 + 分录成本明细）。
     *
     * <p>按effectdate分组返回各期子要素成本明细。</p>
     *
     * @param costTypeId 成本类型ID
     * @param material   物料及辅助属性（keycol）
     * @return List&lt;CostTrendDTO&gt;
     */
    public CustomApiResult<List<CostTrendDTO>> queryCostTrend(Long costTypeId, Material material) {
        String keycol = material.getKeycol();
        logger.info("查询成本趋势，costTypeId={}，keycol={}", costTypeId, keycol);
        try {
            // 核算引用需要转成核算层ID
            Long accountingCostTypeId = loadAccountingCostTypeId(costTypeId);
            if (accountingCostTypeId == null) {
                logger.info("成本趋势：未找到核算成本类型，costTypeId={}", costTypeId);
                return CustomApiResult.success(Collections.emptyList());
            }

            // The window ends at the current moment and starts at the same moment one calendar
            // year earlier, computed from a single Calendar so both bounds share the default time
            // zone.
            Calendar cal = Calendar.getInstance();
            Date endDate = cal.getTime();
            cal.add(Calendar.YEAR, -1);
            Date startDate = cal.getTime();

            QFilter costTypeFilter = new QFilter("costtype", QCP.equals, accountingCostTypeId);
            QFilter keycolFilter = new QFilter("keycol", QCP.equals, keycol);

            // 初始化日期：2000-01-01 00:00:00
            java.util.Calendar initCal = java.util.Calendar.getInstance();
            // Calendar.set with six arguments leaves the milliseconds of the current time in
            // place, so the next line zeroes them; without it the equality filter on initDate
            // would almost never match a stored midnight value.
            initCal.set(2000, java.util.Calendar.JANUARY, 1, 0, 0, 0);
            initCal.set(java.util.Calendar.MILLISECOND, 0);
            Date initDate = initCal.getTime();

            // (effectDate >= startDate AND effectDate <= endDate) OR effectDate == initDate
            QFilter dateInRange = new QFilter("effectdate", QCP.large_equals, startDate)
                    .and("effectdate", QCP.less_equals, endDate);
            QFilter dateIsInit = new QFilter("effectdate", QCP.equals, initDate);
            // Records at the initialization date are kept even though they fall far outside the
            // one-year window, so a trend can include that starting record alongside recent ones.
            QFilter dateFilter = dateInRange.or(dateIsInit);

            logger.info("成本趋势查询条件：accountingCostTypeId={}，keycol={}，startDate={}，endDate={}",
                    accountingCostTypeId, keycol, startDate, endDate);

            // 查询主表 + 分录成本明细
            DynamicObjectCollection results = QueryServiceHelper.query(
                    "cad_matcostinfo",
                    "keycol,effectdate,expdate,entryentity.subelement,entryentity.subelement.name,entryentity.standardcost",
                    new QFilter[]{costTypeFilter, keycolFilter, dateFilter},
                    "effectdate asc");

            if (results == null || results.isEmpty()) {
                logger.info("成本趋势：无历史成本数据，keycol={}", keycol);
                return CustomApiResult.success(Collections.emptyList());
            }

            // 按effectdate分组，每期的分录子要素求和（同一effectdate下多行分录可能有相同子要素）
            // key=effectdate, value=Map(subElementId -> SubElementCostDTO)，聚合同子要素的standardcost
            Map<Date, Map<Long, SubElementCostDTO>> groupByDate = new LinkedHashMap<>();
            // Each result row pairs one header with one entry line, so one effectdate usually
            // appears in several rows.
            for (DynamicObject row : results) {
                Date effectDate = row.getDate("effectdate");
                Date expDate = row.getDate("expdate");
                // Rows without an effectdate cannot be grouped and are dropped.
                if (effectDate == null) {
                    continue;
                }
                // 过滤掉effectdate与expdate相等的记录
                if (expDate != null && effectDate.equals(expDate)) {
                    continue;
                }

                Long subElementId = row.getLong("entryentity.subelement");
                String subElementName = row.getString("entryentity.subelement.name");
                // toBigDecimal turns null or unparsable values into zero, so the later add calls
                // never receive null.
                BigDecimal stdCost = toBigDecimal(row.get("entryentity.standardcost"));

                // 初始化key=effectdate的Map
                Map<Long, SubElementCostDTO> subMap = groupByDate.get(effectDate);
                if (subMap == null) {
                    subMap = new LinkedHashMap<>();
                    groupByDate.put(effectDate, subMap);
                }

                // Entries with the same subelement under the same date are summed: two entries for
                // subelement 101 costing 3.50 and 1.50 give one detail of 5.00.
                SubElementCostDTO detail = subMap.get(subElementId);
                if (detail == null) {
                    detail = new SubElementCostDTO();
                    detail.setSubElementId(subElementId);
                    // A missing subelement name becomes an empty string so the DTO never carries
                    // null there.
                    detail.setSubElementName(subElementName != null ? subElementName : "");
                    detail.setStdCost(stdCost);
                    subMap.put(subElementId, detail);
                } else {
                    detail.setStdCost(detail.getStdCost().add(stdCost));
                }
            }

            // Reached when every row was skipped for a null effectdate or an effectdate equal to
            // its expdate.
            if (groupByDate.isEmpty()) {
                return CustomApiResult.success(Collections.emptyList());
            }

            // A new formatter per call, since SimpleDateFormat keeps mutable state and is not
            // shared across threads here.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            List<CostTrendDTO> trendList = new ArrayList<>(groupByDate.size());
            for (Map.Entry<Date, Map<Long, SubElementCostDTO>> entry : groupByDate.entrySet()) {
                List<SubElementCostDTO> details = new ArrayList<>(entry.getValue().values());
                // The period total is the sum of the per-subelement sums: details of 5.00 and 2.25
                // give a total of 7.25.
                BigDecimal total = BigDecimal.ZERO;
                for (SubElementCostDTO d : details) {
                    total = total.add(d.getStdCost());
                }

                CostTrendDTO dto = new CostTrendDTO();
                dto.setEffectDate(sdf.format(entry.getKey()));
                dto.setTotalStdCost(total);
                // 大类占比置0
                dto.setMaterialCostRatio(BigDecimal.ZERO);
                dto.setMfgFeeRatio(BigDecimal.ZERO);
                dto.setRouteCostRatio(BigDecimal.ZERO);
                // The detail list is copied from the subelement map, so it keeps the order in
                // which subelements first appeared for that date.
                dto.setCostDetails(details);
                trendList.add(dto);
            }
            return CustomApiResult.success(trendList);
        } catch (Exception e) {
            logger.error("查询成本趋势异常，costTypeId={}，keycol={}", costTypeId, keycol, e);
            return CustomApiResult.fail("50002", String.format(ResManager.loadKDString("查询成本趋势异常：%s", "QueryServiceImpl_3", "macc-cad-mservice", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 加载核算层成本类型ID。
     * 查找costTypeId作为核算引用时关联的成本类型ID；
     * 无关联或关联ID不大于0时返回null。
     */
    private Long loadAccountingCostTypeId(Long costTypeId) {
        // 查找核算引用（costtypeattr=0）关联的成本类型
        QFilter filter = new QFilter("id", QCP.equals, costTypeId)
                .and("costtypeentry.costtypeattr", QCP.equals, "0"); // 核算引用
        // Only the first matching row is read; an id of zero or less counts as no mapping and
        // yields null, which every caller treats as having no accounting cost type. Query
        // exceptions are not caught here and reach the caller's catch block.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "loadAccountingCostTypeId",
                "cad_costtype",
                "costtypeentry.costtype costtypeid",
                new QFilter[]{filter}, null)) {
            if (ds.hasNext()) {
                Long relatedId = ds.next().getLong("costtypeid");
                return relatedId > 0 ? relatedId : null;
            }
        }
        return null;
    }

    // ====================================================================
    // 接口3：成本波动分析
    // ====================================================================

    /**
     * 分析物料列表的成本波动
     *
     * @param costTypeId 成本类型ID
     * @param materials  物料列表
     * @return List&lt;CostFluctuationDTO&gt;
     */
    public CustomApiResult<List<CostFluctuationDTO>> analyzeCostFluctuation(Long costTypeId,
                                                                        List<Material> materials) {
        logger.info("成本波动分析，costTypeId={}，物料数={}", costTypeId,
                materials != null ? materials.size() : 0);
        try {
            // A null or empty list is rejected with 40001 before any query runs.
            if (materials == null || materials.isEmpty()) {
                return CustomApiResult.fail("40001", ResManager.loadKDString("物料列表不能为空", "QueryServiceImpl_4", "macc-cad-mservice", new Object[0]));
            }

            // 提取所有keycol
            List<String> keycols = new ArrayList<>(materials.size());
            // The keycols list feeds the IN filters below and the missing-keycol check later;
            // results are keyed by the keycol read from each row, not by list position.
            for (Material m : materials) {
                keycols.add(m.getKeycol());
            }

            int expectedSize = keycols.size();
            // Sized so the expected number of keys fits under HashMap's default 0.75 load factor
            // without resizing; for 6 materials this gives 6*4/3+1 = 9.
            int mapCapacity = expectedSize * 4 / 3 + 1;

            // 批量查询当前成本 {keycol -> {subElementId -> stdprice}}
            Map<String, Map<Long, BigDecimal>> currentCostMap = new LinkedHashMap<>(mapCapacity);
            Map<String, String> matNumberMap = new HashMap<>(mapCapacity);
            Map<String, String> matNameMap = new HashMap<>(mapCapacity);
            Map<String, Map<Long, String>> subElementNameMap = new HashMap<>(mapCapacity);

            // 1. 查询当前成本：calcsimulationresult
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "analyzeCostFluctuation#current", "cad_calcsimulationresult",
                    "keycol,material.number matnumber,material.name matname," +
                            "entryentity.subelement subelement,entryentity.subelement.name subename,entryentity.stdprice stdprice",
                    new QFilter[]{
                            new QFilter("costtype", QCP.equals, costTypeId),
                            new QFilter("keycol", QCP.in, keycols),
                            new QFilter("ismaindata", QCP.equals, 1),
                            new QFilter("entryentity.datatype", QCP.in, Sets.newHashSet('2', '3'))
                    }, null)) {
                // Current cost reads main-data simulation rows with datatype 2 or 3 for every
                // requested keycol in one query; there is no calcrecord condition in this path.
                while (ds.hasNext()) {
                    Row row = ds.next();
                    String keycol = row.getString("keycol");
                    // putIfAbsent keeps the material number and name from the first row of each
                    // keycol.
                    matNumberMap.putIfAbsent(keycol, row.getString("matnumber"));
                    matNameMap.putIfAbsent(keycol, row.getString("matname"));
                    Long subId = row.getLong("subelement");
                    BigDecimal cost = row.getBigDecimal("stdprice");
                    // Map.merge throws on a null value, so a null stdprice is replaced with zero
                    // before merging.
                    if (cost == null) {
                        cost = BigDecimal.ZERO;
                    }
                    currentCostMap.computeIfAbsent(keycol, k -> new LinkedHashMap<>());
                    // Entry lines sharing a subelement are summed per keycol: 2.00 and 3.00 for
                    // the same subelement give 5.00.
                    currentCostMap.get(keycol).merge(subId, cost, BigDecimal::add);
                    subElementNameMap.computeIfAbsent(keycol, k -> new HashMap<>());
                    subElementNameMap.get(keycol).putIfAbsent(subId, row.getString("subename"));
                }
            }

            // No current simulation rows for any material returns a successful empty list, not a
            // failure.
            if (currentCostMap.isEmpty()) {
                return CustomApiResult.success(Collections.emptyList());
            }

            // 2. 查询上期成本（优先cad_calceffectiveresult，缺失时回退matcostinfo）
            // 核算引用→核算层转换
            Long accountingCostTypeId = loadAccountingCostTypeId(costTypeId);
            Map<String, Map<Long, BigDecimal>> previousCostMap = new HashMap<>(mapCapacity);

            if (accountingCostTypeId != null) {
                // 先获取matcostinfo主表ID
                Map<String, Long> keycolMatCostIdMap = new HashMap<>(mapCapacity);
                // The header with expdate equal to maxExpDate marks the record currently in force;
                // putIfAbsent keeps the first id found for each keycol.
                try (DataSet ds = QueryServiceHelper.queryDataSet(
                        "analyzeCostFluctuation#matcostinfo_ids", "cad_matcostinfo",
                        "id,keycol",
                        new QFilter[]{
                                new QFilter("costtype", QCP.equals, accountingCostTypeId),
                                new QFilter("keycol", QCP.in, keycols),
                                new QFilter("expdate", QCP.equals, StandCostCalculateService.maxExpDate())
                        }, null)) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        keycolMatCostIdMap.putIfAbsent(row.getString("keycol"), row.getLong("id"));
                    }
                }

                // 上期成本优先查 cad_calceffectiveresult
                if (!keycolMatCostIdMap.isEmpty()) {
                    // The reverse map lets effective-result rows, which carry only matcostid, be
                    // attributed back to their keycol.
                    Map<Long, String> matCostIdToKeycol = new HashMap<>(keycolMatCostIdMap.size() * 4 / 3 + 1);
                    for (Map.Entry<String, Long> e : keycolMatCostIdMap.entrySet()) {
                        matCostIdToKeycol.put(e.getValue(), e.getKey());
                    }

                    try (DataSet ds = QueryServiceHelper.queryDataSet(
                            "analyzeCostFluctuation#effective", "cad_calceffectiveresult",
                            "matcostid,entryentity.subelement subelement,entryentity.stdprice stdprice",
                            new QFilter[]{
                                    new QFilter("matcostid", QCP.in, new ArrayList<>(matCostIdToKeycol.keySet())),
                                    new QFilter("ismaindata", QCP.equals, 1),
                                    new QFilter("entryentity.datatype", QCP.in, Sets.newHashSet('2', '3'))
                            }, null)) {
                        while (ds.hasNext()) {
                            Row row = ds.next();
                            String keycol = matCostIdToKeycol.get(row.getLong("matcostid"));
                            // Rows whose matcostid is not among the looked-up headers cannot be
                            // attributed and are skipped.
                            if (keycol == null) {
                                continue;
                            }
                            Long subId = row.getLong("subelement");
                            BigDecimal cost = row.getBigDecimal("stdprice");
                            if (cost == null) {
                                cost = BigDecimal.ZERO;
                            }
                            previousCostMap.computeIfAbsent(keycol, k -> new HashMap<>());
                            previousCostMap.get(keycol).merge(subId, cost, BigDecimal::add);
                        }
                    }
                }

                // 部分物料缺生效结果，从matcostinfo补查上期成本
                List<String> missingKeycols = new ArrayList<>(keycols.size());
                for (String kc : keycols) {
                    if (!previousCostMap.containsKey(kc) && keycolMatCostIdMap.containsKey(kc)) {
                        missingKeycols.add(kc);
                    }
                }
                if (!missingKeycols.isEmpty()) {
                    // The fallback reads standardcost entries of the same in-force headers and
                    // sums them per subelement the same way as the effective results.
                    try (DataSet ds = QueryServiceHelper.queryDataSet(
                            "analyzeCostFluctuation#matcostinfo_fallback", "cad_matcostinfo",
                            "keycol,entryentity.subelement subelement,entryentity.standardcost standardcost",
                            new QFilter[]{
                                    new QFilter("costtype", QCP.equals, accountingCostTypeId),
                                    new QFilter("keycol", QCP.in, missingKeycols),
                                    new QFilter("expdate", QCP.equals, StandCostCalculateService.maxExpDate())
                            }, null)) {
                        while (ds.hasNext()) {
                            Row row = ds.next();
                            String keycol = row.getString("keycol");
                            Long subId = row.getLong("subelement");
                            BigDecimal cost = row.getBigDecimal("standardcost");
                            if (cost == null) {
                                cost = BigDecimal.ZERO;
                            }
                            previousCostMap.computeIfAbsent(keycol, k -> new HashMap<>());
                            previousCostMap.get(keycol).merge(subId, cost, BigDecimal::add);
                        }
                    }
                }
            }

            // 3. 计算波动
            List<CostFluctuationDTO> fluctuations = new ArrayList<>(currentCostMap.size());
            for (Map.Entry<String, Map<Long, BigDecimal>> entry : currentCostMap.entrySet()) {
                String keycol = entry.getKey();
                Map<Long, BigDecimal> currSubs = entry.getValue();
                // A keycol with no previous data gets an empty map, so each of its subelements
                // compares against zero.
                Map<Long, BigDecimal> prevSubs = previousCostMap.getOrDefault(keycol,
                        Collections.<Long, BigDecimal>emptyMap());

                // 汇总每个子要素的波动
                for (Map.Entry<Long, BigDecimal> subEntry : currSubs.entrySet()) {
                    Long subId = subEntry.getKey();
                    BigDecimal currCost = subEntry.getValue();
                    BigDecimal prevCost = prevSubs.getOrDefault(subId, BigDecimal.ZERO);
                    BigDecimal changeAmount = currCost.subtract(prevCost);

                    // 只记录有波动的
                    if (changeAmount.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    CostFluctuationDTO dto = new CostFluctuationDTO();
                    dto.setKeycol(keycol);
                    dto.setMaterialNumber(matNumberMap.get(keycol));
                    dto.setMaterialName(matNameMap.get(keycol));
                    dto.setSubElementId(subId);

                    Map<Long, String> nameMap = subElementNameMap.get(keycol);
                    // Falls back to an empty name when the keycol or subelement has no recorded
                    // name.
                    dto.setSubElementName(nameMap != null ? nameMap.getOrDefault(subId, "") : "");
                    dto.setPrevCost(prevCost);
                    dto.setCurrCost(currCost);
                    dto.setChangeAmount(changeAmount);

                    // 计算波动率（prevCost为0时不设置）
                    if (prevCost.compareTo(BigDecimal.ZERO) != 0) {
                        // The rate is change times 100 divided by the previous cost, kept to two
                        // decimals with HALF_UP: previous 8.00 and current 10.00 give
                        // 2.00*100/8.00 = 25.00. With a previous cost of zero the percent stays
                        // unset.
                        BigDecimal percent = changeAmount.multiply(new BigDecimal("100"))
                                .divide(prevCost, 2, RoundingMode.HALF_UP);
                        dto.setChangePercent(percent);
                    }

                    fluctuations.add(dto);
                }
            }

            // 按波动金额绝对值降序排序
            fluctuations.sort((a, b) -> b.getChangeAmount().abs().compareTo(a.getChangeAmount().abs()));

            return CustomApiResult.success(fluctuations);
        } catch (Exception e) {
            logger.error("成本波动分析异常，costTypeId={}", costTypeId, e);
            return CustomApiResult.fail("50002", String.format(ResManager.loadKDString("成本波动分析异常：%s", "QueryServiceImpl_5", "macc-cad-mservice", new Object[0]), e.getMessage()));
        }
    }

    // ====================================================================
    // 接口4：任务错误详情查询
    // ====================================================================

    /**
     * 按taskId查询任务错误详情
     *
     * @param taskId 任务ID
     * @return List&lt;PrecheckItemDTO&gt;（按质检项聚合）
     */
    public CustomApiResult<List<PrecheckItemDTO>> queryTaskErrors(Long taskId) {
        logger.info("查询任务错误详情，taskId={}", taskId);
        try {
            // Results are read from cad_calccheckresult whose calctaskrecord equals the task id.
            QFilter taskFilter = new QFilter("calctaskrecord", QCP.equals, taskId);
            // 只查询未通过的记录（checkresult=2）
            QFilter failFilter = new QFilter("checkresult", QCP.equals, "2");

            // No sort order is requested, so the order of check items in the result follows
            // whatever order the query returns.
            DynamicObjectCollection results = QueryServiceHelper.query(
                    "cad_calccheckresult",
                    "checkitem,checkitem.number,checkresult,checkresultdesc,"
                            + "entryentity.errordesc,entryentity.suggest",
                    new QFilter[]{taskFilter, failFilter});

            List<PrecheckItemDTO> items = new ArrayList<>();
            // A task with no failing check results is a success with an empty list.
            if (results == null || results.isEmpty()) {
                return CustomApiResult.success(items);
            }

            // 按质检项分组合并（checkitem → List<row>）
            Map<Long, List<DynamicObject>> grouped = new LinkedHashMap<>();
            // Each row pairs a check item with one entry line, so rows are grouped by check item
            // id; the LinkedHashMap keeps the order in which items first appear.
            for (DynamicObject row : results) {
                Long checkItemId = row.getLong("checkitem");
                if (!grouped.containsKey(checkItemId)) {
                    grouped.put(checkItemId, new ArrayList<DynamicObject>());
                }
                grouped.get(checkItemId).add(row);
            }

            // 为每个质检项构建PrecheckItemDTO
            for (Map.Entry<Long, List<DynamicObject>> entry : grouped.entrySet()) {
                Long checkItemId = entry.getKey();
                List<DynamicObject> rows = entry.getValue();
                // The error code and check item name come from the first row of each group; the
                // name is taken from checkresultdesc.
                String errorCode = rows.get(0).getString("checkitem.number");

                PrecheckItemDTO item = new PrecheckItemDTO();
                item.setErrorCode(errorCode);
                item.setCheckItemName(rows.get(0).getString("checkresultdesc"));
                // The result is fixed at 2 because the filter only admits rows with checkresult 2.
                item.setResult(2);
                // The department is derived from the check item number through DepartmentMapper.
                item.setDepartment(DepartmentMapper.toDepartment(errorCode));

                // 合并所有分录的错误描述
                List<String> details = new ArrayList<>();
                for (DynamicObject row : rows) {
                    String errDesc = row.getString("entryentity.errordesc");
                    // Null and empty error descriptions are dropped, so an item can end up with an
                    // empty details list.
                    if (errDesc != null && !errDesc.isEmpty()) {
                        details.add(errDesc);
                    }
                }
                item.setDetails(details);
                items.add(item);
            }

            return CustomApiResult.success(items);
        } catch (Exception e) {
            logger.error("查询任务错误详情异常，taskId={}", taskId, e);
            return CustomApiResult.fail("50002", String.format(ResManager.loadKDString("查询任务错误详情异常：%s", "QueryServiceImpl_6", "macc-cad-mservice", new Object[0]), e.getMessage()));
        }
    }

    // ====================================================================
    // 内部工具方法
    // ====================================================================

    /**
     * 从DynamicObjectCollection中提取子要素成本明细列表。
     *
     * @param results  查询返回
     * @param dataType 数据类型标记（未使用）
     */
    private List<SubElementCostDTO> extractCostDetails(DynamicObjectCollection results,
                                                        String dataType) {
        // Reads the aliased columns subelement, subename and stdprice, so the query must have
        // selected them under those aliases; names default to an empty string and costs to zero.
        List<SubElementCostDTO> details = new ArrayList<>();
        for (DynamicObject row : results) {
            SubElementCostDTO item = new SubElementCostDTO();
            item.setSubElementId(row.getLong("subelement"));
            item.setSubElementName(getLocaleStr(row, "subename"));
            item.setStdCost(toBigDecimal(row.get("stdprice")));
            details.add(item);
        }
        return details;
    }

    /**
     * 从List<DynamicObject>提取子要素明细。
     */
    private List<SubElementCostDTO> extractCostDetailsFromList(List<DynamicObject> rows,
                                                                 String dataType) {
        // Reads the full path names entryentity.subelement and entryentity.price plus the alias
        // subename, and sizes the result to the input list.
        List<SubElementCostDTO> details = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            SubElementCostDTO item = new SubElementCostDTO();
            item.setSubElementId(row.getLong("entryentity.subelement"));
            item.setSubElementName(getLocaleStr(row, "subename"));
            item.setStdCost(toBigDecimal(row.get("entryentity.price")));
            details.add(item);
        }
        return details;
    }

    /**
     * 获取字段字符串值，为null时返回空串。
     */
    private String getLocaleStr(DynamicObject row, String field) {
        // Turns a null field value into an empty string so DTO names are never null.
        String val = row.getString(field);
        return val != null ? val : "";
    }

    /**
     * Converts through toString, so an Integer 5 becomes 5 and a stored "12.30" keeps its scale;
     * null and text that is not a number both become zero.
     */
    private BigDecimal toBigDecimal(Object val) {
        if (val == null) return BigDecimal.ZERO;
        try {
            return new BigDecimal(val.toString());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    // ====================================================================
    // 成本类型查询
    // ====================================================================

    /**
     * 按成本类型ID或编号或名称查询成本类型。
     * 三者至少传入其一，优先级：costTypeId > number > name。
     *
     * <p>传入number时走精确查询，返回所有匹配项；传入name时走模糊查询。</p>
     *
     * @param costTypeId 成本类型ID（可选）
     * @param number     成本类型编号（可选，精确查询）
     * @param name       成本类型名称（可选，模糊查询）
     * @return List&lt;CostTypeDTO&gt;
     */
    public CustomApiResult<List<CostTypeDTO>> queryCostType(Long costTypeId, String number, String name) {
        logger.info("查询成本类型，costTypeId={}，number={}，name={}", costTypeId, number, name);
        try {
            // 参数校验：三者都为空则报错
            QFilter filter;
            // Only one parameter is used even when several are given: an id wins over a number and
            // a number over a name. Blank strings count as absent, and a number such as "  CT01 "
            // is trimmed to "CT01".
            if (costTypeId != null) {
                filter = new QFilter("id", QCP.equals, costTypeId);
            } else if (number != null && !number.trim().isEmpty()) {
                filter = new QFilter("number", QCP.equals, number.trim());
            } else if (name != null && !name.trim().isEmpty()) {
                // The name is wrapped in % on both sides, so "steel" matches any name containing
                // that text.
                filter = new QFilter("name", QCP.like, "%" + name.trim() + "%");
            } else {
                // Returns code 400 when all three inputs are missing or blank.
                return CustomApiResult.fail("400",
                        ResManager.loadKDString("至少需要传入costTypeId、number、name中的一个参数", "QueryServiceImpl_7", "macc-cad-mservice", new Object[0]));
            }

            // Sorted by number, so a fuzzy name search returns matches in number order.
            DynamicObjectCollection records = QueryServiceHelper.query(
                    "cad_costtype",
                    "id,number,name,enable",
                    new QFilter[]{filter},
                    "number");

            List<CostTypeDTO> result = new ArrayList<>();
            if (records != null) {
                for (DynamicObject record : records) {
                    CostTypeDTO dto = new CostTypeDTO();
                    dto.setCostTypeId(record.getLong("id"));
                    dto.setCostTypeNumber(record.getString("number"));
                    dto.setCostTypeName(record.getString("name"));
                    // Only the exact string "1" counts as enabled; any other value, including
                    // null, gives false.
                    dto.setEnabled("1".equals(record.getString("enable")));
                    result.add(dto);
                }
            }

            // 无数据返回空列表
            if (result.isEmpty()) {
                return CustomApiResult.success(result);
            }

            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("查询成本类型异常", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("查询成本类型异常：%s", "QueryServiceImpl_8", "macc-cad-mservice", new Object[0]), e.getMessage()));
        }
    }

    // ====================================================================
    // 成本驱动因素分析
    // ====================================================================

    /**
     * 分析物料成本变化的驱动因素
     *
     * <p>数据来源：</p>
     * <ol>
     *   <li>当前卷算结果：cad_calcsimulationresult（按costtypeID+keycol）</li>
     *   <li>上期结果：优先cad_calceffectiveresult，无数据时回退cad_matcostinfo（分录按子要素汇总）</li>
     * </ol>
     *
     * @param costTypeId 成本类型ID
     * @param material   物料及辅助属性（keycol）
     * @return 成本驱动分析结果
     */
    public CustomApiResult<CostDriverAnalysisDTO> analyzeCostDriver(Long costTypeId, Material material) {
        String keycol = material.getKeycol();
        logger.info("分析成本驱动因素，costTypeId={}，keycol={}", costTypeId, keycol);
        try {
            CostDriverAnalysisDTO analysis = new CostDriverAnalysisDTO();
            // A LinkedHashMap keeps subelements in the order they first appear, which is the order
            // drivers are built before sorting.
            Map<Long, CurrentSubElement> currentMap = new LinkedHashMap<>();
            String matNumber = null;
            String matName = null;
            Long auxPtyId = null;

            // 1. 查当前卷算结果
            QFilter[] currentFilters = new QFilter[]{
                    new QFilter("costtype", QCP.equals, costTypeId),
                    new QFilter("keycol", QCP.equals, keycol),
                    new QFilter("ismaindata", QCP.equals, 1),
                    new QFilter("entryentity.datatype", QCP.in, Sets.newHashSet('2', '3')),
                    new QFilter("calcrecord", QCP.equals, 0L)
            };
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "analyzeCostDriver#current", "cad_calcsimulationresult",
                    "material.number matnumber,material.name matname,auxproperty,"
                            + "entryentity.subelement subelement,entryentity.subelement.name subename,"
                            + "entryentity.submaterial.name submatname,"
                            + "entryentity.qty qty,entryentity.price price,entryentity.stdprice stdprice",
                    currentFilters, null)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // A null matNumber acts as the first-row flag, so the header fields are taken
                    // from the first row of the result.
                    if (matNumber == null) {
                        matNumber = row.getString("matnumber");
                        matName = row.getString("matname");
                        auxPtyId = row.getLong("auxproperty");
                    }
                    Long subId = row.getLong("subelement");
                    CurrentSubElement cur = currentMap.get(subId);
                    // Each subelement accumulates across its entry lines: cost and qty are summed
                    // and price is replaced by the last non-null value. Rows (qty 2, price 3, cost
                    // 6) then (qty 1, price 4, cost 4) give qty 3, price 4, cost 10.
                    if (cur == null) {
                        cur = new CurrentSubElement();
                        // The subelement name and submaterial name are taken from the first row of
                        // that subelement only.
                        cur.name = row.getString("subename");
                        cur.subMatName = row.getString("submatname");
                        cur.qty = BigDecimal.ZERO;
                        cur.price = BigDecimal.ZERO;
                        cur.cost = BigDecimal.ZERO;
                    }
                    BigDecimal rowCost = row.getBigDecimal("stdprice");
                    if (rowCost != null) cur.cost = cur.cost.add(rowCost);
                    BigDecimal rowQty = row.getBigDecimal("qty");
                    BigDecimal rowPrice = row.getBigDecimal("price");
                    if (rowQty != null) cur.qty = cur.qty.add(rowQty);
                    if (rowPrice != null) cur.price = rowPrice;
                    currentMap.put(subId, cur);
                }
            }
            // Unlike the fluctuation analysis, missing current data is a 40004 failure because
            // there is nothing to compare.
            if (currentMap.isEmpty()) {
                return CustomApiResult.fail("40004",
                        ResManager.loadKDString("该物料无本期卷算数据，无法分析驱动因素", "QueryServiceImpl_9", "macc-cad-mservice", new Object[0]));
            }

            analysis.setMaterialNumber(matNumber);
            analysis.setMaterialName(matName);
            analysis.setAuxPtyName(AiCalcHelper.queryAuxPtyName(auxPtyId));

            // 2. 查上期结果（优先cad_calceffectiveresult生效结果，回退matcostinfo）
            Long matCostInfoId = null;
            Long accountingCostTypeId = loadAccountingCostTypeId(costTypeId);

            // 先查matcostinfo找到matcostid
            if (accountingCostTypeId != null) {
                // The previous period is tied to one cad_matcostinfo header, the in-force one
                // whose expdate equals maxExpDate; only the first such id is used.
                try (DataSet ds = QueryServiceHelper.queryDataSet(
                        "analyzeCostDriver#matcostinfo_id", "cad_matcostinfo", "id",
                        new QFilter[]{
                                new QFilter("costtype", QCP.equals, accountingCostTypeId),
                                new QFilter("keycol", QCP.equals, keycol),
                                new QFilter("expdate", QCP.equals, StandCostCalculateService.maxExpDate())
                        }, null)) {
                    if (ds.hasNext()) {
                        matCostInfoId = ds.next().getLong("id");
                    }
                }
            }

            // An empty dataSource means no previous data was found; it is replaced with a fixed
            // label at the end.
            Map<Long, PreviousSubElement> previousMap = new HashMap<>();
            String dataSource = "";

            // 优先查cad_calceffectiveresult生效结果
            if (matCostInfoId != null) {
                try (DataSet ds = QueryServiceHelper.queryDataSet(
                        "analyzeCostDriver#effective", "cad_calceffectiveresult",
                        "entryentity.subelement subelement,entryentity.qty qty,entryentity.price price,entryentity.stdprice stdprice",
                        new QFilter[]{
                                new QFilter("matcostid", QCP.equals, matCostInfoId),
                                new QFilter("ismaindata", QCP.equals, 1),
                                new QFilter("entryentity.datatype", QCP.in, Sets.newHashSet('2', '3'))
                        }, null)) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        Long subId = row.getLong("subelement");
                        PreviousSubElement prev = previousMap.get(subId);
                        // price is not initialized and stays null if no row carries one;
                        // determineDriverType treats a null previous price as zero.
                        if (prev == null) {
                            prev = new PreviousSubElement();
                            prev.cost = BigDecimal.ZERO;
                            prev.qty = BigDecimal.ZERO;
                        }
                        BigDecimal rowCost = row.getBigDecimal("stdprice");
                        if (rowCost != null) prev.cost = prev.cost.add(rowCost);
                        BigDecimal rowQty = row.getBigDecimal("qty");
                        BigDecimal rowPrice = row.getBigDecimal("price");
                        if (rowQty != null) prev.qty = prev.qty.add(rowQty);
                        if (rowPrice != null) prev.price = rowPrice;
                        // Marks that quantity and price came from effective results, so the driver
                        // type is decided from qty and price, not from cost alone.
                        prev.hasDetail = true;
                        previousMap.put(subId, prev);
                    }
                }
                // The data source label is set only when effective results actually produced rows.
                if (!previousMap.isEmpty()) {
                    dataSource = ResManager.loadKDString("已生效卷算结果", "QueryServiceImpl_11", "macc-cad-mservice", new Object[0]);
                }
            }

            // 回退查matcostinfo
            // 注意：只取standardcost，故hasDetail=false
            if (previousMap.isEmpty() && accountingCostTypeId != null) {
                // Runs when effective results gave nothing, including when no in-force header id
                // was found but an accounting cost type exists.
                try (DataSet ds = QueryServiceHelper.queryDataSet(
                        "analyzeCostDriver#matcostinfo_fallback", "cad_matcostinfo",
                        "entryentity.subelement subelement,entryentity.standardcost standardcost",
                        new QFilter[]{
                                new QFilter("costtype", QCP.equals, accountingCostTypeId),
                                new QFilter("keycol", QCP.equals, keycol),
                                new QFilter("expdate", QCP.equals, StandCostCalculateService.maxExpDate())
                        }, null)) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        Long subId = row.getLong("subelement");
                        PreviousSubElement prev = previousMap.get(subId);
                        if (prev == null) {
                            prev = new PreviousSubElement();
                            // qty and price stay null on this path; only cost is filled.
                            prev.cost = BigDecimal.ZERO;
                        }
                        BigDecimal rowCost = row.getBigDecimal("standardcost");
                        if (rowCost != null) prev.cost = prev.cost.add(rowCost);
                        prev.hasDetail = false;
                        previousMap.put(subId, prev);
                    }
                }
                if (!previousMap.isEmpty()) {
                    dataSource = ResManager.loadKDString("物料成本信息", "QueryServiceImpl_12", "macc-cad-mservice", new Object[0]);
                }
            }

            // 3. 计算各子要素差异
            List<CostDriverDTO> drivers = new ArrayList<>(currentMap.size());
            BigDecimal currentTotal = BigDecimal.ZERO;
            BigDecimal previousTotal = BigDecimal.ZERO;

            for (Map.Entry<Long, CurrentSubElement> entry : currentMap.entrySet()) {
                Long subId = entry.getKey();
                CurrentSubElement cur = entry.getValue();
                // remove instead of get is required: after this loop previousMap holds only
                // subelements missing from the current data, which the next loop reports as
                // removed.
                PreviousSubElement prev = previousMap.remove(subId);

                CostDriverDTO driver = new CostDriverDTO();
                driver.setSubElementName(cur.name);
                driver.setSubMaterialName(cur.subMatName);
                driver.setCurrentCost(cur.cost);
                driver.setCurrentQty(cur.qty);
                driver.setCurrentPrice(cur.price);
                currentTotal = currentTotal.add(cur.cost);

                if (prev != null) {
                    driver.setPreviousCost(prev.cost);
                    previousTotal = previousTotal.add(prev.cost);
                    // Previous qty and price are exposed only when they came from effective
                    // results; otherwise they stay unset on the DTO.
                    if (prev.hasDetail) {
                        driver.setPreviousQty(prev.qty);
                        driver.setPreviousPrice(prev.price);
                    }

                    BigDecimal change = cur.cost.subtract(prev.cost);
                    driver.setChangeAmount(change);

                    if (prev.cost.compareTo(BigDecimal.ZERO) != 0) {
                        // Previous cost 10.00 and current 12.00 give 2.00*100/10.00 = 20.00; a
                        // zero previous cost leaves the rate unset.
                        driver.setChangeRate(change.multiply(new BigDecimal("100"))
                                .divide(prev.cost, 2, RoundingMode.HALF_UP));
                    }

                    // 判定驱动类型
                    driver.setDriverType(determineDriverType(cur, prev));
                } else {
                    // A subelement with no previous record counts as new: its whole current cost
                    // is the change and no rate is set.
                    driver.setPreviousCost(BigDecimal.ZERO);
                    driver.setChangeAmount(cur.cost);
                    driver.setDriverType("NEW");
                }

                drivers.add(driver);
            }

            // 上期有但本期无的子要素
            for (Map.Entry<Long, PreviousSubElement> entry : previousMap.entrySet()) {
                PreviousSubElement prev = entry.getValue();
                CostDriverDTO driver = new CostDriverDTO();
                // Removed subelements have no current row to take a name from, so the label is
                // built from the subelement id.
                driver.setSubElementName(String.format(ResManager.loadKDString("已移除子要素(ID:%s)", "QueryServiceImpl_13", "macc-cad-mservice", new Object[0]), entry.getKey()));
                driver.setCurrentCost(BigDecimal.ZERO);
                driver.setPreviousCost(prev.cost);
                driver.setChangeAmount(prev.cost.negate());
                previousTotal = previousTotal.add(prev.cost);
                if (prev.cost.compareTo(BigDecimal.ZERO) != 0) {
                    // A removed subelement with a nonzero previous cost drops by exactly 100
                    // percent; a zero previous cost leaves the rate unset.
                    driver.setChangeRate(new BigDecimal("-100"));
                }
                driver.setDriverType("REMOVED");
                drivers.add(driver);
            }

            // 按差异金额绝对值降序排序
            drivers.sort((a, b) -> {
                BigDecimal absA = a.getChangeAmount() != null ? a.getChangeAmount().abs() : BigDecimal.ZERO;
                BigDecimal absB = b.getChangeAmount() != null ? b.getChangeAmount().abs() : BigDecimal.ZERO;
                return absB.compareTo(absA);
            });

            // The previous total includes matched and removed subelements. Current 12 and 5 give
            // 17; previous 10 plus a removed 3 give 13; the change is 4 and the rate 4*100/13 =
            // 30.77.
            analysis.setCurrentTotalCost(currentTotal);
            analysis.setPreviousTotalCost(previousTotal);
            BigDecimal totalChange = currentTotal.subtract(previousTotal);
            analysis.setTotalChangeAmount(totalChange);
            if (previousTotal.compareTo(BigDecimal.ZERO) != 0) {
                analysis.setTotalChangeRate(totalChange.multiply(new BigDecimal("100"))
                        .divide(previousTotal, 2, RoundingMode.HALF_UP));
            }
            analysis.setDrivers(drivers);
            // Tells the caller where the previous figures came from, with a fixed label when
            // neither source had rows.
            analysis.setDataSource(dataSource.isEmpty() ? ResManager.loadKDString("无上期数据", "QueryServiceImpl_14", "macc-cad-mservice", new Object[0]) : dataSource);

            return CustomApiResult.success(analysis);
        } catch (Exception e) {
            logger.error("分析成本驱动因素异常，costTypeId={}，keycol={}", costTypeId, keycol, e);
            return CustomApiResult.fail("50002",
                    String.format(ResManager.loadKDString("分析成本驱动因素异常：%s", "QueryServiceImpl_10", "macc-cad-mservice", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 判定驱动类型：价格驱动 / 用量驱动 / 混合驱动
     */
    private String determineDriverType(CurrentSubElement cur, PreviousSubElement prev) {
        // Without qty and price from effective results, only the total cost can be compared, so
        // the type falls back to COST_UP, COST_DOWN or UNCHANGED.
        if (!prev.hasDetail) {
            // 无详情数据，按成本大小判定
            int cmp = cur.cost.compareTo(prev.cost);
            return cmp == 0 ? "UNCHANGED" : (cmp > 0 ? "COST_UP" : "COST_DOWN");
        }
        // Null previous price and qty count as zero. Current price 4 against previous 3 with equal
        // qty gives PRICE_UP; both qty and price changing gives MIXED whatever their directions.
        boolean priceChanged = cur.price.compareTo(prev.price != null ? prev.price : BigDecimal.ZERO) != 0;
        boolean qtyChanged = cur.qty.compareTo(prev.qty != null ? prev.qty : BigDecimal.ZERO) != 0;

        if (priceChanged && qtyChanged) {
            return "MIXED";
        }
        if (priceChanged) {
            return cur.price.compareTo(prev.price != null ? prev.price : BigDecimal.ZERO) > 0
                    ? "PRICE_UP" : "PRICE_DOWN";
        }
        if (qtyChanged) {
            return cur.qty.compareTo(prev.qty != null ? prev.qty : BigDecimal.ZERO) > 0
                    ? "QTY_UP" : "QTY_DOWN";
        }
        // Reached when qty and price both match; the cost is not consulted on this path.
        return "UNCHANGED";
    }

    /**
     * Per-subelement accumulator for the current period; analyzeCostDriver sets qty, price and
     * cost to zero on creation, so they are never null when compared.
     */
    private static class CurrentSubElement {
        String name;
        String subMatName;
        BigDecimal qty;
        BigDecimal price;
        BigDecimal cost;
    }

    /**
     * Per-subelement accumulator for the previous period; qty and price are filled only when
     * hasDetail is true and may otherwise be null.
     */
    private static class PreviousSubElement {
        BigDecimal qty;
        BigDecimal price;
        BigDecimal cost;
        boolean hasDetail;
    }
}
