/*
 * Translates typed Hol terms into Nra combinator morphisms, and type-checks those morphisms. The
 * Hol visitor takes a context list of named, typed variables and encodes it as a left-nested
 * product starting from Unit. It returns a morphism from that product together with the term's
 * type. The Nra visitor infers each morphism's domain and codomain bottom-up, throws
 * RuntimeException on any mismatch, and rebuilds composite nodes from their checked children. When
 * useAdom is set, a function becomes a set over an active domain: Atoms and Univ compute the atoms
 * of a context and every value of a type built from them, and where, ifB and bind combine these
 * into comprehensions, printing trace lines to standard output.
 */
package trans;

import java.util.LinkedList;
import java.util.List;

/**
 * Comp(l, r) is read in diagrammatic order throughout: l runs first, and its codomain must equal
 * r's domain. Ty.Exp(a, b) has codomain a and domain b, so pow(t) = Exp(Prop, t) is the type of
 * sets of t.
 */
public class Trans implements Hol.HolVisitor<Pair<Nra,Ty>,List<Pair<String,Ty>>>, Nra.NraVisitor<Triple<Ty,Ty,Nra>,Object> {

  /**
   * True makes a lambda denote the set of arguments satisfying its body, and makes application a
   * membership test; false uses the curried Lam and App combinators. The Nra typing methods never
   * read it.
   */
  private boolean useAdom;

  // Builds, for a context type, the set of domain atoms occurring in a value of that type.
  private static class Atoms implements Ty.TyVisitor<Nra,Object> {

    @Override
    public Nra visit(Object env, Ty.Exp e) throws RuntimeException {
      // Only set types pow(b) are accepted. Their atoms are found per element with x, Map lifts
      // that to a set of atom sets, and Bind flattens it, giving pow(b) -> pow(Dom).
      if (!e.a.equals(new Ty.Prop())) {
        throw new RuntimeException();
      }

      Nra x = e.b.visit(env, this);
      return new Nra.Comp(new Nra.Map(x), new Nra.Bind(new Ty.Dom()));
    }

    @Override
    public Nra visit(Object env, Ty.Void e) throws RuntimeException {
      // Void, Unit and Prop hold no atoms: TT discards the value and Zero yields the empty set of
      // Dom.
      return new Nra.Comp(new Nra.TT(e), new Nra.Zero(new Ty.Dom()));
    }

    @Override
    public Nra visit(Object env, Ty.Unit e) throws RuntimeException {
      return new Nra.Comp(new Nra.TT(e), new Nra.Zero(new Ty.Dom()));
    }

    @Override
    public Nra visit(Object env, Ty.Prop e) throws RuntimeException {
      return new Nra.Comp(new Nra.TT(e), new Nra.Zero(new Ty.Dom()));
    }

    @Override
    public Nra visit(Object env, Ty.Dom e) throws RuntimeException {
      // A Dom value is its own single atom: v -> {v}.
      return new Nra.Ret(new Ty.Dom());
    }

    @Override
    public Nra visit(Object env, Ty.Sum e) throws RuntimeException {
      Nra l = e.a.visit(env, this);
      Nra r = e.b.visit(env, this);
      // Case selects the atom function by the injection the value carries.
      return new Nra.Case(l, r);
    }

    @Override
    public Nra visit(Object env, Ty.Prod e) throws RuntimeException {
      Nra l = e.a.visit(env, this);
      // These visits only type-check, throwing on a mismatch; their results are discarded.
      l.visit(new Object(), new Trans(false));
      Nra r = e.b.visit(env, this);
      r.visit(new Object(), new Trans(false));

      // makeProd applies l and r to the two components, giving A x B -> pow(Dom) x pow(Dom), and
      // Plus merges the two atom sets.
      Nra ret = new Nra.Comp(makeProd(l, r), new Nra.Plus(new Ty.Dom()));
      ret.visit(new Object(), new Trans(false));
      return ret;
    }

  }

  // Builds, for a type, the set of all its values over the given atoms.
  private static class Univ implements Ty.TyVisitor<Nra, Object> {
    @Override
    public Nra visit(Object env, Ty.Sum e) throws RuntimeException {
      Nra l = e.a.visit(env, this);
      Nra r = e.b.visit(env, this);

      // disjunion tags the left values with Inj1 and the right with Inj2 and unions them into a
      // set of a + b.
      return disjunion(l, r, e.a, e.b);
    }

