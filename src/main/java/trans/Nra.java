/*
 * Abstract syntax for a point-free term language. Each node kind is a static subclass whose visit
 * calls visitor.visit(env, this), so overload resolution picks the matching NraVisitor method.
 * Nodes that stand for basic operations carry Ty annotations, while combinators such as Comp, Pair
 * and Case hold subterms. toString renders a compact text syntax, and the shared printTypes flag
 * controls whether type annotations are printed.
 */
package trans;

public abstract class Nra {
	
	/**
	 * env is handed to the visitor unchanged; R is whatever the visitor computes.
	 */
	public abstract <R, E> R visit(E env, NraVisitor<R,E> visitor);
	
	@Override
	public abstract String toString();
	
	/**
	 * One switch shared by every node and read on each toString call. Nodes without Ty fields
	 * print the same either way, though their subterms may not.
	 */
	static boolean printTypes = false;

	/**
	 * One method per node subclass below. Adding a node kind needs a method here and an
	 * implementation in every visitor.
	 */
	public interface NraVisitor<R, E> {
		public R visit(E env, Id node);
		public R visit(E env, Comp node);
		public R visit(E env, TT node);
		public R visit(E env, FF node);
		public R visit(E env, Proj1 node);
		public R visit(E env, Proj2 node);
		public R visit(E env, Inj1 node);
		public R visit(E env, Inj2 node);
		public R visit(E env, Case node);
		public R visit(E env, Pair node);
		public R visit(E env, Lam node);
		public R visit(E env, App node);
		public R visit(E env, Eq node);
		public R visit(E env, Ret node);
		public R visit(E env, Bind node);
		public R visit(E env, Zero node);
		public R visit(E env, Plus node);
		public R visit(E env, Pow node);
		public R visit(E env, Map node);
		public R visit(E env, Str node);
		public R visit(E env, ToProp node);
		public R visit(E env, FromProp node);
		public R visit(E env, Dist1 node);
	}
	
