package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.store.MemoryStore;

/**
 * Stand-in of the platform's raw SQL access, run on the in-memory store. Table {@code t_<entity>}
 * is that entity, column {@code fid} its id, {@code f<field>} its field ({@code f<field>id} a
 * reference field). Statement forms: {@code update t_x set fa=?, fb='v' where ...},
 * {@code insert into t_x(fa, fb) values(?, ?)}, {@code delete from t_x where ...}; conditions are
 * comparisons and {@code in (...)} joined by and/or, values as {@code ?} parameters or literals.
 * A statement naming {@code fentryid} works on entry rows kept in their own table: {@code fentryid}
 * is the row's id and {@code fid} the owner's id kept in field {@code fid}.
 */
public class DB {

    private static final Pattern UPDATE = Pattern.compile("(?is)^\\s*update\\s+(\\w+)\\s+set\\s+(.+?)(?:\\s+where\\s+(.+?))?\\s*;?\\s*$");
    private static final Pattern INSERT = Pattern.compile("(?is)^\\s*insert\\s+into\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*values\\s*\\((.*)\\)\\s*;?\\s*$");
    private static final Pattern DELETE = Pattern.compile("(?is)^\\s*delete\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*;?\\s*$");
    private static final Pattern COLUMN = Pattern.compile("\\b(f[a-z0-9_]+)\\b", Pattern.CASE_INSENSITIVE);

    public static long genLongId(String tableName) {
        return MemoryStore.nextId();
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    /**
     * The route is ignored here and every statement runs on the one in-memory store, whereas the
     * platform sends it to the database the route selects.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        run(sql, params == null ? new Object[0] : params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = run(sql, paramsList.get(i));
        }
        return counts;
    }

    /** Runs one statement; returns the number of rows it touched. */
    private static int run(String sql, Object[] rawParams) {
        Object[] params = new Object[rawParams.length];
        for (int i = 0; i < params.length; i++) {
            params[i] = rawParams[i] instanceof SqlParameter ? ((SqlParameter) rawParams[i]).getValue() : rawParams[i];
        }
        Matcher m;
        if ((m = UPDATE.matcher(sql)).matches()) {
            String entity = entity(m.group(1));
            List<String> assignments = split(m.group(2));
            int used = 0;
            List<Object[]> changes = new ArrayList<>();
            for (String assignment : assignments) {
                int eq = assignment.indexOf('=');
                String column = assignment.substring(0, eq).trim();
                String text = assignment.substring(eq + 1).trim();
                Object value = "?".equals(text) ? params[used++] : literal(text);
                changes.add(new Object[]{field(entity, column), value});
            }
            List<Object> ids = ids(entity, m.group(3), Arrays.copyOfRange(params, used, params.length));
            for (Object id : ids) {
                DynamicObject row = MemoryStore.table(entity).get((Long) id);
                for (Object[] change : changes) {
                    MemoryStore.type(entity).learn((String) change[0], null);
                    row.values().put((String) change[0], change[1]);
                }
            }
            return ids.size();
        }
        if ((m = INSERT.matcher(sql)).matches()) {
            String entity = entity(m.group(1));
            List<String> columns = split(m.group(2));
            List<String> texts = split(m.group(3));
            MainEntityType type = MemoryStore.type(entity);
            if (columns.stream().anyMatch(c -> "fentryid".equalsIgnoreCase(c.trim()))) {
                type.learn("fid", null);
            }
            DynamicObject row = new DynamicObject(type);
            int used = 0;
            for (int i = 0; i < columns.size(); i++) {
                String text = texts.get(i).trim();
                row.set(field(entity, columns.get(i).trim()), "?".equals(text) ? params[used++] : literal(text));
            }
            MemoryStore.save(new DynamicObject[]{row});
            return 1;
        }
        if ((m = DELETE.matcher(sql)).matches()) {
            String entity = entity(m.group(1));
            return MemoryStore.delete(entity, ids(entity, m.group(2), params));
        }
        // Any other statement, a select included, throws here, where the platform would hand it to
        // the database to run.
        throw new UnsupportedOperationException("SQL form not supported by the in-memory store: " + sql);
    }

    private static List<Object> ids(String entity, String where, Object[] params) {
        if (where == null) {
            return MemoryStore.queryIds(entity, null, null, -1);
        }
        StringBuilder mapped = new StringBuilder();
        String[] parts = where.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                mapped.append('\'');
            }
            if (i % 2 == 1) {
                mapped.append(parts[i]);
                continue;
            }
            Matcher column = COLUMN.matcher(parts[i]);
            StringBuffer out = new StringBuffer();
            while (column.find()) {
                column.appendReplacement(out, field(entity, column.group(1)));
            }
            column.appendTail(out);
            mapped.append(out);
        }
        return MemoryStore.queryIds(entity, new QFilter[]{QFilter.of(mapped.toString(), params)}, null, -1);
    }

    private static String entity(String table) {
        String name = table.toLowerCase();
        return name.startsWith("t_") ? name.substring(2) : name;
    }

    /** The field a column names: fid the id, f<field> the field, f<field>id a reference field. */
    private static String field(String entity, String column) {
        String name = column.toLowerCase();
        MainEntityType type = MemoryStore.type(entity);
        if (type.getProperty(name) != null) {
            return name;
        }
        if ("fid".equals(name) || "fentryid".equals(name)) {
            return "id";
        }
        String bare = name.substring(1);
        if (type.getProperty(bare) != null) {
            return bare;
        }
        return bare.endsWith("id") && bare.length() > 2 ? bare.substring(0, bare.length() - 2) : bare;
    }

    private static Object literal(String text) {
        if (text.startsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        if ("null".equalsIgnoreCase(text)) {
            return null;
        }
        return text.contains(".") ? (Object) new java.math.BigDecimal(text) : (Object) Long.valueOf(text);
    }

    private static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char c : list.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                items.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        items.add(current.toString());
        return items;
    }
}
