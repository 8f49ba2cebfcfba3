/*
 * Writes the resource-use bills gathered earlier in the run back to storage, as one step that
 * reads all its inputs from the shared resource-use context. It first deletes or reverts the
 * records listed for removal, then saves the imported bills, then saves the resource absorb
 * records, and finally logs how many bills were saved. Progress is reported as step 5 of 7.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

public class CompletionSaveAction extends AbstractResourceUseAction {

	private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

	@Override
	protected void doExecute() {
		getResourceUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("保存归集到的资源耗用量归集单。", "CompletionSaveAction_16", "macc-cad-mservice", new Object[0]));
		refreshProgress(ResManager.loadKDString("保存归集到的资源耗用量归集单。", "CompletionSaveAction_16", "macc-cad-mservice", new Object[0]), 5, 7, false);

		// Only the app number "pct" targets pct_resourceuse; any other value, "aca" included,
		// targets sca_resourceuse.
		Set<Long> needDelIdSet = getResourceUseContext().getNeedDelIdSet();
		String entity = "sca_resourceuse";
		if ("pct".equals(getResourceUseContext().getResourceUseArgs().getAppNum())){
			entity = "pct_resourceuse";
		}
		// Old records are removed before the new bills are saved, and the helper is not called
		// when there is nothing to remove.
		if (!needDelIdSet.isEmpty()){
			ResourceAbsorbHelper.delOrRevertEntity(needDelIdSet, entity, getResourceUseContext().getResourceUseArgs().getAppNum(), new HashSet<>(0), Sets.newHashSet("facthour", "factuse"));
		}

		List<DynamicObject> resourceBills = getResourceUseContext().getImportBillList();
		List<DynamicObject> resourceAbsorbList = getResourceUseContext().getResourceAbsorbList();

		List<String> billNos = resourceBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList());
		logger.info("资源耗用量归集内部系统引入-引入的归集单编号：{}", billNos);

		// Validated saving is on when the parameter is missing, since it defaults to "1"; any
		// other value switches to a plain save.
		boolean saveValidate = "1".equals(CadBgParamUtils.getCadBgParamForString("resuseImportSaveValid", "1"));

		int saveSize = resourceBills.size();
		int batchSize = 300;
		int successSize = 0;
		// Up to 900 bills are saved in one call; larger lists go in batches of 300.
		if (saveSize <= batchSize * 3) {
			if(saveValidate){
				successSize += save(resourceBills, getResourceUseContext().getCollectReport());
			} else {
				Object[] obj = SaveServiceHelper.save(resourceBills.toArray(new DynamicObject[0]));
				// A null result from the plain save counts as zero saved bills.
				successSize += (obj == null? 0 : obj.length);
			}
		} else {
			// For 1000 bills this gives 4 batches: 0–300, 300–600, 600–900 and 900–1000. An exact
			// multiple such as 1200 gives a fifth batch from 1200 to 1200, which is empty.
			int batchCount = saveSize / batchSize + 1;
			for (int i = 0; i < batchCount; i++) {
				int startCount = i * batchSize;
				int endCount = (i + 1) * batchSize;
				if (i == batchCount - 1) {
					endCount = saveSize;
				}
				List<DynamicObject> batchBillList = resourceBills.subList(startCount, endCount);
				if(saveValidate) {
					successSize += save(batchBillList, getResourceUseContext().getCollectReport());
				} else {
					Object[] obj = SaveServiceHelper.save(batchBillList.toArray(new DynamicObject[0]));
					successSize += (obj == null? 0 : obj.length);
				}
			}
		}

		if (!resourceAbsorbList.isEmpty()){
			// Absorb records are saved in chunks of 300 after the bills, and they are not added to
			// the success count.
			List<List<DynamicObject>> partition = Lists.partition(resourceAbsorbList, batchSize);
			for (List<DynamicObject> saveObj : partition) {
				SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
			}
		}

		// The reported count covers only the resource-use bills.
		getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("%s条资源耗用量归集单保存成功。", "CompletionSaveAction_23", "macc-cad-mservice", new Object[0]), successSize));
	}
}
