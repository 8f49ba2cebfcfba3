/*
 * Takes the run's arguments and the cost object rule map from the shared context, makes one engine
 * and one transfer call, and copies the result's three maps into the context for the later steps.
 * Progress moves from 3 to 5 of 14 across this step.
 */
package kd.macc.cad.mservice.diycostdriver;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;

/**
 * 自定义成本动因，归集配置方案获取源单: runs the collection-config engine for the org's cost
 * account, manufacturing orgs and cost centers into sca_diycostdriver, with the cost object rules
 * the build-condition step found, and hands its source and target bills and mappings on to the
 * next steps.
 */
public class DiyCostDriverTransferAction extends AbstractDiyCostDriverAction {

    @Override
    protected void doExecute() {
        DiyCostDriverContext context = this.getDiyCostDriverContext();
        DiyCostDriverArgs diyCostDriverArgs = context.getDiyCostDriverArgs();
        // The rule map is passed as it stands, so the earlier build-condition step must already
        // have filled it.
        CollConfigEngine configEngine = CollConfigEngine.buildEngine(diyCostDriverArgs.getAcctOrgId()
                , diyCostDriverArgs.getCostAccountId()
                , null
                , diyCostDriverArgs.getManuOrgs().toArray(new Long[0])
                , diyCostDriverArgs.getCostCenterIds().toArray(new Long[0])
                , "sca_diycostdriver"
                , context.getAcctOrgObjRules()
                , diyCostDriverArgs.getAppNum());

        // Progress step 3 of 14 is reported before the transfer, which may take the longest in
        // this step.
        this.refreshProgress(ResManager.loadKDString("归集配置方案获取源单", "DiyCostDriverTransferAction_0", "macc-cad-mservice", new Object[0]), 3, 14, false);

        // The engine logs into the context's collect report; the two nulls are passed as they
        // stand.
        TransferResult transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(), null, null);

        // 归集配置方案源单和目标单对应关系
        context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
        context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
        context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());

        this.refreshProgress(ResManager.loadKDString("归集配置方案源单解析完成。", "DiyCostDriverTransferAction_1", "macc-cad-mservice", new Object[0]), 5, 14, false);
    }
}
