/*
 * Unchecked error for a rejected formula that keeps the character index as a field, so callers can
 * read it without parsing the message text.
 */
package com.renvanex.gateway.attribution.formula;

/**
 * formula 语法错误，附带出错位置 position。
 */
public class FormulaSyntaxException extends RuntimeException {
    private final int position;

    public FormulaSyntaxException(int position, String reason) {
        super("formula syntax error at pos " + position + ": " + reason);
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
