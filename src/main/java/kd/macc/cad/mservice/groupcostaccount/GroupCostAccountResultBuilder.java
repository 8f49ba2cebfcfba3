/*
 * Turns the context's add and delete counts, plus any earlier response entries, into the response
 * map returned to the caller. When nothing was added or deleted, it adds a tip or a success
 * message, but only if no "type" entry exists yet. Otherwise it builds a success message from the
 * counts. When collect reports are enabled, it also returns the report ID and asks for
 * confirmation if the report holds errors.
 */
package kd.macc.cad.mservice.groupcostaccount;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 归集结果建造者
 *
 */
public class GroupCostAccountResultBuilder {

	private GroupCostAccountContext groupCostAccountContext;

	public GroupCostAccountResultBuilder(GroupCostAccountContext groupCostAccountContext) {
		this.groupCostAccountContext = groupCostAccountContext;
	}

	public Map<String, String> buildResult() {

		int addNum = groupCostAccountContext.getAddNum();
		int delNum = groupCostAccountContext.getDelNum();
		Map<String, String> responseInfo = groupCostAccountContext.getResponseInfo();
		// Counts of zero or below mean that nothing changed.
		if (addNum <= 0 && delNum <= 0) {
			if (responseInfo.get("type") == null) {
				// With reports disabled, the user gets a checklist of possible causes; with
				// reports enabled, an empty result is reported as fully collected.
				if (CollectReportHelper.disableCollectReport()) {
					MsgUtils.putMsg2Map("tip", String.format(
							ResManager.loadKDString("没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。",
									"GroupCostAccountResultBuilder_6", "macc-cad-mservice"), "\n", "\n", "\n", "\n"),
							responseInfo);
				} else {
					MsgUtils.putMsg2Map("success",
							ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "GroupCostAccountResultBuilder_4", "macc-cad-mservice"),
							responseInfo);
				}

				responseInfo.put("successQty", "0");
			} else {
				// An entry already set by an earlier step is kept as it is, and only successQty is
				// set.
				responseInfo.put("successQty", "0");
			}
		} else {
			StringBuilder sb = new StringBuilder(
					ResManager.loadKDString("引入成功。", "GroupCostAccountResultBuilder_1", "macc-cad-mservice"));

			if (addNum > 0) {
				String info = String.format(ResManager.loadKDString("新增%s条。", "GroupCostAccountResultBuilder_2",
						"macc-cad-mservice"), addNum);
				sb.append(info);
			}

			if (delNum > 0) {
				String info = String.format(ResManager.loadKDString("删除%s条。", "GroupCostAccountResultBuilder_3",
						"macc-cad-mservice"), delNum);
				sb.append(info);
			}
			MsgUtils.putMsg2Map("success", sb.toString(), responseInfo);

			// successQty counts only additions, and deletions appear only in the message text. For
			// example, addNum 5 and delNum 2 give "引入成功。新增5条。删除2条。" with successQty "5".
			responseInfo.put("successQty", String.valueOf(addNum));
		}

		// This check runs in every branch above, so the confirm entry can be added on top of a
		// success or tip entry.
		if (!CollectReportHelper.disableCollectReport()) {
			if (groupCostAccountContext.getCollectReport().isError()) {
				MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？",
						"GroupCostAccountResultBuilder_5", "macc-cad-mservice"), responseInfo);
			}
			responseInfo.put("colReportId", String.valueOf(groupCostAccountContext.getCollectReport().getId()));
		}
		return responseInfo;
	}
}
