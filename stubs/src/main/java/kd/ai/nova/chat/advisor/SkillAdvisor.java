package kd.ai.nova.chat.advisor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.nova.chat.ChatRequest;
import kd.ai.nova.chat.ChatResponse;
import kd.ai.nova.core.message.Message;
import kd.ai.nova.core.skills.Skill;
import kd.ai.nova.core.skills.registry.classpath.ClasspathSkillRegistry;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolParam;
import kd.ai.nova.core.tool.method.MethodToolCallbackProvider;
import reactor.core.publisher.Flux;

/**
 * Stand-in of the AI library's skill advisor: tells the model, in the system text, which skills the
 * registry has ({@code skill=<name>: <description>} per line), gives it the {@code read_skill} tool
 * that returns a skill's instructions, and adds the tools grouped under each skill to the request
 * (a tool the request already has by that name is kept).
 */
public class SkillAdvisor implements Advisor {

    private final ClasspathSkillRegistry skillRegistry;
    private final Map<String, List<ToolCallback>> groupedTools;
    private final ToolCallback[] skillTools;

    private SkillAdvisor(ClasspathSkillRegistry skillRegistry, Map<String, List<ToolCallback>> groupedTools) {
        this.skillRegistry = skillRegistry;
        this.groupedTools = groupedTools;
        this.skillTools = MethodToolCallbackProvider.builder().toolObjects(new SkillTools()).build().getToolCallbacks();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Flux<ChatResponse> adviseStream(ChatRequest request, AdvisorChain chain) {
        StringBuilder list = new StringBuilder();
        for (Skill skill : skillRegistry.getSkills()) {
            list.append("\nskill=").append(skill.getName()).append(": ").append(skill.getDescription());
        }
        List<Message> messages = new ArrayList<>();
        boolean added = false;
        for (Message m : request.messages()) {
            if (!added && m.role() == Message.Role.SYSTEM) {
                m = Message.of(Message.Role.SYSTEM, m.text() + "\n" + list);
                added = true;
            }
            messages.add(m);
        }
        if (!added) {
            messages.add(0, Message.of(Message.Role.SYSTEM, list.toString().trim()));
        }
        Map<String, ToolCallback> tools = new LinkedHashMap<>(request.tools());
        for (ToolCallback callback : skillTools) {
            tools.putIfAbsent(callback.getToolDefinition().getName(), callback);
        }
        for (List<ToolCallback> group : groupedTools.values()) {
            for (ToolCallback callback : group) {
                tools.putIfAbsent(callback.getToolDefinition().getName(), callback);
            }
        }
        return chain.next(request.with(messages, tools));
    }

    /** The tool the advisor gives the model. */
    public class SkillTools {

        @Tool(name = "read_skill", description = "读取技能的说明（技能名见系统提示中的 skill=）")
        public String readSkill(@ToolParam(name = "skill", description = "技能名") String skill) {
            Skill found = skillRegistry.getSkill(skill);
            if (found == null) {
                return "no skill named " + skill + "; skills: "
                        + skillRegistry.getSkills().stream().map(Skill::getName).collect(Collectors.toList());
            }
            return found.getContent();
        }
    }

    /** Builder of the advisor. */
    public static class Builder {

        private ClasspathSkillRegistry skillRegistry;
        private Map<String, List<ToolCallback>> groupedTools = new LinkedHashMap<>();

        public Builder skillRegistry(ClasspathSkillRegistry skillRegistry) {
            this.skillRegistry = skillRegistry;
            return this;
        }

        public Builder groupedTools(Map<String, List<ToolCallback>> groupedTools) {
            this.groupedTools = groupedTools;
            return this;
        }

        public SkillAdvisor build() {
            return new SkillAdvisor(skillRegistry, groupedTools);
        }
    }
}
