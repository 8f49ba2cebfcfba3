package kd.ai.nova.core.skills;

/**
 * Stand-in of the AI library's skill: a name, what it is for, and the instructions the model reads.
 */
public class Skill {

    private final String name;
    private final String description;
    private final String content;

    public Skill(String name, String description, String content) {
        this.name = name;
        this.description = description;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }
}
