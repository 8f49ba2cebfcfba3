package kd.ai.nova.core.skills.registry.classpath;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.core.skills.Skill;

/**
 * Stand-in of the AI library's classpath skill registry: each {@code <folder>/<skill>/SKILL.md} under
 * the classpath folder (a directory on the class path, not inside a jar) is one skill. The file
 * starts with a front matter between {@code ---} lines ({@code name:} and {@code description:}; the
 * name defaults to the skill's folder); the rest is the skill's instructions.
 */
public class ClasspathSkillRegistry {

    private static final String SKILL_FILE = "SKILL.md";

    private final Map<String, Skill> skills = new LinkedHashMap<>();

    private ClasspathSkillRegistry(String classpathPath) {
        String folder = classpathPath.replaceAll("^/+|/+$", "");
        try {
            Enumeration<URL> roots = ClasspathSkillRegistry.class.getClassLoader().getResources(folder);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                File[] dirs = "file".equals(root.getProtocol()) ? new File(root.toURI()).listFiles(File::isDirectory) : null;
                for (File dir : dirs == null ? new File[0] : dirs) {
                    File file = new File(dir, SKILL_FILE);
                    if (file.isFile()) {
                        add(dir.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("skills under " + folder + ": " + e, e);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Skill> getSkills() {
        return new ArrayList<>(skills.values());
    }

    public Skill getSkill(String name) {
        return skills.get(name);
    }

    private void add(String folderName, String text) {
        String name = folderName;
        String description = "";
        String body = text;
        String[] lines = text.split("\r?\n", -1);
        if (lines.length > 0 && "---".equals(lines[0].trim())) {
            int end = 1;
            for (; end < lines.length && !"---".equals(lines[end].trim()); end++) {
                int colon = lines[end].indexOf(':');
                String key = colon < 0 ? "" : lines[end].substring(0, colon).trim();
                String value = colon < 0 ? "" : lines[end].substring(colon + 1).trim();
                if ("name".equals(key) && !value.isEmpty()) {
                    name = value;
                } else if ("description".equals(key)) {
                    description = value;
                }
            }
            StringBuilder rest = new StringBuilder();
            for (int i = end + 1; i < lines.length; i++) {
                rest.append(lines[i]).append('\n');
            }
            body = rest.toString();
        }
        skills.put(name, new Skill(name, description, body.trim()));
    }

    /** Builder of the registry. */
    public static class Builder {

        private String classpathPath = "skills";

        public Builder classpathPath(String classpathPath) {
            this.classpathPath = classpathPath;
            return this;
        }

        public ClasspathSkillRegistry build() {
            return new ClasspathSkillRegistry(classpathPath);
        }
    }
}