    @Override
    public Nra visit(Object env, Ty.Prod e) throws RuntimeException {
      Nra l = e.a.visit(env, this);
      Nra r = e.b.visit(env, this);

      // cartprod pairs every a-value with every b-value, both computed from the same incoming atom
      // set, which acts as the context pow(Dom).
      return cartprod(l, r, e.a, e.b, pow(new Ty.Dom()));
    }

    @Override
    public Nra visit(Object env, Ty.Prop e) throws RuntimeException {
      // Prop has the two values true and false whatever the atoms are, so both constants are built
      // from pow(Dom) and unioned as {true} + {false}.
      Nra tr = tru(pow(new Ty.Dom()));
      tr.visit(new Object(), new Trans(false));
      Nra fl = fals(pow(new Ty.Dom()));
      fl.visit(new Object(), new Trans(false));

      Nra l = singleton(tr, new Ty.Prop());
      l.visit(new Object(), new Trans(false));
      Nra r = singleton(fl, new Ty.Prop());
      r.visit(new Object(), new Trans(false));
      Nra ret = union(l, r, new Ty.Prop());
      ret.visit(new Object(), new Trans(false));
      return ret;
    }

    @Override
    public Nra visit(Object env, Ty.Dom e) throws RuntimeException {
      // The Dom values over an atom set are those atoms, so the set passes through unchanged.
      return new Nra.Id(pow(e));
    }

    @Override
    public Nra visit(Object env, Ty.Unit e) throws RuntimeException {
      // Unit has one value, giving the constant set {()}.
      return new Nra.Comp(new Nra.TT(pow(new Ty.Dom())), new Nra.Ret(e));
    }

    @Override
    public Nra visit(Object env, Ty.Void e) throws RuntimeException {
      // Void has no values: the empty set for any atom set.
      return new Nra.Comp(new Nra.TT(pow(new Ty.Dom())), new Nra.Zero(e));
    }

    @Override
    public Nra visit(Object env, Ty.Exp e) throws RuntimeException {
      // Only set types are accepted. The values of pow(b) are the subsets of b's values, so b's
      // universe is followed by Pow.
      if (!e.a.equals(new Ty.Prop())) {
        throw new RuntimeException();
      }

      Nra x = e.b.visit(env, this);
      return new Nra.Comp(x, new Nra.Pow(e.b));
    }
  }

  /**
   * Passing null throws NullPointerException when the Boolean is unboxed.
   */
  public Trans(Boolean useAdom) {
    this.useAdom = useAdom;
  }

  /**
   * Folds the context left to right onto Unit, so the first variable sits innermost and the last
   * is the outer second component. Example: [x:A, y:B] gives Prod(Prod(Unit, A), B); an empty
   * context gives Unit.
   */
  public static Ty make(List<Pair<String, Ty>> env) {
    Ty ret = new Ty.Unit();

    for (Pair<String,Ty> l : env) {
      ret = new Ty.Prod(ret, l.second);
    }

    return ret;
  }

  @Override
  public Pair<Nra, Ty> visit(List<Pair<String, Ty>> env, Hol.Var e) throws RuntimeException {
    // Searches from the last binding backwards, so a later variable shadows an earlier one of the
    // same name. Example: looking up x in [x:A, y:B] skips y and recurses on [x:A] to get
    // Proj2(Unit, A). It then returns Comp(Proj1(Prod(Unit, A), B), Proj2(Unit, A)) of type A.
    if (env.isEmpty()) {
      throw new RuntimeException("Unbound variable: " + e);
    }

    List<Pair<String,Ty>> split = new LinkedList<>(env);
    Pair<String, Ty> v = split.remove(split.size() - 1);
    if (v.first.equals(e.v)) {
      return new Pair<>(new Nra.Proj2(make(split), v.second), v.second);
    } else {
      Pair<Nra,Ty> g = visit(split, e);
      return new Pair<>(new Nra.Comp(new Nra.Proj1(make(split), v.second), g.first), g.second);
    }
  }

  @Override
  public Pair<Nra, Ty> visit(List<Pair<String, Ty>> env, Hol.TT e) throws RuntimeException {
    // TT maps the whole context to Unit.
    return new Pair<>(new Nra.TT(make(env)), new Ty.Unit());
  }

