/*
 * Writes sca_costchangerecord rows for the collected bills and for the bills waiting to be
 * deleted, but only for four entities. A collected bill always gets a row. A bill being deleted
 * gets a row only when its source bill already has a change record with bizstatus "B" under the
 * same cost account. Each row copies the bill's org, cost account, cost center, cost object, book
 * date, bill number and source bill ID, with field names chosen per entity. An exception in either
 * batch is logged, and that batch counts as zero.
 */
package kd.macc.cad.mservice.groupcostaccount;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 写成本变更记录
 *
 */
public class GroupCostAccountWriteCostChangeAction extends AbstractGroupCostAccountAction {

	private static final Log logger = LogFactory.getLog(GroupCostAccountWriteCostChangeAction.class);

	/**
	 * 为归集到的单据及待删除的单据写成本变更记录
	 */
	@Override
	protected void doExecute() {

		// Any other entity returns here without logging or writing anything.
		if (!"cad_costobject".equals(getGroupCostAccountContext().getEntity())
				&& !"cad_factnedoutputbill".equals(getGroupCostAccountContext().getEntity())
				&& !"sca_matusecollect".equals(getGroupCostAccountContext().getEntity())
				&& !"sca_resourceuse".equals(getGroupCostAccountContext().getEntity())) {
			return;
		}

		List<DynamicObject> collBills = getGroupCostAccountContext().getCollBills();
		List<Long> delBills = getGroupCostAccountContext().getNeedDeletBillIds();
		// When both lists are empty, the method returns before anything is logged to the report.
		if (CollectionUtils.isEmpty(collBills) && CollectionUtils.isEmpty(delBills)) {
			return;
		}

		getGroupCostAccountContext().getCollectReport()
				.logReportDetail(ResManager.loadKDString("写成本变更记录", "GroupCostAccountWriteCostChangeAction_1", "macc-cad-mservice"));
		int changeCount = 0;
		if (CollectionUtils.isNotEmpty(collBills)) {
			changeCount += writeToCostChangeRecords(getGroupCostAccountContext().getGroupCostAccountArgs().getCostAccountId(),
					collBills.toArray(new DynamicObject[0]), getGroupCostAccountContext().getEntity(), false);
		}

		if (CollectionUtils.isNotEmpty(delBills)) {
			// The context holds only IDs for bills being deleted, so they are loaded with the
			// record fields to read their values.
			DynamicObject[] delCollBills = BusinessDataServiceHelper.load(getGroupCostAccountContext().getEntity(),
					getRecordSelectFields(getGroupCostAccountContext().getEntity()), new QFilter[] { new QFilter("id", "in", delBills) });
			changeCount += writeToCostChangeRecords(getGroupCostAccountContext().getGroupCostAccountArgs().getCostAccountId(), delCollBills,
					getGroupCostAccountContext().getEntity(), true);
		}
		getGroupCostAccountContext().getCollectReport()
				.logCheckDesc(String.format(ResManager.loadKDString("写成本变更记录%s条。", "GroupCostAccountWriteCostChangeAction_2", "macc-cad-mservice"),
						changeCount));
	}

