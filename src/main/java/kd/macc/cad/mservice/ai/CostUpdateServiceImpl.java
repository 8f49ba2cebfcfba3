/*
 * Creates, reads and lists cost update request bills (entity cad_costupdatenew) and returns them
 * wrapped in CustomApiResult, turning exceptions caught in the main bodies into error code 50002.
 * createCostUpdateBill builds one bill with an entry per supplied material, saves it through the
 * platform save operation and reads it back by id into a DTO. createCostUpdateBillByDateRange
 * gathers distinct material and aux property pairs from cad_aiautocalcmatrange rows with status
 * "2", picked by task ids or run date. It can drop pairs already on bills that listCostUpdateBills
 * returns, then calls createCostUpdateBill once per chunk of the rest. The query and list paths
 * share BILL_QUERY_FIELDS, which yields one row per entry, and fold those rows into DTOs through
 * buildBillDTO and buildEntryDTO.
 */
package kd.macc.cad.mservice.ai;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillBatchResultDTO;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillDTO;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillRequest;
import kd.macc.cad.mservice.ai.dto.CostUpdateEntryDTO;
import kd.macc.cad.mservice.ai.dto.CostUpdateMaterialDTO;

public class CostUpdateServiceImpl {

    private static final Log logger = LogFactory.getLog(CostUpdateServiceImpl.class);

    /**
     * Status written into every new bill and used by checkExistingPendingBill as the filter for
     * bills with the same source and target cost types.
     */
    private static final String UPDATE_STATUS_NOT_EFFECT = "N";

    /**
     * Fixed id stored in matgrpstd_id of every bill this class creates; no request field can
     * override it.
     */
    private static final long BASE_MGS_ID = 730148448254487552L;

    /**
     * The selected columns include entry fields, so each query returns one row per entry, with the
     * head columns repeated on every row. The aliases here (matnumber, matname, auxprop, lot and
     * the rest) are the names buildBillDTO, buildEntryDTO and listCostUpdateBills read, so
     * renaming one means changing those readers too.
     */
    private static final String BILL_QUERY_FIELDS =
            "id,billno,"
            + "srccosttype,srccosttype.name srccosttypename,"
            + "targetcosttype,targetcosttype.name targetcosttypename,"
            + "updatestatus,createtime,"
            + "entryentity.material material,"
            + "entryentity.material.number matnumber,entryentity.material.name matname,"
            + "entryentity.auxprop auxprop,entryentity.configuredcode configuredcode,"
            + "entryentity.tracknumber tracknumber,entryentity.lot lot,entryentity.project project";