  @Override
  public Pair<Nra, Ty> visit(List<Pair<String, Ty>> env, Hol.FF e) throws RuntimeException {
    // The subterm's own type is not checked here. The composite only type-checks when that type is
    // Void, since Nra.FF has domain Void.
    return new Pair<>(new Nra.Comp(e.e.visit(env, this).first, new Nra.FF(e.t)), e.t);
  }

  @Override
  public Pair<Nra, Ty> visit(List<Pair<String, Ty>> env, Hol.Proj1 e) throws RuntimeException {
    Pair<Nra,Ty> e0 = e.e.visit(env, this);
    // The subterm must have a product type; the result is its left factor.
    if (!(e0.second instanceof Ty.Prod)) {
      throw new RuntimeException("Not a product: " + e0.second + " in " + e);
    }
    Ty.Prod t = (Ty.Prod) e0.second;
    return new Pair<>(new Nra.Comp(e0.first, new Nra.Proj1(t.a, t.b)),  t.a);
  }

  @Override
  public Pair<Nra, Ty> visit(List<Pair<String, Ty>> env, Hol.Proj2 e) throws RuntimeException {
    Pair<Nra,Ty> e0 = e.e.visit(env, this);
    if (!(e0.second instanceof Ty.Prod)) {
      throw new RuntimeException("Not a product: " + e0.second + " in " + e);
    }
    Ty.Prod t = (Ty.Prod) e0.second;
    return new Pair<>(new Nra.Comp(e0.first, new Nra.Proj2(t.a, t.b)),  t.b);
  }

  @Override
  public Pair<Nra, Ty> visit(List<Pair<String, Ty>> env, Hol.Inj1 e) throws RuntimeException {
    Pair<Nra,Ty> e0 = e.e.visit(env, this);
    // The annotation e.t supplies the other summand, which the subterm cannot determine; Inj2
    // below mirrors this on the left.
    Ty.Sum t = new Ty.Sum(e0.second, e.t);
    return new Pair<>(new Nra.Comp(e0.first, new Nra.Inj1(t.a, t.b)),  t);
  }

  @Override
  public Pair<Nra, Ty> visit(List<Pair<String, Ty>> env, Hol.Inj2 e) throws RuntimeException {
    Pair<Nra,Ty> e0 = e.e.visit(env, this);
    Ty.Sum t = new Ty.Sum(e.t, e0.second);
    return new Pair<>(new Nra.Comp(e0.first, new Nra.Inj2(t.a, t.b)),  t);
  }

  @Override
  public Pair<Nra, Ty> visit(List<Pair<String, Ty>> env, Hol.Case e) throws RuntimeException {
    Pair<Nra, Ty> ex = e.e.visit(env, this);
    if (!(ex.second instanceof Ty.Sum)) {
      throw new RuntimeException("Not a sum: " + ex.second);
    }
    // Type-checks the scrutinee morphism, so an ill-typed scrutinee aborts translation.
    ex.first.visit(new Object(), this);

    Ty.Sum t = (Ty.Sum) ex.second;

    // Each branch sees the context extended by the bound variable at its summand type, so its
    // morphism has domain make(env) x t.a or make(env) x t.b.
    List<Pair<String,Ty>> env1 = new LinkedList<>(env);
    env1.add(new Pair<>(e.v, t.a));
    List<Pair<String,Ty>> env2 = new LinkedList<>(env);
    env2.add(new Pair<>(e.v, t.b));

    Pair<Nra, Ty> k1 = e.l.visit(env1, this);
    k1.first.visit(new Object(), this);
    Pair<Nra, Ty> k2 = e.r.visit(env2, this);
    k2.first.visit(new Object(), this);

    // Case needs one common codomain, so both branches must produce the same type.
    if (!k1.second.equals(k2.second)) {
      throw new RuntimeException("Return types do not match in " + e + ": " + k1.second + " and " +
        k2.second);
    }

    Nra branches = new Nra.Case(k1.first, k2.first);
    branches.visit(new Object(), this);
    // Pairs the whole context with the scrutinee value, giving make(env) x (t.a + t.b).
    Nra envAndScrutinee = new Nra.Pair(new Nra.Id(make(env)), ex.first);
    envAndScrutinee.visit(new Object(), this);

    // Dist1 turns (gamma, inj(v)) into inj(gamma, v), which is exactly the domain each branch was
    // translated under, and Case dispatches on the injection.
    Nra ret = new Nra.Comp(envAndScrutinee, new Nra.Comp(new Nra.Dist1(make(env), t.a, t.b), branches));
    ret.visit(new Object(), this);
    return new Pair<>(ret, k1.second);
  }

