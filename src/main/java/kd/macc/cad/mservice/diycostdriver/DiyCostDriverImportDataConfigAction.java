/*
 * Assigns cost objects to custom cost driver target bills and merges them into one bill per org,
 * cost account, manufacturing org, cost center, cost driver and cost center group. doExecute walks
 * each collect config's source-to-target pairs from the context and queries existing cost objects
 * by the config's rule mapping. It sets a matched cost object on a target's first entry and groups
 * the bills by a merge key. createBills folds each group into its first bill, summing quantities
 * per allocation dimension when the config merges sources. The resulting bills are added to the
 * context's bill list, and progress moves from step 7 to step 9 of 14.
 */
package kd.macc.cad.mservice.diycostdriver;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class DiyCostDriverImportDataConfigAction extends AbstractDiyCostDriverAction {

	private static final Log logger = LogFactory.getLog(DiyCostDriverImportDataConfigAction.class);
    private static final String ENTRY_QTY_FIELD = "entryqty";
    /**
     * This field is static and is reassigned in doExecute. Fields appended there stay in it for
     * later runs in the same class loader.
     */
    private static String selectFields = "id,org,costaccount,manuorg,costcenter,costcentergroup,costdriver,entryentity.entryqty";
	@Override
    protected void doExecute() {
		this.refreshProgress(ResManager.loadKDString("自定义成本动因数值转换中，请稍候。","DiyCostDriverImportDataConfigAction_0","macc-cad-mservice",new Object[0]), 7, 14,false);

		DiyCostDriverArgs diyCostDriverArgs = this.getDiyCostDriverContext().getDiyCostDriverArgs();
		
		long orgId = diyCostDriverArgs.getAcctOrgId();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
		
		long costAccountId = diyCostDriverArgs.getCostAccountId();
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId,"cal_bd_costaccount");
		String appNum = diyCostDriverArgs.getAppNum();
		diyCostDriverArgs.getCostCenterIds();

		Map<String, List<DynamicObject>> saveDiyCostDriverBillsMap = new HashMap<>(16);
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getDiyCostDriverContext().getConfigSrcAndTargetBillsMap();
		Map<Long, Map<String, String>> collConfigMappingMap = this.getDiyCostDriverContext().getCollConfigMappingMap();
		Map<Long, Map<String, String>> collConfigRuleMappingMap = this.getDiyCostDriverContext().getCollConfigRuleMappingMap();

        // Collects every mapped field plus entryentity.costobject. setEntryFieldValue later copies
        // the dotted, entry-level ones into merged entries.
        Set<String> targetFieldSet = new HashSet<>(16);
        targetFieldSet.add("entryentity.costobject");
        Set<String> otherFieldSet = new HashSet<>(16);
        for (Map<String, String> collConfigs : collConfigMappingMap.values()) {
            Set<String> collConfigKeys = collConfigs.keySet();
            for (String configKey : collConfigKeys) {
                targetFieldSet.add(configKey);
                // This is a substring test on the comma-joined field string. For example, a key
                // "entryqty" counts as present because "entryentity.entryqty" contains it.
                if (!selectFields.contains(configKey)) {
                    otherFieldSet.add(configKey);
                }
            }
        }
        if (!CadEmptyUtils.isEmpty(otherFieldSet)) {
            StringBuffer otherFields = new StringBuffer();
            otherFieldSet.forEach(s -> {
                otherFields.append(",").append(s);
            });
            selectFields = selectFields + otherFields;
        }

        // Holds, per merge key, the ismergesource flag of the config whose bill was added last
        // under that key. createBills uses it to choose between summing and copying entries.
        Map<String, Boolean> mergerBillSource = new HashMap<>(16);
		for(Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
			DynamicObject config = configSrcAndTargetBill.getKey();
			long configId = config.getLong("id");
			diyCostDriverArgs.getCollectConfigIds().add(configId);
			boolean isMergeSource = config.getBoolean("ismergesource");

			Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
			// The TreeMap keeps rule fields sorted, so the field list joined below has a stable
			// order.
			TreeMap<String,String> configRuleMappingMap = new TreeMap<>();
			if(collConfigRuleMappingMap.get(config.getLong("id")) != null) {
				configRuleMappingMap.putAll(collConfigRuleMappingMap.get(config.getLong("id")));
			}

			// 查询成本中心下成本对象：查询条件暂时加costcenter in costCenterIds
			Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(16);
			// With no rule mapping, nothing is queried and the lookup map stays empty, so this
			// config's bills get no cost object here.
			if (!CadEmptyUtils.isEmpty(configRuleMappingMap)) {
				String costObjectFields = String.join(",", configRuleMappingMap.keySet());
				List<Long> manuIds = null;
				List<Long> costcenterIds = diyCostDriverArgs.getCostCenterIds();

				// For the RO calculation method with a probill rule, the lookup uses production
				// bills only. The fields shrink to probill, the cost center filter becomes an
				// empty list, and the ids read from each source bill's probill field are passed
				// instead.
				if (CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")) && configRuleMappingMap.containsKey("probill")) {
					costObjectFields = "probill";
					costcenterIds = new ArrayList<>(10);
					Set<Long> manuIdSet = Sets.newHashSetWithExpectedSize(10);
					String srcBillField = configRuleMappingMap.get("probill");
					for (DynamicObject dyn : srcAndTargetBillsMap.keySet()) {
						manuIdSet.add(dyn.getLong(srcBillField));
					}
					manuIds = new ArrayList<>(manuIdSet);
				}
				// For app "pct", cost objects found by wbs and by project number are merged per
				// outer key. Project-number entries overwrite wbs entries that have the same inner
				// key.
				if ("pct".equals(appNum)) {
					existCostObjectMap = CostObjectHelper.getPctExistCostObjectMap(orgId, diyCostDriverArgs.getCostAccountId(), "wbs", CostObjectEnum.BIZTYPE_WBS.getValue());
					Map<String, Map<String, DynamicObject>> xmExistCostObjectMap = CostObjectHelper.getPctExistCostObjectMap(orgId, diyCostDriverArgs.getCostAccountId(), "projectnumber", CostObjectEnum.BIZTYPE_XM.getValue());
					for (Map.Entry<String, Map<String, DynamicObject>> entry : xmExistCostObjectMap.entrySet()) {
						existCostObjectMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>()).putAll(entry.getValue());
					}
				} else {
					existCostObjectMap = CostObjectHelper.getExistCostObjectMap(orgId, diyCostDriverArgs.getCostAccountId(),
							costcenterIds, costObjectFields, appNum, manuIds, config.getString("calmethod"));
				}
			}

			Map<Long, Boolean> materialMap = this.getMaterialMap(orgId, costAccountId, srcAndTargetBillsMap, configRuleMappingMap);
            for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
                DynamicObject srcBill = srcAndTargetBills.getKey();
                DynamicObject diyCostDriverBill = srcAndTargetBills.getValue();

                // Only targets whose first entry exists and has no cost object are matched; the
                // others go straight to grouping.
                if(!CadEmptyUtils.isEmpty(diyCostDriverBill.getDynamicObjectCollection("entryentity")) && diyCostDriverBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") == null) {
                    // 获取成本对象编码
                    String srcStr = null;
                    DynamicObject costObject = null;

                    if ("pct".equals(appNum)) {
                        Map<String, DynamicObject> pctMatInfoList = existCostObjectMap.get(String.valueOf(orgId));
                        costObject = CostObjectHelper.getPCTCostObject(srcBill, configRuleMappingMap, pctMatInfoList);
                    } else {
                        // The RO-with-probill case hashes the source bill by the probill rule
                        // alone, to match the probill-only query above.
                        if (CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")) && configRuleMappingMap.containsKey("probill")) {
                            TreeMap<String,String> ruleMap = new TreeMap<>();
                            ruleMap.put("probill", configRuleMappingMap.get("probill"));
                            srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBillNew(srcBill, ruleMap, materialMap, CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")));
                        } else {
                            srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBillNew(srcBill, configRuleMappingMap, materialMap, CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")));
                        }

                        // benefcostcenter may hold a loaded object or a raw id. Any other value,
                        // including null, leaves the id as 0.
                        Object benefcostcenter = diyCostDriverBill.getDynamicObjectCollection("entryentity").get(0).get("benefcostcenter");
                        Long benefcostcenterId = 0L;
                        if (benefcostcenter instanceof DynamicObject) {
                            benefcostcenterId = ((DynamicObject) benefcostcenter).getLong("id");
                        } else if (benefcostcenter instanceof Long) {
                            benefcostcenterId = (Long) benefcostcenter;
                        }
                        // The lookup first tries the org id joined with the beneficiary cost
                        // center id, so org 100 and center 200 give key "100200". When that finds
                        // nothing it falls back to the org-only key "100".
                        Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(orgId) + benefcostcenterId);
                        if (CadEmptyUtils.isEmpty(matInfoList)) {
                            matInfoList = existCostObjectMap.get(String.valueOf(orgId));
                        }
                        costObject = (matInfoList == null) ? null : matInfoList.get(srcStr);
                    }

                    if (costObject != null) {
                        DynamicObjectCollection entryEntity = diyCostDriverBill.getDynamicObjectCollection("entryentity");
                        DynamicObject newEntity;
                        if (CadEmptyUtils.isEmpty(entryEntity)) {
                            newEntity = entryEntity.addNew();
                        } else {
                            newEntity = entryEntity.get(0);
                        }
                        // The cost object is reloaded by id through the cad_costobject metadata.
                        // It is then stored both as the reference and as costobject_id.
                        DynamicObject loadCostObject = BusinessDataServiceHelper.loadSingleFromCache(costObject.getLong("id"),EntityMetadataCache.getDataEntityType("cad_costobject"));
                        newEntity.set("costobject", loadCostObject);
                        newEntity.set("costobject_id", loadCostObject.getLong("id"));
                    } else {
                        // A miss is logged only when a hash key was built; the pct path never sets
                        // srcStr, so its misses are not logged.
                        if(!CadEmptyUtils.isEmpty(srcStr)) {
                            logger.info("diycostdriver getcostobject is null，billno -> {}, srcStr -> {}",srcBill.getString("billno"), srcStr);
                        }
                    }
                }

				// A missing reference counts as 0, so bills lacking it still group together under
				// a key with 0 in that position.
				long manuOrgId = diyCostDriverBill.get("manuorg") == null ? 0L : diyCostDriverBill.getLong("manuorg.id");
				long costCenterId = diyCostDriverBill.get("costcenter") == null ? 0L : diyCostDriverBill.getLong("costcenter.id");
				long costDriverId = diyCostDriverBill.get("costdriver") == null ? 0L : diyCostDriverBill.getLong("costdriver.id");
				long costcentergroupId = diyCostDriverBill.get("costcentergroup") == null ? 0L : diyCostDriverBill.getLong("costcentergroup.id");
				diyCostDriverBill.set("org", org);
				diyCostDriverBill.set("costaccount", costAccount);
				// For example, org 1, account 2, no manufacturing org, center 3, driver 4 and no
				// group give the key "1@2@0@3@4@0".
				String mergeBillKey = String.format("%s@%s@%s@%s@%s@%s", orgId, costAccountId, manuOrgId, costCenterId,costDriverId,costcentergroupId);
				saveDiyCostDriverBillsMap.computeIfAbsent(mergeBillKey, s -> new ArrayList<>()).add(diyCostDriverBill);
                mergerBillSource.put(mergeBillKey, isMergeSource);
			}
		}


		List<DynamicObject> saveDiyCostDriverBillList = new ArrayList<>();
		for (Map.Entry<String, List<DynamicObject>> saveDiyCostDriverBillEntry : saveDiyCostDriverBillsMap.entrySet()) {
			String mergeKey = saveDiyCostDriverBillEntry.getKey();
			List<DynamicObject> saveDiyCostDriverBills = saveDiyCostDriverBillEntry.getValue();

			logger.info("开始处理合单,合单维度:{}, 单据数量:{}",mergeKey,saveDiyCostDriverBills.size());

			// createBills adds exactly one bill per merge key to the save list.
			this.createBills(mergeKey, mergerBillSource, targetFieldSet,saveDiyCostDriverBills, saveDiyCostDriverBillList);
		}

		this.getDiyCostDriverContext().getDiyCostDriverBills().addAll(saveDiyCostDriverBillList);

		this.refreshProgress(ResManager.loadKDString("自定义成本动因数值转换完成。","DiyCostDriverImportDataConfigAction_1","macc-cad-mservice",new Object[0]), 9, 14,false);
	}

	/**
	 * Merges one group into its first bill. Each bill contributes its first entry, either summed
	 * into an entry with the same allocation dimension or copied into a new entry.
	 */
	private void createBills(String mergeKey, Map<String, Boolean> mergerBillSource, Set<String> targetFieldSet, List<DynamicObject> saveDiyCostDriverBills, List<DynamicObject> saveMfgFeeBillList) {
		// The first bill of each group is the one saved. Its first entry is added if missing, and
		// costdriver must be set.
		DynamicObject diyCostDriverBill = saveDiyCostDriverBills.get(0);
		DynamicObjectCollection saveEntryEntity = diyCostDriverBill.getDynamicObjectCollection("entryentity");
        DynamicObject costDriver = diyCostDriverBill.getDynamicObject("costdriver");
		boolean isFirstRow = true;
		// Every merge key was put into mergerBillSource alongside its bills, so this lookup finds
		// a value.
		boolean isMergeBillSource = mergerBillSource.get(mergeKey);

		// 分录合并相关信息
		Map<String, DynamicObject> mergeEntryEntity = new HashMap<>(16);
		String mergeEntryKey = "";

        // The cost driver's allocclass chooses which entry field defines the merge dimension.
        String allocClass = costDriver.getString("allocclass");
		for (DynamicObject saveDiyCostDriverBill : saveDiyCostDriverBills) {
			DynamicObjectCollection entryEntity  = saveDiyCostDriverBill.getDynamicObjectCollection("entryentity");
			DynamicObject targetEntry = null;
			if (!CadEmptyUtils.isEmpty(entryEntity)) {
				targetEntry = entryEntity.get(0);
			}

			if(isMergeBillSource) {
				// If there is no entry, an unknown allocclass or an empty dimension field, the
				// dimension is 0, so all such entries merge into one row.
				Long dimensionKey = 0L;
				if (targetEntry != null) {
					if ("COSTOBJECT".equals(allocClass) && targetEntry.get("costobject") != null) {
						dimensionKey = targetEntry.getLong("costobject.id");
					} else if ("COSTCENTER".equals(allocClass) && targetEntry.get("benefcostcenter") != null) {
						dimensionKey = targetEntry.getLong("benefcostcenter.id");
					} else if ("MATERIAL".equals(allocClass) && targetEntry.get("matnum") != null) {
						dimensionKey = targetEntry.getLong("matnum.id");
					} else if ("MATERIALGROUP".equals(allocClass) && targetEntry.get("materialgroup") != null) {
						dimensionKey = targetEntry.getLong("materialgroup.id");
					}
				}
				mergeEntryKey = mergeKey + "@" + dimensionKey;

				DynamicObject entry;
				// The first bill keeps its own first entry, or gets a new one, and has the mapped
				// fields copied onto it.
				if (isFirstRow) {
					entry = CadEmptyUtils.isEmpty(saveEntryEntity) ? saveEntryEntity.addNew() : saveEntryEntity.get(0);
					this.setEntryFieldValue(entry, targetEntry, targetFieldSet);
				} else if (mergeEntryEntity.get(mergeEntryKey) != null) {
					entry = mergeEntryEntity.get(mergeEntryKey);
					BigDecimal entryQty = entry.getBigDecimal(ENTRY_QTY_FIELD);
					if(targetEntry != null) {
						entryQty = entryQty.add(targetEntry.getBigDecimal(ENTRY_QTY_FIELD));
					}
					entry.set(ENTRY_QTY_FIELD, entryQty);
				} else {
					entry = saveEntryEntity.addNew();
					this.setEntryFieldValue(entry, targetEntry, targetFieldSet);
				}

				// Registering every entry, including the first, lets later bills with that
				// dimension sum into it.
				mergeEntryEntity.put(mergeEntryKey, entry);
			} else {
				// Without merging, each bill's first entry becomes a separate entry of the saved
				// bill. Entries after a bill's first are not carried over.
				DynamicObject entry;
				if(isFirstRow) {
					entry = CadEmptyUtils.isEmpty(saveEntryEntity) ? saveEntryEntity.addNew() : saveEntryEntity.get(0);
				} else {
					entry = saveEntryEntity.addNew();
				}
				this.setEntryFieldValue(entry, targetEntry, targetFieldSet);
			}

			isFirstRow = false;
		}

		// Only the group's first bill is saved; the other bills supply entries only.
		saveMfgFeeBillList.add(diyCostDriverBill);
	}

    /**
     * Copies only dotted fields, using the part after the first dot as the entry field name, so
     * entryentity.entryqty copies entryqty. Does nothing when targetEntry is null or empty,
     * leaving the entry as it was.
     */
    private void setEntryFieldValue(DynamicObject entry, DynamicObject targetEntry, Set<String> targetFieldSet) {
        if (targetEntry != null && !CadEmptyUtils.isEmpty(targetEntry)) {
            for (String costField : targetFieldSet) {
                if (!CadEmptyUtils.isEmpty(costField) && costField.contains(".")) {
                    String entryField = costField.split("\\.")[1];
                    entry.set(entryField,targetEntry.get(entryField));
                }
            }
        }
    }
}
