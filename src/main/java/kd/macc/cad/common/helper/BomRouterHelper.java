/*
 * A static-only helper with a private constructor; its one method reads a material's version flag,
 * and a null material gives false instead of failing.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * BOMs and routings of materials as the collections read them: whether a material is kept by
 * material version (bd_material isenablematerialversion).
 */
public class BomRouterHelper {

    private BomRouterHelper() {
    }

    /** Whether the material (a bd_material object) enables material versions; false for none. */
    public static boolean isEnableMatversion(DynamicObject material) {
        return material != null && material.getBoolean("isenablematerialversion");
    }
}