  @Override
  public Pair<Nra, Ty> visit(List<Pair<String, Ty>> env, Hol.Pair e) throws RuntimeException {
    Pair<Nra,Ty> p1 = e.l.visit(env, this);
    Pair<Nra,Ty> p2 = e.r.visit(env, this);
    // Both components read the same context; their domains are compared only when the Pair is
    // type-checked.
    return new Pair<>(new Nra.Pair(p1.first, p2.first), new Ty.Prod(p1.second, p2.second));
  }

  /**
   * Builds make(env) -> pow(t) by taking the atoms of the context value and then every t-value
   * over those atoms. This set is the range an active-domain lambda enumerates.
   */
  private static Nra ub(Ty g, Ty t) {
    System.out.println("UB on ctx " + g + " type " + t);
    Nra a = g.visit(new Object(), new Atoms());
    System.out.println("atoms " + a.visit(new Object(), new Trans(false)));
    a.visit(new Object(), new Trans(false));
    Nra b = t.visit(new Object(), new Univ());
    System.out.println("univ " + b.visit(new Object(), new Trans(false)));
    Nra c = new Nra.Comp(a, b);
    c.visit(new Object(), new Trans(false));
    return c;
  }

  @Override
  public Pair<Nra, Ty> visit(List<Pair<String, Ty>> env, Hol.Lam e) throws RuntimeException {
    System.out.println("translating " + e);
    // The parameter is appended last, so it is the Proj2 of the extended context and shadows outer
    // variables of the same name.
    List<Pair<String,Ty>> env2 = new LinkedList<>(env);
    env2.add(new Pair<>(e.v, e.t));

    Pair<Nra,Ty> k = e.e.visit(env2, this);
    System.out.println("sub: " + k.first.visit(new Object(), new Trans(false)));
    // For context gamma the body filters a comprehension over ub, collecting {x} for each universe
    // element x where the body holds on (gamma, x). where feeds the body into FromProp, so a body
    // not typed Prop throws.
    if (useAdom) {
      Nra ub = ub(make(env), e.t);
      System.out.println("UB: " + ub.visit(new Object(), new Trans(false)));
      // (gamma, x) -> {x}: the singleton each accepted argument contributes.
      Nra.Comp cc = new Nra.Comp(new Nra.Proj2(make(env), e.t), new Nra.Ret(e.t));
      System.out.println("cc " + cc.visit(new Object(), new Trans(false)));
      System.out.println("k.first " + k.first.visit(new Object(), new Trans(false)));
      Nra set = where(k.first, cc, ub);
      System.out.println("res: " + set.visit(new Object(), new Trans(false)));
      // For a Prop body, Exp(Prop, e.t) equals pow(e.t), the type of the set built above.
      return new Pair<>(set, new Ty.Exp(k.second, e.t));
    } else {
      // The body's domain is make(env) x e.t; Lam curries it to make(env) -> Exp(k.second, e.t).
      return new Pair<>(new Nra.Lam(k.first, e.t, k.second), new Ty.Exp(k.second, e.t));
    }
  }

  @Override
  public Pair<Nra, Ty> visit(List<Pair<String, Ty>> env, Hol.App e) throws RuntimeException {
    Pair<Nra,Ty> a = e.l.visit(env, this);
    if (!(a.second instanceof Ty.Exp)) {
      throw new RuntimeException("Cannot apply non-fn type: " + a.second + " in " + e);
    }
    Ty.Exp t = (Ty.Exp) a.second;

    Pair<Nra,Ty> b = e.r.visit(env, this);
    // The argument type must equal the function's domain t.b exactly.
    if (!b.second.equals(t.b)) {
      throw new RuntimeException("Expected arg of type " + t.b + " but received " + b.second);
    }
    if (useAdom) {
      // Here application is a membership test, so it is typed Prop. With curry/eval it is typed
      // t.a, the codomain of Nra.App.
      return new Pair<>(new Nra.Comp(new Nra.Pair(a.first, b.first), makeApp(t)), new Ty.Prop());
    } else {
      // App consumes the pair (function, argument) and yields the codomain t.a.
      return new Pair<>(new Nra.Comp(new Nra.Pair(a.first, b.first), new Nra.App(t.a, t.b)), t.a);
    }
  }

