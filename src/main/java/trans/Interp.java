/*
 * Interprets Nra terms as Java functions (Fn) and Ty types as finite sets of the values that
 * inhabit them, so terms can be run on every element of a type. Sums are tagged Chc values,
 * products are Pair values, unit is the string "tt", Prop is Boolean and Dom is the integers 0 to
 * size-1. Term visits build subterm closures once and return a closure that runs on each
 * application. The sets flag picks how function types are represented: as subsets (only with Prop
 * as e.a) or as maps enumerated by homomorphs, and Map and Str require set mode.
 */
package trans;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The env argument is only passed on to nested visits and is never inspected here.
 */
public class Interp implements Nra.NraVisitor <Fn, Object>, Ty.TyVisitor <Set,Object>{
	
	/**
	 * Tagged value of a sum type; left true marks the first injection. Value equality over both
	 * fields lets sum carriers and Lam maps deduplicate and look up by content.
	 */
	private static class Chc {
		Boolean left;
		Object o;
		
		
		/**
		 * Must stay consistent with equals, because Chc values are stored in HashSets and used as
		 * HashMap keys.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((left == null) ? 0 : left.hashCode());
			result = prime * result + ((o == null) ? 0 : o.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			
			Chc other = (Chc) obj;
			if (left == null) {
				if (other.left != null)
					return false;
			} else if (!left.equals(other.left))
				return false;
			if (o == null) {
				if (other.o != null)
					return false;
			} else if (!o.equals(other.o))
				return false;
			return true;
		}
		/**
		 * Takes a primitive boolean, so a Chc built here has a non-null tag.
		 */
		public Chc(boolean left, Object o) {
			this.left = left;
			this.o = o;
		}
		
		@Override
		public String toString() {
			if (left) {
				return "inl " + this.o;
			}
			else {
				return "inr " + this.o;
			}
		}
	}
	
	/**
	 * True: function types are subsets, Lam builds a Set and App tests membership. False: function
	 * types are HashMaps, and Map and Str throw when visited.
	 */
	boolean sets;
	/**
	 * Number of elements of Dom; its carrier is the boxed integers 0 to size-1.
	 */
	private int size;
	
