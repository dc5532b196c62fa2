/*
 * Term nodes keep their subterms in public fields and have no behaviour besides visit and
 * toString. visit is double dispatch: each subclass calls the visitor with itself, so Java
 * overload resolution picks the handler for that node, and env goes through unchanged. The visitor
 * decides how env grows under binders; Trans, for example, takes a list of name and type pairs.
 * toString prints a fully parenthesised concrete syntax, so the lambda in the example prints as
 * (\x:Dom. (x = y)).
 */
package trans;

/**
 * Terms of the higher-order logic that Trans translates into Nra arrows. Each subclass forwards
 * visit to the HolVisitor overload for its own type.
 */
public abstract class Hol {

	/**
	 * R and E are chosen per call rather than per tree, so one term can be walked by visitors that
	 * return different results, such as Trans returning an arrow with its type.
	 */
	public abstract <R, E> R visit(E env, HolVisitor<R, E> visitor);

	@Override
	public abstract String toString();

	/**
	 * There is one overload per node class. Adding a node class means adding an overload here and
	 * in every implementation, or the new class's visit will not compile.
	 */
	public interface HolVisitor<R, E> {
		public R visit(E env, Var node);
		public R visit(E env, TT node);
		public R visit(E env, FF node);
		public R visit(E env, Proj1 node);
		public R visit(E env, Proj2 node);
		public R visit(E env, Inj1 node);
		public R visit(E env, Inj2 node);
		public R visit(E env, Case node);
		/**
		 * Inside Hol, the name Pair means the nested term class below, not the generic trans.Pair,
		 * so this overload takes a Hol.Pair.
		 */
		public R visit(E env, Pair node);
		public R visit(E env, Lam node);
		public R visit(E env, App node);
		public R visit(E env, Eq node);
	}

	public static class Var extends Hol {
		/**
		 * The name is looked up in the env by the visitor. TransTest shows that a name missing
		 * from the context is refused as an unbound variable.
		 */
		public String v;
		public Var(String v) {
			this.v = v;
		}
		@Override
		public <R, E> R visit(E env, HolVisitor<R, E> visitor) {
			// The static type of this is Var here, so the compiler binds the Var overload. For the
			// same reason each subclass must write its own visit rather than inherit one.
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return v;
		}
	}

	public static class TT extends Hol {
		@Override
		public <R, E> R visit(E env, HolVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "tt";
		}
	}

	/**
	 * Eliminates a term e of type Void into the type t.
	 */
	public static class FF extends Hol {
		public Hol e;
		/**
		 * The target type is stored explicitly, since nothing about e fixes what it is eliminated
		 * into.
		 */
		public Ty t;
		public FF(Hol e, Ty t) {
			this.e = e;
			this.t = t;
		}
		@Override
		public <R, E> R visit(E env, HolVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "(ff " + e + " : " + t + ")";
		}
	}

	public static class Proj1 extends Hol {
		public Hol e;
		public Proj1(Hol e) {
			this.e = e;
		}
		@Override
		public <R, E> R visit(E env, HolVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "(fst " + e + ")";
		}
	}

	public static class Proj2 extends Hol {
		public Hol e;
		public Proj2(Hol e) {
			this.e = e;
		}
		@Override
		public <R, E> R visit(E env, HolVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "(snd " + e + ")";
		}
	}

	/**
	 * Left injection; t is the right summand.
	 */
	public static class Inj1 extends Hol {
		public Hol e;
		public Ty t;
		public Inj1(Hol e, Ty t) {
			this.e = e;
			this.t = t;
		}
		@Override
		public <R, E> R visit(E env, HolVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "(inl " + e + " : " + t + ")";
		}
	}

	/**
	 * Right injection; t is the left summand.
	 */
	public static class Inj2 extends Hol {
		public Hol e;
		public Ty t;
		public Inj2(Hol e, Ty t) {
			this.e = e;
			this.t = t;
		}
		@Override
		public <R, E> R visit(E env, HolVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "(inr " + e + " : " + t + ")";
		}
	}

	/**
	 * Case analysis of e: v is bound to the payload in both branches, l for inl and r for inr.
	 */
	public static class Case extends Hol {
		public Hol e;
		public String v;
		/**
		 * A test requires both branches to have the same type; otherwise the term is refused with
		 * "Return types do not match".
		 */
		public Hol l;
		public Hol r;
		public Case(Hol e, String v, Hol l, Hol r) {
			this.e = e;
			this.v = v;
			this.l = l;
			this.r = r;
		}
		@Override
		public <R, E> R visit(E env, HolVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "(case " + e + " of " + v + ". " + l + " | " + r + ")";
		}
	}

	public static class Pair extends Hol {
		public Hol l;
		public Hol r;
		public Pair(Hol l, Hol r) {
			this.l = l;
			this.r = r;
		}
		@Override
		public <R, E> R visit(E env, HolVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "(" + l + ", " + r + ")";
		}
	}

	public static class Lam extends Hol {
		public String v;
		/**
		 * The bound variable's type is written on the node, because the visitor infers nothing
		 * about v from its uses in e.
		 */
		public Ty t;
		public Hol e;
		public Lam(String v, Ty t, Hol e) {
			this.v = v;
			this.t = t;
			this.e = e;
		}
		@Override
		public <R, E> R visit(E env, HolVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "(\\" + v + ":" + t + ". " + e + ")";
		}
	}

	/**
	 * Applies the function l to the argument r.
	 */
	public static class App extends Hol {
		public Hol l;
		/**
		 * The argument's type must equal the domain of l's function type; TransTest shows a Unit
		 * argument to a Dom lambda being refused.
		 */
		public Hol r;
		public App(Hol l, Hol r) {
			this.l = l;
			this.r = r;
		}
		@Override
		public <R, E> R visit(E env, HolVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "(" + l + " " + r + ")";
		}
	}

	public static class Eq extends Hol {
		/**
		 * Both sides must have the same type; a Unit against a Dom is refused.
		 */
		public Hol l;
		public Hol r;
		public Eq(Hol l, Hol r) {
			this.l = l;
			this.r = r;
		}
		@Override
		public <R, E> R visit(E env, HolVisitor<R, E> visitor) {
			return visitor.visit(env, this);
		}
		@Override
		public String toString() {
			return "(" + l + " = " + r + ")";
		}
	}

}
