package fr.lordania.tools;

/**
 * A fixed offset carrying an object. Equality stays the identity (used as map key).
 */
public class FixedOffsetObject<T> extends FixedOffset implements ObjectBearer.OffsetObject<T> {

	public final T object;

	public FixedOffsetObject(T object, int start, int end) {
		super(start, end);
		this.object = object;
	}

	public FixedOffsetObject(T object, Offset offset) {
		super(offset);
		this.object = object;
	}

	@Override
	public T getObject() {
		return object;
	}
}
