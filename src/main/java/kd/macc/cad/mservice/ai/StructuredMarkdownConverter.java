package kd.macc.cad.mservice.ai;

import java.util.function.Consumer;

/**
 * <p>结构化 Markdown 格式转换器
 *
 * <p>将一段或多段字符流以换行符({@code \n})切分为行，
 * 适配流式 AI 场景下 token 逐块到达。
 * 每个完整行原样输出（补加换行符），{@code [END]} 行被移除。
 */
public class StructuredMarkdownConverter {

    /** 输出目标 */
    private final Consumer<String> output;

    /** 行缓冲区（处理 chunk 不刚好在换行边界断开的情况） */
    private final StringBuilder lineBuffer = new StringBuilder();

    /**
     * 创建转换器
     *
     * @param output 输出目标，每接收到一行完整内容就通知一次
     */
    public StructuredMarkdownConverter(Consumer<String> output) {
        this.output = output;
    }

    /**
     * 接收一个流字符串块，内部按换行符切分后逐行处理
     *
     * @param chunk 流中连续到达的字符
     */
    public void accept(String chunk) {
        if (chunk == null) {
            return;
        }
        for (int i = 0; i < chunk.length(); i++) {
            char c = chunk.charAt(i);
            // Only '\n' splits lines. A '\r' before it stays in the line, so CRLF input is emitted
            // as "...\r\n".
            if (c == '\n') {
                processLine(lineBuffer.toString());
                // The buffer is cleared after each emitted line, so a line split across chunks is
                // emitted once, whole.
                lineBuffer.setLength(0);
            } else {
                lineBuffer.append(c);
            }
        }
    }

    /**
     * 刷新剩余缓冲区（流结束后调用）
     *
     * <p>当 AI 回复末尾没有换行符时，需要通过此方法处理最后一段内容
     */
    public void flush() {
        // Text after the last '\n' is emitted only here, so callers must call flush when the
        // stream ends. An empty buffer emits nothing.
        if (lineBuffer.length() > 0) {
            processLine(lineBuffer.toString());
            lineBuffer.setLength(0);
        }
    }

    /**
     * 处理单行：移除 [END] 行，输出时统一补加换行符
     *
     * @param line 原始行内容
     */
    private void processLine(String line) {
        // The line is trimmed only for the [END] test. Other lines keep their spacing, and a blank
        // line is still emitted as "\n".
        String trimmed = line.trim();
        if (trimmed.equals("[END]")) {
            return;
        }
        output.accept(line + "\n");
    }

}
