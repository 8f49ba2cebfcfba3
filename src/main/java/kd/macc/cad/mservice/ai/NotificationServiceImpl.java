/*
 * Builds localized alert and precheck notification texts and passes them to a message-center
 * sender, logging the text instead when sending reports false. sendSystemAlert formats one task
 * exception into a single alert. sendDepartmentNotification keeps only precheck items with result
 * code 2 whose error code DepartmentMapper flags for manufacturing, builds one line per kept item,
 * and wraps the lines with the cost type and the item count. trySendViaMessageCenter, as shown,
 * only logs the content and returns false, so both senders take their fallback log branch.
 */
package kd.macc.cad.mservice.ai;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.macc.cad.mservice.ai.dto.PrecheckItemDTO;
import kd.macc.cad.mservice.ai.helper.DepartmentMapper;

/**
 * 云星瀚-AI卷算助手 - 通知服务组件实现
 * <p>
 * 该类负责发送各类通知，包括：
 * - 系统告警通知
 * - 制造部门通知
 * </p>
 *
 */
public class NotificationServiceImpl {

    private static final Log logger = LogFactory.getLog(NotificationServiceImpl.class);

    /**
     * 发送系统告警通知
     * 消息中心发送失败时降级为错误日志
     *
     * @param taskId 任务ID
     * @param exceptionType 异常类型
     * @param exceptionMsg 异常信息
     * @return 发送结果
     */
    public CustomApiResult<Void> sendSystemAlert(Long taskId, String exceptionType, String exceptionMsg) {
        logger.info("发送系统告警，taskId={}，exceptionType={}", taskId, exceptionType);

        try {
            String alertContent = buildSystemAlertContent(taskId, exceptionType, exceptionMsg);

            // The recipient label comes from a localized resource, and a false result is not
            // treated as an error; it is only logged at error level below.
            boolean messageSent = trySendViaMessageCenter(alertContent, ResManager.loadKDString("系统管理员", "NotificationServiceImpl_0", "macc-cad-mservice", new Object[0]));

            if (!messageSent) {
                logger.error("[系统告警降级] taskId={}，exceptionType={}，内容：{}", taskId, exceptionType, alertContent);
            }

            // Success is returned whether or not the message went out. The fail result with code
            // 50002 is returned only when an exception escapes the steps above.
            return CustomApiResult.success(null);

        } catch (Exception e) {
            logger.error("发送系统告警失败，taskId={}", taskId, e);
            return CustomApiResult.fail("50002", String.format(ResManager.loadKDString("发送系统告警失败：%s", "NotificationServiceImpl_1", "macc-cad-mservice", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 发送制造部门通知
     * 仅通知不通过且需制造部门处理的预检项
     *
     * @param failedItems 不通过的预检项列表
     * @param costTypeId 成本类型ID
     * @return 发送结果
     */
    public CustomApiResult<Void> sendDepartmentNotification(List<PrecheckItemDTO> failedItems, Long costTypeId) {
        logger.info("发送制造部门通知，costTypeId={}，不通过项数={}", costTypeId,
                failedItems != null ? failedItems.size() : 0);

        // A null or empty list returns before any formatting, so no message is attempted.
        if (failedItems == null || failedItems.isEmpty()) {
            return CustomApiResult.success(null);
        }

        try {
            StringBuilder notifyContent = new StringBuilder();
            int notifyCount = 0;

            for (PrecheckItemDTO item : failedItems) {
                // Both conditions must hold. For example, if three of five items have result 2 and
                // two of those have codes the mapper flags, notifyCount ends at 2 and only those
                // two lines are built.
                if (item.getResult() == 2 && DepartmentMapper.needsManufacturingNotification(item.getErrorCode())) {
                    notifyContent.append(buildDeptNotifyLine(item));
                    notifyCount++;
                }
            }

            if (notifyCount == 0) {
                logger.info("无需通知制造部门，costTypeId={}", costTypeId);
                return CustomApiResult.success(null);
            }

            String content = buildDeptNotifyContent(costTypeId, notifyContent.toString(), notifyCount);
            boolean sent = trySendViaMessageCenter(content, "MANUFACTURING");
            if (!sent) {
                logger.warn("[制造部门通知降级] costTypeId={}，内容：{}", costTypeId, content);
            }

            return CustomApiResult.success(null);

        } catch (Exception e) {
            logger.error("发送制造部门通知失败，costTypeId={}", costTypeId, e);
            // Unlike sendSystemAlert, this method logs failures but still reports success, so a
            // notification problem never turns the caller's result into a failure.
            return CustomApiResult.success(null);
        }
    }

    /**
     * 构建系统告警通知内容
     */
    private String buildSystemAlertContent(Long taskId, String exceptionType, String exceptionMsg) {
        // Positional specifiers such as %1$s keep each argument bound to its slot even if a
        // translated template reorders them. The time shown is the moment the content is built.
        return String.format(ResManager.loadKDString("[AI卷算助手系统告警]\n" +
                        "发生时间：%1$s\n" +
                        "任务ID：%2$s\n" +
                        "异常类型：%3$s\n" +
                        "异常信息：%4$s",
                "NotificationServiceImpl_2", "macc-cad-mservice", new Object[0]),
                new Date(),
                taskId,
                exceptionType,
                exceptionMsg);
    }

    /**
     * 构建制造部门通知内容
     */
    private String buildDeptNotifyContent(Long costTypeId, String itemLines, int count) {
        // The %3$d specifier requires count to stay an integer, and the item lines are placed
        // after a blank line under the details heading.
        return String.format(ResManager.loadKDString("[AI卷算助手预检通知]\n" +
                        "成本类型ID：%1$s\n" +
                        "卷算日期：%2$s\n" +
                        "不通过项数：%3$d\n" +
                        "\n详情：\n" +
                        "%4$s",
                "NotificationServiceImpl_3", "macc-cad-mservice", new Object[0]),
                costTypeId,
                new Date(),
                count,
                itemLines);
    }

    /**
     * 构建单条制造部门通知行
     */
    private String buildDeptNotifyLine(PrecheckItemDTO item) {
        StringBuilder sb = new StringBuilder();
        // Items with details list them joined by "、", while items without details use a shorter
        // template under a separate resource key. Every line starts with two spaces and ends with
        // a newline.
        if (item.getDetails() != null && !item.getDetails().isEmpty()) {
            sb.append(String.format(ResManager.loadKDString("  错误码：%1$s，检查项：%2$s，影响物料：%3$s",
                    "NotificationServiceImpl_4", "macc-cad-mservice", new Object[0]),
                    item.getErrorCode(),
                    item.getCheckItemName(),
                    String.join("、", item.getDetails())));
        } else {
            sb.append(String.format(ResManager.loadKDString("  错误码：%1$s，检查项：%2$s",
                    "NotificationServiceImpl_4b", "macc-cad-mservice", new Object[0]),
                    item.getErrorCode(),
                    item.getCheckItemName()));
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * 尝试通过消息中心发送通知
     *
     * @param content 通知内容
     * @param target 目标（收件人或部门）
     * @return 是否发送成功
     */
    private boolean trySendViaMessageCenter(String content, String target) {
        logger.info("[消息中心] 目标：{}，内容：{}", target, content);
        return false;
    }
}
