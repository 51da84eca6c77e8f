// Stand-in for the Mapbox Android SDK 4.x Filter: the filter statements the code builds, kept as data.
package com.mapbox.mapboxsdk.style.layers;

/**
 * Only all, gt and lte can be built here. The SDK's Filter also offers other operators, such as
 * eq, neq, any and has.
 */
public class Filter {
    private Filter() {
    }

    /**
     * A filter expression; toArray gives its style-spec form, e.g. ["<=", "key", 3].
     */
    public abstract static class Statement {
        protected final String operator;

        Statement(String operator) {
            this.operator = operator;
        }

        public abstract Object[] toArray();
    }

    private static class SimpleStatement extends Statement {
        private final String key;
        private final Object value;

        SimpleStatement(String operator, String key, Object value) {
            super(operator);
            this.key = key;
            this.value = value;
        }

        @Override
        public Object[] toArray() {
            return new Object[] { operator, key, value };
        }
    }

    private static class CompoundStatement extends Statement {
        private final Statement[] statements;

        CompoundStatement(String operator, Statement... statements) {
            super(operator);
            this.statements = statements;
        }

        @Override
        public Object[] toArray() {
            Object[] array = new Object[statements.length + 1];
            array[0] = operator;
            for (int i = 0; i < statements.length; i++) {
                array[i + 1] = statements[i].toArray();
            }
            return array;
        }
    }

    public static Statement all(Statement... statements) {
        return new CompoundStatement("all", statements);
    }

    public static Statement gt(String key, Object value) {
        return new SimpleStatement(">", key, value);
    }

    public static Statement lte(String key, Object value) {
        return new SimpleStatement("<=", key, value);
    }
}
