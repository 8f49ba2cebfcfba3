package kd.macc.cad.mservice.ai;

import java.util.Date;
import java.util.List;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.mservice.ai.dto.BomCostTreeDTO;
import kd.macc.cad.mservice.ai.dto.CostFluctuationDTO;
import kd.macc.cad.mservice.ai.dto.CostTrendDTO;
import kd.macc.cad.mservice.ai.dto.CostTypeDTO;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillDTO;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillRequest;
import kd.macc.cad.mservice.ai.dto.DailyReportDTO;
import kd.macc.cad.mservice.ai.dto.DiagnosticReportDTO;
import kd.macc.cad.mservice.ai.dto.MaterialIdentifyRequest;
import kd.macc.cad.mservice.ai.dto.MaterialListDTO;
import kd.macc.cad.mservice.ai.dto.MaterialListQueryRequest;
import kd.macc.cad.mservice.ai.dto.PrecheckResultDTO;
import kd.macc.cad.mservice.ai.dto.RollingRequest;
import kd.macc.cad.mservice.ai.dto.RollingResultDTO;
import kd.macc.cad.mservice.ai.dto.TaskProgressDTO;
import kd.macc.cad.servicehelper.ServiceFactory;

/**
 * AI 计算服务助手类
 * <p>
 * 通过 ServiceFactory 获取 {@link IAiCalcService} 服务实例，
 * 提供便捷的静态方法调用 AI 成本计算相关功能。
 * </p>
 */
public class AiCalcServiceHelper {

    /** 服务名称 */
    private static final String SERVICE_NAME = "AiCalcService";

    /**
     * 获取 AI 计算服务实例
     *
     * @return IAiCalcService 服务实例
     */
    private static IAiCalcService getService() {
        // The service is looked up by name on every call, with no caching. The cast fails if the
        // name is bound to something other than IAiCalcService.
        return (IAiCalcService) ServiceFactory.getService(SERVICE_NAME);
    }

    // ==================== 物料识别 ====================

    /**
     * 物料识别——返回结构化物料参数列表
     *
     * @param request 物料识别请求
     * @return 物料识别结果
     */
    public static CustomApiResult<MaterialListDTO> identifyMaterials(MaterialIdentifyRequest request) {
        // Like every method below, this forwards its arguments unchanged and returns the service
        // result as is. There are no null checks or error mapping at this level.
        return getService().identifyMaterials(request);
    }

    /**
     * 查询物料列表
     *
     * @param request 物料查询请求
     * @return 物料列表结果
     */
    public static CustomApiResult<MaterialListDTO> queryMaterialList(MaterialListQueryRequest request) {
        return getService().queryMaterialList(request);
    }

    // ==================== 滚价执行 ====================

    /**
     * 执行滚价
     *
     * @param request 滚价执行请求
     * @return 滚价执行结果
     */
    public static CustomApiResult<RollingResultDTO> executeRolling(RollingRequest request) {
        return getService().executeRolling(request);
    }

    /**
     * 查询异步任务进度
     *
     * @param taskId 任务 ID
     * @return 任务进度信息
     */
    public static CustomApiResult<TaskProgressDTO> queryTaskProgress(Long taskId) {
        // A null taskId is passed straight through to the service.
        return getService().queryTaskProgress(taskId);
    }

    // ==================== 成本更新单 ====================

    /**
     * 创建成本更新单
     *
     * @param request 成本更新单创建请求
     * @return 成本更新单信息
     */
    public static CustomApiResult<CostUpdateBillDTO> createCostUpdateBill(CostUpdateBillRequest request) {
        return getService().createCostUpdateBill(request);
    }

    /**
     * 查询成本更新单
     *
     * @param billNo 单据编号
     * @return 成本更新单信息
     */
    public static CustomApiResult<CostUpdateBillDTO> queryCostUpdateBill(String billNo) {
        return getService().queryCostUpdateBill(billNo);
    }

    /**
     * 查询指定成本类型的成本更新单列表
     *
     * @param costTypeId 成本类型 ID
     * @return 成本更新单列表
     */
    public static CustomApiResult<List<CostUpdateBillDTO>> listCostUpdateBills(Long costTypeId) {
        return getService().listCostUpdateBills(costTypeId);
    }

    // ==================== 智能运营 ====================

    /**
     * 生成诊断报告
     *
     * @param taskId 异步任务ID
     * @return 诊断报告信息
     */
    public static CustomApiResult<DiagnosticReportDTO> generateDiagnosticReport(Long taskId) {
        return getService().generateDiagnosticReport(taskId);
    }

