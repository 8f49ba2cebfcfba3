/*
 * Builds Excel workbooks of AI cost-rolling results, uploads them to the attachment file service,
 * and returns JSON holding a download URL, or JSON holding an error message. Each public entry
 * point turns its input (task ids, a date range, or material objects) into lookup keys and caps
 * them at a configurable product count. It then takes one of two paths: the success path streams
 * one detail sheet from cad_calcsimulationresult, and the failure path joins failed materials with
 * check results and splits them into summary, material, route and other sheets. Both paths end in
 * uploadWorkbook, and any truncation notice is spliced into the JSON afterwards. Calls share no
 * mutable state; only static constants are shared.
 */
package kd.macc.cad.mservice.ai;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.mservice.ai.helper.AiCalcHelper;
import kd.macc.cad.mservice.ai.helper.DepartmentMapper;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * AI 核算结果 Excel 导出服务实现类
 * AI卷算结果导出结构
 */
public class ExcelExportServiceImpl {

    private static final Log logger = LogFactory.getLog(ExcelExportServiceImpl.class);

    /**
     * Entity queried by loadKeycolsByDateRange, loadTaskIdsByKeycols and the failed-material query
     * in generateFailExcel, so all three read the same status, keycol, taskid and rundate fields.
     */
    private static final String ENTITY_CALC_MATERIAL_LIST = "cad_aiautocalcmatrange";

    /**
     * Fallback cap used when the background parameter is not set; every public export trims its
     * key list to this many products.
     */
    private static final int DEFAULT_MAX_EXPORT_PRODUCTS = 2000;

    /**
     * Read on every export rather than cached in a field, so a change to the AiMaxExportProducts
     * parameter applies to the next call without a restart.
     */
    private static int getMaxExportProducts() {
        return CadBgParamUtils.getCadParamForInt("AiMaxExportProducts", DEFAULT_MAX_EXPORT_PRODUCTS);
    }

    /** 成功明细表头 */
    private static final String[] SUCCESS_HEADERS = {
        ResManager.loadKDString("产品编码", "ExcelExportServiceImpl_0", "macc-cad-mservice"),
        ResManager.loadKDString("产品名称", "ExcelExportServiceImpl_1", "macc-cad-mservice"),
        ResManager.loadKDString("辅助属性", "ExcelExportServiceImpl_2", "macc-cad-mservice"),
        ResManager.loadKDString("子要素编码", "ExcelExportServiceImpl_3", "macc-cad-mservice"),
        ResManager.loadKDString("子要素名称", "ExcelExportServiceImpl_4", "macc-cad-mservice"),
        ResManager.loadKDString("工序号", "ExcelExportServiceImpl_5", "macc-cad-mservice"),
        ResManager.loadKDString("工序活动", "ExcelExportServiceImpl_6", "macc-cad-mservice"),
        ResManager.loadKDString("物料/资源编码", "ExcelExportServiceImpl_30", "macc-cad-mservice"),
        ResManager.loadKDString("物料/资源", "ExcelExportServiceImpl_7", "macc-cad-mservice"),
        ResManager.loadKDString("用量", "ExcelExportServiceImpl_8", "macc-cad-mservice"),
        ResManager.loadKDString("单价", "ExcelExportServiceImpl_9", "macc-cad-mservice"),
        ResManager.loadKDString("标准成本", "ExcelExportServiceImpl_10", "macc-cad-mservice")
    };

    /**
     * Check-item numbers whose rows go to per-code material sheets in generateFailExcel; their
     * error descriptions are parsed with the material pattern to fill the code, name and aux
     * columns.
     */
    private static final Set<String> MATERIAL_ERROR_CODES = new HashSet<>(Arrays.asList(
        "CALC-STDCALC-03", "CALC-STDCALC-16", "CALC-STDCALC-18", "CALC-STDCALC-19"));

    /**
     * Check-item numbers whose rows go to per-code route sheets; both the material and the route
     * pattern are run on their descriptions. Any code in neither set lands on the single
     * other-errors sheet.
     */
    private static final Set<String> ROUTE_ERROR_CODES = new HashSet<>(Arrays.asList(
        "CALC-STDCALC-04", "CALC-STDCALC-17"));

    /** 失败-物料 Sheet 前面分组页签-表头 */
    private static final String[] FAIL_MAT_HEADERS = {
        ResManager.loadKDString("物料编码", "ExcelExportServiceImpl_33", "macc-cad-mservice"),
        ResManager.loadKDString("物料名称", "ExcelExportServiceImpl_34", "macc-cad-mservice"),
        ResManager.loadKDString("辅助属性", "ExcelExportServiceImpl_2", "macc-cad-mservice"),
        ResManager.loadKDString("错误描述", "ExcelExportServiceImpl_13", "macc-cad-mservice"),
        ResManager.loadKDString("操作建议", "ExcelExportServiceImpl_14", "macc-cad-mservice"),
        ResManager.loadKDString("责任部门", "ExcelExportServiceImpl_15", "macc-cad-mservice"),
        ResManager.loadKDString("责任人", "ExcelExportServiceImpl_38", "macc-cad-mservice")
    };
    /** 失败-工艺路线 Sheet 前面分组页签-表头 */
    private static final String[] FAIL_ROUTE_HEADERS = {
        ResManager.loadKDString("物料编码", "ExcelExportServiceImpl_33", "macc-cad-mservice"),
        ResManager.loadKDString("物料名称", "ExcelExportServiceImpl_34", "macc-cad-mservice"),
        ResManager.loadKDString("工艺路线编码", "ExcelExportServiceImpl_35", "macc-cad-mservice"),
        ResManager.loadKDString("工艺路线名称", "ExcelExportServiceImpl_36", "macc-cad-mservice"),
        ResManager.loadKDString("错误描述", "ExcelExportServiceImpl_13", "macc-cad-mservice"),
        ResManager.loadKDString("操作建议", "ExcelExportServiceImpl_14", "macc-cad-mservice"),
        ResManager.loadKDString("责任部门", "ExcelExportServiceImpl_15", "macc-cad-mservice"),
        ResManager.loadKDString("责任人", "ExcelExportServiceImpl_38", "macc-cad-mservice")
    };
    /** 失败-其他 Sheet 前面分组页签-表头 */
    private static final String[] FAIL_OTHER_HEADERS = {
        ResManager.loadKDString("错误类型", "ExcelExportServiceImpl_12", "macc-cad-mservice"),
        ResManager.loadKDString("错误描述", "ExcelExportServiceImpl_13", "macc-cad-mservice"),
        ResManager.loadKDString("操作建议", "ExcelExportServiceImpl_14", "macc-cad-mservice"),
        ResManager.loadKDString("责任部门", "ExcelExportServiceImpl_15", "macc-cad-mservice"),
        ResManager.loadKDString("责任人", "ExcelExportServiceImpl_38", "macc-cad-mservice")
    };
    /** 失败-产品总览表（首个 Sheet，汇总所有失败产品） */
    private static final String[] FAIL_SUMMARY_HEADERS = {
        ResManager.loadKDString("物料编码", "ExcelExportServiceImpl_33", "macc-cad-mservice"),
        ResManager.loadKDString("物料名称", "ExcelExportServiceImpl_34", "macc-cad-mservice"),
        ResManager.loadKDString("辅助属性", "ExcelExportServiceImpl_2", "macc-cad-mservice")
    };

