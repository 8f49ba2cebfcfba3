/*
 * Exposes every IAiCalcService capability through one object by forwarding each call, unchanged,
 * to one of six service implementations built in the constructor. Material identification and
 * listing go to the API adapter, rolling execution and progress go to the rolling engine, and cost
 * update bills go to the cost update service. Diagnostic and daily reports go to the report
 * service, alerts go to the notification service, and BOM, driver, trend, fluctuation and cost
 * type queries go to the query service. The rolling engine receives the same adapter and
 * notification instances that the facade itself calls, so both paths share them.
 */
package kd.macc.cad.mservice.ai;

import java.util.Date;
import java.util.List;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.mservice.ai.dto.BomCostTreeDTO;
import kd.macc.cad.mservice.ai.dto.CostDriverAnalysisDTO;
import kd.macc.cad.mservice.ai.dto.CostFluctuationDTO;
import kd.macc.cad.mservice.ai.dto.CostTrendDTO;
import kd.macc.cad.mservice.ai.dto.CostTypeDTO;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillBatchResultDTO;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillDTO;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillRequest;
import kd.macc.cad.mservice.ai.dto.DailyReportDTO;
import kd.macc.cad.mservice.ai.dto.DiagnosticReportDTO;
import kd.macc.cad.mservice.ai.dto.MaterialIdentifyRequest;
import kd.macc.cad.mservice.ai.dto.MaterialListDTO;
import kd.macc.cad.mservice.ai.dto.MaterialListQueryRequest;
import kd.macc.cad.mservice.ai.dto.RollingRequest;
import kd.macc.cad.mservice.ai.dto.RollingResultDTO;
import kd.macc.cad.mservice.ai.dto.TaskProgressDTO;

/**
 * 云星瀚-AI卷算助手 - AI调用服务组件门面实现
 * <p>
 * 该类是所有AI能力的统一调用入口，负责协调各个功能模块
 * </p>
 *
 */
public class AiCalcServiceImpl implements IAiCalcService {

    /**
     * Each collaborator is final and built once per facade instance, and results, including
     * failures, are returned exactly as the delegate produces them.
     */
    private final ApiAdapterServiceImpl apiAdapterService;
    private final RollingEngineServiceImpl rollingEngineService;
    private final CostUpdateServiceImpl costUpdateService;
    private final ReportServiceImpl reportService;
    private final NotificationServiceImpl notificationService;
    private final QueryServiceImpl queryService;

    public AiCalcServiceImpl() {
        this.apiAdapterService = new ApiAdapterServiceImpl();
        this.notificationService = new NotificationServiceImpl();
        // The adapter and notification service must be assigned before this line because the
        // rolling engine takes them as constructor arguments; moving this line above them would
        // pass null.
        this.rollingEngineService = new RollingEngineServiceImpl(apiAdapterService, notificationService);
        this.costUpdateService = new CostUpdateServiceImpl();
        this.reportService = new ReportServiceImpl();
        this.queryService = new QueryServiceImpl();
    }

    @Override
    public CustomApiResult<MaterialListDTO> identifyMaterials(MaterialIdentifyRequest request) {
        return apiAdapterService.identifyMaterials(request);
    }

    @Override
    public CustomApiResult<MaterialListDTO> queryMaterialList(MaterialListQueryRequest request) {
        return apiAdapterService.queryMaterialList(request);
    }

    /**
     * Runs through the engine that was constructed with this facade's own adapter and notification
     * instances, not with separate copies.
     */
    @Override
    public CustomApiResult<RollingResultDTO> executeRolling(RollingRequest request) {
        return rollingEngineService.executeRolling(request);
    }

    @Override
    public CustomApiResult<TaskProgressDTO> queryTaskProgress(Long taskId) {
        return rollingEngineService.queryTaskProgress(taskId);
    }

    @Override
    public CustomApiResult<CostUpdateBillDTO> createCostUpdateBill(CostUpdateBillRequest request) {
        return costUpdateService.createCostUpdateBill(request);
    }

    @Override
    public CustomApiResult<CostUpdateBillDTO> queryCostUpdateBill(String billNo) {
        return costUpdateService.queryCostUpdateBill(billNo);
    }

    @Override
    public CustomApiResult<java.util.List<CostUpdateBillDTO>> listCostUpdateBills(Long costTypeId) {
        return costUpdateService.listCostUpdateBills(costTypeId);
    }

    /**
     * All five arguments pass straight through with no checks here, so null dates or an empty task
     * list reach the cost update service as given.
     */
    @Override
    public CustomApiResult<CostUpdateBillBatchResultDTO> createCostUpdateBillByDateRange(Long costTypeId,
            List<Long> taskIds, Date startDate, Date endDate, boolean includeAlreadyInBill) {
        return costUpdateService.createCostUpdateBillByDateRange(costTypeId, taskIds, startDate, endDate, includeAlreadyInBill);
    }

    @Override
    public CustomApiResult<DiagnosticReportDTO> generateDiagnosticReport(Long taskId) {
        return reportService.generateDiagnosticReport(taskId);
    }

    /**
     * Calls the same NotificationServiceImpl instance that was handed to the rolling engine in the
     * constructor.
     */
    @Override
    public CustomApiResult<Void> sendSystemAlert(Long taskId, String exceptionType, String exceptionMsg) {
        return notificationService.sendSystemAlert(taskId, exceptionType, exceptionMsg);
    }

    @Override
    public CustomApiResult<DailyReportDTO> generateDailyReport(Long costTypeId, Date startDate, Date endDate) {
        return reportService.generateDailyReport(costTypeId, startDate, endDate);
    }

    /**
     * The isComprehensive flag selects comprehensive (true) or precise (false) retrieval inside
     * the query service; the facade never inspects it.
     */
    @Override
    public CustomApiResult<BomCostTreeDTO> queryBomCostTree(Long costTypeId, Material material, boolean isComprehensive) {
        return queryService.queryBomCostTree(costTypeId, material, isComprehensive);
    }

    @Override
    public CustomApiResult<CostDriverAnalysisDTO> analyzeCostDriver(Long costTypeId, Material material) {
        return queryService.analyzeCostDriver(costTypeId, material);
    }

    @Override
    public CustomApiResult<List<CostTrendDTO>> queryCostTrend(Long costTypeId, Material material) {
        return queryService.queryCostTrend(costTypeId, material);
    }

    @Override
    public CustomApiResult<List<CostFluctuationDTO>> analyzeCostFluctuation(Long costTypeId, List<Material> materials) {
        return queryService.analyzeCostFluctuation(costTypeId, materials);
    }

    @Override
    public CustomApiResult<List<CostTypeDTO>> queryCostType(Long costTypeId, String number, String name) {
        return queryService.queryCostType(costTypeId, number, name);
    }
}
