import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bond orders read off the coordinates, for atoms without their hydrogens.
 */
class CorrectBonds {

	// covalent radii (A)
	static final Map<String,Double> radius = Map.ofEntries(Map.entry("H", 0.31), Map.entry("B", 0.84),
		Map.entry("C", 0.76), Map.entry("N", 0.71), Map.entry("O", 0.66), Map.entry("F", 0.57),
		Map.entry("P", 1.07), Map.entry("S", 1.05), Map.entry("Cl", 1.02), Map.entry("Br", 1.20),
		Map.entry("I", 1.39));

	/**
	 * Example: C=O at 1.23 A gives 1.23 / 1.42 = 0.87, a double; C-N at 1.16 A gives 0.79, a
	 * triple; C-C at 1.52 A gives 1.0, untouched.
	 */
	static final double tripleRatio = 0.83;
	static final double doubleRatio = 0.95;

	// length over the sum of the two covalent radii, or 2 when an element has no radius
	static double ratio(Atom a1, Atom a2) {
		Double r1 = radius.get(a1.symbol);
		Double r2 = radius.get(a2.symbol);
		// 2 is above doubleRatio, so such bonds never become candidates.
		if (r1 == null || r2 == null) return 2;
		return distance(a1, a2) / (r1 + r2);
	}

	static double distance(Atom a1, Atom a2) {
		double d2 = 0;
		for (int i=0;i<3;i++)
			d2 += (a1.xyz[i] - a2.xyz[i]) * (a1.xyz[i] - a2.xyz[i]);
		return Math.sqrt(d2);
	}

	/**
	 * Short single bonds between atoms of the list are raised, at most one per atom and none at
	 * an atom that already has one, taken first at atoms with the fewest candidates, then the
	 * shortest. Returns true when any order changed.
	 */
	static boolean correctBondOrders(List<Atom> atoms) {
		// Only listed atoms start free, so bonds to atoms outside the list are never raised.
		Set<Atom> free = new HashSet<Atom>(atoms);
		for (Atom a : atoms) {
			for (Bond b : a) {
				if (b.order > 1) free.remove(a);
			}
		}

		List<Bond> candidates = new ArrayList<Bond>();
		for (Atom a : atoms) {
			for (Bond b : a) {
				// Checking b.atom1 == a takes each bond once, from its first atom.
				if (b.atom1 == a && free.contains(b.atom1) && free.contains(b.atom2) && ratio(b.atom1, b.atom2) < doubleRatio)
					candidates.add(b);
			}
		}

		boolean changed = false;
		while (! candidates.isEmpty()) {
			Bond best = null;
			int bestCount = 0;
			for (Bond b : candidates) {
				// Fewest candidates first keeps an end from being stranded: in a chain C3-C4-C5-C6
				// both end bonds count 1 and are raised, and the middle stays single.
				int count = Math.min(count(candidates, b.atom1), count(candidates, b.atom2));
				if (best == null || count < bestCount
						|| count == bestCount && ratio(b.atom1, b.atom2) < ratio(best.atom1, best.atom2)) {
					best = b;
					bestCount = count;
				}
			}

			best.order = ratio(best.atom1, best.atom2) < tripleRatio ? 3 : 2;
			best.atom1.changed = true;
			best.atom2.changed = true;
			changed = true;

			Bond raised = best;
			// Dropping every candidate at either atom, best included, limits each atom to one
			// raised bond and ends the loop.
			candidates.removeIf(b -> b.atom1 == raised.atom1 || b.atom1 == raised.atom2
				|| b.atom2 == raised.atom1 || b.atom2 == raised.atom2);
		}

		return changed;
	}

	static int count(List<Bond> candidates, Atom a) {
		int n = 0;
		for (Bond b : candidates) {
			if (b.atom1 == a || b.atom2 == a) n++;
		}
		return n;
	}
}
