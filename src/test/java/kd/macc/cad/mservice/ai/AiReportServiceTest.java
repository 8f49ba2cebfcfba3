/*
 * Tests the diagnostic report, the system alert, the department notification and the daily report,
 * each called through the host with JSON arguments. Diagnostic and daily reports come back as
 * CustomApiResult DTOs, which diagnose and daily check and unwrap. The alert and the notification
 * are judged by what they write to standard error, captured with AiCostSeed.stderrOf. The daily
 * report tests rely on whole-day windows over the seeded rows, and the last one on today's date in
 * a real roll.
 */
package kd.macc.cad.mservice.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.macc.cad.mservice.ai.dto.DailyReportDTO;
import kd.macc.cad.mservice.ai.dto.DiagnosticItemDTO;
import kd.macc.cad.mservice.ai.dto.DiagnosticReportDTO;

/**
 * Diagnostic report, system alert and manufacturing notification, daily report, on the
 * seed j38-aicost.json.
 */
class AiReportServiceTest {

    @BeforeEach
    void seed() throws Exception {
        AiCostSeed.load();
    }

    @Test
    void diagnosticReportThroughTheRegistry() throws Exception {
        // Task 5001 is read together with other tasks started in the same second.
        DiagnosticReportDTO report = diagnose(5001L);
        assertEquals(10L, report.getCostTypeId());
        // The failed items of task 5001 and of 5002, started in the same second; the passed -16 of
        // 5001 adds nothing, 5003 (a second later) is not read.
        assertEquals(Arrays.asList("CALC-STDCALC-02", "CALC-STDCALC-03", "CALC-STDCALC-04", "CALC-STDCALC-16"),
                report.getItems().stream().map(DiagnosticItemDTO::getErrorCode).collect(Collectors.toList()));
        // Departments follow the codes in order: -03 belongs to finance and the other three to
        // manufacturing.
        assertEquals(Arrays.asList("制造部门", "财务部门", "制造部门", "制造部门"),
                report.getItems().stream().map(DiagnosticItemDTO::getDepartment).collect(Collectors.toList()));
        DiagnosticItemDTO cycle = report.getItems().get(0);
        assertEquals("BOM结构存在循环", cycle.getErrorDescription());
        assertEquals("请制造部门检查BOM结构，消除循环引用", cycle.getSuggestedFix());
        // The same error twice is listed once.
        assertEquals(Collections.singletonList("物料“编码：P1；名称：产品1”的BOM存在循环"), cycle.getErrorDetails());
    }

    @Test
    void unknownCheckItemsAndTasksWithoutResults() throws Exception {
        // A code without a description of its own keeps its code, takes the check result's text
        // and is nobody's known department; a warning ("1") counts.
        DiagnosticItemDTO item = diagnose(5003L).getItems().get(0);
        assertEquals("CALC-CUSTOM-99", item.getErrorCode());
        assertEquals("自定义检查有警告。", item.getErrorDescription());
        assertEquals("未知", item.getDepartment());
        assertEquals("请联系系统管理员", item.getSuggestedFix());
        // An unknown task id still succeeds, with no items and a warning message instead of an
        // error.
        DiagnosticReportDTO none = diagnose(9999L);
        assertTrue(none.getItems().isEmpty());
        assertEquals("无检查记录", none.getWarnMessage());
    }

    @Test
    void systemAlertThroughTheRegistry() throws Exception {
        // A one-element array lets the lambda pass the status out, since captured locals must be
        // effectively final.
        String[] result = new String[1];
        String log = AiCostSeed.stderrOf(() -> {
            CustomApiResult<Void> r = AiCostSeed.call("macc.cad.AiCalcService.sendSystemAlert",
                    "[5001,\"NullPointerException\",\"batch 2 stopped\"]");
            result[0] = String.valueOf(r.isStatus());
            return r;
        });
        // No message channel answers, so the alert falls back to the error log and still succeeds.
        assertEquals("true", result[0]);
        assertTrue(log.contains("[系统告警降级] taskId=5001"), log);
        // The log puts the exception type and message on separate lines joined by \n.
        assertTrue(log.contains("异常类型：NullPointerException\n异常信息：batch 2 stopped"), log);
    }

