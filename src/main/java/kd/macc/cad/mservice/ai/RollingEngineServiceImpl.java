/*
 * Runs a synchronous standard-cost rolling calculation for one cost type and a list of materials,
 * then reports which materials succeeded and what they now cost. executeRolling fills in material
 * attributes, builds a StandCostCalcParam, creates a check report and runs
 * StandCostCalculateService.doCheckCalculate. While that call runs, an optional background thread
 * polls the task record and streams progress. It then reads the task status and each material's
 * status and writes them back through the API adapter. Finally it builds the result, with current
 * and previous cost per sub-element and their fluctuation rates. queryTaskProgress is an
 * independent read of one task's progress.
 */
package kd.macc.cad.mservice.ai;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.mservice.ai.dto.CostItemDTO;
import kd.macc.cad.mservice.ai.dto.FailItemDTO;
import kd.macc.cad.mservice.ai.dto.RollingRequest;
import kd.macc.cad.mservice.ai.dto.RollingResultDTO;
import kd.macc.cad.mservice.ai.dto.SubElementCostDTO;
import kd.macc.cad.mservice.ai.dto.TaskProgressDTO;
import kd.macc.cad.mservice.ai.helper.AiCalcHelper;
import kd.macc.cad.mservice.ai.helper.StandCostCalcParamBuilder;
import kd.macc.cad.mservice.ai.tools.CostRollingTools;

/**
 * 卷算引擎服务<br/>
 * <p>
 * 负责对指定的 costTypeId + materials 列表执行卷算逻辑，并返回卷算结果。
 * 封装模式：RollingRequest → 执行 → RollingResultDTO，
 * 调用 StandCostCalculateService 执行卷算；<br/>
 * 调用 ApiAdapterServiceImpl 批量写回卷算状态。
 * </p>
 *
 * @see RollingRequest
 * @see RollingResultDTO
 * @see ApiAdapterServiceImpl
 * @see NotificationServiceImpl
 * @see FailItemDTO 失败列表 专用返回结构
 */
public class RollingEngineServiceImpl {

	/** 日志组件 */
	private static final Log logger = LogFactory.getLog(RollingEngineServiceImpl.class);

	/** API 适配层：批量写回卷算状态 */
	private final ApiAdapterServiceImpl apiAdapterService;

	/** 通知服务：系统异常告警 */
	private final NotificationServiceImpl notificationService;

	/**
	 * Either service may be null: executeRolling then skips the system alert, and
	 * updateRollingStatus skips the write-back entirely.
	 */
	public RollingEngineServiceImpl(ApiAdapterServiceImpl apiAdapterService, NotificationServiceImpl notificationService) {
		this.apiAdapterService = apiAdapterService;
		this.notificationService = notificationService;
	}

	// ==================== 核心卷算方法 ====================

