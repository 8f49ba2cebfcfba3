/*
 * Saves the completion output bills collected into a CompletionContext and adds the number saved
 * to the context's success count. Main bills go through the validated save or a direct save,
 * depending on the factImportSaveValid parameter. Up to 900 bills are saved in one call, and
 * larger sets are saved in 300-bill slices. Subcontract completion bills, fee absorption bills and
 * difference adjustment bills are then saved inside a transaction that is marked for rollback if
 * any step throws. The resulting success count is later read by CompletionResultBuilder.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.ScaCalcDiffSendCalHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CompletionSaveAction extends AbstractCompletionAction {

	private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

	@Override
	protected void doExecute() {
		getCompletionContext().getCollectReport().logReportDetail(
				ResManager.loadKDString("保存归集到的完工产量归集单", "CompletionSaveAction_6", "macc-cad-mservice", new Object[0]));
		List<DynamicObject> factnedBills = getCompletionContext().getFactnedBills();
		// The parameter defaults to "1", so the validated save(...) path is used unless it is set
		// to another value.
		boolean saveValidate = "1".equals(CadBgParamUtils.getCadBgParamForString("factImportSaveValid", "1"));
		// 先按普通流程处理
		int saveSize = factnedBills.size();
		int batchSize = 300;
		int successSize = 0;
		// Up to 900 bills (three batches) are saved in a single call.
		if (saveSize <= batchSize * 3) {
			if (saveValidate) {
				successSize += save(factnedBills, getCompletionContext().getCollectReport());
			} else {
				Object[] obj = SaveServiceHelper.save(factnedBills.toArray(new DynamicObject[0]));
				// A null return from the direct save counts as zero saved.
				successSize += (obj == null ? 0 : obj.length);
			}

		} else {
			// Example: 1000 bills give 1000 / 300 + 1 = 4 slices, [0,300), [300,600), [600,900)
			// and [900,1000).
			int batchCount = saveSize / batchSize + 1;
			for (int i = 0; i < batchCount; ++i) {
				int startCount = i * batchSize;
				int endCount = (i + 1) * batchSize;
				// The last slice ends at saveSize so it picks up the remainder.
				if (i == batchCount - 1) {
					endCount = saveSize;
				}
				List<DynamicObject> batchBillList = factnedBills.subList(startCount, endCount);
				if (saveValidate) {
					successSize += save(batchBillList, getCompletionContext().getCollectReport());
				} else {
					Object[] obj = SaveServiceHelper.save(batchBillList.toArray(new DynamicObject[0]));
					successSize += (obj == null ? 0 : obj.length);
				}
			}
		}
        // 保存委外完工入库归集单及费用吸收对象单据
		TXHandle txHandle = TX.required();
		try {		
			List<DynamicObject> wwCompletions = getCompletionContext().getWwCompletions();
			if (!wwCompletions.isEmpty()) {
				OperateOption operateOption = OperateOption.create();
				// The app number travels with the save operation as currbizappid.
				operateOption.setVariableValue("currbizappid", getCompletionContext().getCompletionArgs().getAppNum());
				List<List<DynamicObject>> partitions = Lists.partition(wwCompletions, batchSize);
				for (List<DynamicObject> partition : partitions) {
					OperationResult operateResult = OperationServiceHelper.executeOperate("save",
							"cad_factnedoutputbill", partition.toArray(new DynamicObject[0]), operateOption);
					// A failed save operation throws, which lands in the catch below and marks the
					// transaction for rollback.
					if (!operateResult.isSuccess()) {
						throw new KDBizException(ResManager.loadKDString("保存完工入库归集单失败。", "CompletionSaveAction_27",
								"macc-cad-mservice", new Object[0]));
					}
				}
			}
			List<DynamicObject> feeAbsorbs = getCompletionContext().getFeeAbsorbs();
			if (!feeAbsorbs.isEmpty()) {
				List<List<DynamicObject>> feePartitions = Lists.partition(feeAbsorbs, batchSize);
				for (List<DynamicObject> feePartition : feePartitions) {
					// Fee absorption saves are neither checked nor counted in successSize.
					SaveServiceHelper.save(feePartition.toArray(new DynamicObject[0]));
				}
			}
			List<DynamicObject> finishDiffBills = getCompletionContext().getFinishDiffBills();//获取生产入库归集单完工差异调整单源单
			List<DynamicObject> finishHasDiffBills = getCompletionContext().getFinishHasDiffBills();//获取库存差异调整单
			// The adjustment source bills are marked and saved only when there are difference
			// bills to save.
			if(!CadEmptyUtils.isEmpty(finishHasDiffBills)) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("currbizappid", getCompletionContext().getCompletionArgs().getAppNum());
				List<List<DynamicObject>> partitions = Lists.partition(finishHasDiffBills, batchSize);
				for (List<DynamicObject> partition : partitions) {
					OperationResult operateResult = OperationServiceHelper.executeOperate("save",
							"cad_factnedoutputbill", partition.toArray(new DynamicObject[0]), operateOption);
					if (!operateResult.isSuccess()) {
						throw new KDBizException(ResManager.loadKDString("保存完工入库归集单失败。", "CompletionSaveAction_27", "macc-cad-mservice", new Object[0]));
					}
				}
				// Source bills are marked through the helper before being written back in slices.
				ScaCalcDiffSendCalHelper.finishDiffSendCal(getCompletionContext().getCompletionArgs().getCostAccountId(), finishDiffBills);//将完工产品调整单设置为已生成计算单
				List<List<DynamicObject>> feePartitions = Lists.partition(finishDiffBills, batchSize);
				for (List<DynamicObject> feePartition : feePartitions) {
					SaveServiceHelper.save(feePartition.toArray(new DynamicObject[0]));
				}
			}
			// Only subcontract completion bills are added here, and only when no step above threw.
			successSize += wwCompletions.size();
		} catch (Exception e) {
			txHandle.markRollback();
			logger.info("委外完工入库、费用吸收成本单保存失败!{}", e);
			getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("保存错误", "CompletionSaveAction_28", "macc-cad-mservice", new Object[0]), e.getMessage());
		} finally {
			if (txHandle != null) {
				txHandle.close();
			}
		}
		// Adds to, rather than replaces, the count left by earlier actions.
		getCompletionContext().setSuccessNum(getCompletionContext().getSuccessNum() + successSize);
		getCompletionContext().getCollectReport().logCheckDesc(
				String.format(ResManager.loadKDString("%s条完工产量归集单保存成功。", "CompletionSaveAction_7", "macc-cad-mservice", new Object[0]),
						successSize));

	}
}