    @Test
    void departmentNotificationKeepsFailedManufacturingItems() throws Exception {
        // Arguments are the check results as a JSON array and the cost type id.
        String log = AiCostSeed.stderrOf(() -> AiCostSeed.call(
                "kd.macc.cad.mservice.ai.NotificationServiceImpl.sendDepartmentNotification",
                "[[{\"errorCode\":\"CALC-STDCALC-02\",\"checkItemName\":\"BOM结构存在循环\",\"result\":2,\"details\":[\"P1\",\"P2\"]},"
                        + "{\"errorCode\":\"CALC-STDCALC-03\",\"checkItemName\":\"取价\",\"result\":2,\"details\":[\"C2\"]},"
                        + "{\"errorCode\":\"CALC-STDCALC-16\",\"checkItemName\":\"未发现符合条件的BOM\",\"result\":1},"
                        + "{\"errorCode\":\"CALC-STDCALC-19\",\"checkItemName\":\"工艺路线\",\"result\":2}],10]"));
        // -03 is the finance department's, -16 only warned: neither is in the notice.
        assertTrue(log.contains("成本类型ID：10"), log);
        // Only -02 and -19 count: -03 is finance's and -16 has result 1, a warning.
        assertTrue(log.contains("不通过项数：2"), log);
        // Affected materials are joined with "、"; an item without details has no material part.
        assertTrue(log.contains("  错误码：CALC-STDCALC-02，检查项：BOM结构存在循环，影响物料：P1、P2\n"
                + "  错误码：CALC-STDCALC-19，检查项：工艺路线\n"), log);
        assertFalse(log.contains("CALC-STDCALC-03") || log.contains("CALC-STDCALC-16"), log);
        // Nothing failed for manufacturing: no notice at all.
        assertEquals("", AiCostSeed.stderrOf(() -> AiCostSeed.call(
                "kd.macc.cad.mservice.ai.NotificationServiceImpl.sendDepartmentNotification",
                "[[{\"errorCode\":\"CALC-STDCALC-01\",\"result\":2}],10]")));
    }

    @Test
    void dailyReportThroughTheRegistry() throws Exception {
        // Start and end are the same day, and the end date covers that whole day.
        DailyReportDTO report = daily(10L, "2025-03-10", "2025-03-10");
        // The pending row of 18:00 still falls in the whole end day; 7005 (03-12) does not.
        assertEquals(4, report.getTotalMaterials());
        assertEquals(2, report.getSuccessCount());
        assertEquals(1, report.getFailCount());
        Map<String, Integer> dist = new HashMap<>();
        for (String code : new String[]{"CALC-STDCALC-02", "CALC-STDCALC-03", "CALC-STDCALC-04", "CALC-STDCALC-16"}) {
            dist.put(code, 1);
        }
        // Each of the four codes occurs once among the day's checks.
        assertEquals(dist, report.getErrorDistribution());
        // New costs of the simulated type against the open-ended costs of its accounting type,
        // the larger change first.
        assertEquals(Arrays.asList("P2 颜色:红 21 19 -9.5200", "P1 null 23 24 4.3500"),
                report.getCostChangeTop10().stream().map(c -> c.getMaterialNumber() + " " + c.getAuxPtyName() + " "
                        + c.getOldCost() + " " + c.getNewCost() + " " + c.getChangePercent()).collect(Collectors.toList()));
    }

    @Test
    void dailyReportWindowsAndEmptyRanges() throws Exception {
        // 03-11..03-12: only the failed row of 03-12; the check result of 03-11 is a warning.
        DailyReportDTO later = daily(10L, "2025-03-11", "2025-03-12");
        assertEquals(1, later.getTotalMaterials());
        assertEquals(0, later.getSuccessCount());
        assertEquals(1, later.getFailCount());
        // With no failed check in the window the distribution is empty, and with no success there
        // is no cost change.
        assertTrue(later.getErrorDistribution().isEmpty());
        assertTrue(later.getCostChangeTop10().isEmpty());
        // Nothing ran in the range (or for the cost type): counts stay unset, with a warning.
        for (DailyReportDTO empty : Arrays.asList(daily(10L, "2025-04-01", "2025-04-30"), daily(30L, "2025-03-10", "2025-03-10"))) {
            assertEquals(0, empty.getTotalMaterials());
            assertNull(empty.getSuccessCount());
            assertEquals("无卷算记录", empty.getWarnMessage());
        }
    }

    @Test
    void dailyReportCountsTheFailedChecksOfARealRun() throws Exception {
        AiCostSeed.rollTwoLevel();
        // The real roll runs on the current day, so the window is today.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The engine's check results of today: a missing price and a missing rate.
        assertEquals("{CALC-STDCALC-03=1, CALC-STDCALC-04=1}", new TreeMap<>(daily(10L, today, today).getErrorDistribution()).toString());
    }

    private static DiagnosticReportDTO diagnose(long taskId) throws Exception {
        CustomApiResult<DiagnosticReportDTO> result = AiCostSeed.call("macc.cad.AiCalcService.generateDiagnosticReport",
                "[" + taskId + "]");
        // A failed status fails the test with the service's message.
        assertTrue(result.isStatus(), result.getMessage());
        return result.getData();
    }

    private static DailyReportDTO daily(long costType, String start, String end) throws Exception {
        CustomApiResult<DailyReportDTO> result = AiCostSeed.call("macc.cad.AiCalcService.generateDailyReport",
                "[" + costType + ",\"" + start + "\",\"" + end + "\"]");
        assertTrue(result.isStatus(), result.getMessage());
        return result.getData();
    }
}
