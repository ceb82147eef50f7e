package lpl.ml.patterns;

import lpl.util.vector.IntVector;

/**
 *  This instance implements the stack of pattern (that can be seen as a transducer)
 */
public class StackPattern {
	/**
	 * Returned by pop() on an empty stack instead of throwing; it cannot be told apart from a
	 * pushed -1.
	 */
	public final static int STACK_EMPTY = -1;
	private IntVector stack_pattern_indexes = null;

	public StackPattern() {
		stack_pattern_indexes = new IntVector();
	}

	/**
	 *  Push the pattern one the stack
	 *
	 * @param  pattern_index Pattern index container
	 */
	public void push(int pattern_index) {
		stack_pattern_indexes.add(pattern_index);
	}
	/**
	 * Replace the pattern in the stack
	 *
	 * @param  pattern_index	Pattern index
	 */
	public void replace(int pattern_index) {
		// Overwrites the top entry, so the stack must not be empty.
		stack_pattern_indexes.setElementAt(pattern_index, stack_pattern_indexes.size() - 1);
	}
	/**
	 *  Get the last pattern of the stack and remove it
	 *
	 * @return    The index of the pattern
	 */
	public int pop() {
		if (stack_pattern_indexes.size() == 0)
			return STACK_EMPTY;
		int i = stack_pattern_indexes.lastElement();
		stack_pattern_indexes.removeElementAt(stack_pattern_indexes.size() - 1);
		return i;
	}
	/**
	 * Test if stack is empty
	 *
	 * @return TRUE if the stack is empty
	 */
	public boolean isEmpty() {
		return (stack_pattern_indexes.size() == 0);
	}
	/**
	 * Get the pattern on the stack, but don't remove
	 *
	 * @return The last pattern index
	 */
	public int peek() {
		// Unlike pop(), there is no empty check, so call this only on a non-empty stack.
		return stack_pattern_indexes.lastElement();
	}
	/**
	 * Get the current stack as a string
	 */
	@Override
	public String toString() {
		int i;
		String s = new String("");
		// Lists bottom to top, each entry followed by "|" (for example "3|7|"). An empty stack
		// gives "".
		for (i = 0; i < stack_pattern_indexes.size(); i++) {
			s += stack_pattern_indexes.get(i) + "|";
		}
		return s;
	}
}
