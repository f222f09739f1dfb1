/**
 * A bond between two atoms. It does not add itself to its atoms; the callers do.
 */
class Bond {

	Atom atom1;
	Atom atom2;
	int order;		// 1 to 3

	/**
	 * Indexed by order - 1, so an order outside 1 to 3 fails with an index error.
	 */
	static final String[] TYPES = {"single", "double", "triple"};

	Bond(Atom atom1, Atom atom2, int order) {
		this.atom1 = atom1;
		this.atom2 = atom2;
		this.order = order;
	}

	Bond(Atom atom1, Atom atom2, Bond b) {
		this(atom1, atom2, b.order);
	}

	// joins the restraint's two atoms with its bond type
	Bond(GenericRestraint gr) {
		this(gr.atoms.get(0), gr.atoms.get(1), java.util.Arrays.asList(TYPES).indexOf(gr.type) + 1);
		// An unknown or null type gives index -1, hence order 0, and is refused.
		if (order == 0) throw new NullPointerException();
	}

	Atom another(Atom a) {
		return a == atom1 ? atom2 : atom1;
	}
}
