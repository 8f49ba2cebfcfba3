/*
 * Loads the chosen source bills and stamps them with the group organisation and cost account from
 * the arguments. It also counts the bills per cost account and queues them in the shared context
 * for later saving. The context supplies the entity, the arguments and the source bill IDs, and it
 * collects the loaded bills in its collected-bill list and the counts in its cost-account count
 * map. Which fields are selected depends on the app number and the entity. For
 * cad_factnedoutputbill, the field used for counting switches to collcostaccount.
 */
package kd.macc.cad.mservice.groupcostaccount;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.helper.GroupCostHelper;

/**
 * 组装引入数据
 */
public class GroupCostAccountImportDataAction extends AbstractGroupCostAccountAction {

	/**
	 * 聚合源单，更新成本账户所属组织和组织
	 */
	@Override
	protected void doExecute() {
		// 更新进度
		refreshProgress(ResManager.loadKDString("正在归集", "GroupCostAccountImportDataAction_1", "macc-cad-mservice"),
				5, 7, false);

		GroupCostAccountContext groupCostAccountContext = this.getGroupCostAccountContext();
		String entity = groupCostAccountContext.getEntity();
		GroupCostAccountArgs groupCostAccountArgs = groupCostAccountContext.getGroupCostAccountArgs();

		Long orgId = groupCostAccountArgs.getOrgId();
		Long grpCostAccountId = groupCostAccountArgs.getCostAccountId();
		Boolean groupCostAccount = GroupCostHelper.isGroupCostAccount(grpCostAccountId);// 是否集团成本中心id
		Boolean cropGroupCostAccount = GroupCostHelper.isCropGroupCostAccount(grpCostAccountId);// 是否企业集团成本中心id
		// This is the field read for the per-account count; only cad_factnedoutputbill replaces
		// it.
		String costAccountField = "costaccount";
		// 查询字段
		String selectFields = getRecordSelectFields(entity);
		// For app "sca", the two listed entities get their header and entry fields put in front of
		// the record fields, and any other entity keeps only the record fields.
		if ("sca".equals(groupCostAccountArgs.getAppNum())) {// 制造成本核算应该关联源单分录字段
			if ("cad_factnedoutputbill".equals(entity)) {// 完工产品入库单才有
				costAccountField = "collcostaccount";
				selectFields = "id,billno,manuorg,costcenter,material,auxpty,baseunit,completeqty,bookdate,bizdate,"
						+ "srcauditdate,srcbilltype,sourcebillentry,entryentity.costobject,entrycost,entrycost.costaccount,"
						+ "entrycost.period,entrycost.costtype,entrycost.currency,entrycost.element,entrycost.subelement,"
						+ "entrycost.stdprice,entrycost.amount,entrycost.srcsyncdate,entrycost.entrykeycol,"
						+ "entrycost.entrykeycolid,entrycost.matcostid,".concat(selectFields);

			} else if ("sca_resourceuse".equals(entity)) {
				selectFields = "id,billno,manuorg,costcenter,workcenter,resource,bizdate,bookdate,pricedate,route,"
						+ "processseq,operationno,entryentity.workhour,entryentity.facthour,entryentity.factbatch,"
						+ "entryentity.factuse,entryentity.description,entryentity.costobject,entryentity.opra,"
						+ "entryentity.material,entryentity.auxpty,entryentity.description,entryentity.id,entryentity.seq,"
						+ selectFields;
			}
		} else {
			if ("cad_factnedoutputbill".equals(entity)) {// 完工产品入库单才有
				costAccountField = "collcostaccount";
				// Outside "sca", finished-product bills only need sourcebillentry added, along
				// with the switch of the count field.
				selectFields = "sourcebillentry," + selectFields;
			}
		}

		List<Long> srcBillIds = groupCostAccountContext.getSrcBillIds();
		QFilter filter = new QFilter("id", "in", srcBillIds);
		// The three group fields are always loaded too, so that they can be set below. The bills
		// are loaded as full objects so that the save step can write the changes back.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entity,
				"grporg,grpcostacccount,cropcostaccount,".concat(selectFields), new QFilter[] { filter });

		Map<Long, Integer> costAccountBillCountMap = groupCostAccountContext.getCostAccountBillCountMap();
		for (DynamicObject dynamicObject : dynamicObjects) {
			// Both flags can be true at once, and each one fills only its own fields.
			if (groupCostAccount) {// 更新集团成本中心
				dynamicObject.set("grporg", orgId);
				dynamicObject.set("grpcostacccount", grpCostAccountId);
			}

			if (cropGroupCostAccount) {// 更新企业集团成本中心
				dynamicObject.set("cropcostaccount", grpCostAccountId);
			}

			// The count is keyed by the cost account ID read through the chosen field. For
			// example, three bills on account 10 and one on account 20 give {10=3, 20=1}, and
			// these counts are added to any counts already in the map.
			Long costAccountId = dynamicObject.getLong(costAccountField + ".id");
			if (!costAccountBillCountMap.containsKey(costAccountId)) {
				costAccountBillCountMap.put(costAccountId, 1);
			} else {
				int count = costAccountBillCountMap.get(costAccountId);
				costAccountBillCountMap.put(costAccountId, count + 1);
			}

			// The save action later writes the bills added here, and the cost change action reads
			// them.
			groupCostAccountContext.getCollBills().add(dynamicObject);
		}
	}
}
