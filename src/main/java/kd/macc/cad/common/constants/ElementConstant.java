/*
 * Holds two element ids as primitive long constants; the private constructor keeps the class from
 * being instantiated.
 */
package kd.macc.cad.common.constants;

/**
 * Ids of the preset cost elements (cad_element) the code refers to directly: the material element
 * and the outsourced-work element.
 */
public class ElementConstant {

    /** 直接材料 */
    public static final long MATERIAL_ID = 1L;

    /** 外协加工 */
    public static final long OUTWORK_ID = 4L;

    private ElementConstant() {
    }
}