  /**
   * Builds pow(b) x b -> Prop, where b is t.b, true exactly when the element is in the set. Over
   * (S, v) it collects {()} for each x in S with x = v, then compares that set with {()}. For v in
   * S the set is {()} and the result is true; otherwise it is empty and the result is false.
   */
  private Nra makeApp(Ty.Exp t) {
    Nra rhs = new Nra.Comp(new Nra.TT(new Ty.Prod(pow(t.b), t.b)), new Nra.Ret(new Ty.Unit()));
    System.out.println("rhs " + rhs.visit(new Object(), new Trans(false)));
    // Over ((S, v), x) this yields (x, v), the pair u1 compares.
    Nra iii = new Nra.Pair(new Nra.Proj2(new Ty.Prod(pow(t.b), t.b), t.b),
                            new Nra.Comp(new Nra.Proj1(new Ty.Prod(pow(t.b), t.b),
                              t.b), new Nra.Proj2(pow(t.b), t.b)));
    System.out.println("iii " + iii.visit(new Object(), new Trans(false)));
    Nra u1 = new Nra.Comp(iii, new Nra.Eq(t.b));
    System.out.println("u1 " + u1.visit(new Object(), new Trans(false)));
    // u2 contributes the constant {()} per matching element; u3 supplies S as the set ranged over.
    Nra u2 = new Nra.Comp(new Nra.TT(new Ty.Prod(new Ty.Prod(pow(t.b), t.b), t.b)), new Nra.Ret(new Ty.Unit()));
    System.out.println("u2 " + u2.visit(new Object(), new Trans(false)));
    Nra u3 = new Nra.Proj1(pow(t.b), t.b);
    System.out.println("u3 " + u3.visit(new Object(), new Trans(false)));
    Nra xxx = where(u1, u2, u3);
    System.out.println("xxx " + xxx.visit(new Object(), new Trans(false)));

    Nra ret = new Nra.Comp(new Nra.Pair(xxx, rhs), new Nra.Eq(pow(new Ty.Unit())));
    System.out.println("ret " + ret.visit(new Object(), new Trans(false)));
    return ret;
  }

