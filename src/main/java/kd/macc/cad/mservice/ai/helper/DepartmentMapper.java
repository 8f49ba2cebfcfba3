/*
 * Maps standard-cost calculation error codes to the department responsible and returns that
 * department's localized display name. A read-only table, built once in the static block, holds
 * thirteen code-to-department entries. Codes missing from it, and null, resolve to the unknown
 * text. needsManufacturingNotification reads the same table, so changing an entry changes both the
 * displayed name and whether a notification is needed.
 */
package kd.macc.cad.mservice.ai.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 部门映射工具类
 * <p>
 * 将错误码映射到用户界面显示的部门名称。
 */
public class DepartmentMapper {

    // ========== 部门标识 ==========
    public static final String DEPT_MANUFACTURING = "MANUFACTURING";
    public static final String DEPT_PURCHASING = "PURCHASING";
    public static final String DEPT_FINANCE = "FINANCE";
    public static final String DEPT_SYSADMIN = "SYSADMIN";
    /**
     * Fallback for codes missing from the table; no entry in the table maps to it.
     */
    public static final String DEPT_UNKNOWN = "UNKNOWN";

    // ========== 错误码 → 部门映射 ==========
    private static final Map<String, String> ERROR_CODE_TO_DEPT;

    static {
        Map<String, String> map = new HashMap<>(16);
        // 财务部门负责
        map.put("CALC-STDCALC-01", DEPT_FINANCE);
        map.put("CALC-STDCALC-03", DEPT_FINANCE);
        map.put("CALC-STDCALC-05", DEPT_FINANCE);
        // 制造部门负责
        map.put("CALC-STDCALC-02", DEPT_MANUFACTURING);
        map.put("CALC-STDCALC-04", DEPT_MANUFACTURING);
        map.put("CALC-STDCALC-06", DEPT_MANUFACTURING);
        map.put("CALC-STDCALC-08", DEPT_MANUFACTURING);

        map.put("CALC-STDCALC-09", DEPT_SYSADMIN);
        map.put("CALC-STDCALC-10", DEPT_FINANCE);
        map.put("CALC-STDCALC-16", DEPT_MANUFACTURING);
        map.put("CALC-STDCALC-17", DEPT_MANUFACTURING);
        map.put("CALC-STDCALC-18", DEPT_MANUFACTURING);
        map.put("CALC-STDCALC-19", DEPT_MANUFACTURING);
        // Wrapped read-only, so getAllMappings can return the shared map without letting callers
        // change it; put on it throws UnsupportedOperationException.
        ERROR_CODE_TO_DEPT = Collections.unmodifiableMap(map);
    }

    /**
     * 获取部门中文名称
     *
     * @param errorCode 错误码
     * @return 部门中文名称，未知错误码返回"未知"
     */
    public static String toDepartment(String errorCode) {
        // 空安全检查
        if (errorCode == null) {
            // Gives the same text as the default branch; getOrDefault on a HashMap would also
            // accept null and fall through to UNKNOWN.
            return ResManager.loadKDString("未知", "DepartmentMapper_0", "macc-cad-mservice", new Object[0]);
        }
        
        // Example: "CALC-STDCALC-09" gives SYSADMIN and the system administrator text, while
        // "CALC-STDCALC-07" is not listed, so it gives UNKNOWN and the unknown text.
        String dept = ERROR_CODE_TO_DEPT.getOrDefault(errorCode, DEPT_UNKNOWN);
        
        // 根据英文常量返回本地化的中文名称
        switch (dept) {
            case DEPT_MANUFACTURING:
                return ResManager.loadKDString("制造部门", "DepartmentMapper_1", "macc-cad-mservice", new Object[0]);
            case DEPT_PURCHASING:
                return ResManager.loadKDString("采购部门", "DepartmentMapper_2", "macc-cad-mservice", new Object[0]);
            case DEPT_FINANCE:
                return ResManager.loadKDString("财务部门", "DepartmentMapper_3", "macc-cad-mservice", new Object[0]);
            case DEPT_SYSADMIN:
                return ResManager.loadKDString("系统管理员", "DepartmentMapper_4", "macc-cad-mservice", new Object[0]);
            default:
                return ResManager.loadKDString("未知", "DepartmentMapper_0", "macc-cad-mservice", new Object[0]);
        }
    }

    /**
     * 判断指定错误码是否需要发送制造部门通知
     *
     * @param errorCode 错误码
     * @return true-制造部门负责错误，需要通知
     */
    public static boolean needsManufacturingNotification(String errorCode) {
        // Uses get, not getOrDefault, so a null or unlisted code yields null, which equals
        // rejects, giving false. Example: "CALC-STDCALC-16" gives true and "CALC-STDCALC-01" gives
        // false.
        return DEPT_MANUFACTURING.equals(ERROR_CODE_TO_DEPT.get(errorCode));
    }

    /**
     * 获取所有错误码映射
     */
    public static Map<String, String> getAllMappings() {
        // Returns the shared read-only map itself, not a copy.
        return ERROR_CODE_TO_DEPT;
    }

    private DepartmentMapper() {
    }
}
