package trans;

/**
 * Three values; Trans's Nra type-check returns (domain, codomain, rebuilt term) in one.
 */
public class Triple<A, B, C> {
	public A first;
	public B second;
	public C third;

	public Triple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ", " + third + ")";
	}
}
