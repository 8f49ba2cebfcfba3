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
 * 云星瀚-AI卷算助手 - AI调用服务组件接口
 * <p>
 * 该接口定义了AI调用服务的所有核心能力，包括：
 * - 材料识别与查询
 * - 卷算任务执行与进度查询
 * - 成本更新单创建与查询
 * - 诊断报告生成
 * - 系统通知发送
 * </p>
 *
 */
public interface IAiCalcService {

    /**
     * 材料精准识别能力
     *
     * @param request 材料识别请求
     * @return 结构化材料清单
     */
    CustomApiResult<MaterialListDTO> identifyMaterials(MaterialIdentifyRequest request);

    /**
     * 材料批量查询能力
     *
     * @param request 材料查询请求
     * @return 结构化材料清单
     */
    CustomApiResult<MaterialListDTO> queryMaterialList(MaterialListQueryRequest request);

    /**
     * 卷算计算请求发起能力
     *
     * @param request 卷算请求
     * @return 卷算执行结果
     */
    CustomApiResult<RollingResultDTO> executeRolling(RollingRequest request);

    /**
     * 卷算进度查询能力
     *
     * @param taskId 任务ID
     * @return 任务进度信息
     */
    CustomApiResult<TaskProgressDTO> queryTaskProgress(Long taskId);

    /**
     * 成本更新单创建能力
     *
     * @param request 成本更新请求
     * @return 成本更新单结果
     */
    CustomApiResult<CostUpdateBillDTO> createCostUpdateBill(CostUpdateBillRequest request);

    /**
     * 成本更新单状态查询能力
     *
     * @param billNo 单据编号
     * @return 成本更新单状态
     */
    CustomApiResult<CostUpdateBillDTO> queryCostUpdateBill(String billNo);

    /**
     * 成本更新单列表查询能力
     *
     * @param costTypeId 成本类型ID
     * @return 成本更新单列表
     */
    CustomApiResult<List<CostUpdateBillDTO>> listCostUpdateBills(Long costTypeId);

    /**
     * 按时间段批量生成成本更新单能力
     *
     * @param costTypeId 成本类型ID
     * @param taskIds 任务ID列表
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param includeAlreadyInBill 是否包含已生成成本更新单的记录
     * @return 批量生成结果
     */
    CustomApiResult<CostUpdateBillBatchResultDTO> createCostUpdateBillByDateRange(Long costTypeId,
            List<Long> taskIds, Date startDate, Date endDate, boolean includeAlreadyInBill);

    /**
     * 故障诊断报告生成能力
     *
     * @param taskId 任务ID
     * @return 故障诊断报告
     */
    CustomApiResult<DiagnosticReportDTO> generateDiagnosticReport(Long taskId);

    /**
     * 系统告警发送能力
     *
     * @param taskId 任务ID
     * @param exceptionType 异常类型
     * @param exceptionMsg 异常信息
     */
    CustomApiResult<Void> sendSystemAlert(Long taskId, String exceptionType, String exceptionMsg);

    /**
     * 日报生成能力
     *
     * @param costTypeId 成本类型ID
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 日报内容
     */
    CustomApiResult<DailyReportDTO> generateDailyReport(Long costTypeId, Date startDate, Date endDate);

    /**
     * BOM成本结构检索能力（精准/综合检索）
     *
     * @param costTypeId 成本类型ID
     * @param material 物料信息
     * @param isComprehensive true=综合检索，false=精准检索
     * @return BOM成本结构树
     */
    CustomApiResult<BomCostTreeDTO> queryBomCostTree(Long costTypeId, Material material, boolean isComprehensive);

    /**
     * 成本驱动分析能力
     *
     * @param costTypeId 成本类型ID
     * @param material 目标产品物料
     * @return 成本驱动分析结果
     */
    CustomApiResult<CostDriverAnalysisDTO> analyzeCostDriver(Long costTypeId, Material material);

    /**
     * 成本趋势查询能力
     *
     * @param costTypeId 成本类型ID
     * @param material 物料信息
     * @return 成本趋势DTO
     */
    CustomApiResult<List<CostTrendDTO>> queryCostTrend(Long costTypeId, Material material);

    /**
     * 成本波动分析能力
     *
     * @param costTypeId 成本类型ID
     * @param materials 指定物料列表
     * @return 成本波动物料列表
     */
    CustomApiResult<List<CostFluctuationDTO>> analyzeCostFluctuation(Long costTypeId, List<Material> materials);

    /**
     * 成本类型查询能力
     *
     * @param costTypeId 成本类型ID
     * @param number 成本类型编码
     * @param name 成本类型名称
     * @return 成本类型列表
     */
    CustomApiResult<List<CostTypeDTO>> queryCostType(Long costTypeId, String number, String name);
}
