/*
 * Each filter holds one comparison and a list of nested filters, each tagged "and" or "or". test
 * evaluates the filter's own comparison, or its preset constant when it has one. It then folds in
 * the nested results in the order they were added, with no precedence, so a.and(b).or(c) gives (a
 * and b) or c. The reader function supplies the value at each property path, and collectProperties
 * lists those paths. of tokenizes an expression and parses it as or-of-and groups. A parenthesized
 * group becomes a constant-true filter joined by "and" to its contents. A comparison whose left
 * side is a literal is decided while parsing. compare reads a missing value as false when compared
 * with a Boolean. It treats a null expected value as meaningful only for = and !=. Equality with a
 * collection means matching one of its values. like turns % and _ into a case-insensitive regular
 * expression.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.store.Values;

/**
 * Stand-in of the platform's query filter: {@code property cp value}, with further filters joined
 * by {@code and}/{@code or} and evaluated left to right. Properties are field paths of the queried
 * entity ({@code a.b}, {@code entry.x}, {@code x_id}); the in-memory store evaluates them.
 * {@link #of(String, Object...)} reads a small expression ({@code a = 'x' and b = ?}).
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\\()|(\\))|(,)|('(?:[^']|'')*')|(-?\\d+(?:\\.\\d+)?)|(\\?)|(<>|!=|>=|<=|=|>|<)|([A-Za-z_][A-Za-z0-9_.]*))");

    private final String property;
    private final String cp;
    private final Object value;
    private Boolean constant;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        copy.constant = constant;
        for (Object[] nest : nests) {
            copy.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path this filter and its nested filters read. */
    public void collectProperties(List<String> paths) {
        if (constant == null && property != null) {
            paths.add(property);
        }
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(paths);
        }
    }

    /** Evaluates the filter with the given reading of property paths. */
    public boolean test(Function<String, Object> reader) {
        boolean result = constant != null ? constant : compare(reader.apply(property), cp, value);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(reader);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    static boolean compare(Object actual, String cp, Object expected) {
        switch (cp) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "in":
                return actual != null && contains(expected, actual);
            case "not in":
                return actual != null && !contains(expected, actual);
            case "like":
                return actual != null && like(actual, expected);
            case "not like":
                return actual != null && !like(actual, expected);
            default:
                break;
        }
        if (expected == null) {
            return "=".equals(cp) ? actual == null : "!=".equals(cp) && actual != null;
        }
        if (actual == null && expected instanceof Boolean) {
            // A true/false column is never null on the platform: one never set reads false.
            actual = Boolean.FALSE;
        }
        if (actual == null) {
            return false;
        }
        switch (cp) {
            case "=":
                // Equal to a collection means equal to one of its values.
                return expected instanceof Collection ? contains(expected, actual) : Values.same(actual, expected);
            case "!=":
            case "<>":
                return !Values.same(actual, expected);
            case ">":
                return Values.compare(actual, expected) > 0;
            case ">=":
                return Values.compare(actual, expected) >= 0;
            case "<":
                return Values.compare(actual, expected) < 0;
            case "<=":
                return Values.compare(actual, expected) <= 0;
            default:
                throw new IllegalArgumentException("Unsupported filter comparison: " + cp);
        }
    }

    private static boolean contains(Object values, Object actual) {
        if (values == null) {
            return false;
        }
        if (values instanceof Collection) {
            for (Object v : (Collection<?>) values) {
                if (Values.same(actual, v)) {
                    return true;
                }
            }
            return false;
        }
        if (values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                if (Values.same(actual, Array.get(values, i))) {
                    return true;
                }
            }
            return false;
        }
        return Values.same(actual, values);
    }

    private static boolean like(Object actual, Object pattern) {
        if (pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(Values.toText(actual)).matches();
    }

    /** A filter read from an expression: comparisons joined by and/or, parentheses, ? parameters. */
    public static QFilter of(String expression, Object... params) {
        Parser parser = new Parser(expression, params);
        QFilter filter = parser.or();
        if (parser.pos < parser.tokens.size()) {
            throw new IllegalArgumentException("Cannot read filter: " + expression);
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(constant != null ? String.valueOf(constant) : property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }

    /** Reads the expression form of {@link #of}. */
    private static final class Parser {

        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String expression, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            Matcher m = TOKEN.matcher(expression);
            int at = 0;
            while (at < expression.length() && m.find(at) && m.start() == at) {
                tokens.add(m.group().trim());
                at = m.end();
            }
            if (!expression.substring(at).trim().isEmpty()) {
                throw new IllegalArgumentException("Cannot read filter: " + expression);
            }
        }

        QFilter or() {
            QFilter filter = and();
            while (accept("or")) {
                filter.or(and());
            }
            return filter;
        }

        QFilter and() {
            QFilter filter = atom();
            while (accept("and")) {
                filter.and(atom());
            }
            return filter;
        }

        QFilter atom() {
            if (accept("(")) {
                QFilter inner = or();
                expect(")");
                return new QFilter(null, "=", null).constantTrue().and(inner);
            }
            String left = next();
            boolean field = Character.isLetter(left.charAt(0)) || left.charAt(0) == '_';
            String cp;
            Object right;
            if (accept("is")) {
                cp = accept("not") ? "is not null" : "is null";
                expect("null");
                right = null;
            } else if (accept("not")) {
                cp = accept("in") ? "not in" : expectThen("like", "not like");
                right = "not in".equals(cp) ? list() : operand(next());
            } else if (accept("in")) {
                cp = "in";
                right = list();
            } else if (accept("like")) {
                cp = "like";
                right = operand(next());
            } else {
                cp = next();
                right = operand(next());
            }
            if (field) {
                return new QFilter(left, cp, right);
            }
            QFilter constant = new QFilter(null, cp, right);
            constant.constant = compare(operand(left), constant.cp, right);
            return constant;
        }

        private List<Object> list() {
            expect("(");
            List<Object> values = new ArrayList<>();
            do {
                Object v = operand(next());
                if (v instanceof Collection) {
                    values.addAll((Collection<?>) v);
                } else {
                    values.add(v);
                }
            } while (accept(","));
            expect(")");
            return values;
        }

        private Object operand(String token) {
            if ("?".equals(token)) {
                return params[param++];
            }
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1).replace("''", "'");
            }
            if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '-') {
                return token.contains(".") ? new java.math.BigDecimal(token) : (Object) Long.valueOf(token);
            }
            throw new IllegalArgumentException("Unsupported filter operand: " + token);
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Filter ends too early");
            }
            return tokens.get(pos++);
        }

        private boolean accept(String word) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("Filter expects " + word);
            }
        }

        private String expectThen(String word, String result) {
            expect(word);
            return result;
        }
    }

    private QFilter constantTrue() {
        constant = Boolean.TRUE;
        return this;
    }
}
