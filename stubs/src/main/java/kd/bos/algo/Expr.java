package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in helper of the row sets: parses and evaluates the expression strings they take (fields, literals, null,
 * arithmetic, comparisons, and/or/not, is [not] null, [not] in, like, case when, and the aggregates sum, count, min,
 * max, avg of executeSql) with SQL's null rules.
 */
final class Expr {

    /** Evaluates on a row; aggregates read the group the row heads (null outside grouping: the row alone). */
    interface Fn {
        Object apply(Object[] row, List<Object[]> group);
    }

    /** A select or order-by item: an expression with its output name, or its direction. */
    static final class Item {
        final Expr expr;
        final String name;
        final boolean desc;

        Item(Expr expr, String name, boolean desc) {
            this.expr = expr;
            this.name = name;
            this.desc = desc;
        }
    }

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "is", "null", "in",
            "like", "case", "when", "then", "else", "end", "true", "false", "as", "select", "from", "where", "group",
            "by", "order", "asc", "desc"));
    private static final Set<String> AGGREGATES = new HashSet<>(Arrays.asList("sum", "count", "min", "max", "avg"));
    private static final List<String> COMPARATORS = Arrays.asList("=", "==", "!=", "<>", "<", ">", "<=", ">=");

    final Fn fn;
    final DataType type;
    final boolean agg;

    private Expr(Fn fn, DataType type, boolean agg) {
        this.fn = fn;
        this.type = type;
        this.agg = agg;
    }

    Object eval(Object[] row) {
        return fn.apply(row, null);
    }

    // ---------------------------------------------------------------- entry points

    /** The value at a position of the row. */
    static Expr field(int i, DataType type) {
        return new Expr((r, g) -> r[i], type, false);
    }

    static Expr parse(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.or();
        p.end();
        return e;
    }

    /** A comma list of "expr [as] [alias]" items. */
    static List<Item> items(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        List<Item> items = p.items();
        p.end();
        return items;
    }

    /** Order-by items "expr [asc|desc]". */
    static List<Item> orderItems(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        List<Item> items = p.orderItems();
        p.end();
        return items;
    }

    /** A parsed "select items [where cond] [group by exprs] [order by items]" over one row set. */
    static final class Query {
        List<Item> items;
        Expr where;
        final List<Expr> groupBy = new ArrayList<>();
        String orderBy;
    }

    static Query query(String sql, RowMeta meta) {
        Query q = new Query();
        Parser p = new Parser(sql, meta);
        p.expect("select");
        q.items = p.items();
        q.where = p.accept("where") ? p.or() : null;
        if (p.accept("group")) {
            p.expect("by");
            do {
                q.groupBy.add(p.or());
            } while (p.accept(","));
        }
        if (p.accept("order")) {
            p.expect("by");
            q.orderBy = p.rest();
        }
        p.end();
        return q;
    }

    // ---------------------------------------------------------------- values

    static BigDecimal big(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        } else if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    /** Orders two non-null values: numbers by value, dates by time, else by their natural or string order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            try {
                return big(a).compareTo(big(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** A value made comparable by equals/hashCode the way {@link #compare} sees it (grouping, joins, distinct). */
    static Object key(Object v) {
        if (v instanceof Number) {
            return big(v).stripTrailingZeros();
        }
        return v instanceof Date ? (Object) ((Date) v).getTime() : v;
    }

    // ---------------------------------------------------------------- parser

    private static final class Parser {
        private final String src;
        private final RowMeta meta;
        private final List<String> toks = new ArrayList<>();
        private final List<int[]> spans = new ArrayList<>();
        private int pos;

        Parser(String src, RowMeta meta) {
            this.src = src;
            this.meta = meta;
            tokenize();
        }

        private void tokenize() {
            int i = 0;
            int n = src.length();
            while (i < n) {
                char c = src.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }
                if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw new IllegalArgumentException("Unclosed string in: " + src);
                        }
                        if (src.charAt(i) == '\'') {
                            if (i + 1 < n && src.charAt(i + 1) == '\'') {
                                sb.append('\'');
                                i += 2;
                                continue;
                            }
                            i++;
                            break;
                        }
                        sb.append(src.charAt(i++));
                    }
                    add(sb.toString(), start, i);
                } else if (Character.isDigit(c)) {
                    while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) {
                        i++;
                    }
                    add(src.substring(start, i), start, i);
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || "_$.".indexOf(src.charAt(i)) >= 0)) {
                        i++;
                    }
                    add(src.substring(start, i), start, i);
                } else {
                    String two = i + 1 < n ? src.substring(i, i + 2) : "";
                    i += Arrays.asList("==", "!=", "<>", "<=", ">=").contains(two) ? 2 : 1;
                    add(src.substring(start, i), start, i);
                }
            }
        }

        private void add(String tok, int start, int end) {
            toks.add(tok);
            spans.add(new int[] {start, end});
        }

        private String peek() {
            return pos < toks.size() ? toks.get(pos) : null;
        }

        private boolean isWord(String tok, String word) {
            return tok != null && tok.equalsIgnoreCase(word);
        }

        boolean accept(String t) {
            if (isWord(peek(), t)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String t) {
            if (!accept(t)) {
                throw error("'" + t + "' expected");
            }
        }

        void end() {
            if (pos < toks.size()) {
                throw error("unexpected '" + peek() + "'");
            }
        }

        String rest() {
            String r = pos < toks.size() ? src.substring(spans.get(pos)[0]) : "";
            pos = toks.size();
            return r;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " in expression: " + src);
        }

        private boolean isName(String tok) {
            return tok != null && (Character.isLetter(tok.charAt(0)) || tok.charAt(0) == '_' || tok.charAt(0) == '$')
                    && !KEYWORDS.contains(tok.toLowerCase(Locale.ROOT));
        }

        List<Item> items() {
            List<Item> items = new ArrayList<>();
            do {
                int first = pos;
                Expr e = or();
                String name = src.substring(spans.get(first)[0], spans.get(pos - 1)[1]).trim();
                if (accept("as") || isName(peek())) {
                    name = toks.get(pos++);
                }
                items.add(new Item(e, name, false));
            } while (accept(","));
            return items;
        }

        List<Item> orderItems() {
            List<Item> items = new ArrayList<>();
            do {
                Expr e = or();
                boolean desc = accept("desc");
                if (!desc) {
                    accept("asc");
                }
                items.add(new Item(e, null, desc));
            } while (accept(","));
            return items;
        }

        Expr or() {
            Expr l = and();
            while (accept("or")) {
                Fn a = l.fn;
                Fn b = and().fn;
                l = bool((r, g) -> {
                    Object x = a.apply(r, g);
                    if (Boolean.TRUE.equals(x)) {
                        return true;
                    }
                    Object y = b.apply(r, g);
                    return Boolean.TRUE.equals(y) ? Boolean.TRUE : x == null || y == null ? null : Boolean.FALSE;
                }, l);
            }
            return l;
        }

        private Expr and() {
            Expr l = not();
            while (accept("and")) {
                Fn a = l.fn;
                Fn b = not().fn;
                l = bool((r, g) -> {
                    Object x = a.apply(r, g);
                    if (Boolean.FALSE.equals(x)) {
                        return false;
                    }
                    Object y = b.apply(r, g);
                    return Boolean.FALSE.equals(y) ? Boolean.FALSE : x == null || y == null ? null : Boolean.TRUE;
                }, l);
            }
            return l;
        }

        private Expr not() {
            if (accept("not")) {
                Fn a = not().fn;
                return bool((r, g) -> {
                    Object x = a.apply(r, g);
                    return x == null ? null : !Boolean.TRUE.equals(x);
                }, null);
            }
            return comparison();
        }

        private Expr comparison() {
            Expr l = additive();
            Fn a = l.fn;
            if (accept("is")) {
                boolean neg = accept("not");
                expect("null");
                return bool((r, g) -> (a.apply(r, g) == null) != neg, l);
            }
            boolean neg = accept("not");
            if (accept("in")) {
                expect("(");
                List<Fn> list = new ArrayList<>();
                do {
                    list.add(additive().fn);
                } while (accept(","));
                expect(")");
                return bool((r, g) -> {
                    Object x = a.apply(r, g);
                    if (x == null) {
                        return null;
                    }
                    for (Fn f : list) {
                        Object y = f.apply(r, g);
                        if (y != null && compare(x, y) == 0) {
                            return !neg;
                        }
                    }
                    return neg;
                }, l);
            }
            if (accept("like")) {
                Fn b = additive().fn;
                return bool((r, g) -> {
                    Object x = a.apply(r, g);
                    Object y = b.apply(r, g);
                    if (x == null || y == null) {
                        return null;
                    }
                    StringBuilder re = new StringBuilder();
                    for (char c : y.toString().toCharArray()) {
                        re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                    }
                    return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(x.toString()).matches() != neg;
                }, l);
            }
            if (neg) {
                throw error("'in' or 'like' expected after 'not'");
            }
            String op = peek();
            if (op == null || !COMPARATORS.contains(op)) {
                return l;
            }
            pos++;
            Fn b = additive().fn;
            return bool((r, g) -> {
                Object x = a.apply(r, g);
                Object y = b.apply(r, g);
                if (x == null || y == null) {
                    return null;
                }
                int c = compare(x, y);
                switch (op) {
                    case "<":
                        return c < 0;
                    case ">":
                        return c > 0;
                    case "<=":
                        return c <= 0;
                    case ">=":
                        return c >= 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    default:
                        return c == 0;
                }
            }, l);
        }

        private Expr additive() {
            Expr l = multiplicative();
            while ("+".equals(peek()) || "-".equals(peek())) {
                l = arithmetic(toks.get(pos++).charAt(0), l, multiplicative());
            }
            return l;
        }

        private Expr multiplicative() {
            Expr l = unary();
            while ("*".equals(peek()) || "/".equals(peek()) || "%".equals(peek())) {
                l = arithmetic(toks.get(pos++).charAt(0), l, unary());
            }
            return l;
        }

        private Expr unary() {
            if (accept("-")) {
                Expr e = unary();
                return arithmetic('-', new Expr((r, g) -> 0L, DataType.LongType, false), e);
            }
            accept("+");
            return primary();
        }

        private Expr primary() {
            String t = peek();
            if (t == null) {
                throw error("unexpected end");
            }
            pos++;
            if (t.equals("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (isWord(t, "case")) {
                return caseWhen();
            }
            if (isWord(t, "null")) {
                return new Expr((r, g) -> null, DataType.AnyType, false);
            }
            if (isWord(t, "true") || isWord(t, "false")) {
                Boolean b = Boolean.valueOf(t.toLowerCase(Locale.ROOT));
                return new Expr((r, g) -> b, DataType.BooleanType, false);
            }
            if (t.startsWith("'")) {
                String s = t.substring(1);
                return new Expr((r, g) -> s, DataType.StringType, false);
            }
            if (Character.isDigit(t.charAt(0))) {
                Object num;
                if (t.contains(".")) {
                    num = new BigDecimal(t);
                } else {
                    long l = Long.parseLong(t);
                    num = l == (int) l ? (Object) (int) l : (Object) l;
                }
                return new Expr((r, g) -> num, DataType.of(num), false);
            }
            if (!isName(t)) {
                throw error("unexpected '" + t + "'");
            }
            if ("(".equals(peek())) {
                pos++;
                return aggregate(t.toLowerCase(Locale.ROOT));
            }
            int i = meta.getFieldIndex(t);
            return field(i, meta.getField(i).getDataType());
        }

        private Expr caseWhen() {
            List<Fn> conds = new ArrayList<>();
            List<Fn> values = new ArrayList<>();
            DataType type = DataType.AnyType;
            boolean agg = false;
            while (accept("when")) {
                Expr c = or();
                expect("then");
                Expr v = or();
                conds.add(c.fn);
                values.add(v.fn);
                type = type == DataType.AnyType ? v.type : type;
                agg |= c.agg || v.agg;
            }
            if (conds.isEmpty()) {
                throw error("'when' expected");
            }
            Fn otherwise = null;
            if (accept("else")) {
                Expr e = or();
                otherwise = e.fn;
                type = type == DataType.AnyType ? e.type : type;
                agg |= e.agg;
            }
            expect("end");
            Fn last = otherwise;
            return new Expr((r, g) -> {
                for (int k = 0; k < conds.size(); k++) {
                    if (Boolean.TRUE.equals(conds.get(k).apply(r, g))) {
                        return values.get(k).apply(r, g);
                    }
                }
                return last == null ? null : last.apply(r, g);
            }, type, agg);
        }

        private Expr aggregate(String name) {
            if (!AGGREGATES.contains(name)) {
                throw error("unknown function " + name);
            }
            Expr arg = "*".equals(peek()) ? null : or();
            if (arg == null) {
                pos++;
            }
            expect(")");
            Fn f = arg == null ? (r, g) -> 1 : arg.fn;
            DataType type = name.equals("count") ? DataType.LongType : name.equals("avg") ? DataType.BigDecimalType
                    : name.equals("sum") && !arg.type.isIntegral() ? DataType.BigDecimalType
                    : name.equals("sum") ? DataType.LongType : arg.type;
            return new Expr((r, g) -> {
                List<Object[]> rows = g == null ? Collections.singletonList(r) : g;
                Object acc = null;
                long count = 0;
                for (Object[] row : rows) {
                    Object v = f.apply(row, null);
                    if (v == null) {
                        continue;
                    }
                    count++;
                    if (name.equals("min") || name.equals("max")) {
                        int c = acc == null ? 0 : compare(v, acc);
                        acc = acc == null || (name.equals("min") ? c < 0 : c > 0) ? v : acc;
                    } else if (!name.equals("count")) {
                        acc = acc == null ? big(v) : ((BigDecimal) acc).add(big(v));
                    }
                }
                if (name.equals("count")) {
                    return count;
                }
                if (name.equals("avg")) {
                    return acc == null ? null : ((BigDecimal) acc).divide(BigDecimal.valueOf(count), MathContext.DECIMAL128);
                }
                return acc == null ? null : type.convert(acc);
            }, type, true);
        }

        private Expr bool(Fn fn, Expr from) {
            return new Expr(fn, DataType.BooleanType, from != null && from.agg);
        }

        private Expr arithmetic(char op, Expr l, Expr r) {
            Fn a = l.fn;
            Fn b = r.fn;
            boolean text = op == '+' && (l.type == DataType.StringType || r.type == DataType.StringType);
            boolean integral = op != '/' && l.type.isIntegral() && r.type.isIntegral();
            DataType type = text ? DataType.StringType : integral ? DataType.LongType : DataType.BigDecimalType;
            return new Expr((row, g) -> {
                Object x = a.apply(row, g);
                Object y = b.apply(row, g);
                if (x == null || y == null) {
                    return null;
                }
                if (text || (op == '+' && (x instanceof String && !(y instanceof Number)
                        || y instanceof String && !(x instanceof Number)))) {
                    return x.toString() + y;
                }
                BigDecimal p = big(x);
                BigDecimal q = big(y);
                BigDecimal v;
                switch (op) {
                    case '+':
                        v = p.add(q);
                        break;
                    case '-':
                        v = p.subtract(q);
                        break;
                    case '*':
                        v = p.multiply(q);
                        break;
                    case '%':
                        v = q.signum() == 0 ? null : p.remainder(q);
                        break;
                    default:
                        v = q.signum() == 0 ? null : p.divide(q, MathContext.DECIMAL128);
                }
                return v == null ? null : integral ? (Object) v.longValue() : v;
            }, type, l.agg || r.agg);
        }
    }
}
