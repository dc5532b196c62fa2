/*
 * Runs Interp over 3 atoms, 0 to 2, in set mode (true) and map mode (false). The tests check that
 * map mode evaluates a curried lambda to a Java Map, that set mode computes on Java Sets, and how
 * many values each mode gives a type.
 */
package trans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class InterpTest {

	static final Ty DOM = new Ty.Dom();
	static final Ty PROP = new Ty.Prop();

	@Test
	void mapModeCurriesIntoMapsAndEvaluatesThem() {
		// This curries equality on pairs of atoms into a function from Dom to Prop. Applied to 1,
		// it gives the map that is true only at key 1.
		Nra curry = new Nra.Lam(new Nra.Eq(DOM), DOM, PROP);
		// Pairing the curried function with the identity and then applying gives, for input 2, the
		// map entry at 2, which is true.
		Nra apply = new Nra.Comp(new Nra.Pair(curry, new Nra.Id(DOM)), new Nra.App(PROP, DOM));
		Interp maps = new Interp(3, false);
		assertEquals(Map.of(0, false, 1, true, 2, false), curry.visit(null, maps).of(1));
		assertEquals(true, apply.visit(null, maps).of(2));
		// In map mode, Map and Str have no meaning, and Interp throws while building the function.
		assertThrows(RuntimeException.class, () -> new Nra.Map(new Nra.Id(DOM)).visit(null, maps));
		assertThrows(RuntimeException.class, () -> new Nra.Str(DOM, DOM).visit(null, maps));
	}

	@Test
	void setModeWorksOnSets() {
		// (a, s) |-> join (pow ({a} + map snd (str (a, s))))
		Nra strength = new Nra.Comp(new Nra.Str(DOM, DOM), new Nra.Map(new Nra.Proj2(DOM, DOM)));
		// This takes the atom a from (a, s) and makes the singleton {a}.
		Nra single = new Nra.Comp(new Nra.Proj1(DOM, new Ty.Exp(PROP, DOM)), new Nra.Ret(DOM));
		Nra union = new Nra.Comp(new Nra.Pair(single, strength), new Nra.Plus(DOM));
		Nra arrow = new Nra.Comp(union, new Nra.Comp(new Nra.Pow(DOM), new Nra.Bind(DOM)));
		Fn f = arrow.visit(null, new Interp(3, true));
		// (1, {0,2}) gives {1} + {0,2} = {0,1,2}; pow gives all 8 subsets, and bind unions them
		// back into {0,1,2}. An empty s leaves just {1}.
		assertEquals(Set.of(0, 1, 2), f.of(new Pair<>(1, Set.of(0, 2))));
		assertEquals(Set.of(1), f.of(new Pair<>(1, Set.of())));
	}

	@Test
	void typesEnumerateTheirValues() {
		Interp sets = new Interp(3, true);
		Interp maps = new Interp(3, false);
		// Unit + Prop has 1 + 2 = 3 values.
		assertEquals(3, new Ty.Sum(new Ty.Unit(), PROP).visit(null, sets).size());
		assertEquals(Set.of(new Pair<>(0, "tt"), new Pair<>(1, "tt"), new Pair<>(2, "tt")),
			new Ty.Prod(DOM, new Ty.Unit()).visit(null, sets));
		// Exp(a, b) is a function from b to a, so Exp(Prop, Dom) in set mode means the subsets of
		// 3 atoms, 2^3 = 8. Exp(Dom, Prop) in map mode is maps from 2 keys to 3 atoms, 3^2 = 9.
		assertEquals(8, new Ty.Exp(PROP, DOM).visit(null, sets).size());
		assertEquals(9, new Ty.Exp(DOM, PROP).visit(null, maps).size());
		// Set mode refuses this exponential, whose result type is Dom rather than Prop.
		assertThrows(RuntimeException.class, () -> new Ty.Exp(DOM, PROP).visit(null, sets));
	}
}
