import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A restraint on a list of atoms: a bond (type single, double or triple and its ideal length
 * in value), or a chirality (atom 0 the centre, type positiv, negativ or both), and so on.
 */
class GenericRestraint implements Comparable<GenericRestraint> {

	List<Atom> atoms = new ArrayList<Atom>();
	String type;
	double value;

	GenericRestraint() {
	}

	GenericRestraint(Bond b) {
		atoms.add(b.atom1);
		atoms.add(b.atom2);
		type = Bond.TYPES[b.order - 1];
	}

	// the same restraint on each atom's coupled
	GenericRestraint duplicate() {
		GenericRestraint gr = new GenericRestraint();
		for (Atom a : atoms)
			gr.atoms.add(a.coupled);
		gr.type = type;
		gr.value = value;
		return gr;
	}

	// the residue all its atoms share, else null
	Residue getResidue() {
		// An empty restraint throws here; atoms that all lack a residue also give null.
		Residue r = atoms.get(0).residue;
		for (Atom a : atoms) {
			if (a.residue != r) return null;
		}
		return r;
	}

	/**
	 * Orders by atom creation, position by position, then the shorter list first. Type is ignored,
	 * so unequal restraints can compare as 0.
	 */
	public int compareTo(GenericRestraint gr) {
		for (int i=0;i<atoms.size() && i<gr.atoms.size();i++) {
			int c = Atom.timeComparator.compare(atoms.get(i), gr.atoms.get(i));
			if (c != 0) return c;
		}
		return atoms.size() - gr.atoms.size();
	}

	public boolean equals(Object o) {
		GenericRestraint gr = (GenericRestraint)o;
		// Atoms compare by identity and in order, so a bond a-b is not equal to b-a.
		return Objects.equals(type, gr.type) && atoms.equals(gr.atoms);
	}

	public int hashCode() {
		// Atom hashes are creation numbers, so this hash does not change as bonds are added.
		return Objects.hash(type, atoms);
	}

	// a chirality's sign from the signed volume of its four atoms; "both" stays
	GenericRestraint setSign() {
		if (type.equals("both")) return this;
		double[][] v = new double[3][3];
		for (int i=0;i<3;i++) {
			for (int j=0;j<3;j++)
				v[i][j] = atoms.get(i + 1).xyz[j] - atoms.get(0).xyz[j];
		}
		double volume = v[0][0] * (v[1][1] * v[2][2] - v[1][2] * v[2][1])
			- v[0][1] * (v[1][0] * v[2][2] - v[1][2] * v[2][0])
			+ v[0][2] * (v[1][0] * v[2][1] - v[1][1] * v[2][0]);
		type = volume < 0 ? "negativ" : "positiv";
		return this;
	}

	// a bond takes a bond type, any other restraint (a chirality) a sign
	void checkType() {
		// A null type is in neither list and throws too.
		List<String> fit = atoms.size() == 2 ? Arrays.asList(Bond.TYPES) : Arrays.asList("positiv", "negativ", "both");
		if (! fit.contains(type)) throw new NullPointerException();
	}
}