	/**
	 * 执行卷算（同步）<br/>
	 * <p>
	 * 流程：<br/>
	 * 1. 校验物料数量上限，设置物料属性<br/>
	 * 2. 构建卷算参数，生成合法性检查报告并执行卷算<br/>
	 * 3. 按任务状态及物料状态区分成功/失败物料，写回卷算状态<br/>
	 * 4. 查询成功物料的卷算结果（按汇总要素）及失败物料信息<br/>
	 * </p>
	 *
	 * @param request 卷算请求（calcDate, costTypeId, materials）
	 * @return 卷算结果（含成功物料成本明细与失败物料列表）
	 */
	public CustomApiResult<RollingResultDTO> executeRolling(RollingRequest request) {
		// The start time feeds elapsedMs on both the partial-result and the all-success path.
		long startTime = System.currentTimeMillis();
		logger.info("开始执行卷算，costTypeId={}，materials={}", request.getCostTypeId(), request.getMaterials());
		// 提前声明 taskId，使 catch 块能访问到
		Long taskId = 0L;
		// A KDBizException maps to code 40002 with no alert. Any other exception maps to 50002 and
		// raises an alert, but only once a positive task id has been obtained.
		try {
			Long costTypeId = request.getCostTypeId();
			List<Material> materials = request.getMaterials();
			// 1. 校验物料数量上限
			int max = CadBgParamUtils.getCadParamForInt("aiCalcMatMaxCount", 100);
			// The configured maximum defaults to 100 and is clamped to 500. With a setting of 800
			// the limit becomes 500, so a request of 501 materials is rejected. Lower settings are
			// used as they are.
			if (max > 500) {
				max = 500;
			}
			// A null or empty material list is not rejected here; it continues with nothing to
			// count.
			if (materials != null && !materials.isEmpty() && materials.size() > max) {
				return CustomApiResult.fail("400",
						String.format(ResManager.loadKDString("单次卷算物料数量超限，当前传入：%d个",
								"RollingEngineServiceImpl_0",
								"macc-cad-mservice", new Object[0]), materials.size()));
			}
			// 1.1 根据产品组织下的物料生产信息设置物料属性
			setMaterielProduceAttr(costTypeId, materials);
			// 2. 构建卷算参数
			int checktype = 1;
			// The check type 1 is passed unchanged to the builder, which produces the keycols and
			// calc date used below.
			StandCostCalcParam param = StandCostCalcParamBuilder.build(request, checktype);
			// 2.0 读取工艺路线卷算、按物料组关联、按汇总要素卷算参数
			Map<Long, Map<String, Boolean>> processParam = ProcessCostHelper.getStdCalcParamMap(costTypeId, "sca");
			// Only the first entry of the returned map is consulted. When the map is null or
			// empty, the route, group and sub-element flags keep whatever the builder set.
			if(processParam!=null && processParam.size()>0){
				Map.Entry<Long, Map<String, Boolean>> pp = processParam.entrySet().iterator().next();
				Map<String, Boolean> map = pp.getValue();
				param.setStdCalcByRoute(map.get("stdcalcbyroute")); // 是否按工艺路线卷算
				param.setRelatMatByGroup(map.get("relatmatbygroup")); // 是否按物料组关联物料
				param.setItemBySubElement(map.get("itembysubelement")); // 是否按汇总要素卷算
			}
			// The fixed expand configuration is applied only when route-based rolling is on. The
			// material-group setting on the next line is applied unconditionally.
			if(param.isStdCalcByRoute()){
				param.setExpandconfig(1637711947497568256L); // 工艺路线展开配置
			}
			param.setMatGroupStd(730148448254487552L);
			// Taking a copy of the requested keycols here means the later success/failure
			// classification and the totals rest on exactly what was requested, independent of
			// what param holds afterwards.
			List<String> requestKeycols = Lists.newArrayList(param.getKeycols());
			// 生成卷算合法性检查报告
			StdCalculateHelper.createReport(param,
					ResManager.loadKDString("卷算合法性检查",
							"StandCostCalculateService_8",
							"macc-cad-algox",
							new Object[0]),
					ResManager.loadKDString("卷算", "StandCostCalculateService_0",
							"macc-cad-algox", new Object[0]));
			// 记录任务ID，供进度轮询与异常告警使用
			taskId = param.getTaskId();
			// The lambda below needs an effectively final value, and taskId itself is reassigned
			// after the calculation.
			final Long progressTaskId = taskId;
			// This flag is shared with the polling thread and set once doCheckCalculate
			// returns or throws, which ends the polling loop.
			AtomicBoolean rollingDone = new AtomicBoolean(false);

			// ----------- 真实进度上报：通过回调输出流推送 [PROGRESS]{0-100} -----------
			{
				// 取进度回调（为 null 时不轮询）
				final Consumer<String> progress = CostRollingTools.getProgressCallback();
				// Without a callback no thread starts. The flag is still set later but nothing
				// reads it.
				if (progress != null) {
					// 启动后台轮询线程，每秒从 cad_calctaskrecord.progress 读取真实进度并回调推流
					ThreadPools.executeOnce("ai-rolling-progress-" + taskId, () -> {
						int lastProgress = -1;
						while (!rollingDone.get()) {
							try {
								Thread.sleep(1000L);
							} catch (InterruptedException e) {
								// Restoring the interrupt flag before leaving lets the pool see
								// that the thread was interrupted.
								Thread.currentThread().interrupt();
								break;
							}
							// This second check avoids one more database query once the
							// calculation has already returned.
							if (rollingDone.get()) break;
							try {
								QFilter filter = new QFilter("id", "=", progressTaskId);
								DataSet ds = QueryServiceHelper.queryDataSet("ai-rolling-progress",
										"cad_calctaskrecord", "progress,taskname", new QFilter[]{filter}, null);
								try {
									if (ds != null && ds.hasNext()) {
										Row row = ds.next();
										// A null progress column is reported as 0.
										int currentProgress = row.getInteger("progress") != null ? row.getInteger("progress") : 0;
										row.getString("taskname");
										if (currentProgress != lastProgress) {
											lastProgress = currentProgress;
											progress.accept("[PROGRESS]" + currentProgress);
										}
									}
								} finally {
									if (ds != null) ds.close();
								}
							} catch (Exception e) {
								// Query failures are only logged and the loop keeps going. Only
								// the done flag or an interrupt ends it.
								logger.warn("查询卷算进度异常", e);
							}
						}
					});
				}
			}

			StandCostCalculateService calcService = new StandCostCalculateService();
			try {
				// Setting the flag in finally stops the polling thread even when the calculation
				// throws; otherwise the loop would keep querying indefinitely.
				calcService.doCheckCalculate(param);
			} finally {
				rollingDone.set(true);
			}

			// 3. 取合法性检查任务ID与卷算任务ID
			Long checkTaskId = param.getCheckTaskId();
			// The task id is read again after the calculation, so the status queries below use the
			// value param holds at that point.
			taskId = param.getTaskId();  // 获取任务ID

			// 查询任务执行结果（taskStatus + 每个物料的 matStatus）
			// taskStatus 为 "5" 或 "2" 时按物料状态区分成功/失败，其余状态按全部成功处理
			String taskStatus = loadTaskStatus(taskId);
			// Only for these two status literals is each material judged by its own status. Any
			// other value, including null when no task record exists, falls through to the
			// all-success path.
			if ("5".equals(taskStatus) || "2".equals(taskStatus)) {
				// 按每个物料的 matStatus 决定成功/失败
				Map<String, String> matStatusMap = loadMatStatusByTaskId(taskId);
				// Success uses a set, so a duplicated requested keycol counts once there. A failed
				// keycol is listed once per occurrence.
				Set<String> successKeycols = new HashSet<>();
				List<String> failKeycols = new ArrayList<>();
				if (requestKeycols != null) {
					for (String keycol : requestKeycols) {
						String matStatus = matStatusMap.get(keycol);
						// Only a matStatus of "1" counts as success. A requested keycol missing
						// from the task entries has a null status and is therefore classed as
						// failed.
						if ("1".equals(matStatus)) {
							successKeycols.add(keycol);
						} else {
							failKeycols.add(keycol);
						}
					}
				}
				logger.info("卷算结果，costTypeId={}，taskId={}，taskStatus={}，成功={}，失败={}",
						costTypeId, taskId, taskStatus, successKeycols.size(), failKeycols.size());

				// 更新每个物料的卷算状态
				Map<String, String> keycolErrMsgMap = new HashMap<>();
				if (!failKeycols.isEmpty()) {
					// 从合法性检查结果获取失败原因
					Long queryCheckTaskId = (checkTaskId != null && checkTaskId > 0) ? checkTaskId : taskId;
					List<String> checkErrors = loadCheckErrorsByTaskId(queryCheckTaskId);
					// Every failed keycol receives the same message, built from all check errors
					// joined with "; ".
					String errMsg = checkErrors.isEmpty()
							? String.format(ResManager.loadKDString("卷算失败，taskId=%d", "RollingEngineServiceImpl_2",
									"macc-cad-mservice", new Object[0]), taskId)
							: String.join("; ", checkErrors);
					for (String keycol : failKeycols) {
						keycolErrMsgMap.put(keycol, errMsg);
					}
				}
				// On this path the real check task id is written back. The all-success path passes
				// the rolling task id in that position.
				updateRollingStatus(costTypeId, successKeycols, requestKeycols, keycolErrMsgMap,
						param.getCalcDate(), taskId, checkTaskId);

				// 查询成功物料的卷算结果（按汇总要素）
				List<CostItemDTO> costItems = successKeycols.isEmpty()
						? new ArrayList<>() : queryCalcResultsBySubElement(costTypeId,
								new ArrayList<>(successKeycols));

				// 查询失败物料信息（物料名称、编号、辅助属性）
				List<FailItemDTO> failItems = buildFailItems(costTypeId, failKeycols);

				// 取第一个失败原因用于结果顶层
				String failErrMessage = keycolErrMsgMap.isEmpty() ? null
						: keycolErrMsgMap.values().iterator().next();

				// The total counts requested keycols including duplicates, so it can exceed
				// successCount plus failCount.
				int totalMaterials = requestKeycols != null ? requestKeycols.size() : 0;

				RollingResultDTO partialResult = new RollingResultDTO();
				partialResult.setTaskId(taskId);
				partialResult.setCostTypeId(costTypeId);
				partialResult.setTotalMaterials(totalMaterials);
				partialResult.setSuccessCount(successKeycols.size());
				partialResult.setFailCount(failKeycols.size());
				partialResult.setElapsedMs(System.currentTimeMillis() - startTime);
				partialResult.setCostItems(costItems);
				partialResult.setFailItems(failItems);
				partialResult.setFailErrMessage(failErrMessage);
				partialResult.setCheckTaskId(checkTaskId);
				// 存在失败物料时同样返回 success，失败明细见 failItems
				return CustomApiResult.success(partialResult);
			}

			// 4. 其余任务状态 — 全部物料视为成功
			Set<String> successKeycols = requestKeycols != null
					? new HashSet<>(requestKeycols) : new HashSet<>();
			updateRollingStatus(costTypeId, successKeycols, requestKeycols, new HashMap<>(),
					param.getCalcDate(), taskId, taskId);

			// 查询卷算结果（按汇总要素）
			List<CostItemDTO> costItems = queryCalcResultsBySubElement(costTypeId,
					requestKeycols != null ? requestKeycols : new ArrayList<>());

			int totalMaterials = requestKeycols != null ? requestKeycols.size() : 0;

			// 5. 返回成功结果
			long elapsed = System.currentTimeMillis() - startTime;
			RollingResultDTO result = new RollingResultDTO();
			result.setTaskId(taskId);
			result.setCostTypeId(costTypeId);
			result.setTotalMaterials(totalMaterials);
			result.setSuccessCount(successKeycols.size());
			// The fail count is fixed at 0, and no failItems or failErrMessage are set on this
			// path.
			result.setFailCount(0);
			result.setElapsedMs(elapsed);
			result.setCostItems(costItems);
			result.setCheckTaskId(checkTaskId);

			logger.info("卷算全部成功，costTypeId={}，taskId={}，成功={}，耗时={}ms",
					costTypeId, taskId, successKeycols.size(), elapsed);

			return CustomApiResult.success(result);

		} catch (KDBizException bizEx) {
			logger.warn("卷算业务异常，costTypeId={}，原因={}", request.getCostTypeId(), bizEx.getMessage());
			return CustomApiResult.fail("40002",
					String.format(ResManager.loadKDString("卷算业务异常：%s",
							"RollingEngineServiceImpl_3",
							"macc-cad-mservice", new Object[0]), bizEx.getMessage()));
		} catch (Exception e) {
			logger.error("卷算系统异常，costTypeId={}", request.getCostTypeId(), e);
			// 已生成任务时发送系统异常告警
			if (notificationService != null && taskId != null && taskId > 0) {
				notificationService.sendSystemAlert(taskId, e.getClass().getSimpleName(), e.getMessage());
			}
			return CustomApiResult.fail("50002",
					String.format(ResManager.loadKDString("卷算系统异常：%s",
							"RollingEngineServiceImpl_4",
							"macc-cad-mservice", new Object[0]), e.getMessage()));
		}
	}