  @Override
  public Pair<Nra, Ty> visit(List<Pair<String, Ty>> env, Hol.Eq e) throws RuntimeException {
    Pair<Nra,Ty> a = e.l.visit(env, this);
    Pair<Nra,Ty> b = e.r.visit(env, this);
    // Both sides must have the same type, which also parameterizes Nra.Eq.
    if (!a.second.equals(b.second)) {
      throw new RuntimeException("Types not the same: " + a.second + " and " + b.second + " in " +
        e);
    }
    return new Pair<>(new Nra.Comp(new Nra.Pair(a.first, b.first),
      new Nra.Eq(a.second)), new Ty.Prop());
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Id e) throws RuntimeException {
    // Leaf combinators return themselves; only Comp, Case, Pair, Lam and Map rebuild a node from
    // their checked children.
    return new Triple<>(e.t, e.t, e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Comp e) throws RuntimeException {
    Triple<Ty,Ty,Nra> l = e.l.visit(env, this);
    Triple<Ty,Ty,Nra> r = e.r.visit(env, this);
    // The left morphism's codomain must equal the right one's domain; the result runs from l's
    // domain to r's codomain.
    if (!l.second.equals(r.first)) {
      throw new RuntimeException("Co/Domain mismatch on " + e + ": " + l + " and " + r);      
    }
    return new Triple<>(l.first, r.second, new Nra.Comp(l.third, r.third));
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.TT e) throws RuntimeException {
    return new Triple<>(e.t, new Ty.Unit(), e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.FF e) throws RuntimeException {
    // FF maps Void into any t.
    return new Triple<>(new Ty.Void(), e.t, e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Proj1 e) throws RuntimeException {
    return new Triple<>(new Ty.Prod(e.l, e.r), e.l, e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Proj2 e) throws RuntimeException {
    return new Triple<>(new Ty.Prod(e.l, e.r), e.r, e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Inj1 e) throws RuntimeException {
    return new Triple<>(e.l, new Ty.Sum(e.l, e.r), e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Inj2 e) throws RuntimeException {
    return new Triple<>(e.r, new Ty.Sum(e.l, e.r), e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Case e) throws RuntimeException {
    Triple<Ty,Ty,Nra> l = e.l.visit(env, this);
    Triple<Ty,Ty,Nra> r = e.r.visit(env, this);

    // Both branches must share a codomain; the domain is the sum of their domains.
    if (!l.second.equals(r.second)) {
      throw new RuntimeException("Codomain mismatch on " + e + ": " + l.second + " and " +
        r.second);
    }

    return new Triple<>(new Ty.Sum(l.first, r.first), l.second, new Nra.Case(l.third, r.third));
  }

  /**
   * The type of sets of t, expressed as Exp(Prop, t).
   */
  private static Ty pow(Ty t) {
    return new Ty.Exp(new Ty.Prop(), t);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Pair e) throws RuntimeException {
    Triple<Ty,Ty,Nra> l = e.l.visit(env, this);
    Triple<Ty,Ty,Nra> r = e.r.visit(env, this);

    // Both components must read the same input, which becomes the pair's domain.
    if (!l.first.equals(r.first)) {
      throw new RuntimeException("Domain mismatch on " + e);
    }

    return new Triple<>(l.first, new Ty.Prod(l.second, r.second), new Nra.Pair(l.third, r.third));
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Lam e) throws RuntimeException {
    Triple<Ty,Ty,Nra> k = e.e.visit(env, this);
    // The body must take a product a x b; Lam curries it to a -> Exp(codomain, b). Example: a body
    // Prod(Unit, A) -> Prop becomes Unit -> Exp(Prop, A).
    if (!(k.first instanceof Ty.Prod)) {
      throw new RuntimeException("Non-prod type: " + k + " in " + e);
    }
    Ty.Prod t = (Ty.Prod) k.first;

    return new Triple<>(t.a, new Ty.Exp(k.second, t.b), new Nra.Lam(k.third, t.b, k.second));
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.App e) throws RuntimeException {
    return new Triple<>(new Ty.Prod(new Ty.Exp(e.l, e.r), e.r), e.l, e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Eq e) throws RuntimeException {
    return new Triple<>(new Ty.Prod(e.t, e.t), new Ty.Prop(), e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Ret e) throws RuntimeException {
    return new Triple<>(e.t, pow(e.t), e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Bind e) throws RuntimeException {
    // Takes a set of sets of t to a set of t.
    return new Triple<>(pow(pow(e.t)), pow(e.t), e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Zero e) throws RuntimeException {
    // Produces a set of t from Unit; where uses it as the empty result.
    return new Triple<>(new Ty.Unit(), pow(e.t), e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Plus e) throws RuntimeException {
    // Takes two sets of t to one, as union below uses it.
    return new Triple<>(new Ty.Prod(pow(e.t), pow(e.t)), pow(e.t), e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Pow e) throws RuntimeException {
    return new Triple<>(pow(e.t), pow(pow(e.t)), e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Map e) throws RuntimeException {
    Triple<Ty,Ty,Nra> x = e.e.visit(env, this);
    // Lifts the element function to sets: pow(dom) -> pow(cod).
    return new Triple<>(pow(x.first), pow(x.second), new Nra.Map(x.third));
  }

  /**
   * From l: A -> L and r: B -> R, builds A x B -> L x R that runs each on its component. Typing
   * both first supplies the domains the projections need and throws if either is ill-typed.
   */
  private static Nra makeProd(Nra l, Nra r) {
    Triple<Ty,Ty,Nra> lTyped = l.visit(new Object(), new Trans(false));
    Triple<Ty,Ty,Nra> rTyped = r.visit(new Object(), new Trans(false));

    return new Nra.Pair(new Nra.Comp(new Nra.Proj1(lTyped.first, rTyped.first), l),
                        new Nra.Comp(new Nra.Proj2(lTyped.first, rTyped.first), r));
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.ToProp e) throws RuntimeException {
    // ToProp and FromProp convert between Prop and Unit + Unit; tru and fals map Inj1 to true and
    // Inj2 to false.
    return new Triple<>(new Ty.Sum(new Ty.Unit(), new Ty.Unit()), new Ty.Prop(), e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.FromProp e) throws RuntimeException {
    return new Triple<>(new Ty.Prop(), new Ty.Sum(new Ty.Unit(), new Ty.Unit()), e);
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Str e) throws RuntimeException {
    // Pairs one l-value with each element of a set of r, so bind can keep the context next to each
    // element.
    return new Triple<>(new Ty.Prod(e.l, pow(e.r)), pow(new Ty.Prod(e.l, e.r)), e);
  }

  // Collects e over all elements of b for which w holds.
  private static Nra where(Nra w, Nra e, Nra b) {
    System.out.println("doing where");
    Triple<Ty,Ty,Nra> wTyped = w.visit(new Object(), new Trans(false));
    System.out.println(wTyped);
    Triple<Ty,Ty,Nra> eTyped = e.visit(new Object(), new Trans(false));
    System.out.println(eTyped);
    Triple<Ty,Ty,Nra> bTyped = b.visit(new Object(), new Trans(false));
    System.out.println(bTyped);
    // g is b's domain and s its element type; t is e's element type. A codomain that is not an Exp
    // type throws ClassCastException.
    Ty g = bTyped.first;
    Ty t = ((Ty.Exp) eTyped.second).b;
    Ty s = ((Ty.Exp) bTyped.second).b;

    // w and e must both read (context, element) pairs of type g x s.
    if (!wTyped.first.equals(new Ty.Prod(g, s))) {
      throw new RuntimeException();
    }
    if (!eTyped.first.equals(new Ty.Prod(g, s))) {
      throw new RuntimeException();
    }

    // The constant empty set of t, returned for elements that fail w.
    Nra.Comp comp = new Nra.Comp(new Nra.TT(new Ty.Prod(g, s)), new Nra.Zero(t));
    System.out.println("comp " + comp.visit(new Object(), new Trans(false)));
    Nra uu =  ifB(w, e, comp, new Ty.Prod(g, s), pow(t));
    System.out.println("uu " + uu.visit(new Object(), new Trans(false)));

    // bind unions the per-element results over b(gamma), giving g -> pow(t).
    return bind(uu, b);
  }

  /**
   * Builds a morphism from g that yields e's result when w gives true and f's result otherwise. w
   * must end in Prop, and e and f must share domain g and a codomain.
   */
  private static Nra ifB(Nra w, Nra e, Nra f, Ty g, Ty t) {
    System.out.println("ifB");
    Nra x = new Nra.Comp(w, new Nra.FromProp());
    System.out.println("x " + x);
    x.visit(new Object(), new Trans(false));
    Nra l1 = new Nra.Comp(new Nra.Proj1(g, new Ty.Unit()), e);
    System.out.println("l1 " + l1);
    System.out.println(l1.visit(new Object(), new Trans(false)));
    Nra l2 = new Nra.Comp(new Nra.Proj1(g, new Ty.Unit()), f);
    System.out.println("l2 " + l2);
    System.out.println(l2.visit(new Object(), new Trans(false)));

    Nra ca = new Nra.Case(l1, l2);
    System.out.println("ca " + x);
    ca.visit(new Object(), new Trans(false));

    // Dist1 turns (gamma, inj(())) into inj(gamma, ()), and each branch drops the unit with Proj1
    // before applying e or f.
    Nra y = new Nra.Comp(new Nra.Dist1(g, new Ty.Unit(), new Ty.Unit()), ca);
    System.out.println("y " + y);
    y.visit(new Object(), new Trans(false));

    // Keeps the input next to the test result so the chosen branch can still read it.
    Nra p = new Nra.Pair(new Nra.Id(g), x);
    System.out.println("p " + y);
    p.visit(new Object(), new Trans(false));

    Nra ret = new Nra.Comp(p, y);
    System.out.println("ret " + y);
    ret.visit(new Object(), new Trans(false));

    return ret;
  }

  private static Nra tru(Ty t) {
    // Discards the input, injects into the left of Unit + Unit, and converts with ToProp, giving
    // the constant true from any t.
    Nra.Comp unitToTrue = new Nra.Comp(new Nra.Inj1(new Ty.Unit(), new Ty.Unit()), new Nra.ToProp());

    unitToTrue.visit(new Object(), new Trans(false));

    return new Nra.Comp(new Nra.TT(t), unitToTrue);
  }

  private static Nra fals(Ty t) {
    return new Nra.Comp(new Nra.TT(t), new Nra.Comp(new Nra.Inj2(new Ty.Unit(), new Ty.Unit()), new Nra.ToProp()));
  }

  private static Nra bind(Nra f, Nra x) {
    System.out.println("calling bind");
    Triple<Ty,Ty,Nra> fTyped = f.visit(new Object(), new Trans(false));
    System.out.println(fTyped);
    Triple<Ty,Ty,Nra> xTyped = x.visit(new Object(), new Trans(false));
    System.out.println(xTyped);

    Ty g = xTyped.first;
    // s is f's element type and t is x's; codomains that are not Exp types throw
    // ClassCastException.
    Ty s = ((Ty.Exp) fTyped.second).b;
    Ty t = ((Ty.Exp) xTyped.second).b;

    // From x: g -> pow(t) and f: g x t -> pow(s), builds g -> pow(s). Pair gamma with x(gamma),
    // Str to pow(g x t), Map f to pow(pow(s)), then Bind flattens to pow(s).
    if (!fTyped.first.equals(new Ty.Prod(g, t))) {
      throw new RuntimeException();
    }
    Nra a3 = new Nra.Pair(new Nra.Id(g), x);
    System.out.println("a3 " + a3.visit(new Object(), new Trans(false)));
    Nra a2 = new Nra.Comp(a3, new Nra.Str(g, t));
    System.out.println("a2 " + a2.visit(new Object(), new Trans(false)));
    Nra a1 = new Nra.Comp(a2, new Nra.Map(f));
    System.out.println("a1 " + a1.visit(new Object(), new Trans(false)));
    Nra a0 = new Nra.Bind(s);
    System.out.println("a0 " + a0.visit(new Object(), new Trans(false)));
    Nra ret = new Nra.Comp(a1, a0);
    System.out.println("ret " + ret.visit(new Object(), new Trans(false)));
    return ret;
  }

  /**
   * From i: g -> pow(x) and j: g -> pow(y), builds g -> pow(x x y). The inner bind runs j for each
   * x-value and emits {(x, y)} through a1; the outer bind ranges over i. Example: i giving {p, q}
   * and j giving {r} yields {(p, r), (q, r)}.
   */
  private static Nra cartprod(Nra i, Nra j, Ty x, Ty y, Ty g) {
    // Reads x out of ((gamma, x), y).
    Nra a2 = new Nra.Comp(new Nra.Proj1(new Ty.Prod(g, x), y), new Nra.Proj2(g, x));
    Nra a1 = new Nra.Comp(new Nra.Pair(a2, new Nra.Proj2(new Ty.Prod(g, x), y)), new Nra.Ret(new Ty.Prod(x, y)));
    // Discards x and runs j on the context.
    Nra b2 = new Nra.Comp(new Nra.Proj1(g, x), j);
    return bind(bind(a1, b2), i);
  }

  private static Nra disjunion(Nra i, Nra j, Ty x, Ty y) {
    // i and j must share a domain D. Each side's elements are tagged with their injection, then
    // unioned into D -> pow(x + y).
    Nra l = new Nra.Comp(i, new Nra.Map(new Nra.Inj1(x, y)));
    l.visit(new Object(), new Trans(false));
    Nra r = new Nra.Comp(j, new Nra.Map(new Nra.Inj2(x, y)));
    r.visit(new Object(), new Trans(false));
    Nra ret = union(l, r, new Ty.Sum(x, y));
    ret.visit(new Object(), new Trans(false));
    return ret;
  }

  private static Nra singleton(Nra n, Ty t) {
    // n's codomain must be t; its value is wrapped as a one-element set.
    return new Nra.Comp(n, new Nra.Ret(t));
  }

  private static Nra union(Nra l, Nra r, Ty t) {
    // l and r must share a domain and both produce pow(t); Plus merges the paired sets.
    return new Nra.Comp(new Nra.Pair(l, r), new Nra.Plus(t));
  }

  @Override
  public Triple<Ty, Ty, Nra> visit(Object env, Nra.Dist1 e) throws RuntimeException {
    // a x (b + c) -> (a x b) + (a x c); Case translation and ifB use it to branch while keeping
    // the context.
    Ty x = new Ty.Prod(e.a, new Ty.Sum(e.b, e.c));
    Ty y = new Ty.Sum(new Ty.Prod(e.a, e.b), new Ty.Prod(e.a, e.c));
    return new Triple<>(x, y, e);
  }
}