    /**
     * Builds and saves one bill from the request, then reads it back to return its number, head
     * values and entries. A missing target cost type or period is filled in where possible. A
     * pending bill with the same cost types only adds a warning and never stops creation. Save
     * failures return 40002 and other caught exceptions return 50002. The request must not be
     * null, because it is read in the log call before the try block.
     */
    public CustomApiResult<CostUpdateBillDTO> createCostUpdateBill(CostUpdateBillRequest request) {
        logger.info("创建成本更新申请单，sourceCostTypeId={}，targetCostTypeId={}",
                request.getCostTypeId(), request.getTargetCostTypeId());
        try {
            Long srcCostTypeId = request.getCostTypeId();
            Long targetCostTypeId = request.getTargetCostTypeId();
            // Derivation runs only when the caller gave no target; if resolveTargetCostTypeId
            // finds nothing, targetCostTypeId stays null and is passed as is to the period lookup,
            // the pending check and the bill.
            if (request.getTargetCostTypeId() == null) {
                Long derivedTarget = resolveTargetCostTypeId(srcCostTypeId);
                if (derivedTarget != null) {
                    targetCostTypeId = derivedTarget;
                    logger.info("自动推导核算成本类型，srcCostTypeId={}，targetCostTypeId={}",
                            srcCostTypeId, targetCostTypeId);
                }
            }
            Long periodId = request.getPeriodId();
            // A null or zero period is replaced by the period after the first id that
            // CostUpdateHelper.getPeriodIds returns for the target cost type; if that list is null
            // or empty, the bill is saved without a period.
            if (periodId == null || periodId == 0L) {
                List<Long> periodIds = CostUpdateHelper.getPeriodIds(targetCostTypeId);
                if (periodIds != null && !periodIds.isEmpty()) {
                    periodId = PeriodHelper.getNextPeriodId(periodIds.get(0));
                }
            }
            // Runs before the save so the bill being created cannot match itself; its result is
            // attached to the DTO later, only as a warning.
            String existingWarn = checkExistingPendingBill(srcCostTypeId, targetCostTypeId);
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
            // The id is generated here rather than left to the save, so the saved bill can be
            // queried back by this id after the operation.
            long billId = ID.genLongId();
            bill.set("id", billId);
            bill.set("srccosttype_id", srcCostTypeId);
            bill.set("targetcosttype_id", targetCostTypeId);
            bill.set("isspecifymaterial", Boolean.TRUE);
            bill.set("iscalccurlevel", Boolean.TRUE);
            bill.set("matgrpstd_id", BASE_MGS_ID);
            // New bills start with billstatus "A", which sorts below "C" and so passes the status
            // filter in listCostUpdateBills.
            bill.set("billstatus", "A");
            bill.set("updatestatus", UPDATE_STATUS_NOT_EFFECT);
            // Only a positive period id is written, so a negative id from the request leaves the
            // period unset.
            if (periodId != null && periodId > 0) {
                bill.set("period_id", periodId);
            }
            bill.set("createtime", new Date());
            // Reference loading covers the fields set so far (cost types, material group standard,
            // period); the entries added below get new objects carrying only their id.
            BusinessDataServiceHelper.loadRefence(new DynamicObject[]{bill},
                    bill.getDynamicObjectType());
            // Materials are optional: with a null or empty list the bill is saved without entries.
            if (request.getMaterials() != null && !request.getMaterials().isEmpty()) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
                for (CostUpdateMaterialDTO mat : request.getMaterials()) {
                    DynamicObject entry = entries.addNew();
                    // Each id field is copied only when positive; a null, zero or negative id
                    // leaves that entry field unset.
                    if (mat.getMaterialId() != null && mat.getMaterialId() > 0) {
                        DynamicObject tmp = BusinessDataServiceHelper.newDynamicObject("bd_material");
                        tmp.set("id", mat.getMaterialId());
                        entry.set("material", tmp);
                    }
                    if (mat.getAuxPropId() != null && mat.getAuxPropId() > 0) {
                        DynamicObject tmp = BusinessDataServiceHelper.newDynamicObject("bd_flexauxprop");
                        tmp.set("id", mat.getAuxPropId());
                        entry.set("auxprop", tmp);
                    }
                    if (mat.getConfiguredCode() != null && mat.getConfiguredCode() > 0) {
                        DynamicObject tmp = BusinessDataServiceHelper.newDynamicObject("bd_configuredcode");
                        tmp.set("id", mat.getConfiguredCode());
                        entry.set("configuredcode", tmp);
                    }
                    if (mat.getTrackNumber() != null && mat.getTrackNumber() > 0) {
                        DynamicObject tmp = BusinessDataServiceHelper.newDynamicObject("bd_tracknumber");
                        tmp.set("id", mat.getTrackNumber());
                        entry.set("tracknumber", tmp);
                    }
                    // A null or empty lot leaves the field unset.
                    String lot = mat.getLot();
                    if (lot != null && !lot.isEmpty()) {
                        // the literal "null" lot is stored as a single blank
                        entry.set("lot", "null".equals(lot) ? " " : lot);
                    }
                    if (mat.getProject() != null && mat.getProject() > 0) {
                        DynamicObject tmp = BusinessDataServiceHelper.newDynamicObject("bd_project");
                        tmp.set("id", mat.getProject());
                        entry.set("project", tmp);
                    }
                }
            }
            // Runs the platform save operation. If it is rejected, nothing is read back and the
            // collected error text is returned with code 40002.
            OperationResult operateResult = OperationServiceHelper.executeOperate(
                    "save", "cad_costupdatenew", new DynamicObject[]{bill},
                    OperateOption.create());
            if (!operateResult.isSuccess()) {
                String errMsg = OperationResultHelper.errorMsgHandle(operateResult);
                logger.warn("创建成本更新申请单失败，errMsg={}", errMsg);
                return CustomApiResult.fail("40002", String.format(
                        ResManager.loadKDString("创建申请单失败：%s",
                                "CostUpdateServiceImpl_0", "macc-cad-mservice"),
                        errMsg));
            }
            // Reads the saved bill back by its generated id through the shared field list, so the
            // DTO carries the bill number and cost type names, which this method never sets
            // itself.
            QFilter savedFilter = new QFilter("id", "=", billId);
            DataSet savedDs = QueryServiceHelper.queryDataSet(
                    "createCostUpdateBill#saved", "cad_costupdatenew",
                    BILL_QUERY_FIELDS,
                    new QFilter[]{savedFilter}, null);
            String billNo = "";
            CostUpdateBillDTO dto;
            // If the read-back finds no row, the method still reports success, with an empty bill
            // number and no entries.
            if (savedDs != null && savedDs.hasNext()) {
                dto = buildBillDTO(savedDs);
                billNo = dto.getBillNo();
            } else {
                dto = new CostUpdateBillDTO();
                dto.setBillNo(billNo);
            }
            // Overwrites the entry count buildBillDTO computed with the number of requested
            // materials, which also counts materials whose id was not positive.
            dto.setMaterialCount(
                    request.getMaterials() != null ? request.getMaterials().size() : 0);
            // A pending bill with the same source and target cost types does not block creation;
            // it only adds this warning text.
            if (existingWarn != null) {
                dto.setWarnMessage(existingWarn);
            }
            logger.info("成本更新申请单创建成功，billNo={}", billNo);
            return CustomApiResult.success(dto);
        } catch (Exception e) {
            logger.error("创建成本更新申请单异常，sourceCostTypeId={}", request.getCostTypeId(), e);
            return CustomApiResult.fail("50002", String.format(
                    ResManager.loadKDString("创建申请单系统异常：%s",
                            "CostUpdateServiceImpl_1", "macc-cad-mservice"),
                    e.getMessage()));
        }
    }

    /**
     * Looks up bills by number and folds every matching row into one DTO; no row gives code 40004,
     * and a caught exception gives 50002.
     */
    public CustomApiResult<CostUpdateBillDTO> queryCostUpdateBill(String billNo) {
        logger.info("查询成本更新申请单，billNo={}", billNo);
        try {
            QFilter filter = new QFilter("billno", "=", billNo);
            DataSet ds = QueryServiceHelper.queryDataSet(
                    "queryCostUpdateBill", "cad_costupdatenew",
                    BILL_QUERY_FIELDS,
                    new QFilter[]{filter}, null);
            if (!ds.hasNext()) {
                return CustomApiResult.fail("40004", String.format(
                        ResManager.loadKDString("未找到申请单，billNo=%s",
                                "CostUpdateServiceImpl_2", "macc-cad-mservice"),
                        billNo));
            }
            return CustomApiResult.success(buildBillDTO(ds));
        } catch (Exception e) {
            logger.error("查询成本更新申请单异常，billNo={}", billNo, e);
            return CustomApiResult.fail("50002", String.format(
                    ResManager.loadKDString("查询申请单系统异常：%s",
                            "CostUpdateServiceImpl_3", "macc-cad-mservice"),
                    e.getMessage()));
        }
    }

    /**
     * Lists bills whose source cost type is costTypeId and whose billstatus compares below "C",
     * newest first. Rows are grouped by bill number in a LinkedHashMap, so bills keep the
     * createtime descending order and each bill's head comes from its first row. For example, rows
     * (B2,m1), (B2,m2), (B1,m3) give B2 with two entries followed by B1 with one.
     */
    public CustomApiResult<List<CostUpdateBillDTO>> listCostUpdateBills(Long costTypeId) {
        logger.info("查询成本更新申请单列表，costTypeId={}", costTypeId);
        try {
            QFilter filter = new QFilter("srccosttype", "=", costTypeId);
            // The comparison is on the status string, so it keeps every code that sorts before
            // "C", including the "A" written by createCostUpdateBill.
            filter.and("billstatus", "<", "C");
            DataSet ds = QueryServiceHelper.queryDataSet(
                    "listCostUpdateBills", "cad_costupdatenew",
                    BILL_QUERY_FIELDS,
                    new QFilter[]{filter}, "createtime desc");
            Map<String, CostUpdateBillDTO> billMap = new LinkedHashMap<>();
            // A null DataSet is treated as having no rows.
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                String billNo = row.getString("billno");
                CostUpdateBillDTO dto = billMap.get(billNo);
                if (dto == null) {
                    dto = new CostUpdateBillDTO();
                    dto.setBillNo(billNo);
                    dto.setSourceCostTypeId(row.getLong("srccosttype"));
                    dto.setSourceCostTypeName(row.getString("srccosttypename"));
                    dto.setTargetCostTypeId(row.getLong("targetcosttype"));
                    dto.setTargetCostTypeName(row.getString("targetcosttypename"));
                    dto.setUpdateStatus(row.getString("updatestatus"));
                    dto.setCreateTime(row.getDate("createtime"));
                    dto.setEntries(new ArrayList<>());
                    billMap.put(billNo, dto);
                }
                // A row without a positive material id adds no entry, but its bill still appears
                // in the list.
                CostUpdateEntryDTO entryDTO = buildEntryDTO(row);
                if (entryDTO != null) {
                    dto.getEntries().add(entryDTO);
                }
            }
            List<CostUpdateBillDTO> result = new ArrayList<>(billMap.values());
            // materialCount counts only the entries kept, so a bill whose rows all lack a material
            // shows 0.
            for (CostUpdateBillDTO dto : result) {
                dto.setMaterialCount(dto.getEntries() != null ? dto.getEntries().size() : 0);
            }
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("查询成本更新申请单列表异常，costTypeId={}", costTypeId, e);
            return CustomApiResult.fail("50002", String.format(
                    ResManager.loadKDString("查询申请单列表系统异常：%s",
                            "CostUpdateServiceImpl_4", "macc-cad-mservice"),
                    e.getMessage()));
        }
    }

    /**
     * Creates as many bills as needed for the materials that reached status "2" in
     * cad_aiautocalcmatrange for one cost type. It picks them by task ids when any are given, and
     * by run date otherwise. Validation failures return 40001 before any query runs; a failed
     * chunk returns that chunk's own error code; other caught exceptions return 50002.
     */
    public CustomApiResult<CostUpdateBillBatchResultDTO> createCostUpdateBillByDateRange(
            Long costTypeId, List<Long> taskIds, Date startDate, Date endDate, boolean includeAlreadyInBill) {
        if (costTypeId == null || costTypeId <= 0) {
            return CustomApiResult.fail("40001", ResManager.loadKDString(
                    "成本类型ID不能为空", "CostUpdateServiceImpl_6", "macc-cad-mservice"));
        }
        // A non-empty task id list wins: the dates are then neither checked nor used, and start
        // and end stay null.
        boolean useTaskIds = taskIds != null && !taskIds.isEmpty();
        if (!useTaskIds && (startDate == null || endDate == null)) {
            return CustomApiResult.fail("40001", ResManager.loadKDString(
                    "必须提供 taskIds 或日期范围", "CostUpdateServiceImpl_7", "macc-cad-mservice"));
        }
        Date start = null;
        Date end = null;
        String scopeDesc;
        if (useTaskIds) {
            scopeDesc = String.format("taskIds=%s", taskIds);
        } else {
            if (startDate.after(endDate)) {
                return CustomApiResult.fail("40001", ResManager.loadKDString(
                        "开始日期不能晚于结束日期", "CostUpdateServiceImpl_8", "macc-cad-mservice"));
            }
            // The query bounds pass through DateUtils before use, while the scope text below is
            // formatted from the raw dates.
            start = DateUtils.getDayStartTime(startDate);
            end = DateUtils.getDayEndTime(endDate);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            scopeDesc = sdf.format(startDate) + " ~ " + sdf.format(endDate);
        }
        logger.info("批量创建成本更新申请单，costTypeId={}，scope={}，includeAlreadyInBill={}",
                costTypeId, scopeDesc, includeAlreadyInBill);
        try {
            List<CostUpdateMaterialDTO> candidates = useTaskIds
                    ? loadSuccessMaterialsByTaskIds(costTypeId, taskIds)
                    : loadSuccessMaterialsByDateRange(costTypeId, start, end);
            // totalSuccess counts distinct material and aux property pairs after deduplication,
            // not raw result rows.
            int totalSuccess = candidates.size();
            CostUpdateBillBatchResultDTO result = new CostUpdateBillBatchResultDTO();
            result.setDateRange(scopeDesc);
            result.setTotalSuccess(totalSuccess);
            // The chunk size comes from the background parameter AiCostUpdateBillSize, defaulting
            // to 3000. A non-positive value falls back to 3000 because the loop below advances by
            // this amount: zero would never advance, and a negative value would ask for a sublist
            // whose end lies before its start.
            int perBillLimit = CadBgParamUtils.getCadParamForInt("AiCostUpdateBillSize", 3000);
            if (perBillLimit <= 0) {
                perBillLimit = 3000;
            }
            result.setPerBillLimit(perBillLimit);
            // With no candidates, the result is a success carrying only the scope, totalSuccess
            // and perBillLimit; bill numbers and counts are not set here.
            if (totalSuccess == 0) {
                logger.info("范围内无成功物料，scope={}", scopeDesc);
                return CustomApiResult.success(result);
            }
            List<CostUpdateMaterialDTO> finalList;
            // When pending pairs are excluded, a candidate is dropped if its material and aux key
            // appears on any entry of a bill listed for this cost type. skippedAlreadyInBill is
            // set only on this branch; for example, 10 candidates with 3 pending keys leave 7 and
            // record 3 skipped.
            if (includeAlreadyInBill) {
                finalList = candidates;
            } else {
                Set<String> pendingKeys = loadPendingMaterialKeys(costTypeId);
                finalList = new ArrayList<>(candidates.size());
                for (CostUpdateMaterialDTO mat : candidates) {
                    if (!pendingKeys.contains(buildMaterialKey(mat))) {
                        finalList.add(mat);
                    }
                }
                result.setSkippedAlreadyInBill(totalSuccess - finalList.size());
            }
            // If every candidate is already pending, the call also ends as a success with no
            // bills.
            if (finalList.isEmpty()) {
                logger.info("范围内成功物料全部已在待审核单据中，scope={}", scopeDesc);
                return CustomApiResult.success(result);
            }
            List<String> billNos = new ArrayList<>();
            int total = finalList.size();
            // one bill per chunk of at most perBillLimit materials
            for (int from = 0; from < total; from += perBillLimit) {
                // Example: 7000 materials with a limit of 3000 give chunks [0,3000), [3000,6000)
                // and [6000,7000), so three bills are created.
                int to = Math.min(from + perBillLimit, total);
                // The sublist is copied so each request holds its own list rather than a view into
                // finalList.
                List<CostUpdateMaterialDTO> batch = new ArrayList<>(finalList.subList(from, to));
                // Only the source cost type and materials are set, so each bill's target cost type
                // and period are derived inside createCostUpdateBill. Any pending-bill warning
                // that call returns is not carried into the batch result.
                CostUpdateBillRequest request = new CostUpdateBillRequest();
                request.setCostTypeId(costTypeId);
                request.setMaterials(batch);
                CustomApiResult<CostUpdateBillDTO> r = createCostUpdateBill(request);
                // Any non-blank error code counts as failure and ends the whole run; bills created
                // by earlier chunks are not removed here, and their numbers are not part of the
                // failure result.
                if (r.getErrorCode() != null && r.getErrorCode().trim().length() > 0) {
                    logger.warn("分批建单失败，batchFrom={}，errorCode={}，errMsg={}",
                            from, r.getErrorCode(), r.getMessage());
                    return CustomApiResult.fail(r.getErrorCode(), r.getMessage());
                }
                // A chunk that succeeds without a bill number adds nothing to billNos, so
                // billCount can be lower than the number of chunks.
                if (r.getData() != null && r.getData().getBillNo() != null
                        && !r.getData().getBillNo().isEmpty()) {
                    billNos.add(r.getData().getBillNo());
                }
            }
            result.setBillNos(billNos);
            result.setBillCount(billNos.size());
            // totalIncluded is the number of materials sent to bills, counted after the pending
            // filter.
            result.setTotalIncluded(total);
            logger.info("批量创建成本更新申请单完成，scope={}，billCount={}，totalIncluded={}",
                    scopeDesc, billNos.size(), total);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("批量创建成本更新申请单异常，costTypeId={}，scope={}", costTypeId, scopeDesc, e);
            return CustomApiResult.fail("50002", String.format(
                    ResManager.loadKDString("批量创建申请单异常：%s",
                            "CostUpdateServiceImpl_9", "macc-cad-mservice"),
                    e.getMessage()));
        }
    }

    /**
     * Reads material and aux property from cad_aiautocalcmatrange rows with the given cost type,
     * status "2" and one of the task ids. Try-with-resources closes the DataSet once
     * collectMaterials has drained it.
     */
    private List<CostUpdateMaterialDTO> loadSuccessMaterialsByTaskIds(
            Long costTypeId, List<Long> taskIds) {
        List<CostUpdateMaterialDTO> materials = new ArrayList<>();
        Set<String> dedupKeys = new HashSet<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "createCostUpdateBillByDateRange#loadByTaskIds",
                "cad_aiautocalcmatrange",
                "material,auxpty",
                new QFilter[]{
                        new QFilter("costtype", "=", costTypeId),
                        new QFilter("status", "=", "2"),
                        new QFilter("taskid", "in", taskIds)}, null)) {
            collectMaterials(ds, materials, dedupKeys);
        }
        return materials;
    }

    /**
     * Same as the task id variant, but bounded by rundate, inclusive at both ends, using the
     * bounds the caller computed.
     */
    private List<CostUpdateMaterialDTO> loadSuccessMaterialsByDateRange(
            Long costTypeId, Date start, Date end) {
        List<CostUpdateMaterialDTO> materials = new ArrayList<>();
        Set<String> dedupKeys = new HashSet<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "createCostUpdateBillByDateRange#loadByDateRange",
                "cad_aiautocalcmatrange",
                "material,auxpty",
                new QFilter[]{
                        new QFilter("costtype", "=", costTypeId),
                        new QFilter("status", "=", "2"),
                        new QFilter("rundate", ">=", start),
                        new QFilter("rundate", "<=", end)}, null)) {
            collectMaterials(ds, materials, dedupKeys);
        }
        return materials;
    }

    /**
     * Turns rows into material DTOs, skipping rows without a positive material id and keeping only
     * the first row for each material and aux key. A non-positive aux id is stored as null but
     * keyed as 0, so material 101 with aux 0 gives key "101|0". This key format must match
     * buildMaterialKey and loadPendingMaterialKeys for the pending filter to work.
     */
    private void collectMaterials(DataSet ds, List<CostUpdateMaterialDTO> materials,
                                   Set<String> dedupKeys) {
        while (ds.hasNext()) {
            Row row = ds.next();
            long matId = row.getLong("material");
            if (matId <= 0) {
                continue;
            }
            long auxId = row.getLong("auxpty");
            CostUpdateMaterialDTO mat = new CostUpdateMaterialDTO();
            mat.setMaterialId(matId);
            mat.setAuxPropId(auxId > 0 ? auxId : null);
            // material + aux property identify a row; duplicates are dropped
            String key = matId + "|" + (auxId > 0 ? auxId : 0L);
            if (dedupKeys.add(key)) {
                materials.add(mat);
            }
        }
    }

    /**
     * Collects material and aux keys from every entry of the bills listCostUpdateBills returns for
     * the cost type, writing a null aux id as 0. If the listing result has no data, the set is
     * empty and no candidate is skipped.
     */
    private Set<String> loadPendingMaterialKeys(Long costTypeId) {
        Set<String> keys = new HashSet<>();
        CustomApiResult<List<CostUpdateBillDTO>> r = listCostUpdateBills(costTypeId);
        if (r.getData() == null) {
            return keys;
        }
        for (CostUpdateBillDTO bill : r.getData()) {
            if (bill.getEntries() == null) {
                continue;
            }
            for (CostUpdateEntryDTO entry : bill.getEntries()) {
                if (entry.getMaterialId() != null && entry.getMaterialId() > 0) {
                    long aux = entry.getAuxPropId() != null ? entry.getAuxPropId() : 0L;
                    keys.add(entry.getMaterialId() + "|" + aux);
                }
            }
        }
        return keys;
    }

    /**
     * Builds a candidate's lookup key in the same material|aux form, with a null aux id written as
     * 0.
     */
    private String buildMaterialKey(CostUpdateMaterialDTO mat) {
        long aux = mat.getAuxPropId() != null ? mat.getAuxPropId() : 0L;
        return mat.getMaterialId() + "|" + aux;
    }

    /**
     * Returns the cost type on the first row found among the source cost type's costtypeentry rows
     * whose costtypeattr is "0". No row, a non-positive id or any exception gives null, which
     * leaves the caller's target unchanged.
     */
    private Long resolveTargetCostTypeId(Long srcCostTypeId) {
        try {
            DataSet ds = QueryServiceHelper.queryDataSet(
                    "resolveTargetCostTypeId", "cad_costtype",
                    "costtypeentry.costtype costtype",
                    new QFilter[]{
                        new QFilter("id", "=", srcCostTypeId),
                        new QFilter("costtypeentry.costtypeattr", "=", "0")
                    }, null);
            if (ds == null || !ds.hasNext()) {
                return null;
            }
            long tc = ds.next().getLong("costtype");
            return tc > 0 ? tc : null;
        } catch (Exception e) {
            logger.warn("查询核算成本类型失败，srcCostTypeId={}", srcCostTypeId, e);
            return null;
        }
    }

    /**
     * Returns the warning text when a bill with this source and target cost type and updatestatus
     * "N" exists, and null otherwise. A failed check is logged and also returns null, so bill
     * creation never stops on it.
     */
    private String checkExistingPendingBill(Long srcCostTypeId, Long targetCostTypeId) {
        try {
            QFilter filter = new QFilter("srccosttype", "=", srcCostTypeId)
                    .and("targetcosttype", "=", targetCostTypeId)
                    .and("updatestatus", "=", UPDATE_STATUS_NOT_EFFECT);
            boolean exists = QueryServiceHelper.exists("cad_costupdatenew", filter.toArray());
            if (!exists) {
                return null;
            }
            return ResManager.loadKDString(
                    "存在未生效的成本更新申请单，请确认是否继续创建新申请单",
                    "CostUpdateServiceImpl_5", "macc-cad-mservice");
        } catch (Exception e) {
            logger.warn("检查未生效申请单失败，srcCostTypeId={}", srcCostTypeId, e);
            return null;
        }
    }

    /**
     * Drains the whole DataSet into one DTO: head fields come from the first row only, and every
     * row with a positive material id adds an entry. The DataSet should hold a single bill; its
     * callers filter by bill id or bill number and call this only after hasNext has returned true.
     * materialCount here is the number of entries kept.
     */
    private CostUpdateBillDTO buildBillDTO(DataSet ds) {
        CostUpdateBillDTO dto = new CostUpdateBillDTO();
        List<CostUpdateEntryDTO> entryDTOs = new ArrayList<>();
        boolean headFilled = false;
        while (ds.hasNext()) {
            Row row = ds.next();
            if (!headFilled) {
                dto.setBillNo(row.getString("billno"));
                dto.setSourceCostTypeId(row.getLong("srccosttype"));
                dto.setSourceCostTypeName(row.getString("srccosttypename"));
                dto.setTargetCostTypeId(row.getLong("targetcosttype"));
                dto.setTargetCostTypeName(row.getString("targetcosttypename"));
                dto.setUpdateStatus(row.getString("updatestatus"));
                dto.setCreateTime(row.getDate("createtime"));
                headFilled = true;
            }
            CostUpdateEntryDTO entryDTO = buildEntryDTO(row);
            if (entryDTO != null) {
                entryDTOs.add(entryDTO);
            }
        }
        dto.setEntries(entryDTOs);
        dto.setMaterialCount(entryDTOs.size());
        return dto;
    }

    /**
     * Maps one row to an entry DTO, or returns null when the material id is not positive. The
     * other id fields become null when zero or negative, while the lot string is copied as stored,
     * including the single blank saved for a "null" lot.
     */
    private CostUpdateEntryDTO buildEntryDTO(Row row) {
        long matId = row.getLong("material");
        if (matId <= 0) {
            return null;
        }
        CostUpdateEntryDTO entryDTO = new CostUpdateEntryDTO();
        entryDTO.setMaterialId(matId);
        entryDTO.setMaterialNumber(row.getString("matnumber"));
        entryDTO.setMaterialName(row.getString("matname"));
        long auxPropId = row.getLong("auxprop");
        entryDTO.setAuxPropId(auxPropId > 0 ? auxPropId : null);
        long configuredCode = row.getLong("configuredcode");
        entryDTO.setConfiguredCode(configuredCode > 0 ? configuredCode : null);
        long trackNumber = row.getLong("tracknumber");
        entryDTO.setTrackNumber(trackNumber > 0 ? trackNumber : null);
        entryDTO.setLot(row.getString("lot"));
        long project = row.getLong("project");
        entryDTO.setProject(project > 0 ? project : null);
        return entryDTO;
    }
}