	/**
	 * The three type annotations are read here only by toString.
	 */
	public static class Dist1 extends Nra {
		public Ty a;
		public Ty b;
		public Ty c;
		public Dist1(Ty a, Ty b, Ty c) {
			this.a = a;
			this.b = b;
			this.c = c;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "dist1 " + a + " " + b + " " + c;
			}
			else {
				return "dist1";
			}
		}
	}
	
	/**
	 * No fields; always prints the fixed keyword.
	 */
	public static class ToProp extends Nra {
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "toprop";
		}
	}
	
	/**
	 * No fields; always prints the fixed keyword.
	 */
	public static class FromProp extends Nra {
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "fromprop";
		}
	}
	
	/**
	 * The type annotation is printed only when printTypes is set.
	 */
	public static class Id extends Nra {
		public Ty t;
		public Id(Ty t) {
			this.t = t;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "id " + t;
			}
			else {
				return "id";
			}		
		}
	}
	
	public static class TT extends Nra {
		public Ty t;
		public TT(Ty t) {
			this.t = t;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "tt " + t;
			}
			else {
				return "tt";
			}
		}
	}
	
	/**
	 * Holds only a type annotation; the node itself carries no other data.
	 */
	public static class FF extends Nra {
		public Ty t;
		public FF(Ty t) {
			this.t = t;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "ff " + t;
			}
			else {
				return "ff";
			}
		}
	}
	
	/**
	 * The two type annotations appear only in toString output here.
	 */
	public static class Str extends Nra {
		public Ty l;
		public Ty r;
		public Str(Ty l, Ty r) {
			this.l = l;
			this.r = r;
		}

		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "str " + l + " " + r;
			}
			else {
				return "str";
			}
		}
	}
	
	/**
	 * Printed as "fst", with its two type annotations when printTypes is set.
	 */
	public static class Proj1 extends Nra {
		public Ty l;
		public Ty r;
		public Proj1(Ty l, Ty r) {
			this.l = l;
			this.r = r;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "fst " + l + " " + r;
			}
			else {
				return "fst";
			}
		}
	}
	
	/**
	 * Printed as "snd", with its two type annotations when printTypes is set.
	 */
	public static class Proj2 extends Nra {
		public Ty l;
		public Ty r;
		public Proj2(Ty l, Ty r) {
			this.l = l;
			this.r = r;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "snd " + l + " " + r;
			}
			else {
				return "snd";
			}
		}
	}
	
	/**
	 * A pairing of two terms, not a value pair: an interpreter can run both on one input. It
	 * prints as "<l, r>".
	 */
	public static class Pair extends Nra {
		public Nra l;
		public Nra r;
		public Pair(Nra l, Nra r) {
			this.l = l;
			this.r = r;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "<" + l + ", " + r + ">";
		}
	}
	
	/**
	 * Holds two subterms, printed "(l; r)" with l first.
	 */
	public static class Comp extends Nra {
		public Nra l;
		public Nra r;
		public Comp(Nra l, Nra r) {
			this.l = l;
			this.r = r;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "(" + l + "; " + r + ")";
		}
	}
	
	/**
	 * Printed "inl", the same word Interp's Chc uses for left-tagged values.
	 */
	public static class Inj1 extends Nra {
		public Ty l;
		public Ty r;
		public Inj1(Ty l, Ty r) {
			this.l = l;
			this.r = r;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "inl " + l + " " + r;
			}
			else {
				return "inl";
			}
		}
	}
	
	/**
	 * Printed "inr", the same word Interp's Chc uses for right-tagged values.
	 */
	public static class Inj2 extends Nra {
		public Ty l;
		public Ty r;
		public Inj2(Ty l, Ty r) {
			this.l = l;
			this.r = r;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "inr " + l + " " + r;
			}
			else {
				return "inr";
			}
		}
	}
	
	/**
	 * Printed "<l | r>"; only the separator tells it apart from Pair in text.
	 */
	public static class Case extends Nra {
		public Nra l;
		public Nra r;
		public Case(Nra l, Nra r) {
			this.l = l;
			this.r = r;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "<" + l + " | " + r +">";
		}
	}
	
	/**
	 * Fields are package-private, unlike most nodes. toString prints only the body after "curry",
	 * so s and t never appear even with printTypes set.
	 */
	public static class Lam extends Nra {
		Nra e;
		Ty s;
		Ty t;
		public Lam(Nra e, Ty s, Ty t) {
			this.e = e;
			this.s = s;
			this.t = t;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "curry " + e;
		}
	}
	
	/**
	 * Holds just the term applied to each element; printed "map e".
	 */
	public static class Map extends Nra {
		Nra e;
		public Map(Nra e) {
			this.e = e;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "map " + e;
		}
	}
	
	/**
	 * Printed "eval".
	 */
	public static class App extends Nra {
		/**
		 * Both annotations appear only in the "eval" text when printTypes is set.
		 */
		public Ty l;
		public Ty r;
		public App(Ty l, Ty r) {
			this.l = l;
			this.r = r;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "eval " + l + " " + r;
			}
			else {
				return "eval";
			}
		}
	}
	
	
	/**
	 * The single type annotation is printed only when printTypes is set.
	 */
	public static class Eq extends Nra {
		public Ty t;
		public Eq(Ty t) {
			this.t = t;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "eq " + t;
			}
			else {
				return "eq";
			}
		}
	}
	
	public static class Zero extends Nra {
		public Ty t;
		public Zero(Ty t) {
			this.t = t;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "zero " + t;
			}
			else {
				return "zero";
			}
		}
	}
	
	/**
	 * The single type annotation is printed only when printTypes is set.
	 */
	public static class Ret extends Nra {
		public Ty t;
		public Ret(Ty t) {
			this.t = t;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "ret " + t;
			}
			else {
				return "ret";
			}
		}
	}
	
	public static class Pow extends Nra {
		public Ty t;
		public Pow(Ty t) {
			this.t = t;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "pow " + t;
			}
			else {
				return "pow";
			}
		}
	}
	
	public static class Plus extends Nra {
		public Ty t;
		public Plus(Ty t) {
			this.t = t;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "plus " + t;
			}
			else {
				return "plus";
			}
		}
	}
	
	/**
	 * The class is named Bind but printed as "join".
	 */
	public static class Bind extends Nra {
		public Ty t;
		public Bind(Ty t) {
			this.t = t;
		}
		@Override
		public <R, E> R visit(E env, NraVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			if (printTypes) {
				return "join " + t;
			}
			else {
				return "join";
			}
		}
	}

}
