package unnamed;

/**
 * State of the operator-precedence parser that StoryEngine runs for "if" conditions. table is
 * indexed by [operator on the stack][incoming symbol], both as positions in symbols: '<' pushes
 * the symbol, '=' pops a matching bracket or sentinel, '>' reduces, 'E' fails the condition.
 */
public final class ConditionParser {
    public StoryEngine engine;
    public String expression;
    public int pos;
    public int end;
    public String symbols = "!&|<=>()#";
    public char[][] table = {
        //        !    &    |    <    =    >    (    )    #
        /* ! */ {'<', '>', '>', '>', '>', '>', '<', '>', '>'},
        /* & */ {'<', '>', '>', '<', '<', '<', '<', '>', '>'},
        /* | */ {'<', '<', '>', '<', '<', '<', '<', '>', '>'},
        /* < */ {'<', '>', '>', '>', '>', '>', '<', '>', '>'},
        /* = */ {'<', '>', '>', '>', '>', '>', '<', '>', '>'},
        /* > */ {'<', '>', '>', '>', '>', '>', '<', '>', '>'},
        /* ( */ {'<', '<', '<', '<', '<', '<', '<', '=', 'E'},
        /* ) */ {'E', 'E', 'E', 'E', 'E', 'E', 'E', 'E', 'E'},
        /* # */ {'<', '<', '<', '<', '<', '<', '<', 'E', '='}};
    public IntStack values = new IntStack();
    public IntStack operators = new IntStack();

    public ConditionParser(StoryEngine engine) {
        this.engine = engine;
    }

    /** A stack of ints; top is the number of entries held. */
    public static final class IntStack {
        private int[] items = new int[32];
        public int top;

        public final void push(int value) {
            items[top++] = value;
        }

        public final int pop() {
            return items[--top];
        }

        public final int peek() {
            return items[top - 1];
        }
    }
}
