/*
 * Reads every error and validation entry of one OperationResult and builds one text from their
 * non-empty messages. When there are none, it returns the result's own message unchanged, which
 * may be null.
 */
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Turns a failed operation's result into one error text.
 */
public class OperationResultHelper {

    private OperationResultHelper() {
    }

    /**
     * The distinct messages of the result's errors and validation failures, one per line; the
     * result's own message when it carries none.
     */
    public static String errorMsgHandle(OperationResult result) {
        // A LinkedHashSet drops repeated messages but keeps first-seen order, so two rows failing
        // with the same text show it once.
        Set<String> messages = new LinkedHashSet<>(8);
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getMessage() != null && !info.getMessage().isEmpty()) {
                messages.add(info.getMessage());
            }
        }
        if (messages.isEmpty()) {
            return result.getMessage();
        }
        return String.join("\n", messages);
    }
}