    /**
     * 导出卷算结果（成功或失败）
     * @param taskIds     批次ID（逗号分隔）
     * @param costTypeId  成本核算类型ID
     * @param status      导出状态：SUCCESS 或 FAIL
     * @return 包含 downloadUrl 的 JSON
     */
    public String exportRollingResult(String taskIds, Long costTypeId, String status) {
        logger.info("导出卷算结果，taskIds={}，costTypeId={}，status={}", taskIds, costTypeId, status);

        // Blank, non-numeric and non-positive ids are dropped here, so an input such as ",abc,-1"
        // also gives an empty list and returns the error JSON without touching the database.
        List<Long> taskIdList = parseTaskIds(taskIds);
        if (taskIdList.isEmpty()) {
            return errorJson(ResManager.loadKDString("taskIds参数不能为空", "ExcelExportServiceImpl_16", "macc-cad-mservice"));
        }

        try {
            // Only FAIL, in any letter case, selects the failure export; SUCCESS, any other value
            // and null all fall through to the success export.
            if ("FAIL".equalsIgnoreCase(status)) {
                return exportFailByTaskIds(taskIdList, costTypeId);
            } else {
                return exportSuccessByTaskIds(taskIdList, costTypeId);
            }
        } catch (Exception e) {
            logger.error("导出卷算结果异常，taskIds={}", taskIds, e);
            return errorJson(String.format(ResManager.loadKDString("导出失败：%s", "ExcelExportServiceImpl_27", "macc-cad-mservice"), e.getMessage()));
        }
    }

    /**
     * Resolves keycols from the task records, trims them to the cap and streams the success sheet.
     * checkEmpty is false here, so a keycol list with no matching simulation rows still produces
     * and uploads a workbook that holds only the header row.
     */
    private String exportSuccessByTaskIds(List<Long> taskIdList, Long costTypeId) throws Exception {
        List<String> successKeycols = loadSuccessKeycolsByTaskIds(taskIdList);
        if (successKeycols.isEmpty()) {
            return errorJson(ResManager.loadKDString("无卷算成功的物料", "ExcelExportServiceImpl_17", "macc-cad-mservice"));
        }
        boolean truncated = false;
        int maxExport = getMaxExportProducts();
        // Example: 2500 keycols with the default cap of 2000 keep the first 2000 in task order,
        // and the notice added below reports 2000, the trimmed size.
        if (successKeycols.size() > maxExport) {
            logger.info("导出成功明细截断，原始数量={}，截断为{}", successKeycols.size(), maxExport);
            truncated = true;
            // subList is a view on the list built by loadSuccessKeycolsByTaskIds; it is only read
            // afterwards, so the view is enough.
            successKeycols = successKeycols.subList(0, maxExport);
        }
        String result = generateSuccessExcel(successKeycols, costTypeId, ResManager.loadKDString("卷算成功明细", "ExcelExportServiceImpl_18", "macc-cad-mservice"));
        if (truncated) {
            result = appendTruncatedInfo(result, successKeycols.size());
        }
        return result;
    }

    /**
     * The failure export works on task ids directly with no product cap; the number of sheets and
     * rows depends only on how many failed materials and check results those tasks hold.
     */
    private String exportFailByTaskIds(List<Long> taskIdList, Long costTypeId) throws Exception {
        return generateFailExcel(taskIdList, costTypeId, ResManager.loadKDString("卷算失败明细", "ExcelExportServiceImpl_19", "macc-cad-mservice"));
    }

    /**
     * 导出物料清单（按日期范围筛选 keyCol）
     * @param costTypeId  成本核算类型ID
     * @param status      导出状态：SUCCESS 或 FAIL
     * @param startDate   开始日期
     * @param endDate     结束日期
     * @return 包含 downloadUrl 的 JSON
     */
    public String exportMaterialList(Long costTypeId, String status, Date startDate, Date endDate) {
        logger.info("导出物料清单，costTypeId={}，status={}，startDate={}，endDate={}",
                costTypeId, status, startDate, endDate);
        try {
            // Both bounds go through the DateUtils day helpers before the inclusive rundate
            // filters, and the same start and end are reused when task ids are looked up for the
            // FAIL branch.
            Date start = DateUtils.getDayStartTime(startDate);
            Date end = DateUtils.getDayEndTime(endDate);
            // The keycol list is not deduplicated, so a product that ran several times in the
            // range appears once per run and each occurrence counts toward the cap.
            List<String> keycols = loadKeycolsByDateRange(costTypeId, status, start, end);
            if (keycols.isEmpty()) {
                return errorJson("FAIL".equalsIgnoreCase(status)
                        ? ResManager.loadKDString("指定日期范围内无失败的物料", "ExcelExportServiceImpl_20", "macc-cad-mservice")
                        : ResManager.loadKDString("指定日期范围内无成功的物料", "ExcelExportServiceImpl_21", "macc-cad-mservice"));
            }
            int maxExport = getMaxExportProducts();
            if (keycols.size() > maxExport) {
                logger.info("导出物料清单截断，原始数量={}，截断为{}", keycols.size(), maxExport);
                keycols = keycols.subList(0, maxExport);
            }
            // The flag is derived from the final size, not from whether trimming happened, and the
            // notice then reports maxExport as the exported count.
            boolean truncated = keycols.size() == maxExport;
            String result;
            if ("FAIL".equalsIgnoreCase(status)) {
                // For failures the capped keycols are mapped back to the distinct task ids that
                // produced them, under the same cost type, failed status and date range.
                // generateFailExcel then exports every failed material of those tasks, which can
                // include keycols beyond the cap.
                List<Long> taskIds = loadTaskIdsByKeycols(costTypeId, keycols, start, end);
                result = generateFailExcel(taskIds, costTypeId,
                        ResManager.loadKDString("失败物料明细", "ExcelExportServiceImpl_24", "macc-cad-mservice"));
            } else {
                result = generateSuccessExcel(keycols, costTypeId,
                        ResManager.loadKDString("成功物料明细", "ExcelExportServiceImpl_25", "macc-cad-mservice"));
            }
            if (truncated) {
                result = appendTruncatedInfo(result, maxExport);
            }
            return result;
        } catch (Exception e) {
            logger.error("导出物料清单异常，costTypeId={}", costTypeId, e);
            return errorJson(String.format(ResManager.loadKDString("导出失败：%s", "ExcelExportServiceImpl_27", "macc-cad-mservice"), e.getMessage()));
        }
    }

