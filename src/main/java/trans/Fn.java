package trans;

/**
 * What Interp makes of an Nra arrow: the function it denotes over the model.
 */
public interface Fn {
	public Object of(Object x);
}
