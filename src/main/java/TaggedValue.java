// Key Value pair with extra object (hidden) 

public class TaggedValue extends KeyedValue {

	private Object extra = null;

	public TaggedValue(int key, Object extra, Object value) {
		super(key, value);
		this.extra = extra;
	}
	
	public TaggedValue(int key, Object value) {
		super(key, value);
	}

	public Object getData() {
		return extra;
	}
	
}