	// ==================== 设置物料采购、自制、委外属性 START ====================

	/**
	 * 根据产品组织下的物料生产信息设置物料属性及是否取采购价。<br/>
	 * 查到物料属性时，属性为 10040 则取采购价；未查到时默认属性 10040 且取采购价。<br/>
	 *
	 * @param costTypeId 成本类型ID
	 * @param materials  卷算物料
	 */
	private void setMaterielProduceAttr(Long costTypeId, List<Material> materials) {
		// 在 materials 中物料非空、长度0判断
		if (materials != null && !materials.isEmpty()) {
			// 产品组织
			Set<Long> productOrgs = new HashSet<>(10);
			// 产品组织获得
			productOrgs.addAll(StdCalculateHelper.getProductOrgsByImitateCostType(costTypeId, new Date()));
			// These ids are matched below against the masterid column of the production info.
			Set<Long> materialIds = new HashSet<>(materials.size());
			// 物料 id
			for (Material mat : materials) {
				materialIds.add(mat.getMaterialId());
			}
			// 根据 产品组织、物料id 获取物料属性
			if (!productOrgs.isEmpty() && !materialIds.isEmpty()) {
				// When no product organisation or material id is found, the materials are left
				// exactly as they came in.
				DataSet matProduceDs = BomRuleSettingStdCalcHelper.getMatProduceInfo(productOrgs, materialIds);
				Map<Long, String> matAttrMap = new HashMap<>(materialIds.size());
				while (matProduceDs != null && matProduceDs.hasNext()) {
					Row row = matProduceDs.next();
					Long masterid = row.getLong("masterid");
					String materialAttr = row.getString("materialattr");
					// If several organisations return a row for the same material, the first row
					// read wins.
					if (!matAttrMap.containsKey(masterid)) {
						matAttrMap.put(masterid, materialAttr);
					}
				}
				matProduceDs.close();
				//  设置物料属性
				for (Material mat : materials) {
					// A found attribute of "10040" sets purPrice true and any other found
					// attribute sets it false. A material with no row gets "10040" and true.
					String attr = matAttrMap.get(mat.getMaterialId());
					if (attr != null) {
						mat.setMaterialAttr(attr);
						mat.setPurPrice("10040".equals(attr));
					} else { // 未查到时默认 10040
						mat.setMaterialAttr("10040");
						mat.setPurPrice(true);
					}
				}
			}
		}
	}

