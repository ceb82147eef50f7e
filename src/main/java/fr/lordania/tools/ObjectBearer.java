package fr.lordania.tools;

/**
 * Holds an object.
 */
public interface ObjectBearer<T> {

	T getObject();

	/**
	 * An object with its offsets.
	 */
	public interface OffsetObject<T> extends ObjectBearer<T>, Offset {
	}

	public static final class ObjectBearerTools {

		private ObjectBearerTools() {
		}

		/**
		 * The first bearer whose object equals o (identity for objects without equals), else
		 * null; a null bearers list gives null.
		 */
		public static <B extends ObjectBearer<?>> B containsObject(Iterable<B> bearers, Object o) {
			if (bearers == null)
				return null;
			for (B bearer : bearers) {
				if (bearer == null)
					continue;
				Object object = bearer.getObject();
				if (object == o || (object != null && object.equals(o)))
					return bearer;
			}
			return null;
		}
	}
}
