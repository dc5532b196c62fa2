import java.util.List;

import trans.Fn;
import trans.Hol;
import trans.Interp;
import trans.Nra;
import trans.Pair;
import trans.Trans;
import trans.Triple;
import trans.Ty;

/**
 * Translates \x:Dom. x = y in the context [y : Dom] both ways, type-checks and evaluates each arrow
 * over 3 atoms for y = 0 and y = 2, and does the same for the application of the lambda to y.
 */
public class Example {

	public static void main(String[] args) {
		List<Pair<String, Ty>> env = List.of(new Pair<>("y", new Ty.Dom()));
		Hol lam = new Hol.Lam("x", new Ty.Dom(), new Hol.Eq(new Hol.Var("x"), new Hol.Var("y")));
		Hol app = new Hol.App(lam, new Hol.Var("y"));

		for (boolean adom : new boolean[] { false, true }) {
			String mode = adom ? "active-domain" : "curry/eval";
			for (Hol term : new Hol[] { lam, app }) {
				Pair<Nra, Ty> arrow = term.visit(env, new Trans(adom));
				Triple<Ty, Ty, Nra> checked = arrow.first.visit(new Object(), new Trans(adom));
				System.out.println(mode + ": " + term + " has type " + arrow.second);
				System.out.println(mode + ": arrow type-checks as " + checked.first + " to " + checked.second);
				Fn sets = arrow.first.visit(new Object(), new Interp(3, true));
				Fn maps = adom ? null : arrow.first.visit(new Object(), new Interp(3, false));
				for (int y : new int[] { 0, 2 }) {
					Pair<String, Integer> ctx = new Pair<>("tt", y);
					System.out.println(mode + ", set mode, y = " + y + ": " + sets.of(ctx));
					if (maps != null) {
						System.out.println(mode + ", map mode, y = " + y + ": " + maps.of(ctx));
					}
				}
			}
		}
	}
}
