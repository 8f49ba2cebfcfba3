/*
 * Saves the collected bills from the context, in batches of 300 when there are more than 900. It
 * then saves the absorb bills in chunks of 300. The number of saved collected bills is added to
 * the context's addNum, which the result builder reads, and is also logged to the collection
 * report.
 */
package kd.macc.cad.mservice.groupcostaccount;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 保存归集到的单据
 */
public class GroupCostAccountSaveAction extends AbstractGroupCostAccountAction {

	/**
	 * 分批保存归集到的单据及吸收单据
	 */
	@Override
	protected void doExecute() {
		GroupCostAccountContext groupCostAccountContext = this.getGroupCostAccountContext();
		this.getGroupCostAccountContext().getCollectReport().logReportDetail(
				ResManager.loadKDString("保存归集到的单据", "GroupCostAccountSaveAction_1", "macc-cad-mservice"));
		// 更新进度
		refreshProgress(ResManager.loadKDString("保存归集到的单据", "GroupCostAccountSaveAction_1", "macc-cad-mservice"), 5, 7,
				false);
		List<DynamicObject> collBills = groupCostAccountContext.getCollBills();// 归集到的单据
		List<DynamicObject> absorbBills = groupCostAccountContext.getAbsorbBills();

		int saveSize = collBills.size();
		int i = 0;
		int batchSize = 300;
		int successSize = 0;
		// The limit is 900 bills, so up to three batches' worth of bills are saved in one call.
		if (saveSize <= batchSize * 3) {// 少量数据直接保存;
			Object[] obj = SaveServiceHelper.save(collBills.toArray(new DynamicObject[0]));
			// The save result's length counts as the number saved, and a null result counts as
			// zero.
			successSize += (obj == null) ? 0 : obj.length;
		} else {
			// For 1000 bills, batchCount is 4 and the slices are 0-300, 300-600, 600-900 and
			// 900-1000. For 1200 bills, batchCount is 5 and the fifth slice is subList(1200,
			// 1200), which is empty.
			int batchCount = saveSize / batchSize + 1;

			while (i < batchCount) {
				int startCount = i * batchSize;
				int endCount = (i + 1) * batchSize;

				// The last slice ends at saveSize, so subList never runs past the list.
				if (i == batchCount - 1) {
					endCount = saveSize;
				}

				List<DynamicObject> batchBillList = collBills.subList(startCount, endCount);
				Object[] obj = SaveServiceHelper.save(batchBillList.toArray(new DynamicObject[0]));
				successSize += (obj == null) ? 0 : obj.length;
				i++;
			}
		}

		if (!CadEmptyUtils.isEmpty(absorbBills)) {
			// Guava's partition can leave the last chunk shorter than 300. Absorb bill saves are
			// not counted in successSize.
			List<List<DynamicObject>> partition = Lists.partition(absorbBills, batchSize);
			for (List<DynamicObject> part : partition) {
				SaveServiceHelper.save(part.toArray(new DynamicObject[0]));
			}
		}

		// The count is added to the existing addNum rather than replacing it.
		groupCostAccountContext.setAddNum(groupCostAccountContext.getAddNum() + successSize);

		this.getGroupCostAccountContext().getCollectReport()
				.logCheckDesc(String.format(ResManager.loadKDString("%s条归集单保存成功。", "GroupCostAccountSaveAction_2",
						"macc-cad-mservice"), successSize));
	}
}