	// ----------- 设置物料采购、自制、委外属性 END ----------

	// ==================== 查询卷算进度 ====================

	/**
	 * 查询卷算任务进度
	 *
	 * @param taskId 任务ID
	 * @return 任务进度（进度百分比、当前阶段、预计剩余时间）
	 */
	public CustomApiResult<TaskProgressDTO> queryTaskProgress(Long taskId) {
		try {
			// The percentage comes from TaskServiceHelper, while the phase comes from the task
			// record's status column.
			int progress = TaskServiceHelper.getTaskPorgress(taskId);
			
			QFilter filter = new QFilter("id", "=", taskId);
			DynamicObject taskRecord = QueryServiceHelper.queryOne(
					"cad_calctaskrecord",
					"id,progress,status,starttime,time,taskname",
					new QFilter[]{filter});
			
			TaskProgressDTO dto = new TaskProgressDTO();
			dto.setTaskId(taskId);
			dto.setProgressPercent(progress);
			// When no task record exists, only taskId and progress are filled; the estimate is -1
			// only when a record is found.
			if (taskRecord != null) {
				String status = taskRecord.getString("status");
				dto.setCurrentPhase(status != null ? status : "");
				dto.setEstimatedRemainingMs(-1L);
			}
			
			return CustomApiResult.success(dto);
		} catch (Exception e) {
			logger.error("查询任务进度异常，taskId={}", taskId, e);
			// Any failure, including in the helper call, becomes code 50002 with the exception
			// message.
			return CustomApiResult.fail("50002",
					String.format(ResManager.loadKDString("查询任务进度异常：%s",
							"RollingEngineServiceImpl_5",
							"macc-cad-mservice", new Object[0]), e.getMessage()));
		}
	}

