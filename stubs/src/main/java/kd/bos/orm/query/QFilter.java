/*
 * Filters here are tested on rows held in memory by test, unlike the platform, whose ORM turns a
 * QFilter into a database query instead of evaluating it in Java.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;

/**
 * Stand-in of the platform's query filter, evaluated on rows in memory: comparisons on dotted paths
 * (a path into an entry matches when any entry row matches), joined with and/or, and
 * {@link #of(String, Object...)} for the simple expressions the code writes.
 */
public class QFilter {
    private static final Object LITERAL = new Object();
    private final String property;
    private final String cp;
    private final Object value;
    private Object left = LITERAL;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    private QFilter(Object left, String cp, Object value, boolean literal) {
        this(null, cp, value);
        this.left = left;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    /** Whether the row passes: each and/or joins all that stands before it with the next filter. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        if (property == null) {
            return compare(left, value);
        }
        List<Object> values = new ArrayList<>();
        collect(row, property, values);
        boolean negative = cp.equals("!=") || cp.equals("<>") || cp.startsWith("not");
        if (negative) {
            return values.stream().allMatch(v -> compare(v, value));
        }
        return values.stream().anyMatch(v -> compare(v, value));
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            if (rows.isEmpty()) {
                out.add(null);
            }
            rows.forEach(r -> collect(r, path, out));
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.values().containsKey(path)) {
            out.add(obj.values().get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(obj.get(path));
            return;
        }
        collect(obj.get(path.substring(0, dot)), path.substring(dot + 1), out);
    }

    private boolean compare(Object actual, Object expected) {
        switch (cp) {
            case "=":
                return same(actual, expected);
            case "!=":
            case "<>":
                return !same(actual, expected);
            case "in":
                return toList(expected).stream().anyMatch(e -> same(actual, e));
            case "not in":
                return toList(expected).stream().noneMatch(e -> same(actual, e));
            case "like":
                return like(actual, expected);
            case "not like":
                return !like(actual, expected);
            default:
                Integer order = order(actual, expected);
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    default:
                        throw new IllegalArgumentException("unknown operator " + cp);
                }
        }
    }

    private static boolean same(Object a, Object b) {
        Integer order = order(a, b);
        return order != null ? order == 0 : Objects.equals(Store.plain(a), Store.plain(b));
    }

    private static Integer order(Object a, Object b) {
        a = Store.plain(a);
        b = Store.plain(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && !(a instanceof CharSequence && b instanceof CharSequence)) {
            return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return String.valueOf(a).equalsIgnoreCase(String.valueOf(b)) ? 0 : 1;
        }
        return a.toString().compareTo(b.toString());
    }

    private static long time(Object value) {
        return value instanceof Date ? ((Date) value).getTime() : com.alibaba.fastjson.util.TypeUtils.castToDate(value).getTime();
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean like(Object actual, Object pattern) {
        actual = Store.plain(actual);
        if (actual == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    private static List<Object> toList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return value == null ? new ArrayList<>() : new ArrayList<>(List.of(value));
    }

    /** Parses expressions such as {@code (role.id = ? and bucafunc.id = 7) or (...)} and {@code 1!=1}. */
    public static QFilter of(String expression, Object... params) {
        return new Parser(expression, params).parse();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + (property == null ? left : property) + " " + cp + " " + value + ")");
        nests.forEach(n -> text.append(' ').append(n[0]).append(' ').append(n[1]));
        return text.toString();
    }

    private static final class Parser {
        private static final Pattern TOKEN = Pattern.compile(
                "\\s*(\\(|\\)|\\?|'(?:[^']|'')*'|not\\s+like\\b|not\\s+in\\b|>=|<=|!=|<>|=|>|<|[\\w.]+)", Pattern.CASE_INSENSITIVE);
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String expression, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            Matcher m = TOKEN.matcher(expression);
            int end = 0;
            while (m.find() && m.start() == end) {
                tokens.add(m.group(1));
                end = m.end();
            }
            if (!expression.substring(end).trim().isEmpty()) {
                throw new IllegalArgumentException("cannot parse filter: " + expression);
            }
        }

        QFilter parse() {
            QFilter filter = expression();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("unexpected " + tokens.get(pos));
            }
            return filter;
        }

        private QFilter expression() {
            QFilter filter = term();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("or")) {
                pos++;
                filter.or(term());
            }
            return filter;
        }

        private QFilter term() {
            QFilter filter = factor();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("and")) {
                pos++;
                filter.and(factor());
            }
            return filter;
        }

        private QFilter factor() {
            if (tokens.get(pos).equals("(")) {
                pos++;
                QFilter inner = expression();
                pos++;
                return inner;
            }
            String left = tokens.get(pos++);
            String op = tokens.get(pos++).replaceAll("\\s+", " ").toLowerCase();
            Object right = operand(tokens.get(pos++));
            if (isPath(left)) {
                return new QFilter(left, op, right);
            }
            return new QFilter(operand(left), op, right, true);
        }

        private static boolean isPath(String token) {
            return Character.isLetter(token.charAt(0)) || token.charAt(0) == '_';
        }

        private Object operand(String token) {
            if (token.equals("?")) {
                return params[param++];
            }
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1).replace("''", "'");
            }
            return new BigDecimal(token);
        }
    }
}
