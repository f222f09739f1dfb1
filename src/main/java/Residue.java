/**
 * A residue of a molecule. Ordering uses only the creation number.
 */
class Residue implements Comparable<Residue> {

	private static int counter;
	/**
	 * A duplicate is created later, so it sorts after its source.
	 */
	private final int cou = counter++;

	public int	compareTo(Residue r1) { return Integer.compare(cou, r1.cou); }

	String name;
	String key8;
	Monomer mono;
	boolean isFirst;
	int cootId;			// positive when the residue ids are real
	String residueId;	// e.g. "A 111"
	Transform transform = new Transform();

	Residue() {
	}

	Residue(Monomer mono) {
		this.mono = mono;
		name = mono.name;
		key8 = mono.key8;
	}

	// a fresh residue with the same values, next in order
	Residue duplicate() {
		Residue r = new Residue();
		r.name = name;
		r.key8 = key8;
		r.mono = mono;
		r.isFirst = isFirst;
		r.cootId = cootId;
		r.residueId = residueId;
		// The transform is shared, not copied, so changing one residue's transform changes the
		// other's.
		r.transform = transform;
		return r;
	}
}
