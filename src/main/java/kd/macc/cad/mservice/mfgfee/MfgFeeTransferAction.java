/*
 * Runs the collection configuration engine once per cost account of the arguments and merges its
 * results into the context. A parameter map carries the matchAccountBook flag in as true and is
 * read back after the call, so a false value there, with its tip, can only come from the engine
 * and is turned into an error entry on the report. Results of each account are merged with putAll,
 * so a key repeated across accounts keeps the value of the last account processed.
 */
package kd.macc.cad.mservice.mfgfee;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.dto.MfgFeeImportReport;

/**
 * <p>
 * Title: 传递数据处理
 * </p>
 */
public class MfgFeeTransferAction extends AbstractMfgFeeAction {

	@Override
	protected void doExecute() {
		MfgFeeContext context = getMfgFeeContext();
		MfgFeeArgs collectionArgs = context.getMfgFeeArgs();
		long acctOrgId = collectionArgs.getAccountOrgId();
		Set<Long> costAccountIds = collectionArgs.getCostAccountIds();
		List<Long> costCenterIds = collectionArgs.getCostCenterIds();
		costAccountIds.forEach(costAccountId -> {
			Map<String, Object> collectParamMap = new HashMap<>(16);
			collectParamMap.put("matchAccountBook", true);

			CollConfigEngine configEngine = CollConfigEngine.buildEngine(acctOrgId, costAccountId, null,
					collectionArgs.getManuOrgs().toArray(new Long[0]), costCenterIds.toArray(new Long[0]),
					getMfgFeeContext().getTargetEntity(), context.getAcctOrgObjRules(), collectionArgs.getAppNum());

			TransferResult transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(), null, collectParamMap);

			// The flag is only ever set to "false", so one account with no mapping marks the whole
			// response even when others have one.
			if (CadEmptyUtils.isEmpty(transferResult.getCollConfigMappingMap())) {
				context.getResponseInfo().put("isCollConfig", "false");
			}
			// 会计主体成本账簿是否匹配会计账账簿
			boolean matchAccountBook = (boolean)collectParamMap.get("matchAccountBook");
			if (!matchAccountBook) {
				String step = ResManager.loadKDString("获取归集配置方案。", "MfgFeeTransferAction_0",
						"macc-cad-mservice", new Object[] {});
				String checkDesc = ResManager.loadKDString("归集配置单的源单为凭证时，成本账簿是否匹配会计账簿。",
						"MfgFeeTransferAction_1", "macc-cad-mservice", new Object[] {});
				String matchAccountBookTip = (String)collectParamMap.get("matchAccountBookTip");

				MfgFeeImportReport report = context.getReport();
				// Without a report the mismatch is recorded nowhere.
				if (report != null) {
					report.setError(true);
					report.logReportDetail(step);
					report.logCheckDesc(checkDesc);
					report.logTip(matchAccountBookTip, matchAccountBookTip);
				}
			}
			context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
			context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
			context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
		});

	}
}
