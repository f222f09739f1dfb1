import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;

/**
 * An atom is its own list of bonds. Identity and hashing use only the creation number, so
 * removing an atom from a list removes that atom and no other with equal bonds.
 */
class Atom extends ArrayList<Bond> {

	/**
	 * Shared by all atoms, so creation numbers are unique and rise in creation order, which
	 * timeComparator relies on.
	 */
	private static int counter;
	private final int cou;
	// kept by copies, so a copy can restore the original order
	private final int origin;

	public int	hashCode()                 { return cou; }
	public boolean	equals(Object o)       { return this == o; }

	static final Comparator<Atom> timeComparator = (a1, a2) -> Integer.compare(a1.cou, a2.cou);
	static final Comparator<Atom> originComparator = (a1, a2) -> Integer.compare(a1.origin, a2.origin);
	static final Comparator<Atom> zComparator = (a1, a2) -> Double.compare(a1.xyz[2], a2.xyz[2]);

	double[] xyz;
	Residue residue;
	/**
	 * Points to itself by default; GenericRestraint.duplicate maps atoms through it, so a copier
	 * sets it and puts it back after.
	 */
	Atom coupled = this;
	GenericRestraint chir;		// chirality restraint, atom 0 is this atom
	String symbol;
	String key4;
	String energy;
	int charge;
	boolean hidden;
	boolean changed;

	// copy without bonds and chirality
	Atom(Residue r, Atom a) {
		cou = counter++;
		origin = a.origin;
		residue = r;
		symbol = a.symbol;
		key4 = a.key4;
		energy = a.energy;
		charge = a.charge;
		hidden = a.hidden;
		xyz = new double[]{a.xyz[0], a.xyz[1], a.xyz[2]};
	}

	Atom(Residue r, String symbol, String key4, double x, double y, double z) {
		cou = counter++;
		origin = cou;
		residue = r;
		this.symbol = symbol;
		this.key4 = key4;
		xyz = new double[]{x, y, z};
	}

	boolean isHidden()   { return hidden; }
	void resetHidden()   { hidden = false; }
	void resetCharge()   { charge = 0; }
	void resetChanged()  { changed = false; }

	// makes key4 unused in check by appending a counter, within four characters, and adds it
	void resetKey(Set<String> check) {
		String key = key4;
		for (int i=1;! check.add(key);i++) {
			String n = Integer.toString(i);
			key = key4.substring(0, Math.min(key4.length(), 4 - n.length())) + n;
		}
		key4 = key;
	}
}