    /**
     * 导出指定物料成本明细
     * @param costTypeId  成本核算类型ID
     * @param materials   物料集合
     * @return 包含 downloadUrl 的 JSON
     */
    public String exportMaterialCostDetail(Long costTypeId, List<Material> materials) {
        // The cap and the size log run before the try block, so the error JSON is only produced
        // for failures in building or uploading the workbook.
        logger.info("导出指定物料成本明细，costTypeId={}，物料数={}", costTypeId, materials.size());
        boolean truncated = false;
        int maxExport = getMaxExportProducts();
        if (materials.size() > maxExport) {
            logger.info("导出指定物料截断，原始数量={}，截断为{}", materials.size(), maxExport);
            truncated = true;
            materials = materials.subList(0, maxExport);
        }
        try {
            List<Long> materialIds = new ArrayList<>(materials.size());
            Map<Long, Long> matAuxMap = new HashMap<>(materials.size());
            for (Material mat : materials) {
                materialIds.add(mat.getMaterialId());
                // Only positive aux property ids enter the map; a material with 0 is treated as
                // having no aux id and matches any aux value in the pair filter. If the same
                // material appears twice, the later positive aux id replaces the earlier one.
                if (mat.getMaterialAuxPropId() > 0) {
                    matAuxMap.put(mat.getMaterialId(), mat.getMaterialAuxPropId());
                }
            }
            String result = generateSuccessExcelByMaterials(costTypeId, materialIds, matAuxMap,
                    ResManager.loadKDString("产品标准成本综合表", "ExcelExportServiceImpl_26", "macc-cad-mservice"));
            if (truncated) {
                result = appendTruncatedInfo(result, maxExport);
            }
            return result;
        } catch (Exception e) {
            logger.error("导出指定物料成本明细异常，costTypeId={}", costTypeId, e);
            return errorJson(String.format(ResManager.loadKDString("导出失败：%s", "ExcelExportServiceImpl_27", "macc-cad-mservice"), e.getMessage()));
        }
    }

    // ======================== 私有方法 ========================

    /** 成功明细 Excel 导出 — 按 keycol 查询 */
    private String generateSuccessExcel(List<String> keycols, Long costTypeId, String sheetName) throws Exception {
        // Rows must be main data, of entry data type '2' or '4', and not tied to a calculation
        // record (calcrecord 0 or null). The keycol filter selects the products. The data type
        // values are Character objects, matching how the field is compared in this query.
        QFilter[] filters = new QFilter[]{
            new QFilter("costtype", "=", costTypeId),
            new QFilter("keycol", "in", keycols),
            new QFilter("ismaindata", "=", 1),
            new QFilter("entryentity.datatype", "in", Sets.newHashSet('2', '4')),
            new QFilter("calcrecord", "=", 0L).or(new QFilter("calcrecord", "is null", null))
        };
        // checkEmpty is false, so this path never returns the no-cost-data error even when the
        // filters match no rows.
        return doGenerateSuccessExcel(filters, sheetName, false);
    }