	/**
	 * Returns the number of change records saved. It returns 0 for empty input, when no bill
	 * qualifies, or when an exception is thrown.
	 */
	private int writeToCostChangeRecords(Long costAccountId, DynamicObject[] collBills, String entity, Boolean isDeleted) {

		if (CadEmptyUtils.isEmpty(collBills)) {
			return 0;
		}
		try {
			List<DynamicObject> costChangeRecords = new ArrayList<>(10);
			String orgField = "org";
			String costAccountField = "costaccount";
			String bookDateField = "bookdate";
			String sourceBillField = "sourcebill";

			// These are the per-entity field names. For cad_factnedoutputbill the cost account
			// comes from collcostaccount, the same field the import step counts on.
			if ("cad_costobject".equals(entity)) {
				sourceBillField = "probill";
			} else if ("cad_plannedoutputbill".equals(entity)) {
				orgField = "accountorg";
				bookDateField = "bizdate";
			} else if ("cad_factnedoutputbill".equals(entity)) {
				costAccountField = "collcostaccount";
			} else if ("sca_matusecollect".equals(entity)) {
				sourceBillField = "sourcebillid";
			} else if ("sca_resourceuse".equals(entity)) {
				sourceBillField = "srcbillid";
			}

			List<Long> srcbillIds = new ArrayList<>(10);
			for (DynamicObject collBill : collBills) {
				// The source bill IDs of all bills are gathered so that a single query can find
				// the settled records.
				srcbillIds.add(collBill.getLong(sourceBillField));
			}

			// The helper clears and refills the list it is given, so afterwards it holds only the
			// matched source bill IDs; the list is local, so nothing else sees it.
			List<Long> settlChangeRecords = getChangeRecordBySettled(costAccountId, srcbillIds);

			for (DynamicObject collBill : collBills) {
				// Collected bills always pass this check. For example, a deleted bill whose source
				// bill is 7 passes only if 7 was returned by the settled-record query.
				if (!isDeleted || settlChangeRecords.contains(collBill.getLong(sourceBillField))) {
					DynamicObject costChange = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
					Long org = 0L, costAccount = 0L, costcenter = 0L, costObjectId = 0L;
					// A field may hold either a reference object or a bare ID, so its type decides
					// how the ID is read.
					if (collBill.get(orgField) instanceof DynamicObject) {
						org = collBill.getLong(orgField + ".id");
					} else {
						org = collBill.getLong(orgField);
					}
					if (collBill.get(costAccountField) instanceof DynamicObject) {
						costAccount = collBill.getLong(costAccountField + ".id");
					} else {
						costAccount = collBill.getLong(costAccountField);
					}

					if (collBill.get("costcenter") instanceof DynamicObject) {
						costcenter = collBill.getLong("costcenter.id");
					} else {
						costcenter = collBill.getLong("costcenter");
					}

					// For cad_costobject, the bill itself is the cost object. For the other three
					// entities, the cost object is taken from the first entryentity row. If that
					// collection is empty, the exception is caught below and the whole batch
					// writes nothing.
					if ("cad_costobject".equals(getGroupCostAccountContext().getEntity())) {
						costObjectId = collBill.getLong("id");
					} else if ("cad_factnedoutputbill".equals(getGroupCostAccountContext().getEntity()) || "sca_matusecollect".equals(getGroupCostAccountContext().getEntity()) || "sca_resourceuse".equals(getGroupCostAccountContext().getEntity())) {
						DynamicObject entryEntity = collBill.getDynamicObjectCollection("entryentity").get(0);
						if (entryEntity.get("costobject") instanceof DynamicObject) {
							costObjectId = entryEntity.getLong("costobject.id");
						} else {
							costObjectId = entryEntity.getLong("costobject");
						}
					} else {
						if (collBill.get("costobject") instanceof DynamicObject) {
							costObjectId = collBill.getLong("costobject.id");
						} else {
							costObjectId = collBill.getLong("costobject");
						}
					}

					costChange.set("org", org);
					costChange.set("costaccount", costAccount);
					costChange.set("costobject", costObjectId);
					costChange.set("costcenter", costcenter);
					costChange.set("businessbill", entity);
					costChange.set("sourcebiztime", collBill.getDate(bookDateField));
					costChange.set("changecontext", collBill.getString("billno"));
					costChange.set("sourcebill", collBill.getLong(sourceBillField));
					// The creator is the current request user, and the time comes from the server
					// time service.
					costChange.set("creator", RequestContext.get().getUserId());
					costChange.set("createtime", TimeServiceHelper.now());
					costChangeRecords.add(costChange);
				}
			}

			if (!CadEmptyUtils.isEmpty(costChangeRecords) && costChangeRecords.size() > 0) {
				// All qualifying rows are saved in one call, and their count becomes the return
				// value.
				SaveServiceHelper.save(costChangeRecords.toArray(new DynamicObject[0]));
				return costChangeRecords.size();
			}
		} catch (Exception e) {
			// Only the exception message is logged, and the method falls through to return 0.
			logger.error("填写变更记录表失败。" + e.getMessage());
		}

		return 0;
	}
	
	/**
	 * Returns the source bill IDs that have a change record with bizstatus "B" for the given cost
	 * account. The returned list is the same list object that was passed in, and an ID appears
	 * once for each matching record.
	 */
	private List<Long> getChangeRecordBySettled(Long costAccountId, List<Long> srcbillIds) {
		QFilter filter = new QFilter("sourcebill", "in", srcbillIds);
		filter.and("bizstatus", "=", "B");
		filter.and("costaccount", "=", costAccountId);
		DynamicObjectCollection sourceBills = QueryServiceHelper.query("sca_costchangerecord", "sourcebill", new QFilter[] { filter });
		srcbillIds.clear();
		for (DynamicObject sourceBill : sourceBills) {
			srcbillIds.add(sourceBill.getLong("sourcebill"));
		}
		return srcbillIds;
	 }
}
