/*
 * A static-only holder of texts; each method loads its text through ResManager.loadKDString with a
 * resource id and the project name.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the app shared by several jobs.
 */
public class CadLangHelper {

    private CadLangHelper() {
    }

    /** The answer when no cost center is given or found. */
    public static String getListCheckCostCenterEmpty() {
        return ResManager.loadKDString("成本中心不能为空。", "CadLangHelper_0", "macc-cad-common");
    }
}