    /** 成功明细 Excel 导出 — material+auxproperty 直查（用于 exportMaterialCostDetail） */
    private String generateSuccessExcelByMaterials(Long costTypeId, List<Long> materialIds,
                                                    Map<Long, Long> matAuxMap, String sheetName) throws Exception {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("costtype", "=", costTypeId));
        // The broad material filter is kept next to the pair filter added below; the pair filter
        // narrows the aux values while this one limits the candidate rows.
        filters.add(new QFilter("material", "in", materialIds));
        filters.add(new QFilter("ismaindata", "=", 1));
        filters.add(new QFilter("entryentity.datatype", "in", Sets.newHashSet('2', '4')));
        filters.add(new QFilter("calcrecord", "=", 0L).or(new QFilter("calcrecord", "is null", null)));
        // This filter is paired per material. A material with an aux id matches only that aux id,
        // 0 or null, and a material without one matches any aux value. When no material carries an
        // aux id, no aux filter is added and all aux values pass.
        if (!matAuxMap.isEmpty()) {
            QFilter pairFilter = null;
            // The LinkedHashSet drops repeated material ids while keeping their order, so each
            // material contributes exactly one clause to the OR chain.
            for (Long matId : new LinkedHashSet<>(materialIds)) {
                QFilter matFilter = new QFilter("material", "=", matId);
                Long auxId = matAuxMap.get(matId);
                if (auxId != null) {
                    matFilter.and(new QFilter("auxproperty", "=", auxId)
                            .or(new QFilter("auxproperty", "=", 0L))
                            .or(new QFilter("auxproperty", "is null", null)));
                }
                pairFilter = pairFilter == null ? matFilter : pairFilter.or(matFilter);
            }
            filters.add(pairFilter);
        }
        // checkEmpty is true here, so materials with no cost rows yield the no-cost-data error
        // JSON instead of an empty workbook.
        return doGenerateSuccessExcel(filters.toArray(new QFilter[0]), sheetName, true);
    }

    /** 成功明细 Excel 导出核心逻辑（流式写入） */
    private String doGenerateSuccessExcel(QFilter[] filters, String sheetName, boolean checkEmpty) throws Exception {
        // SXSSFWorkbook keeps a window of 100 rows in memory and flushes older rows to temporary
        // storage, so large result sets do not need the whole sheet in memory. The
        // try-with-resources closes the workbook only after uploadWorkbook has written it.
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(100)) {
            CellStyle headerStyle = createHeaderStyle(workbook);

            Sheet sheet = workbook.createSheet(sheetName);

            // 表头
            Row headerRow = sheet.createRow(0);
            for (int i = 0; i < SUCCESS_HEADERS.length; i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(SUCCESS_HEADERS[i]);
                cell.setCellStyle(headerStyle);
            }

            // 数据行
            int rowIdx = 1;
            // Cache of aux property names keyed by id, with null ids folded to 0 and mapped to an
            // empty name. Each distinct aux id therefore costs at most one AiCalcHelper lookup per
            // export.
            Map<Long, String> auxPtyNameCache = new HashMap<>();

            // The sort keys group rows by product and aux property, then order them by operation
            // number and sub-element, so one product's lines appear together in the sheet.
            try (DataSet ds = QueryServiceHelper.queryDataSet("exportExcel#success",
                    "cad_calcsimulationresult",
                    "keycol,material.number matnumber,material.name matname,auxproperty," +
                    "entryentity.subelement.number subenumber,entryentity.subelement.name subename," +
                    "entryentity.operationno operationno,entryentity.activity.name activityname," +
                    "entryentity.submaterial.number submatnumber,entryentity.submaterial.name submatname," +
                    "entryentity.resource.number resourcenumber,entryentity.resource.name resourcename," +
                    "entryentity.qty qty,entryentity.price price,entryentity.stdprice stdprice",
                    filters,
                    "material,auxproperty,entryentity.operationno,entryentity.subelement,entryentity.resource,entryentity.submaterial")) {
                while (ds.hasNext()) {
                    kd.bos.algo.Row row = ds.next();
                    String matNo = safeStr(row.getString("matnumber"));
                    String matName = safeStr(row.getString("matname"));
                    Long auxPtyId = row.getLong("auxproperty");
                    // A null aux id becomes 0; 0 is cached as "" and is never passed to
                    // AiCalcHelper, which is only asked about positive ids.
                    long auxKey = auxPtyId != null ? auxPtyId : 0L;
                    String auxPtyName;
                    if (auxPtyNameCache.containsKey(auxKey)) {
                        auxPtyName = auxPtyNameCache.get(auxKey);
                    } else {
                        auxPtyName = auxKey > 0 ? AiCalcHelper.queryAuxPtyName(auxKey) : "";
                        auxPtyNameCache.put(auxKey, auxPtyName);
                    }
                    // Each entry line references either a sub-material or a resource. The
                    // material/resource columns take the sub-material values and fall back to the
                    // resource values when the sub-material number or name is null or empty.
                    String subMatNumber = row.getString("submatnumber");
                    if (subMatNumber == null || subMatNumber.isEmpty()) {
                        subMatNumber = row.getString("resourcenumber");
                    }
                    String subMatName = row.getString("submatname");
                    if (subMatName == null || subMatName.isEmpty()) {
                        subMatName = row.getString("resourcename");
                    }

                    // rowIdx starts at 1 under the header and grows by one per dataset row; no
                    // grouping or deduplication happens while writing.
                    Row excelRow = sheet.createRow(rowIdx++);
                    excelRow.createCell(0).setCellValue(matNo);
                    excelRow.createCell(1).setCellValue(matName);
                    excelRow.createCell(2).setCellValue(safeStr(auxPtyName));
                    excelRow.createCell(3).setCellValue(safeStr(row.getString("subenumber")));
                    excelRow.createCell(4).setCellValue(safeStr(row.getString("subename")));
                    excelRow.createCell(5).setCellValue(safeStr(row.getString("operationno")));
                    excelRow.createCell(6).setCellValue(safeStr(row.getString("activityname")));
                    excelRow.createCell(7).setCellValue(safeStr(subMatNumber));
                    excelRow.createCell(8).setCellValue(safeStr(subMatName));

                    // Numeric columns are written as doubles only when present, so a null qty,
                    // price or standard cost leaves that cell absent rather than showing 0.
                    BigDecimal qty = row.getBigDecimal("qty");
                    if (qty != null) excelRow.createCell(9).setCellValue(qty.doubleValue());
                    BigDecimal price = row.getBigDecimal("price");
                    if (price != null) excelRow.createCell(10).setCellValue(price.doubleValue());
                    BigDecimal stdprice = row.getBigDecimal("stdprice");
                    if (stdprice != null) excelRow.createCell(11).setCellValue(stdprice.doubleValue());
                }
            }

            // rowIdx still being 1 means the loop wrote no data row; only the material-id path
            // asks for this check.
            if (checkEmpty && rowIdx == 1) {
                return errorJson(ResManager.loadKDString("指定物料无成本数据", "ExcelExportServiceImpl_28", "macc-cad-mservice"));
            }

            // 列宽
            for (int i = 0; i < SUCCESS_HEADERS.length; i++) {
                // POI widths are in 1/256 of a character, so 4000 gives columns about 15.6
                // characters wide.
                sheet.setColumnWidth(i, 4000);
            }

            return uploadWorkbook(workbook, sheetName);
        }
    }

    /** 失败明细 Excel 导出 — 按错误类型分 Sheet */
    private String generateFailExcel(List<Long> taskIdList, Long costTypeId, String sheetName) throws Exception {
        // Builds, in order: the failed-product summary sheet, one sheet per material error code,
        // one sheet per route error code, an optional other-errors sheet, and a header-only sheet
        // when there are no error rows. sheetName names the file and the placeholder sheet.
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(100)) {
            CellStyle headerStyle = createHeaderStyle(workbook);

            // 查询AI卷算参数分录（检查项 → 责任人），用于填充责任人列
            Map<Long, String> checkItemUserMap = new HashMap<>();
            // Without a cost type the map stays empty and every responsible-person cell is blank.
            // When one check item has several setting rows, the last non-empty user name read
            // wins.
            if (costTypeId != null) {
                try (DataSet settingDs = QueryServiceHelper.queryDataSet("generateFailExcel#settingUser",
                        "cad_airollingsetting",
                        "entryentity.item itemid,entryentity.itemuser.name username",
                        new QFilter[]{new QFilter("costtype", "=", costTypeId)},
                        null)) {
                    while (settingDs.hasNext()) {
                        kd.bos.algo.Row settingRow = settingDs.next();
                        Long itemId = settingRow.getLong("itemid");
                        String userName = settingRow.getString("username");
                        if (itemId != null && itemId > 0 && userName != null && !userName.isEmpty()) {
                            checkItemUserMap.put(itemId, userName);
                        }
                    }
                } catch (Exception e) {
                    logger.warn("查询AI卷算参数分录异常", e);
                }
            }

            logger.info("generateFailExcel taskIdList={}", taskIdList);
            // 查询失败物料信息：status=3 且 taskid 在任务列表内
            Map<Long, List<String[]>> checkTaskMatMap = new LinkedHashMap<>();
            Set<Long> checkTaskIds = new LinkedHashSet<>();
            Map<Long, String> auxPtyCache = new HashMap<>();
            // 产品总览 Sheet 用：单独汇总所有失败产品的物料信息
            List<String[]> failProductSummary = new ArrayList<>();
            // Status "3" selects failed materials; each row links to its check task through
            // checktaskid, which is later joined to cad_calccheckresult.calctaskrecord.
            try (DataSet matDs = QueryServiceHelper.queryDataSet("generateFailExcel#matInfo",
                    ENTITY_CALC_MATERIAL_LIST,
                    "checktaskid,material.number matnumber,material.name matname,auxpty",
                    new QFilter[]{
                        new QFilter("taskid", "in", taskIdList),
                        new QFilter("status", "=", "3")
                    }, null)) {
                while (matDs.hasNext()) {
                    kd.bos.algo.Row matRow = matDs.next();
                    long checkTid = matRow.getLong("checktaskid");
                    String matNo = matRow.getString("matnumber");
                    String matName = matRow.getString("matname");
                    long auxpty = matRow.getLong("auxpty");
                    // Rows without a material number are left out of both the per-task map and the
                    // summary sheet.
                    if (matNo == null || matNo.isEmpty()) continue;
                    String auxName = "";
                    if (auxpty > 0) {
                        if (auxPtyCache.containsKey(auxpty)) {
                            auxName = auxPtyCache.get(auxpty);
                        } else {
                            auxName = AiCalcHelper.queryAuxPtyName(auxpty);
                            auxPtyCache.put(auxpty, auxName);
                        }
                    }
                    // A zero check task id still files the material under key 0 in
                    // checkTaskMatMap, but it is kept out of checkTaskIds, so no check results are
                    // queried for it.
                    if (checkTid > 0) {
                        checkTaskIds.add(checkTid);
                    }
                    checkTaskMatMap.computeIfAbsent(checkTid, k -> new ArrayList<>())
                            .add(new String[]{matNo, matName != null ? matName : "", auxName});
                    // Every kept failed row goes to the summary, one row per dataset row, without
                    // deduplication by material and aux property.
                    failProductSummary.add(new String[]{matNo, matName != null ? matName : "", auxName});
                }
            }
            // 查询卷算检查结果（过滤 checkresult in 1,2）
            Map<Long, List<String[]>> checkTaskErrorMap = new LinkedHashMap<>();
            // With no positive check task ids the check-result map stays empty; the workbook then
            // holds the summary sheet plus the header-only placeholder sheet.
            if (!checkTaskIds.isEmpty()) {
                QFilter taskFilter = new QFilter("calctaskrecord", "in", checkTaskIds);
                QFilter failQFilter = new QFilter("checkresult", "in", new String[]{"1", "2"});
                try (DataSet ds = QueryServiceHelper.queryDataSet("generateFailExcel#checkResult",
                        "cad_calccheckresult",
                        "id,calctaskrecord,checkitem,checkitem.number checkitemnumber," +
                        "checkitem.name checkitemname,checkresult,checkresultdesc,costtype," +
                        "entryentity.errordesc errordesc,entryentity.suggest suggest",
                        new QFilter[]{taskFilter, failQFilter},
                        null)) {
                    while (ds.hasNext()) {
                        kd.bos.algo.Row row = ds.next();
                        long tid = row.getLong("calctaskrecord");
                        String errorCode = safeStr(row.getString("checkitemnumber")); // 错误代码取检查项编码
                        String errorType = safeStr(row.getString("checkitemname"));   // 错误类型取检查项名称
                        String resultDesc = safeStr(row.getString("checkresultdesc"));
                        String errorDesc = safeStr(row.getString("errordesc"));
                        String suggestStr = safeStr(row.getString("suggest"));
                        // 取检查项ID用于匹配AI卷算参数分录的责任人
                        Long checkItemId = row.getLong("checkitem");
                        // The check item id is carried as a string in slot 4 of the row array,
                        // with "0" standing for missing; it is parsed back to a long when the
                        // responsible person is looked up.
                        String checkItemIdStr = checkItemId != null ? String.valueOf(checkItemId) : "0";

                        // 以 errorDesc 优先，为空时用 resultDesc
                        final String errorCodeF = errorCode;
                        // Row layout: [errorType, description, suggestion, errorCode,
                        // checkItemId]. The description is the entry error text, or the header
                        // result description when the entry text is empty.
                        checkTaskErrorMap.computeIfAbsent(tid, k -> new ArrayList<>())
                                .add(new String[]{errorType, errorDesc.isEmpty() ? resultDesc : errorDesc, suggestStr, errorCodeF, checkItemIdStr});
                    }
                }
            }

            // 按错误代码分组
            // map key = 错误代码, value = 该Sheet下所有行
            Map<String, List<String[]>> materialSheetMap = new LinkedHashMap<>();
            Map<String, List<String[]>> routeSheetMap   = new LinkedHashMap<>();
            List<String[]> otherErrors = new ArrayList<>();

            // Group 1 is the code, group 2 the name, and optional group 3 the aux property. For
            // example, 物料“编码：M001；名称：Bolt；辅助属性：Red” yields M001, Bolt and Red; without the aux
            // part group 3 is null and becomes "".
            Pattern matPattern = Pattern.compile(ResManager.loadKDString("(?:物料|主产品)[\"“]编码：(.+?)；名称：(.+?)(?:；辅助属性：(.+?))?[\"”]", "ExcelExportServiceImpl_39", "macc-cad-mservice"));
            // Captures the route code in group 1 and the route name in group 2 from a quoted route
            // segment in the same description text.
            Pattern routePattern = Pattern.compile(ResManager.loadKDString("工艺路线[\"“]编码：(.+?)；名称：(.+?)[\"”]", "ExcelExportServiceImpl_40", "macc-cad-mservice"));

            for (List<String[]> errors : checkTaskErrorMap.values()) {
                for (String[] err : errors) {
                    String errorCode = err[3];
                    String errorDesc = err[1];
                    String suggest = err[2];
                    String errorType = err[0];

                    // 根据检查项ID查询参数分录中的责任人
                    String responsibleUser = "";
                    try {
                        // Slot 4 is always "0" or the text of a long, so the catch only guards the
                        // parse; an id with no setting row leaves the responsible person blank.
                        long checkItemId = Long.parseLong(err[4]);
                        if (checkItemId > 0 && checkItemUserMap.containsKey(checkItemId)) {
                            responsibleUser = checkItemUserMap.get(checkItemId);
                        }
                    } catch (NumberFormatException ignored) {
                    }

                    if (MATERIAL_ERROR_CODES.contains(errorCode)) {
                        Matcher m = matPattern.matcher(errorDesc);
                        // find locates the first matching segment anywhere in the text. A
                        // description with no match still gets a row, with blank code, name and
                        // aux columns, so no failure is lost.
                        if (m.find()) {
                            String matNo = m.group(1) != null ? m.group(1) : "";
                            String matName = m.group(2) != null ? m.group(2) : "";
                            String auxPty = m.group(3) != null ? m.group(3) : "";
                            // Material row layout: [matNo, matName, aux, description, suggestion,
                            // errorCode, errorType, responsibleUser]; slot 6 names the tab and is
                            // not written as a column.
                            materialSheetMap.computeIfAbsent(errorCode, k -> new ArrayList<>())
                                    .add(new String[]{matNo, matName, auxPty, errorDesc, suggest, errorCode, errorType, responsibleUser});
                        } else {
                            materialSheetMap.computeIfAbsent(errorCode, k -> new ArrayList<>())
                                    .add(new String[]{"", "", "", errorDesc, suggest, errorCode, errorType, responsibleUser});
                        }
                    } else if (ROUTE_ERROR_CODES.contains(errorCode)) {
                        Matcher matM2 = matPattern.matcher(errorDesc);
                        Matcher routeM = routePattern.matcher(errorDesc);
                        String matNo = "";
                        String matName = "";
                        if (matM2.find()) {
                            matNo = matM2.group(1) != null ? matM2.group(1) : "";
                            matName = matM2.group(2) != null ? matM2.group(2) : "";
                        }
                        // The two matchers run independently, so a description can fill the route
                        // columns without the material columns or the reverse; anything missing
                        // stays "".
                        boolean routeFound = routeM.find();
                        String routeNo = routeFound ? (routeM.group(1) != null ? routeM.group(1) : "") : "";
                        String routeName = routeFound && routeM.group(2) != null ? routeM.group(2) : "";
                        // Route row layout: [matNo, matName, routeNo, routeName, description,
                        // suggestion, errorCode, errorType, responsibleUser]; slot 7 names the
                        // tab.
                        routeSheetMap.computeIfAbsent(errorCode, k -> new ArrayList<>())
                                .add(new String[]{matNo, matName, routeNo, routeName, errorDesc, suggest, errorCode, errorType, responsibleUser});
                    } else {
                        // 其他类型：不拆分，整行直接写一个 sheet
                        otherErrors.add(new String[]{errorType, errorDesc, suggest, errorCode, responsibleUser});
                    }
                }
            }

            // Each sheet adds its final row index, which counts the header row. For example, a
            // summary with 3 products adds 4.
            int totalRows = 0;

            // 产品总览 Sheet（放首位）：所有失败产品一目了然
            String summaryTabName = ResManager.loadKDString("失败产品汇总", "ExcelExportServiceImpl_46", "macc-cad-mservice");
            // Created first so it is the first tab, even when no failed product was found and it
            // holds only the header.
            Sheet summarySheet = workbook.createSheet(summaryTabName);
            Row summaryHeaderRow = summarySheet.createRow(0);
            for (int i = 0; i < FAIL_SUMMARY_HEADERS.length; i++) {
                Cell cell = summaryHeaderRow.createCell(i);
                cell.setCellValue(FAIL_SUMMARY_HEADERS[i]);
                cell.setCellStyle(headerStyle);
            }
            int summaryRowIdx = 1;
            for (String[] r : failProductSummary) {
                Row excelRow = summarySheet.createRow(summaryRowIdx++);
                excelRow.createCell(0).setCellValue(r[0]);
                excelRow.createCell(1).setCellValue(r[1]);
                excelRow.createCell(2).setCellValue(r[2]);
            }
            for (int i = 0; i < FAIL_SUMMARY_HEADERS.length; i++) {
                summarySheet.setColumnWidth(i, 5000);
            }
            totalRows += summaryRowIdx;

            //  物料类 Sheet
            for (Map.Entry<String, List<String[]>> entry : materialSheetMap.entrySet()) {
                List<String[]> rows = entry.getValue();
                if (rows.isEmpty()) continue;
                // The tab takes the check-item name of the first row for that error code. Excel
                // limits sheet names to 31 characters and forbids \ / * ? [ ] :, so the name is
                // cut to 31 characters and each forbidden character becomes an underscore.
                String tabName = rows.get(0)[6];
                String safeSheetName = tabName.length() > 31 ? tabName.substring(0, 31) : tabName;
                safeSheetName = safeSheetName.replaceAll("[\\\\/*?\\[\\]:]", "_");
                Sheet sheet = workbook.createSheet(safeSheetName);
                Row headerRow = sheet.createRow(0);
                for (int i = 0; i < FAIL_MAT_HEADERS.length; i++) {
                    Cell cell = headerRow.createCell(i);
                    cell.setCellValue(FAIL_MAT_HEADERS[i]);
                    cell.setCellStyle(headerStyle);
                }
                int rowIdx = 1;
                for (String[] r : rows) {
                    Row excelRow = sheet.createRow(rowIdx++);
                    excelRow.createCell(0).setCellValue(r[0]);
                    excelRow.createCell(1).setCellValue(r[1]);
                    excelRow.createCell(2).setCellValue(r[2]);
                    excelRow.createCell(3).setCellValue(r[3]);
                    excelRow.createCell(4).setCellValue(r[4]);
                    // The department column is derived from the error code (slot 5) through
                    // DepartmentMapper, and the responsible-person column comes from slot 7.
                    excelRow.createCell(5).setCellValue(DepartmentMapper.toDepartment(r[5]));
                    excelRow.createCell(6).setCellValue(r[7]);
                }
                for (int i = 0; i < FAIL_MAT_HEADERS.length; i++) {
                    sheet.setColumnWidth(i, 5000);
                }
                totalRows += rowIdx;
            }

            //  工艺路线类 Sheet
            for (Map.Entry<String, List<String[]>> entry : routeSheetMap.entrySet()) {
                List<String[]> rows = entry.getValue();
                if (rows.isEmpty()) continue;
                // Same naming rule as the material sheets, but the check-item name sits in slot 7
                // of route rows.
                String tabName = rows.get(0)[7];
                String safeSheetName = tabName.length() > 31 ? tabName.substring(0, 31) : tabName;
                safeSheetName = safeSheetName.replaceAll("[\\\\/*?\\[\\]:]", "_");
                Sheet sheet = workbook.createSheet(safeSheetName);
                Row headerRow = sheet.createRow(0);
                for (int i = 0; i < FAIL_ROUTE_HEADERS.length; i++) {
                    Cell cell = headerRow.createCell(i);
                    cell.setCellValue(FAIL_ROUTE_HEADERS[i]);
                    cell.setCellStyle(headerStyle);
                }
                int rowIdx = 1;
                for (String[] r : rows) {
                    Row excelRow = sheet.createRow(rowIdx++);
                    excelRow.createCell(0).setCellValue(r[0]);
                    excelRow.createCell(1).setCellValue(r[1]);
                    excelRow.createCell(2).setCellValue(r[2]);
                    excelRow.createCell(3).setCellValue(r[3]);
                    excelRow.createCell(4).setCellValue(r[4]);
                    excelRow.createCell(5).setCellValue(r[5]);
                    // For route rows the error code is in slot 6 and the responsible person in
                    // slot 8, one position later than for material rows because of the extra route
                    // column.
                    excelRow.createCell(6).setCellValue(DepartmentMapper.toDepartment(r[6]));
                    excelRow.createCell(7).setCellValue(r[8]);
                }
                for (int i = 0; i < FAIL_ROUTE_HEADERS.length; i++) {
                    sheet.setColumnWidth(i, 5000);
                }
                totalRows += rowIdx;
            }

            if (!otherErrors.isEmpty()) {
                String otherTabName = ResManager.loadKDString("其他错误", "ExcelExportServiceImpl_37", "macc-cad-mservice");
                // All remaining error codes share this one sheet, in check-result order; the
                // department again comes from the error code, here in slot 3.
                Sheet sheet = workbook.createSheet(otherTabName);
                Row headerRow = sheet.createRow(0);
                for (int i = 0; i < FAIL_OTHER_HEADERS.length; i++) {
                    Cell cell = headerRow.createCell(i);
                    cell.setCellValue(FAIL_OTHER_HEADERS[i]);
                    cell.setCellStyle(headerStyle);
                }
                int rowIdx = 1;
                for (String[] r : otherErrors) {
                    Row excelRow = sheet.createRow(rowIdx++);
                    excelRow.createCell(0).setCellValue(r[0]);
                    excelRow.createCell(1).setCellValue(r[1]);
                    excelRow.createCell(2).setCellValue(r[2]);
                    excelRow.createCell(3).setCellValue(DepartmentMapper.toDepartment(r[3]));
                    excelRow.createCell(4).setCellValue(r[4]);
                }
                for (int i = 0; i < FAIL_OTHER_HEADERS.length; i++) {
                    sheet.setColumnWidth(i, 5000);
                }
                totalRows += rowIdx;
            }

            // 失败明细全空时补一个空表头 Sheet
            if (materialSheetMap.isEmpty() && routeSheetMap.isEmpty() && otherErrors.isEmpty()) {
                Sheet sheet = workbook.createSheet(sheetName);
                Row headerRow = sheet.createRow(0);
                for (int i = 0; i < FAIL_OTHER_HEADERS.length; i++) {
                    Cell cell = headerRow.createCell(i);
                    cell.setCellValue(FAIL_OTHER_HEADERS[i]);
                    cell.setCellStyle(headerStyle);
                }
            }

            // The logged sheet count covers only the error sheets; the summary sheet and any
            // placeholder are not counted.
            logger.info("generateFailExcel 共{}个页签，总行数={}", materialSheetMap.size() + routeSheetMap.size() + (otherErrors.isEmpty() ? 0 : 1), totalRows);

            return uploadWorkbook(workbook, sheetName);
        }
    }

    /** 按任务ID列表加载成功的 keycol，无成功记录时返回全部 keycol */
    private List<String> loadSuccessKeycolsByTaskIds(List<Long> taskIdList) {
        Set<String> successSet = new LinkedHashSet<>();
        Set<String> allSet = new LinkedHashSet<>();
        for (Long taskId : taskIdList) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("export#keycols",
                    "cad_calctaskrecord",
                    "matentryentity.keycol keycol,matentryentity.matstatus matstatus",
                    new QFilter[]{new QFilter("id", "=", taskId)},
                    null)) {
                while (ds.hasNext()) {
                    kd.bos.algo.Row row = ds.next();
                    String keycol = row.getString("keycol");
                    String matstatus = row.getString("matstatus");
                    if (keycol == null || keycol.isEmpty()) continue;
                    allSet.add(keycol);
                    if ("1".equals(matstatus)) {
                        successSet.add(keycol);
                    }
                }
            }
        }
        if (allSet.isEmpty()) return Collections.emptyList();
        // The LinkedHashSets keep the first-seen order across tasks and drop keycols repeated
        // between tasks.
        return new ArrayList<>(successSet.isEmpty() ? allSet : successSet);
    }

    /** 按日期范围加载 keycol 列表 */
    private List<String> loadKeycolsByDateRange(Long costTypeId, String status, Date startDate, Date endDate) {
        // SUCCESS in any case maps to status "2"; every other value, including null, maps to "3",
        // the failed status also used by the failure queries.
        String statusValue = "SUCCESS".equalsIgnoreCase(status) ? "2" : "3";
        List<String> keycols = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("export#materialList",
                ENTITY_CALC_MATERIAL_LIST,
                "keycol",
                new QFilter[]{
                    new QFilter("costtype", "=", costTypeId),
                    new QFilter("status", "=", statusValue),
                    new QFilter("rundate", ">=", startDate),
                    new QFilter("rundate", "<=", endDate)
                }, null)) {
            while (ds.hasNext()) {
                String keycol = ds.next().getString("keycol");
                if (keycol != null && !keycol.isEmpty()) {
                    keycols.add(keycol);
                }
            }
        }
        return keycols;
    }

    /** 按 keycol 加载 taskId 列表（用于失败明细导出） */
    private List<Long> loadTaskIdsByKeycols(Long costTypeId, List<String> keycols, Date startDate, Date endDate) {
        // A LinkedHashSet removes repeated task ids, since several keycols usually come from the
        // same run, and keeps the first-seen order.
        Set<Long> taskIds = new LinkedHashSet<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("export#taskIds",
                ENTITY_CALC_MATERIAL_LIST,
                "taskid",
                new QFilter[]{
                    new QFilter("costtype", "=", costTypeId),
                    new QFilter("keycol", "in", keycols),
                    new QFilter("status", "=", "3"),
                    new QFilter("rundate", ">=", startDate),
                    new QFilter("rundate", "<=", endDate)
                }, null)) {
            while (ds.hasNext()) {
                Long taskId = ds.next().getLong("taskid");
                if (taskId != null && taskId > 0) {
                    taskIds.add(taskId);
                }
            }
        }
        return new ArrayList<>(taskIds);
    }

    /** 上传工作簿到 FileService 并返回包含 downloadUrl 的 JSON */
    private String uploadWorkbook(SXSSFWorkbook workbook, String prefix) throws Exception {
        // The timestamp pattern gives names of the form prefix_yyyyMMdd_HHmmss.xlsx. Two exports
        // with the same prefix in the same second get the same file name.
        String dateStr = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String fileName = prefix + "_" + dateStr + ".xlsx";

        // The whole file is serialized into memory before upload, so the byte array holds the
        // complete workbook even though rows were streamed while building it.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        workbook.write(bos);

        String downloadUrl = uploadToFileService(fileName, bos.toByteArray());

        JSONObject result = new JSONObject();
        result.put("downloadUrl", downloadUrl);
        result.put("fileName", fileName);
        return result.toJSONString();
    }

    private String uploadToFileService(String fileName, byte[] bytes) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Files are placed under ai-export/ in a folder per day, named from the current date at
        // upload time.
        String path = "ai-export/" + new SimpleDateFormat("yyyyMMdd").format(new Date())
                + "/" + fileName;
        FileItem fileItem = new FileItem(fileName, path, new ByteArrayInputStream(bytes));
        String uploadedPath = fileService.upload(fileItem);
        logger.info("uploadToFileService fileName={}，size={}bytes，uploadedPath={}", fileName, bytes.length, uploadedPath);
        // An empty or null path from the file service raises a RuntimeException, which the public
        // methods catch and return as error JSON.
        if (uploadedPath != null && !uploadedPath.isEmpty()) {
            return UrlService.getAttachmentDownloadUrl(uploadedPath);
        }
        throw new RuntimeException(ResManager.loadKDString("文件上传失败，fileService.upload 返回空路径", "ExcelExportServiceImpl_41", "macc-cad-mservice"));
    }

    /** 创建表头样式 */
    private CellStyle createHeaderStyle(Workbook workbook) {
        // One style is built per workbook and shared by every header cell on every sheet, since
        // POI cell styles belong to the workbook that created them.
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        return style;
    }

    private String safeStr(String val) { return val != null ? val : ""; }

    /** 追加截断提示信息到已生成的导出结果JSON */
    private String appendTruncatedInfo(String resultJson, int exportedCount) {
        // Error results are recognised by their serialized prefix, which matches the single-key
        // output of errorJson, and are returned unchanged, so no truncation notice is attached to
        // a failure.
        if (resultJson == null || resultJson.startsWith("{\"error\"")) return resultJson;
        String truncatedMsg = String.format(
                ResManager.loadKDString("数据量较大，已导出前%d个产品的数据", "ExcelExportServiceImpl_43", "macc-cad-mservice"), exportedCount);
        // The notice is spliced in as text by replacing the closing brace. For example,
        // {"downloadUrl":"u","fileName":"f"} becomes
        // {"downloadUrl":"u","fileName":"f","truncated":true,"truncatedMessage":"..."} with the
        // count filled into the message.
        if (resultJson.endsWith("}")) {
            return resultJson.substring(0, resultJson.length() - 1)
                    + ",\"truncated\":true,\"truncatedMessage\":\"" + truncatedMsg + "\"}";
        }
        return resultJson;
    }

    /**
     * Every failure the public methods return uses this single-key shape, which
     * appendTruncatedInfo relies on to recognise errors.
     */
    private String errorJson(String msg) {
        JSONObject result = new JSONObject();
        result.put("error", msg);
        return result.toJSONString();
    }

    /** 解析 taskIds 字符串（逗号分隔） */
    private List<Long> parseTaskIds(String taskIds) {
        List<Long> list = new ArrayList<>();
        if (taskIds == null || taskIds.trim().isEmpty()) return list;
        // Example: " 12, abc,-3,,45 " yields [12, 45]; items are trimmed, empty items skipped, and
        // non-numeric or non-positive values dropped without an error.
        for (String s : taskIds.split(",")) {
            String t = s.trim();
            if (!t.isEmpty()) {
                try {
                    long id = Long.parseLong(t);
                    if (id > 0) list.add(id);
                } catch (NumberFormatException ignored) {}
            }
        }
        return list;
    }
}
