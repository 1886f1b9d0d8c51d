/*
 * Checks an arithmetic formula against a recursive-descent grammar and collects the identifiers it
 * uses, without evaluating anything. parse builds one Parser cursor whose pos is shared by the
 * mutually recursive parseExpr, parseTerm and parseFactor. Each level consumes its own operators
 * and delegates to the next tighter one, so * and / bind tighter than + and -. Identifiers go into
 * a LinkedHashSet, which keeps first-seen order and drops duplicates. Every rejection is a
 * FormulaSyntaxException carrying an index into the original string.
 */
package com.renvanex.gateway.attribution.formula;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 简单归因因子 formula 解析器。
 *
 * <p>支持 + - * / 与括号；
 * <ul>
 *   <li>返回所有出现的 identifier（按首次出现顺序去重）</li>
 *   <li>语法错误抛 {@link FormulaSyntaxException}，含 position</li>
 *   <li>空字符串 / 全是空白 / 不平衡括号 均抛错</li>
 * </ul>
 *
 * <p>词法规则：
 * <ul>
 *   <li>标识符 —— 字母/下划线开头、字母/数字/下划线续</li>
 *   <li>数字 = {@code \d+(\.\d+)?} —— 小数点两侧各至少 1 位数字</li>
 *   <li>负字面量（如 {@code -100}）作为"前导负号 + 数字"成对消费，不当作减号</li>
 * </ul>
 */
public final class FormulaParser {

    /**
     * Holds identifier names only, each once; numeric literals never appear in it.
     */
    public record Parsed(List<String> identifiers) {}

    /**
     * Example: "a + b*(a - 2)" yields [a, b], while "a b" fails at position 2 because parseExpr
     * stops at b, which is not an operator.
     */
    public static Parsed parse(String formula) {
        if (formula == null) {
            throw new FormulaSyntaxException(0, "formula is null");
        }
        Parser p = new Parser(formula);
        // Leading whitespace is skipped first so that an all-blank string is reported as empty at
        // position 0 instead of failing inside parseFactor.
        p.skipWs();
        if (p.eof()) {
            throw new FormulaSyntaxException(0, "empty formula");
        }
        Set<String> idents = new LinkedHashSet<>();
        p.parseExpr(idents);
        p.skipWs();
        // parseExpr returns at the first character it cannot continue with, so leftover input such
        // as the ')' in "a)" is caught here.
        if (!p.eof()) {
            throw new FormulaSyntaxException(p.pos, "unexpected char '" + p.peek() + "'");
        }
        return new Parsed(new ArrayList<>(idents));
    }

    // ===== 内部 =====

    private FormulaParser() {}

    /**
     * Mutable cursor; pos only moves forward and always indexes src, and that index is the
     * position every error reports.
     */
    private static final class Parser {
        final String src;
        int pos = 0;

        Parser(String s) {
            this.src = s;
        }

        boolean eof() {
            return pos >= src.length();
        }

        /**
         * There is no bounds check here; each caller tests eof() before calling peek().
         */
        char peek() {
            return src.charAt(pos);
        }

        void skipWs() {
            while (!eof() && Character.isWhitespace(peek())) {
                pos++;
            }
        }

        // expr := term (('+' | '-') term)*
        void parseExpr(Set<String> out) {
            parseTerm(out);
            skipWs();
            // A '-' seen here is always subtraction, because a term has just been parsed.
            while (!eof() && (peek() == '+' || peek() == '-')) {
                pos++;
                skipWs();
                // Only end of input is checked here; any other bad character after the operator is
                // reported by parseFactor. For example, "a - -5" parses but "a - -b" does not.
                if (eof()) {
                    throw new FormulaSyntaxException(pos, "expected term after operator");
                }
                parseTerm(out);
                skipWs();
            }
        }

        // term := factor (('*' | '/') factor)*
        void parseTerm(Set<String> out) {
            parseFactor(out);
            skipWs();
            while (!eof() && (peek() == '*' || peek() == '/')) {
                pos++;
                skipWs();
                if (eof()) {
                    throw new FormulaSyntaxException(pos, "expected factor after operator");
                }
                parseFactor(out);
                skipWs();
            }
        }

        // factor := '(' expr ')' | literal | ident
        void parseFactor(Set<String> out) {
            skipWs();
            if (eof()) {
                throw new FormulaSyntaxException(pos, "expected identifier or '('");
            }
            char c = peek();
            // A parenthesised sub-expression recurses into parseExpr, so nesting depth is bounded
            // only by the call stack.
            if (c == '(') {
                pos++;
                parseExpr(out);
                skipWs();
                // The position is where ')' was expected; for example, "(a+b" fails at 4.
                if (eof() || peek() != ')') {
                    throw new FormulaSyntaxException(pos, "expected ')'");
                }
                pos++;
                return;
            }
            // 负字面量：'-' 后紧跟数字
            if (c == '-' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1))) {
                pos++;
                consumeNumber();
                return;
            }
            // 数字
            if (Character.isDigit(c)) {
                consumeNumber();
                return;
            }
            // 标识符
            if (isIdentStart(c)) {
                // Identifiers are scanned greedily, so "x1_y" is one name, while "1x" is a number
                // followed by stray input.
                int start = pos;
                pos++;
                while (!eof() && isIdentPart(peek())) {
                    pos++;
                }
                // Re-adding a name keeps its first slot, so "b+a+b" gives [b, a].
                out.add(src.substring(start, pos));
                return;
            }
            throw new FormulaSyntaxException(pos, "unexpected char '" + c + "'");
        }

        /**
         * Both call sites leave pos on a digit. The literal is validated but not recorded.
         */
        void consumeNumber() {
            // \d+(\.\d+)?
            while (!eof() && Character.isDigit(peek())) {
                pos++;
            }
            // A dot needs a digit after it, so "3." and "3.x" both fail at the dot's index.
            if (!eof() && peek() == '.') {
                int dotPos = pos;
                pos++;
                if (eof() || !Character.isDigit(peek())) {
                    throw new FormulaSyntaxException(dotPos, "unexpected char '.'");
                }
                while (!eof() && Character.isDigit(peek())) {
                    pos++;
                }
                // 第二个小数点 → 错
                if (!eof() && peek() == '.') {
                    throw new FormulaSyntaxException(pos, "unexpected char '.'");
                }
            }
        }

        /**
         * Character.isLetter accepts any Unicode letter, not only ASCII.
         */
        static boolean isIdentStart(char c) {
            return Character.isLetter(c) || c == '_';
        }

        static boolean isIdentPart(char c) {
            return isIdentStart(c) || Character.isDigit(c);
        }
    }
}
