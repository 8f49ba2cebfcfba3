/*
 * Records the collection differences found while building cost objects into the collect report and
 * then closes the progress. `doExecute` runs the check only for a full collection, meaning no
 * manufacturing order entry ids and no collect parameters were passed. In that case it turns each
 * error-map entry into a `CollectDiff` and marks the report as failed when any exist. It then logs
 * the difference count and saves the report. The final progress refresh runs whether or not the
 * check ran.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算对象差异逻辑操作
 *
 */
public class CostObjectDiffAction extends AbstractCostObjectAction{
	private Log logger = LogFactory.getLog(CostObjectDiffAction.class);

	@Override
	protected void doExecute(){
		getCostObjectContext().getCostObjectArgs().getProgressId();
		List<Long> mftOrderEntryIds = getCostObjectContext().getCostObjectArgs().getMftOrderEntryIds();
		Map<String, Object> collectParamMap = getCostObjectContext().getCostObjectArgs().getCollectParamMap();
		// 按选取归集，不需要检查
		if(!CollectReportHelper.disableCollectReport() && CadEmptyUtils.isEmpty(mftOrderEntryIds) && CadEmptyUtils.isEmpty(collectParamMap)){
			CollectReport collectReport = getCostObjectContext().getCollectReport();
			//#message=检查成本核算对象归集差异
			getCostObjectContext().getCollectReport().logReportDetail(ResManager.loadKDString("检查成本核算对象归集差异", "CostObjectDiffAction_0",  "macc-cad-mservice", new Object[0]));
			Map<String, String> billNoReasonMap = getCostObjectContext().getErrorInfMap();
			// 初始化归集异常,
			List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
			for(Iterator<Entry<String, String>> iterator = billNoReasonMap.entrySet().iterator(); iterator.hasNext();){
				Entry<String, String> billNoReason = iterator.next();
				String key = billNoReason.getKey();
				logger.info("key:{}",key);
				// Each key must hold at least three '@'-separated parts, in the form
				// billno@entryseq@billtype that the import action passes to `logErrorMsg`. For
				// example, "SO001@2@billtypeA" yields bill "SO001", row 2 and type "billtypeA",
				// and an empty middle part becomes row 0.
				String[]  split = key.split("@");
				String value = billNoReason.getValue();
				CollectDiff collectDiff = new CollectDiff(split[0], Integer.parseInt(CadEmptyUtils.isEmpty(split[1]) ? "0": split[1]), split[2], value);
				collectDiff.setSrcbillType(split[2]);
				// The message is set again as the reason only when it is non-empty.
				if(value.length()>0){
					collectDiff.setReason(value);
				}
				diffs.add(collectDiff);
			}
			// The report is flagged as an error only when at least one difference was found, but
			// the count line below is logged even for zero.
			if(!diffs.isEmpty()){
				List<CollectDiff> collectDiffs = getCostObjectContext().getCollectReport().getCollectDiffs();
				collectDiffs.addAll(diffs);
				getCostObjectContext().getCollectReport().setError(true);
			}
			//#message=共有差异数据“%s”条。
			String desc = ResManager.loadKDString("共有差异数据“%s”条。", "CostObjectDiffAction_10",  "macc-cad-mservice", new Object[0]);
			getCostObjectContext().getCollectReport().logCheckDesc(String.format(desc, diffs.size()));
			// Persists the report built from the context's collect report; this happens on every
			// run that passes the check above.
			SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic(Boolean.FALSE)});
		}
		//#message=操作完成，归集结束。
		refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "CostObjectDiffAction_12", "macc-cad-mservice", new Object[0]),-1,0,false);
	}
}