	// ==================== 私有辅助方法 ====================

	/**
	 * 按汇总要素查询卷算结果并转换为 CostItemDTO 列表<br/>
	 * <p>
	 * 每个 keycol 一条，含各汇总要素的本期标准成本，并附加上期值与波动率。
	 * </p>
	 *
	 * @param costTypeId     成本类型ID
	 * @param successKeycols 卷算成功的物料keycol列表
	 * @return 按汇总要素聚合的卷算结果列表，每条含本期与上期标准成本及波动率
	 */
	private List<CostItemDTO> queryCalcResultsBySubElement(Long costTypeId,
			List<String> successKeycols) {
		// An empty input returns an empty list without touching the database.
		if (successKeycols == null || successKeycols.isEmpty()) {
			return new ArrayList<>(0);
		}

		List<CostItemDTO> result = new ArrayList<>(successKeycols.size());

		// ---------- 1. 查询本期卷算结果（按 costtype=costTypeId 过滤）----------
		QFilter newFilter = new QFilter("costtype", "=", costTypeId)
				.and("keycol", "in", successKeycols);
		// The query yields one row per entry line, so material fields repeat on every row of the
		// same keycol.
		DataSet newDs = QueryServiceHelper.queryDataSet("queryCalcResultsBySubElement#new",
				"cad_matcostinfo",
				"keycol,material.number matno,material.name matname,"
						+ "auxpty,"
						+ "entryentity.subelement subelement,"
						+ "entryentity.subelement.name subename,"
						+ "entryentity.standardcost stdcost",
				new QFilter[] { newFilter }, null);

		// Insertion order means the result follows the order in which keycols first appear in the
		// query rows, not the request order.
		Map<String, CostItemDTO> keycolMap = new LinkedHashMap<>();
		Map<String, Map<Long, SubElementCostDTO>> subElementMapByKeycol = new LinkedHashMap<>();
		Map<String, Long> keycolAuxptyMap = new HashMap<>(); // keycol -> auxpty id（用于查询后替换为名称）

		while (newDs != null && newDs.hasNext()) {
			Row row = newDs.next();
			String keycol = row.getString("keycol");
			long subElementId = row.getLong("subelement");
			// Rows without a keycol or with sub-element id 0 are skipped entirely and add nothing
			// to the totals.
			if (keycol == null || subElementId == 0L) {
				continue;
			}
			BigDecimal stdCost = row.getBigDecimal("stdcost");
			if (stdCost == null) {
				stdCost = BigDecimal.ZERO;
			}

			// Material number, name and auxpty id are taken from the first row seen for each
			// keycol.
			CostItemDTO costItem = keycolMap.get(keycol);
			if (costItem == null) {
				costItem = new CostItemDTO();
				costItem.setKeycol(keycol);
				costItem.setMaterialNumber(row.getString("matno"));
				costItem.setMaterialName(row.getString("matname"));
				costItem.setTotalStdCost(BigDecimal.ZERO);
				keycolMap.put(keycol, costItem);
				subElementMapByKeycol.put(keycol, new LinkedHashMap<>());
				// 记录 auxptyId，用于后续查询名称
				long auxptyId = row.getLong("auxpty");
				if (auxptyId > 0L) {
					keycolAuxptyMap.put(keycol, auxptyId);
				}
			}

			Map<Long, SubElementCostDTO> subMap = subElementMapByKeycol.get(keycol);
			SubElementCostDTO sub = subMap.get(subElementId);
			if (sub == null) {
				sub = new SubElementCostDTO();
				sub.setSubElementId(subElementId);
				sub.setSubElementName(row.getString("subename"));
				sub.setStdCost(stdCost);
				subMap.put(subElementId, sub);
			} else {
				// Repeated rows for the same sub-element are summed. For one keycol, rows A=10,
				// A=5 and B=3 give A=15, B=3 and a total of 18.
				sub.setStdCost(sub.getStdCost().add(stdCost));
			}
			costItem.setTotalStdCost(costItem.getTotalStdCost().add(stdCost));
		}

		// ---------- 2. 查询上期卷算结果（按 costtypeattr=0 的关联成本类型过滤）----------
		Long accountingCostTypeId = loadAccountingCostTypeId(costTypeId);
		// keycol -> (subElementId -> oldStdCost)
		Map<String, Map<Long, BigDecimal>> oldCostMap = new HashMap<>();
		if (accountingCostTypeId != null) {
			oldCostMap = loadOldCostByKeycols(accountingCostTypeId, successKeycols);
		}

		// ---------- 2.5 将 auxpty 从 id 替换为名称（逐条查询）----------
		for (Map.Entry<String, Long> auxEntry : keycolAuxptyMap.entrySet()) {
			CostItemDTO costItem = keycolMap.get(auxEntry.getKey());
			if (costItem != null) {
				costItem.setAuxPty(AiCalcHelper.queryAuxPtyName(auxEntry.getValue()));
			}
		}

		// ---------- 3. 合并新旧结果，计算波动率 ----------
		for (Map.Entry<String, CostItemDTO> entry : keycolMap.entrySet()) {
			String keycol = entry.getKey();
			CostItemDTO costItem = entry.getValue();
			Map<Long, SubElementCostDTO> subMap = subElementMapByKeycol.get(keycol);
			Map<Long, BigDecimal> oldSubCosts = oldCostMap.get(keycol);

			// 计算每个成本要素的波动率和上期值
			List<SubElementCostDTO> subList = new ArrayList<>(subMap.values());
			BigDecimal totalOld = BigDecimal.ZERO;
			boolean hasOldCost = oldSubCosts != null && !oldSubCosts.isEmpty();

			for (SubElementCostDTO sub : subList) {
				// Only sub-elements present in both periods get a previous value and a rate.
				// Sub-elements that exist only in the previous period are ignored.
				if (hasOldCost && oldSubCosts.containsKey(sub.getSubElementId())) {
					BigDecimal oldCost = oldSubCosts.get(sub.getSubElementId());
					sub.setOldStdCost(oldCost);
					// The rate is (new − old) / old, rounded HALF_UP to 4 decimals and then
					// multiplied by 100. New 12 against old 10 gives 0.2000 and then 20.0000. A
					// zero old cost sets oldStdCost but leaves the rate unset.
					if (oldCost.compareTo(BigDecimal.ZERO) != 0) {
						BigDecimal rate = sub.getStdCost().subtract(oldCost)
								.divide(oldCost, 4, RoundingMode.HALF_UP)
								.multiply(new BigDecimal("100"));
						sub.setFluctuationRate(rate);
					}
					// totalOld sums only matched sub-elements, while totalStdCost sums every
					// current one. With current A=15, B=3 and previous A=10 only, the total rate
					// is (18 − 10) / 10, which gives 80.0000.
					totalOld = totalOld.add(oldCost);
				}
			}
			costItem.setSubElements(subList);

			// 总成本波动率及上期总成本
			if (hasOldCost && totalOld.compareTo(BigDecimal.ZERO) != 0) {
				costItem.setTotalOldStdCost(totalOld);
				BigDecimal totalRate = costItem.getTotalStdCost().subtract(totalOld)
						.divide(totalOld, 4, RoundingMode.HALF_UP)
						.multiply(new BigDecimal("100"));
				costItem.setTotalFluctuationRate(totalRate);
			}

			result.add(costItem);
		}
		return result;
	}

