/*
 * Imports manufacturing fee bills for an accounting organization. It fills an MfgFeeArgs from the
 * method arguments and from keyed entries in paramMap, then wraps it in an MfgFeeContext with the
 * target entity and optional mappings and report. Next it runs the actions from
 * IMfgFeeAction.initialize(appNum) in order on that shared context, and MfgFeeResultBuilder turns
 * the context into the result. Unlike the material import, any action exception is logged and
 * rethrown rather than recorded.
 */
package kd.macc.cad.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.api.MfgfeeService;
import kd.macc.cad.mservice.mfgfee.IMfgFeeAction;
import kd.macc.cad.mservice.mfgfee.MfgFeeArgs;
import kd.macc.cad.mservice.mfgfee.MfgFeeContext;
import kd.macc.cad.mservice.mfgfee.MfgFeeResultBuilder;

/**
 * 制造费用归集引入的服务实现
 */
public class MfgFeeServiceImpl implements MfgfeeService {
    private static final Log logger = LogFactory.getLog(MfgFeeServiceImpl.class);

    @Override
    public Map<String, Object> inSysImport(Long acctOrgId, Long[] costCenterIds, OperateOption option) {
        return null;
    }

    /**
     * 制造费用归集引入
     */
    @Override
    @SuppressWarnings({ "AlibabaAvoidNestedBlock", "unchecked" })
    public Map<String, String> importMfgBills(Long acctOrg, Set<Long> costAccountSet, List<Long> costCenters, String targetEntity, Map<String, Object> paramMap) {
        MfgFeeArgs mfgFeeArgs = new MfgFeeArgs();
        mfgFeeArgs.setAccountOrgId(acctOrg);
        mfgFeeArgs.setCostAccountIds(costAccountSet);
        mfgFeeArgs.setCostCenterIds(costCenters);
        // String.valueOf turns a missing "appnum" entry into the text "null", and that text is
        // then used to choose the actions.
        String appNum = String.valueOf(paramMap.get("appnum"));
        mfgFeeArgs.setAppNum(appNum);

        Map<Long, Long> costAccountPeriodMap = mfgFeeArgs.getCostAccountPeriodMap();
        Map<Long, DynamicObject> costAccountPeriodDynMap = mfgFeeArgs.getCostAccountPeriodDynMap();
        Map<Long, Long> costAccountCurrencyMap = mfgFeeArgs.getCostAccountCurrencyMap();
        // Each cost account reads three keys built from its id: for account 101, the period id is
        // under "101", the currency id is under "currency101", and the period object is under
        // "101dyn". Keys that are absent are skipped.
        costAccountSet.forEach(costAccountId -> {
            if (paramMap.get(String.valueOf(costAccountId)) != null) {
                costAccountPeriodMap.put(costAccountId, Long.parseLong(String.valueOf(paramMap.get(String.valueOf(costAccountId)))));
            }
            if (paramMap.get("currency" + costAccountId) != null) {
                costAccountCurrencyMap.put(costAccountId, Long.parseLong(String.valueOf(paramMap.get("currency" + costAccountId))));
            }
            if (paramMap.get(costAccountId + "dyn") != null) {
                costAccountPeriodDynMap.put(costAccountId, (DynamicObject)paramMap.get(costAccountId + "dyn"));
            }
        });
        List<Long> manuOrgs = new ArrayList<>();
        // A manufacturing organization of 0 means all of them. The user's permitted organizations
        // are added first and 0 itself is still appended, so permitted [11, 12] gives [11, 12, 0].
        // A non-zero value gives a one-element list, and no "manuorg" entry leaves the list empty.
        if (paramMap.get("manuorg") != null) {
            long manuOrg = Long.parseLong(String.valueOf(paramMap.get("manuorg")));
            // 如果包含所有制造组织，则取所有的制造组织
            if (manuOrg == 0) {
                List<Long> userHasPermProOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrg, targetEntity, appNum);
                if (!CadEmptyUtils.isEmpty(userHasPermProOrg)) {
                    manuOrgs.addAll(userHasPermProOrg);
                }
            }
            manuOrgs.add(manuOrg);
        }
        mfgFeeArgs.setManuOrgs(manuOrgs);
        MfgFeeContext mfgFeeContext = new MfgFeeContext();
        mfgFeeContext.setMfgFeeArgs(mfgFeeArgs);
        mfgFeeContext.setTargetEntity(targetEntity);
        // These paramMap entries are passed through with raw casts and are null when the key is
        // absent.
        mfgFeeContext.setGroupCorpMapperMap((Map)paramMap.get("groupCorpMapperMap"));
        mfgFeeContext.setEliminPriceList((List)paramMap.get("eliminPriceList"));
        mfgFeeContext.setGroupOrCropCostAccountMap((Map)paramMap.get("groupOrCropCostAccountMap"));
        // The context's report is replaced only when the caller supplies one under
        // "collectReport".
        if (paramMap.get("collectReport") != null) {
            mfgFeeContext.setReport((MfgFeeImportReport)paramMap.get("collectReport"));
        }
        long time = System.currentTimeMillis();
        // 执行具体的引入动作，导入制造费用
        List<IMfgFeeAction> mfgFeeActions = IMfgFeeAction.initialize(appNum);
        // Actions share mfgFeeContext in list order. The first exception stops the run and is
        // rethrown after logging, so no result map is built.
        try {
            for (IMfgFeeAction mfgFeeAction : mfgFeeActions) {
                long actionTime = System.currentTimeMillis();
                mfgFeeAction.setContext(mfgFeeContext);
                mfgFeeAction.execute();
                logger.info("制造费用归集引入-action：{},耗时：{}ms", mfgFeeAction.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
            }
        } catch (Exception e) {
            logger.error("制造费用归集引入异常。", e);
            throw e;
        } finally {
            logger.info("制造费用归集引入耗时：{}ms", System.currentTimeMillis() - time);
        }
        MfgFeeResultBuilder mfgFeeResultBuilder = new MfgFeeResultBuilder(mfgFeeContext);
        return mfgFeeResultBuilder.buildResult();
    }
}
