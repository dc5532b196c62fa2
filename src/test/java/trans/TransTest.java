/*
 * Uses Trans both to translate Hol terms into Nra arrows (Trans(false) for curry/eval, Trans(true)
 * for active domain) and to type-check Nra arrows. Translated arrows are run through a fresh
 * Interp over 3 atoms. Each arrow's input is the value of the context [y : Dom]. Refused terms are
 * checked only by the prefix of the exception message.
 */
package trans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TransTest {

	static final Ty DOM = new Ty.Dom();
	static final Ty UNIT = new Ty.Unit();
	static final Ty PROP = new Ty.Prop();
	static final List<Pair<String, Ty>> Y = List.of(new Pair<>("y", DOM));
	static final Hol X_IS_Y = new Hol.Lam("x", DOM, new Hol.Eq(new Hol.Var("x"), new Hol.Var("y")));

	/**
	 * A new Interp is built on every call; sets picks set mode or map mode.
	 */
	static Object run(Nra arrow, boolean sets, Object input) {
		return arrow.visit(new Object(), new Interp(3, sets)).of(input);
	}

	/**
	 * The unit value "tt" paired with the atom is the value given for the one-variable context, so
	 * y(1) binds y to atom 1.
	 */
	static Pair<String, Integer> y(int atom) {
		return new Pair<>("tt", atom);
	}

	@Test
	void curryEvalTranslationEvaluatesAsMaps() {
		Pair<Nra, Ty> t = X_IS_Y.visit(Y, new Trans(false));
		assertEquals(new Ty.Exp(PROP, DOM), t.second);
		// In curry/eval translation the lambda becomes a map that is true exactly at the atom
		// bound to y.
		assertEquals(java.util.Map.of(0, false, 1, true, 2, false), run(t.first, false, y(1)));
		assertEquals(java.util.Map.of(0, false, 1, false, 2, true), run(t.first, false, y(2)));
	}

	@Test
	void activeDomainTranslationEvaluatesAsSets() {
		Pair<Nra, Ty> lam = X_IS_Y.visit(Y, new Trans(true));
		// In active-domain translation the lambda becomes the set of atoms x with x = y, so y = 0
		// gives {0}.
		assertEquals(Set.of(0), run(lam.first, true, y(0)));
		assertEquals(Set.of(2), run(lam.first, true, y(2)));
		Pair<Nra, Ty> app = new Hol.App(X_IS_Y, new Hol.Var("y")).visit(Y, new Trans(true));
		assertEquals(PROP, app.second);
		// Applying the lambda to y itself asks whether y is in {y}, which is true for any atom.
		assertEquals(true, run(app.first, true, y(1)));
	}

	@Test
	void caseTakesTheBranchOfTheTag() {
		// case s of z. snd (tt, z) = y | inl z = inr z, where the right branch is always false
		Hol left = new Hol.Eq(new Hol.Proj2(new Hol.Pair(new Hol.TT(), new Hol.Var("z"))), new Hol.Var("y"));
		Hol right = new Hol.Eq(new Hol.Inj1(new Hol.Var("z"), UNIT), new Hol.Inj2(new Hol.Var("z"), UNIT));
		Hol inl = new Hol.Case(new Hol.Inj1(new Hol.Var("y"), UNIT), "z", left, right);
		Hol inr = new Hol.Case(new Hol.Inj2(new Hol.TT(), DOM), "z", left, right);
		// With inl y, the left branch binds z to y, and snd (tt, y) = y is true. With inr tt, the
		// right branch compares inl z with inr z, which is false.
		assertEquals(true, run(inl.visit(Y, new Trans(false)).first, true, y(1)));
		assertEquals(false, run(inr.visit(Y, new Trans(false)).first, true, y(1)));
	}

	@Test
	void typeCheckGivesDomainCodomainAndRebuiltTerm() {
		Nra arrow = X_IS_Y.visit(Y, new Trans(false)).first;
		Triple<Ty, Ty, Nra> t = arrow.visit(new Object(), new Trans(false));
		// The domain of the arrow is the type that Trans.make gives for the context.
		assertEquals(Trans.make(Y), t.first);
		assertEquals(new Ty.Exp(PROP, DOM), t.second);
	}

	@Test
	void rebuiltCurryEvaluatesLikeTheTerm() {
		Nra arrow = X_IS_Y.visit(Y, new Trans(false)).first;
		Nra rebuilt = arrow.visit(new Object(), new Trans(false)).third;
		// The rebuilt arrow is compared with the original only by their outputs at y = 2 in set
		// mode.
		assertEquals(run(arrow, true, y(2)), run(rebuilt, true, y(2)));
	}

	@Test
	void curryEvalApplicationHasTheFunctionsResultType() {
		// Applying the identity lambda to y has type Dom, and y = y then evaluates to true at y =
		// 2.
		Hol id = new Hol.App(new Hol.Lam("x", DOM, new Hol.Var("x")), new Hol.Var("y"));
		assertEquals(DOM, id.visit(Y, new Trans(false)).second);
		Pair<Nra, Ty> eq = new Hol.Eq(id, new Hol.Var("y")).visit(Y, new Trans(false));
		assertEquals(true, run(eq.first, false, y(2)));
	}

	static void refused(String message, Hol term) {
		RuntimeException e = assertThrows(RuntimeException.class, () -> term.visit(Y, new Trans(false)));
		assertTrue(e.getMessage().startsWith(message), e.getMessage());
	}

	@Test
	void illTypedHolTermsAreRefused() {
		Hol tt = new Hol.TT();
		Hol y = new Hol.Var("y");
		refused("Unbound variable: z", new Hol.Var("z"));
		refused("Not a product: Unit", new Hol.Proj1(tt));
		refused("Not a product: Dom", new Hol.Proj2(y));
		refused("Not a sum: Unit", new Hol.Case(tt, "z", tt, tt));
		refused("Cannot apply non-fn type: Dom", new Hol.App(y, y));
		refused("Expected arg of type Dom but received Unit", new Hol.App(X_IS_Y, tt));
		refused("Types not the same: Unit and Dom", new Hol.Eq(tt, y));
		// The branches have types Unit and Dom.
		refused("Return types do not match", new Hol.Case(new Hol.Inj1(y, UNIT), "z", tt, y));
	}

	static void mismatch(String message, Nra term) {
		RuntimeException e = assertThrows(RuntimeException.class, () -> term.visit(new Object(), new Trans(false)));
		assertTrue(e.getMessage().startsWith(message), e.getMessage());
	}

	@Test
	void illTypedNraTermsAreRefused() {
		// Composition, case, pairing and currying each check that the types of their parts line
		// up; a wrong part gives the message prefix shown.
		mismatch("Co/Domain mismatch", new Nra.Comp(new Nra.TT(DOM), new Nra.Id(DOM)));
		mismatch("Codomain mismatch", new Nra.Case(new Nra.TT(DOM), new Nra.Id(DOM)));
		mismatch("Domain mismatch", new Nra.Pair(new Nra.Id(DOM), new Nra.Id(UNIT)));
		// Lam needs a body arrow from a product type, and Id(DOM) starts at Dom.
		mismatch("Non-prod type", new Nra.Lam(new Nra.Id(DOM), DOM, DOM));
	}
}