	/**
	 * 加载关联成本类型 ID<br/>
	 * <p>
	 * 查询当前成本类型分录中 costtypeattr=0 的行关联的成本类型 id；
	 * 无记录或 id 非正数时返回 null。
	 * </p>
	 */
	private Long loadAccountingCostTypeId(Long costTypeId) {
		// The filter matches the cost type by the entry row's costtypeattr "0". The linked cost
		// type on that entry is the one returned.
		QFilter filter = new QFilter("id", "=", costTypeId)
				.and("costtypeentry.costtypeattr", "=", "0");
		DynamicObjectCollection records = QueryServiceHelper.query("cad_costtype",
				"costtypeentry.costtype",
				new QFilter[] { filter });
		if (records != null && !records.isEmpty()) {
			// Only the first matching row is used, and a non-positive id is reported as null.
			Long relatedId = records.get(0).getLong("costtypeentry.costtype");
			return relatedId > 0 ? relatedId : null;
		}
		return null;
	}

	/**
	 * 从 cad_matcostinfo 中加载上期成本<br/>
	 * <p>
	 * 按 costtype=accountingCostTypeId + keycol in (...) + expdate=2999-12-31 23:59:59 过滤，
	 * 按 keycol、汇总要素累加标准成本。
	 * </p>
	 */
	private Map<String, Map<Long, BigDecimal>> loadOldCostByKeycols(Long accountingCostTypeId,
			List<String> keycols) {
		Map<String, Map<Long, BigDecimal>> result = new HashMap<>();
		// 固定 maxExpDate：当前有效记录的失效日期
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2999);
		cal.set(Calendar.MONTH, 11);
		cal.set(Calendar.DAY_OF_MONTH, 31);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 0);
		Date maxExpDate = cal.getTime();
		QFilter filter = new QFilter("costtype", "=", accountingCostTypeId)
				.and("keycol", "in", keycols)
				.and("expdate", "=", maxExpDate);
		DataSet ds = QueryServiceHelper.queryDataSet("loadOldCostByKeycols",
				"cad_matcostinfo",
				"keycol,entryentity.subelement subelement,entryentity.standardcost stdcost",
				new QFilter[] { filter }, null);
		while (ds != null && ds.hasNext()) {
			Row row = ds.next();
			String keycol = row.getString("keycol");
			long subElementId = row.getLong("subelement");
			if (keycol == null || subElementId == 0L) {
				continue;
			}
			BigDecimal price = row.getBigDecimal("stdcost");
			if (price == null) {
				price = BigDecimal.ZERO;
			}
			Map<Long, BigDecimal> subMap = result.get(keycol);
			if (subMap == null) {
				subMap = new HashMap<>();
				result.put(keycol, subMap);
			}
			BigDecimal existing = subMap.get(subElementId);
			// Multiple rows for the same keycol and sub-element accumulate, mirroring the summing
			// done for the current period.
			subMap.put(subElementId, existing != null ? existing.add(price) : price);
		}
		return result;
	}

	/**
	 * 构建失败物料列表（含物料名称、编号、辅助属性）
	 *
	 * @param costTypeId    成本类型ID
	 * @param failKeycols   卷算失败的物料keycol列表
	 * @return 失败物料信息列表
	 */
	private List<FailItemDTO> buildFailItems(Long costTypeId, List<String> failKeycols) {
		List<FailItemDTO> failItems = new ArrayList<>();
		if (failKeycols == null || failKeycols.isEmpty()) {
			return failItems;
		}
		// 查询 cad_aiautocalcmatrange 获取 keycol 对应的物料名称、编号、辅助属性
		QFilter filter = new QFilter("costtype", "=", costTypeId)
				.and("keycol", "in", failKeycols);
		// Names come from the AI material-range table. A failed keycol with no row there yields no
		// item, and several rows yield several items.
		DynamicObjectCollection records = QueryServiceHelper.query("cad_aiautocalcmatrange",
				"keycol,material.number matno,material.name matname,auxpty",
				filter.toArray());
		if (records != null) {
			for (DynamicObject row : records) {
				FailItemDTO item = new FailItemDTO();
				item.setKeycol(row.getString("keycol"));
				item.setMaterialNumber(row.getString("matno"));
				item.setMaterialName(row.getString("matname"));
				// auxpty is copied as the raw column string here, whereas successful items get a
				// looked-up name.
				item.setAuxPty(row.getString("auxpty"));
				failItems.add(item);
			}
		}
		return failItems;
	}

	/**
	 * 更新卷算状态：合并请求物料与成功物料后，交由 ApiAdapterServiceImpl 批量写回
	 * 成功/失败状态、失败原因及关联任务ID。
	 *
	 * @param costTypeId    成本类型ID
	 * @param successKeycols 卷算成功的物料keycol列表
	 * @param allKeycols    请求的全部物料keycol列表（成功 + 失败）
	 * @param keycolErrMsgMap 失败物料 → 失败原因 映射
	 * @param calcDate      卷算执行日期
	 * @param taskId        卷算任务ID（cad_calctaskrecord）
	 * @param checkTaskId   合法性检查任务ID
	 */
	private void updateRollingStatus(Long costTypeId, Set<String> successKeycols,
			List<String> allKeycols, Map<String, String> keycolErrMsgMap, Date calcDate,
			Long taskId, Long checkTaskId) {
		// A missing cost type or adapter skips the write-back silently; the rolling result is
		// still returned.
		if (costTypeId == null || apiAdapterService == null) {
			return;
		}
		// 合并所有物料 keycol（成功+失败），用于后续业务表状态更新
		Set<String> allKeycolSet = new HashSet<>();
		if (allKeycols != null) {
			allKeycolSet.addAll(allKeycols);
		}
		// Callers always pass a non-null success set. The union keeps any success key that is
		// absent from the requested list.
		allKeycolSet.addAll(successKeycols);

		// With no keycols at all, the adapter is not called.
		if (allKeycolSet.isEmpty()) {
			return;
		}

		// 批量更新状态、失败原因、卷算任务记录
		apiAdapterService.batchUpdateRollingStatus(costTypeId, successKeycols, allKeycolSet, keycolErrMsgMap,
				calcDate, taskId, checkTaskId);
	}

	/**
	 * Returns the task record's status, or null when no record exists; the caller treats null like
	 * any status outside its special pair.
	 */
	private String loadTaskStatus(Long taskId) {
		QFilter filter = new QFilter("id", "=", taskId);
		DynamicObjectCollection records = QueryServiceHelper.query("cad_calctaskrecord",
				"status",
				new QFilter[] { filter });
		if (records != null && !records.isEmpty()) {
			return records.get(0).getString("status");
		}
		return null;
	}

	/**
	 * Builds keycol to matStatus from the task's material entries, skipping blank keycols. A
	 * repeated keycol keeps the status of the last row read.
	 */
	private Map<String, String> loadMatStatusByTaskId(Long taskId) {
		Map<String, String> result = new HashMap<>();
		QFilter filter = new QFilter("id", "=", taskId);
		DynamicObjectCollection records = QueryServiceHelper.query("cad_calctaskrecord",
				"matentryentity.keycol,matentryentity.matstatus",
				new QFilter[] { filter });
		if (records == null) return result;
		for (DynamicObject row : records) {
			String keycol = row.getString("matentryentity.keycol");
			String matStatus = row.getString("matentryentity.matstatus");
			if (keycol != null && !keycol.isEmpty()) {
				result.put(keycol, matStatus);
			}
		}
		return result;
	}

	/**
	 * 从卷算合法性检查结果中一次性加载错误原因。
	 * <p>
	 * 对 checkresult 为 1 或 2 的每条结果，依次读取
	 * cad_calccheckresult.entryentity.errordesc 与 cad_calccheckresult.checkresultdesc。
	 * 不做解析或特判；无可用描述时返回一条兜底消息。
	 * </p>
	 *
	 * @param checkTaskId 合法性检查任务ID（用于查询 cad_calccheckresult 和兜底消息）
	 * @return 错误信息列表
	 */
	private List<String> loadCheckErrorsByTaskId(Long checkTaskId) {
		// The returned list is never empty: when no check result exists, or none carries a
		// description, the single fallback message with the id is added.
		List<String> errors = new ArrayList<>();

		// 查询参数 checkTaskId 的合法性检查结果
		QFilter filter = new QFilter("calctaskrecord", "=", checkTaskId)
				.and("checkresult", "in", new String[] { "1", "2" });
		DynamicObjectCollection checkResults = QueryServiceHelper.query("cad_calccheckresult",
				"checkitem,checkresultdesc,entryentity.errordesc as errordesc",
				new QFilter[] { filter });

		if (checkResults != null && !checkResults.isEmpty()) {
			for (DynamicObject cr : checkResults) {
				// For each row, the entry error is added before the result-level description, so
				// the joined message keeps that order.
				String errDesc = cr.getString("errordesc");
				if (errDesc != null && !errDesc.isEmpty()) {
					errors.add(errDesc);
				}
				String desc = cr.getString("checkresultdesc");
				if (desc != null && !desc.isEmpty()) {
					errors.add(desc);
				}
			}
			if (errors.isEmpty()) {
				errors.add(String.format(ResManager.loadKDString(
						"卷算任务执行失败，checkTaskId=%d",
						"RollingEngineServiceImpl_6",
						"macc-cad-mservice", new Object[0]), checkTaskId));
			}
			return errors;
		}
		errors.add(String.format(ResManager.loadKDString(
				"卷算任务执行失败，checkTaskId=%d",
				"RollingEngineServiceImpl_6",
				"macc-cad-mservice", new Object[0]), checkTaskId));

		return errors;
	}

}