	public Interp(Integer size, boolean sets) {
		this.size = size;
		this.sets = sets;
	}
	
	
	@Override
	public Fn visit(Object env, Nra.Id e) {
		return new Fn() {
			@Override
			public Object of(Object x) {
				return x;
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.Comp e) {
		Fn l = e.l.visit(env, this);
		Fn r = e.r.visit(env, this);
		return new Fn() {
			@Override
			public Object of(Object x) {
				// l runs first and r gets its output, matching the "(l; r)" order Nra.Comp prints.
				return r.of(l.of(x));
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.TT e) {
		return new Fn() {
			@Override
			public Object of(Object x) {
				return "tt";
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.FF e) {
		return new Fn() {
			@Override
			public Object of(Object x) {
				// Any call throws, with the argument in the message.
				throw new RuntimeException("FF applied to " + x);
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.Proj1 e) {
		return new Fn() {
			@Override
			public Object of(Object x) {
				return ((Pair) x).first;
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.Proj2 e) {
		return new Fn() {
			@Override
			public Object of(Object x) {
				return ((Pair) x).second;
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.Inj1 e) {
		return new Fn() {
			@Override
			public Object of(Object x) {
				return new Chc(true, x);
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.Inj2 e) {
		return new Fn() {
			@Override
			public Object of(Object x) {
				return new Chc(false, x);
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.Case e) {
		Fn l = e.l.visit(env, this);
		Fn r = e.r.visit(env, this);
		return new Fn() {
			@Override
			public Object of(Object x) {
				// Dispatch on the tag; the payload goes unchanged to the chosen branch.
				Chc p = (Chc) x;
				if (p.left) {
					return l.of(p.o);
				}
				else {
					return r.of(p.o);
				}
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.Pair e) {
		Fn l = e.l.visit(env, this);
		Fn r = e.r.visit(env, this);
		return new Fn() {
			@Override
			public Object of(Object x) {
				// Both subterms see the same input x, l before r.
				return new Pair(l.of(x), r.of(x));
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.Lam e) {
		Fn l = e.e.visit(env, this);
		// Set mode keeps each b from the carrier of e.s for which the body on (x, b) gives true.
		// For example, with e.s being Dom of size 3 and body eq, x = 1 yields {1}.
		if (sets) {
			return new Fn() {
				@Override
				public Object of(Object x) {
					Set ret = new HashSet();
					// The carrier of e.s is recomputed on every application, so each call costs
					// time in its size.
					for (Object b : e.s.visit(env, Interp.this)) {
						// Only Boolean true selects b; false or any other result leaves it out.
						if (l.of(new Pair(x, b)).equals(new Boolean(true))) {
							ret.add(b);
						}
					}
					return ret;
				}			
			};
		}
		else {
			return new Fn() {
				@Override
				public Object of(Object x) {
					// Map mode tabulates the body for every b. HashMap equality with the
					// LinkedHashMaps from homomorphs compares entries, so Eq and carrier lookups
					// still match.
					Map ret = new HashMap();
					for (Object b : e.s.visit(env, Interp.this)) {
						ret.put(b, l.of(new Pair(x, b)));
					}
					return ret;
				}			
			};
		}
	}

	@Override
	public Fn visit(Object env, Nra.App e) {
		if (sets) {
			return new Fn() {
				@SuppressWarnings("unchecked")
				@Override
				public Object of(Object x) {
					Pair<Set, Object> p = (Pair<Set, Object>) x;
					return p.first.contains(p.second);
				}			
			};
		}
		else {
			return new Fn() {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				@Override
				public Object of(Object x) {
					Pair<Map, Object> p = (Pair<Map, Object>) x;
					// An argument with no entry in the map gives null.
					return p.first.get(p.second);
				}			
			};
		}
	}

	@Override
	public Fn visit(Object env, Nra.Eq e) {
		return new Fn() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Object of(Object x) {
				Pair p = (Pair) x;
				return p.first.equals(p.second);
			}
		};
	}

	@Override
	public Fn visit(Object env, Nra.Ret e) {
		return new Fn() {
			@SuppressWarnings({ "unchecked" , "rawtypes" })
			@Override
			public Object of(Object x) {
				Set ret = new HashSet();
				ret.add(x);
				return ret;
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.Bind e) {
		return new Fn() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Object of(Object x) {
				// Union of all inner sets; an empty outer set gives an empty set.
				Set ret = new HashSet();
				Set<Set> y = (Set) x;
				for (Set z : y) {
					ret.addAll(z);
				}
				return ret;
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.Zero e) {
		return new Fn() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Object of(Object x) {
				return new HashSet();
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.Plus e) {
		return new Fn() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Object of(Object x) {
				Pair<Set,Set> p = (Pair) x;
				Set ret = new HashSet();
				ret.addAll(p.first);
				ret.addAll(p.second);
				return ret;
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.Pow e) {
		return new Fn() {
			@SuppressWarnings("unchecked")
			@Override
			public Object of(Object x) {
				// 2^n subsets for an n-element input.
				return pow((Set) x);
			}			
		};
	}
	
	@Override
	public Set visit(Object env, Ty.Dom e) {
		Set ret = new HashSet();
		// A size of 0 or less gives the empty carrier.
		for (int i = 0; i < size; i++) {
			ret.add(i);
		}
		return ret;
	}

	@Override
	public Set visit(Object env, Ty.Void e) {
		return new HashSet();
	}

	@Override
	public Set visit(Object env, Ty.Unit e) {
		Set ret = new HashSet();
		ret.add("tt");
		return ret;
	}

	@Override
	public Set visit(Object env, Ty.Prop e) {
		Set ret = new HashSet();
		ret.add(new Boolean(true));
		ret.add(new Boolean(false));
		return ret;
	}

	@Override
	public Set visit(Object env, Ty.Sum e) {
		Set ret = new HashSet();
		// Tags keep the two sides apart even when they share values, e.g. Unit + Unit gives {inl
		// tt, inr tt}.
		for (Object o : e.a.visit(env, this)) {
			ret.add(new Chc(true, o));
		}
		for (Object o : e.b.visit(env, this)) {
			ret.add(new Chc(false, o));
		}
		return ret;
	}

	@Override
	public Set visit(Object env, Ty.Prod e) {
		Set ret = new HashSet();
		for (Object o : e.a.visit(env, this)) {
			// The carrier of e.b is recomputed once per element of e.a.
			for (Object p : e.b.visit(env, this)) {
				ret.add(new Pair(o, p));
			}
		}
		return ret;
	}

	@Override
	public Set visit(Object env, Ty.Exp e) {
		if (sets) {
			// Compares e.a with a fresh Ty.Prop through equals. Any other base throws, because
			// only Prop-valued functions become subsets of the carrier of e.b.
			if (!(e.a.equals(new Ty.Prop()))) {
				throw new RuntimeException();
			}
			return pow(e.b.visit(env, this));
		}
		else {
			// All maps from the carrier of e.b to that of e.a: |a|^|b| of them, e.g. Dom of size 2
			// into Prop gives 4.
			List<Object> b = new LinkedList(e.b.visit(env, this));
			List<Object> a = new LinkedList(e.a.visit(env, this));
			List<LinkedHashMap<Object, Object>> l = homomorphs(b, a);
			return new HashSet(l);
		}
	}
	
	
	
	/**
	 * An empty input gives {{}}, because homomorphs returns the single empty map.
	 */
	private static <X> Set<Set<X>> pow(Set<X> s) {
		Set<Set<X>> ret = new HashSet();
		List<X> l = new LinkedList(s);
		List<String> tf = new LinkedList();
		tf.add("true");
		tf.add("false");
		
		// each map from s to {true, false} selects one subset
		for (LinkedHashMap<X, String> k : homomorphs(l, tf)) {
			Set<X> r = new HashSet();
			for (Map.Entry<X, String> v : k.entrySet()) {
				if (v.getValue().equals("true")) {
					r.add(v.getKey());
				}
			}
			ret.add(r);
		}
		
		return ret;
	}
	
	// enumerates every function from A to B as a map
	private static <X,Y> List<LinkedHashMap<X, Y>> homomorphs(List<X> A, List<Y> B) {
		
		List<LinkedHashMap<X, Y>> ret = new LinkedList();
		
		// Empty domain: exactly one function, the empty map. It is checked before B, so empty to
		// empty still yields one.
		if (A.size() == 0) {
			ret.add(new LinkedHashMap());
			return ret;
		}
		else if (B.size() == 0) {
			return ret;
		}
		else {
			// extra last counter signals overflow once all combinations are done
			int[] counters = new int[A.size() + 1];
			
			// Counters run from all zeros, with counters[0] fastest. For |A| = 2 and |B| = 2 they
			// go 00, 10, 01, 11; the next carry sets the extra slot to 1, giving 4 maps.
			while (counters[A.size()] != 1) {
				ret.add(makeMap(counters, A, B));
				
				inc(counters, B.size());
			}
		}
		
		return ret;		
	}
	
	private static <X,Y> LinkedHashMap<X, Y> makeMap(int[] counters, List<X> A, List<Y> B) {
		LinkedHashMap<X, Y> ret = new LinkedHashMap();
		
		int i = 0;
		for (X x : A) {
			// Element i of A maps to B at index counters[i]; the map keeps A's order.
			ret.put(x, B.get(counters[i++]));
		}
		
		return ret;
	}
	
	// odometer-style increment in base size
	private static void inc(int[] counters, int size) {
		counters[0]++;
		
		// One left-to-right pass suffices, since each carry raises the next counter by at most
		// one.
		for (int i = 0; i < counters.length - 1; i++) {
			if (counters[i] == size) {
				counters[i] = 0;
				counters[i+1]++;
			}
		}
	}

	@Override
	public Fn visit(Object env, Nra.Map e) {
		// Fails when the term is visited, not when it is applied.
		if (!sets) {
			throw new RuntimeException();
		}
		final Fn f = e.e.visit(env, this);
		return new Fn() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Object of(Object x) {
				Set y = (Set) x;
				Set ret = new HashSet();
				
				// Images go into a set, so elements with equal images collapse into one.
				for (Object o : y) {
					ret.add(f.of(o));
				}
				
				return ret;
			}		
		};
	}

	@Override
	public Fn visit(Object env, Nra.ToProp e) {
		return new Fn() {
			@Override
			public Object of(Object x) {
				// The payload is discarded: inl x gives true and inr x gives false.
				return ((Chc) x).left;
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.FromProp e) {
		return new Fn() {
			@Override
			public Object of(Object x) {
				// true gives inl tt and false gives inr tt, so it inverts ToProp on Unit + Unit
				// values.
				return new Chc((Boolean) x, "tt");
			}			
		};
	}

	@Override
	public Fn visit(Object env, Nra.Str e) {
		if (!sets) {
			throw new RuntimeException();
		}
		return new Fn() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Object of(Object x) {
				Set ret = new HashSet();
				// Pairs the first component with each element of the second set; an empty set
				// gives an empty result.
				Pair<Object, Set> p = (Pair<Object, Set>) x;
				for (Object o : p.second) {
					ret.add(new Pair(p.first, o));
				}
				return ret;
			}			
		};
	}
	
	@Override
	public Fn visit(Object env, Nra.Dist1 e) {
		return new Fn() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Object of(Object x) {
				Pair<?, Chc> x2 = (Pair) x;
				// The second component's tag decides the result: (a, inl b) becomes inl (a, b) and
				// (a, inr c) becomes inr (a, c).
				if (x2.second.left) {
					return new Chc(true, new Pair(x2.first, x2.second.o));
				}
				else {
					return new Chc(false, new Pair(x2.first, x2.second.o));
				}
			}			
		};
	}

}