    /**
     * 系统异常告警推送
     *
     * @param taskId 异步任务ID
     * @param exceptionType  异常类型
     * @param exceptionMsg   异常信息
     * @return 推送结果
     */
    public static CustomApiResult<Void> sendSystemAlert(Long taskId,String exceptionType, String exceptionMsg) {
        // Both exception fields are forwarded as given; the result carries no payload beyond
        // success or failure.
        return getService().sendSystemAlert(taskId,exceptionType, exceptionMsg);
    }

    // ==================== 成本日报 ====================

    /**
     * 生成成本日报
     *
     * @param costTypeId 成本类型ID
     * @param reportStartDate 报告开始时间
     * @param reportEndDate 报告结束时间
     * @return 成本日报信息
     */
    public static CustomApiResult<DailyReportDTO> generateDailyReport(Long costTypeId, Date reportStartDate, Date reportEndDate) {
        // The date range is not checked here, so a start date after the end date reaches the
        // service unchanged.
        return getService().generateDailyReport(costTypeId,reportStartDate, reportEndDate);
    }

    // ==================== 成本洞察 ====================

    /**
     * 查询物料 BOM 成本树
     *
     * @param material 物料参数
     * @param isComprehensive true=综合成本，false=单位成本
     * @return BOM 成本树 DTO
     */
    public static CustomApiResult<BomCostTreeDTO> queryBomCostTree(Long costTypeId,
            Material material, boolean isComprehensive) {
        // costTypeId is forwarded together with the material, so the tree is built within that
        // cost type.
        return getService().queryBomCostTree(costTypeId,material, isComprehensive);
    }

    /**
     * 查询物料成本趋势
     *
     * @param material 物料参数
     * @return 成本趋势 DTO 列表
     */
    public static CustomApiResult<List<CostTrendDTO>> queryCostTrend(Long costTypeId,Material material) {
        return getService().queryCostTrend(costTypeId,material);
    }

    /**
     * 分析成本波动
     *
     * @param materials 物料列表
     * @return 成本波动 DTO 列表
     */
    public static CustomApiResult<List<CostFluctuationDTO>> analyzeCostFluctuation(Long costTypeId,
            List<Material> materials) {
        return getService().analyzeCostFluctuation(costTypeId,materials);
    }

    // ==================== 查询成本类型 ====================

    /**
     * 查询成本类型列表
     *
     * @param costTypeId 成本类型 ID
     * @param number     成本类型编码
     * @param name       成本类型名称
     * @return 成本类型 DTO 列表
     */
    public static CustomApiResult<List<CostTypeDTO>> queryCostType(Long costTypeId, String number, String name) {
        // Any of the three filters may be null here; whatever filtering applies is done by the
        // service.
        return getService().queryCostType(costTypeId, number, name);
    }

    // ==================== 工作流 ====================

    /**
     * 工作流执行结果
     * <p>包含工作流各阶段的 Response。</p>
     */
    public static class WorkflowResult {
        /**
         * A plain mutable holder with no logic. Every field stays null until set, so readers must
         * check each stage's response before using it.
         */
        private String stage;
        private String message;
        private CustomApiResult<MaterialListDTO> identifyResponse;
        private CustomApiResult<PrecheckResultDTO> precheckResponse;
        private CustomApiResult<RollingResultDTO> rollingResponse;
        private CustomApiResult<CostUpdateBillDTO> billResponse;
        private CustomApiResult<DiagnosticReportDTO> diagnosticResponse;

        public String getStage() { return stage; }
        public void setStage(String stage) { this.stage = stage; }
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        public CustomApiResult<MaterialListDTO> getIdentifyResponse() { return identifyResponse; }
        public void setIdentifyResponse(CustomApiResult<MaterialListDTO> identifyResponse) { this.identifyResponse = identifyResponse; }
        public CustomApiResult<PrecheckResultDTO> getPrecheckResponse() { return precheckResponse; }
        public void setPrecheckResponse(CustomApiResult<PrecheckResultDTO> precheckResponse) { this.precheckResponse = precheckResponse; }
        public CustomApiResult<RollingResultDTO> getRollingResponse() { return rollingResponse; }
        public void setRollingResponse(CustomApiResult<RollingResultDTO> rollingResponse) { this.rollingResponse = rollingResponse; }
        public CustomApiResult<CostUpdateBillDTO> getBillResponse() { return billResponse; }
        public void setBillResponse(CustomApiResult<CostUpdateBillDTO> billResponse) { this.billResponse = billResponse; }
        public CustomApiResult<DiagnosticReportDTO> getDiagnosticResponse() { return diagnosticResponse; }
        public void setDiagnosticResponse(CustomApiResult<DiagnosticReportDTO> diagnosticResponse) { this.diagnosticResponse = diagnosticResponse; }
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private AiCalcServiceHelper() {
    }
}
