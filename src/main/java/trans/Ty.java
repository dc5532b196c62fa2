package trans;

/**
 * Types of Hol terms and of Nra arrows. Each subclass forwards visit to the TyVisitor overload for
 * its own type. Types are compared structurally with equals.
 */
public abstract class Ty {

	public abstract <R, E> R visit(E env, TyVisitor<R, E> visitor);

	@Override
	public abstract String toString();

	public interface TyVisitor<R, E> {
		public R visit(E env, Exp node);
		public R visit(E env, Void node);
		public R visit(E env, Unit node);
		public R visit(E env, Prop node);
		public R visit(E env, Dom node);
		public R visit(E env, Sum node);
		public R visit(E env, Prod node);
	}

	/**
	 * The types built of two others: two are equal when they are of the same class with equal parts.
	 */
	private abstract static class Binary extends Ty {
		public Ty a;
		public Ty b;
		Binary(Ty a, Ty b) {
			this.a = a;
			this.b = b;
		}
		@Override
		public boolean equals(Object obj) {
			return obj != null && obj.getClass() == getClass() && a.equals(((Binary) obj).a)
				&& b.equals(((Binary) obj).b);
		}
		@Override
		public int hashCode() {
			return 31 * (31 * getClass().getSimpleName().hashCode() + a.hashCode()) + b.hashCode();
		}
	}

	/**
	 * Functions from b to a, so Exp(Prop, t) is a set of t.
	 */
	public static class Exp extends Binary {
		public Exp(Ty a, Ty b) {
			super(a, b);
		}
		@Override
		public <R, E> R visit(E env, TyVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "(" + b + " -> " + a + ")";
		}
	}

	public static class Sum extends Binary {
		public Sum(Ty a, Ty b) {
			super(a, b);
		}
		@Override
		public <R, E> R visit(E env, TyVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "(" + a + " + " + b + ")";
		}
	}

	public static class Prod extends Binary {
		public Prod(Ty a, Ty b) {
			super(a, b);
		}
		@Override
		public <R, E> R visit(E env, TyVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "(" + a + " * " + b + ")";
		}
	}

	/**
	 * The types without fields: any two of the same class are equal.
	 */
	private abstract static class Base extends Ty {
		@Override
		public boolean equals(Object obj) {
			return obj != null && obj.getClass() == getClass();
		}
		@Override
		public int hashCode() {
			return getClass().getSimpleName().hashCode();
		}
		@Override
		public String toString() {
			return getClass().getSimpleName();
		}
	}

	public static class Void extends Base {
		@Override
		public <R, E> R visit(E env, TyVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
	}

	public static class Unit extends Base {
		@Override
		public <R, E> R visit(E env, TyVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
	}

	public static class Prop extends Base {
		@Override
		public <R, E> R visit(E env, TyVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
	}

	public static class Dom extends Base {
		@Override
		public <R, E> R visit(E env, TyVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
	}

}
