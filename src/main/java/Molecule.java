/*
 * Molecule holds a list of bonded atoms, optional restraints and a bounding sphere given by a
 * centroid and radius. It can copy itself with its bonds and chirality, split into per-residue
 * views and write a PDB LINK record. regularise and aceRegularise copy the molecule and build a
 * temporary monomer from the copy. They pass it to an external program, match the returned atoms
 * back by key4, add or drop hydrogens, and rebuild bonds and chirality from the returned
 * restraints. Each atom's coupled field is shared scratch state that points to its counterpart,
 * and it is reset to the atom itself between phases so that coupled == self means unmatched. The
 * inner Backup classes apply an edit when constructed and can undo or redo it.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class Molecule {

	/**
	 * Order matters: copies follow it, and the regularise methods re-sort it before returning.
	 */
	List<Atom> atoms;

	/**
	 * Incremented by the no-argument constructor, which every other constructor calls, so each
	 * instance gets a distinct cou in creation order.
	 */
	private static int counter;
	private final int cou;

	/**
	 * hashCode, equals and compareTo all use only cou, so two molecules are equal only if they are
	 * the same instance, and they sort in creation order (cou 3 against 5 gives -2).
	 */
	public int	hashCode()                 { return cou; }
	public boolean	equals(Object o)       { return compareTo((Molecule)o) == 0; }
	public int	compareTo(Molecule m1) { return cou - m1.cou; }

	Restraints restraints;		// optional
	String key8;
	String name;

	/**
	 * Lower bound on radius, so a one-atom molecule still gets a radius of 0.5.
	 */
	static double minRadius = 0.5;

	double radius;
	/**
	 * Centroid of the atoms, set by updateSphere and shifted by restoreBaseline.
	 */
	double[] xyz = {0, 0, 0};

	public Iterator<Atom> iterator() {
		return atoms.iterator();
	}

	// call after allocating atoms
	void updateSphere() {
		// The centroid is the mean of the atom coordinates, and the radius is the largest atom
		// distance from it, but at least minRadius. For atoms at (0,0,0) and (2,0,0) the centroid
		// is (1,0,0), both distances are 1, and r2 = max(0.25, 1) gives radius 1. With no atoms
		// the division gives NaN.
		xyz = new double[]{0, 0, 0};
		for (Atom a : atoms) {
			for (int i=0;i<3;i++)
				xyz[i] += a.xyz[i];
		}

		for (int i=0;i<3;i++)
			xyz[i] = xyz[i] / atoms.size();

		// The loop compares squared distances, so only one square root is taken at the end.
		double r2 = minRadius * minRadius;

		for (Atom a : atoms) {
			double d2 = 0;
			for (int i=0;i<3;i++) {
				double diff = a.xyz[i] - xyz[i];
				d2 += diff * diff;
			}
			if (r2 < d2)
				r2 = d2;
		}

		radius = Math.sqrt(r2);
	}

	void saveBaseline(double[] ret) {
		// The baseline is the top of the sphere along y: centroid (1,2,3) with radius 4 gives
		// (1,6,3).
		ret[0] = xyz[0];
		ret[1] = xyz[1] + radius;
		ret[2] = xyz[2];
	}

	void restoreBaseline(double[] to) {
		// Inverse of saveBaseline: the molecule is translated so its sphere top lands on `to`. The
		// shift is computed before xyz is overwritten. For centroid (0,0,0), radius 2 and to
		// (1,6,3), diff is (1,4,3) and every atom moves by it.
		double[] diff = new double[3];
		diff[0] = to[0] - xyz[0];
		diff[1] = to[1] - xyz[1] - radius;
		diff[2] = to[2] - xyz[2];
		// A pure translation keeps the radius, so the centroid is set directly rather than
		// recomputed.
		xyz[0] = to[0];
		xyz[1] = to[1] - radius;
		xyz[2] = to[2];

		for (Atom a : atoms) {
			for (int i=0;i<3;i++)
				a.xyz[i] += diff[i];
		}
	}

	Molecule() {
		atoms = new ArrayList<Atom>();
		cou = counter++;
	}

	// molecule constructor
	// ---------------------------------------- backup original bond list
	Molecule(Molecule parent, boolean res) {
		this();
		 
		// Sorts the parent's own list in place, so the parent's order changes and the copy's atoms
		// are created in that same order.
		Collections.sort(parent.atoms, Atom.originComparator);

		Map<Residue,Residue> map = null;

		// With res set, each residue is duplicated once and all copied atoms of one residue share
		// that duplicate; otherwise the copies keep the parent's residues.
		if (res) {
			map = new LinkedHashMap<Residue,Residue>();
			for (Residue r : parent.residueList()) {
				map.put(r, r.duplicate());
			}
		}

		key8 = parent.key8;
		name = parent.name;

		xyz = new double[]{parent.xyz[0], parent.xyz[1], parent.xyz[2]};
		radius = parent.radius;

		// Restraints are not carried over to the copy.
		restraints = null;

		for (Atom a : parent.atoms) {
			Residue r = a.residue;
			if (res) r = map.get(r);

			Atom child = new Atom(r, a);
			// Links each parent atom to its copy; the bond and chirality loops below use this
			// link, and it is left set after construction.
			a.coupled = child;
			this.atoms.add(child);
		}

		for (Atom a : parent.atoms) {
			for (Bond b : a) {
				Atom b2 = b.another(a);
				// Each bond is seen from both ends; timeComparator keeps one direction, so each
				// bond is copied once onto the copied atoms.
				if (Atom.timeComparator.compare(a, b2) < 0) {
					Atom aa = a.coupled;
					Atom bb = b2.coupled;
					Bond bond = new Bond(aa, bb, b);
					aa.add(bond);
					bb.add(bond);
				}
			}
		}

		for (Atom a : parent.atoms) {
			// Each chirality restraint is duplicated, and the duplicate is stored as chir on the
			// first atom it lists.
			if (a.chir != null) {
				GenericRestraint gr = a.chir.duplicate();
				gr.atoms.get(0).chir = gr;
			}
		}
	} // molecule constructor

	// atom constructor
	Molecule(String resn) {
		this();

		// Creates a named molecule with no atoms.
		this.name = resn;
		this.key8 = resn;
	}

	// atom constructor
	Molecule(String resn, String elmn) {
		this();

		this.name = resn;
		this.key8 = resn;

		Residue r = new Residue();
		r.name = resn;
		r.key8 = resn;

		// The single atom sits at the origin in a new residue and is named element plus "1", e.g.
		// "C" gives "C1".
		String atnm = elmn + "1";
		atoms.add(new Atom(r, elmn, atnm, 0, 0, 0));
	}

	// monomer constructor
	// ---------------------------------------- backup parent restraints
	Molecule(Monomer mono) {
		this();

		// Requires restraints and fails with NullPointerException without them.
		if (mono.restraints == null) throw new NullPointerException();

		this.name = mono.name;
		this.key8 = mono.key8;

		Residue resi = new Residue(mono);

		for (Atom a : mono.atoms) {
			// Each monomer atom is linked to its copy before the restraints are copied; the loop
			// at the end resets these links.
			Atom child = new Atom(resi, a);
			atoms.add(child);
			a.coupled = child;
		}

		// using bond and chirality entries
		restraints = new Restraints(mono.restraints);

		// Restraint list 0 holds bond entries; each becomes a Bond registered on both of its
		// atoms.
		for (GenericRestraint b : restraints.get(0)) {
			Bond bond = new Bond(b);
			bond.atom1.add(bond);
			bond.atom2.add(bond);
		}

		// List 3 holds chirality entries, each stored on its first atom.
		for (GenericRestraint c : restraints.get(3)) {
			c.atoms.get(0).chir = c;
		}

		// reset after restraint operation
		for (Atom a : mono.atoms) {
			a.coupled = a;
		}
	}

	// ---------------------------------------- residueList

	Residue getResidue() {
		// Returns the residue shared by every atom, or null if any atom differs; with no atoms,
		// get(0) throws.
		Residue ret = atoms.get(0).residue;

		for (Atom a : atoms) {
			if (a.residue != ret) return null;
		}

		return ret;
	} // getResidue

	List<Residue> residueList() {
		// Residues are deduplicated in first-seen order and then sorted by the Residue's own
		// ordering.
		Set<Residue> set = new LinkedHashSet<Residue>();

		for (Atom a : atoms) {
			set.add(a.residue);
		}

		List<Residue> ret = new ArrayList<Residue>(set);
		Collections.sort(ret);
		return ret;
	} // residueList

	// ---------------------------------------- LINK

	String linkRecordPDB() {
		// Collects each inter-residue bond once, from the side whose residue compares lower. The
		// residues must differ in isFirst, and exactly one such bond must exist, giving a list of
		// two atoms; otherwise the method fails.
		List<Atom> list = new ArrayList<Atom>();

		for (Atom a1 : atoms) {
			for (Bond b : a1) {
				Atom a2 = b.another(a1);

				Residue r1 = a1.residue;
				Residue r2 = a2.residue;

				if (r1.compareTo(r2) < 0) {
					if (r1.isFirst == r2.isFirst) throw new NullPointerException();

					list.add(a1);
					list.add(a2);
				}
			}
		}

		if (list.size() != 2) throw new NullPointerException();

		Atom a1 = list.get(0);
		Atom a2 = list.get(1);
		String resn1 = a1.residue.mono.key3;
		String resn2 = a2.residue.mono.key3;
		// For a one-letter element with a name of up to 3 characters, the name is padded with a
		// leading space, so "CA" becomes " CA". A longer name or a two-letter element keeps the
		// name as is.
		String atnm1 = a1.symbol.length() <= 1 && a1.key4.length() <= 3 ? " " + a1.key4 : a1.key4;
		String atnm2 = a2.symbol.length() <= 1 && a2.key4.length() <= 3 ? " " + a2.key4 : a2.key4;
		// Placeholder residue ids are used unless both residues share a positive cootId.
		String resi1 = "A 111";
		String resi2 = "B 222";

		if (a1.residue.cootId != a2.residue.cootId) throw new NullPointerException();
		if (a1.residue.cootId > 0) {
			resi1 = a1.residue.residueId;
			resi2 = a2.residue.residueId;
		}

		// Fixed-column LINK line: atom name, residue name and residue id for each end, followed by
		// key8.
		return String.format("LINK        %-4s %-3s %5s                %-4s %-3s %5s                %s",
			atnm1, resn1, resi1, atnm2, resn2, resi2, key8);
	}

	// ---------------------------------------- atoms in a residue

	Map<String,Atom> atomView(Atom at1) {
		// Maps key4 to atom for atoms in at1's residue, in list order; a repeated key4 fails.
		Map<String,Atom> map = new LinkedHashMap<String,Atom>();

		for (Atom at2 : atoms) {
			if (at2.residue != at1.residue) continue;
			if (map.put(at2.key4, at2) != null) throw new NullPointerException();
		}

		return map;
	}

	// ---------------------------------------- residues and chains

	Map<Residue,Molecule> residueView() {
		// Builds one sub-molecule per residue in Residue order. The sub-molecules share the Atom
		// objects and get no centroid or radius update.
		Map<Residue,Molecule> map = new TreeMap<Residue,Molecule>();

		for (Atom at : atoms) {
			Residue resi = at.residue;
			Molecule mx = map.get(resi);

			if (mx == null) {
				mx = new Molecule();

				mx.key8 = resi.key8;
				mx.name = resi.name;

				if (restraints != null) {
					mx.restraints = new Restraints();

					// Lists 0 through 4 are filtered: a restraint goes to the view whose residue
					// equals its getResidue(), and each filtered list is sorted.
					for (int i=0;i<=4;i++) {
						List<GenericRestraint> lx = restraints.get(i);
						List<GenericRestraint> slx = mx.restraints.get(i);
						for (GenericRestraint sgr : lx) {
							if (sgr.getResidue() == resi)
								slx.add(sgr);
						}
						Collections.sort(slx);
					}
				}
				
				map.put(resi, mx);
			}

			mx.atoms.add(at);
		}

		return map;
	}

	// ---------------------------------------- key

	void restoreHydrogenKeys() {
		// Named keys must already be unique; the set then holds the taken names for resetKey.
		Set<String> check = new LinkedHashSet<String>();

		for (Atom h1 : atoms) {
			if (h1.key4 != null && ! check.add(h1.key4)) throw new NullPointerException();
		}

		for (Atom h1 : atoms) {
			if (h1.key4 == null) {
				// Each unnamed atom must be a hydrogen with exactly one bond, which leads to its
				// heavy atom.
				if (! h1.symbol.equals("H") || h1.size() != 1) throw new NullPointerException();

				Atom c1 = h1.get(0).another(h1);

				h1.key4 = "H";

				// A carbon whose name starts with C loses that letter: "C12" gives "H12", "N1"
				// gives "HN1". The result is cut to four characters, so "NZ12" gives "HNZ1".
				if (c1.symbol.equals("C") && c1.key4.toUpperCase().startsWith("C"))
					h1.key4 += c1.key4.substring(1);
				else
					h1.key4 += c1.key4;

				if (h1.key4.length() > 3)
					h1.key4 = h1.key4.substring(0, 4);

				h1.resetKey(check);
			}
		}
	}

	// ---------------------------------------- internal

	private List<Atom> hiddenAtoms = new ArrayList<Atom>();

	void excludeHidden() {
		// Hidden atoms move to hiddenAtoms, and their bonds are removed from the partner atoms. A
		// hidden atom keeps its own bond list, so includeHidden can put the bonds back.
		List<Atom> list = new ArrayList<Atom>();

		for (Atom a : atoms) {
			if (a.isHidden()) {
				hiddenAtoms.add(a);

				for (Bond b : a)
					b.another(a).remove(b);
			}
			else {
				list.add(a);
			}
		}

		atoms.clear();
		atoms.addAll(list);
	}

	void includeHidden() {
		// Bonds are restored in reverse order, and hidden atoms are then appended at the end of
		// the list.
		int hs = hiddenAtoms.size();

		while (hs-- > 0) {
			Atom a = hiddenAtoms.get(hs);

			for (Bond b : a)
				b.another(a).add(b);
		}

		atoms.addAll(hiddenAtoms);
		hiddenAtoms.clear();
	}

	// ---------------------------------------- regularise

	Molecule regularise(boolean keepRes, boolean isMaxi, boolean isProt) {
		// keepRes requires a molecule without restraints.
		if (keepRes && this.restraints != null) throw new NullPointerException();

		if (isProt) {
			for (Atom a : atoms)
				a.resetHidden();
		}

		// The baseline comes from this molecule, before any copying, so the result can be put back
		// in place.
		double[] baseline = new double[3];

		updateSphere();
		saveBaseline(baseline);

		Molecule child = new Molecule(this, keepRes);

		if (! isProt) {
			for (Atom a : child.atoms)
				a.resetCharge();
		}

		// Hidden atoms are left out of bond-order correction and of the monomer built below.
		child.excludeHidden();

		boolean correct = CorrectBonds.correctBondOrders(child.atoms);

		if (Env.vbPrint) {
			System.out.println("   ----- changed " + correct);
		}

		// Without keepRes, only bond orders are corrected, and null is returned when
		// correctBondOrders returns false.
		if (! keepRes) {
			child.includeHidden();
			return correct ? child : null;
		}

		// The copy constructor left this molecule's atoms linked to the child; the links are
		// cleared here.
		for (Atom a : atoms) {
			a.coupled = a;
		}

		// ----------------------------------------

		Map<String,Atom> atomMap = new LinkedHashMap<String,Atom>();

		final String resn = "JNK";

		Monomer mono = new Monomer();
		mono.key3 = resn;
		mono.key8 = resn;
		mono.name = resn;

		// One counter serves all atoms. A clashing key4 is renamed to symbol plus the next number
		// until it is free, e.g. "C1", then "C2". After 999 renames the method fails. atomMap maps
		// the monomer's key4 to the child atom.
		int ca = 0;

		for (Atom a1 : child.atoms) {
			Atom a2 = new Atom(null, a1);
			mono.atoms.add(a2);

			a1.coupled = a2;

			while (atomMap.get(a2.key4) != null) {
				if (ca > 999) throw new NullPointerException();
				a2.key4 = a2.symbol + ++ca;
			}

			atomMap.put(a2.key4, a1);
		}

		for (Atom a1 : child.atoms) {
			for (Bond b1 : a1) {
				Atom a2 = b1.another(a1);

				// Bonds are copied to the monomer through coupled, once per bond.
				if (Atom.timeComparator.compare(a1, a2) < 0) {
					Atom aa = a1.coupled;
					Atom bb = a2.coupled;
					Bond b2 = new Bond(aa, bb, b1);
					aa.add(b2);
					bb.add(b2);
				}
			}
		}

		for (Atom a : child.atoms) {
			if (a.chir != null) {
				GenericRestraint gr = a.chir.duplicate();
				gr.atoms.get(0).chir = gr;
			}
		}

		// Hidden atoms rejoin the child only after the monomer has been built without them.
		child.includeHidden();

		if (! isProt) {
			for (Atom a : child.atoms) {
				a.resetChanged();
			}
		}

		// Clears the child-to-monomer links before matching the returned atoms.
		for (Atom a : child.atoms) {
			a.coupled = a;
		}

		// ----------------------------------------

		mono.restraints = new Restraints();
		List<GenericRestraint> bondList = mono.restraints.get(0);

		for (Atom a1 : mono.atoms) {
			for (Bond b1 : a1) {
				Atom a2 = b1.another(a1);
				if (Atom.timeComparator.compare(a1, a2) >= 0) continue;
				bondList.add(new GenericRestraint(b1));
			}
		}

		List<GenericRestraint> chirList = mono.restraints.get(3);

		for (Atom a1 : mono.atoms) {
			if (a1.chir != null)
				chirList.add(a1.chir);
		}

		// The returned monomer must keep the temporary key8, or the method fails.
		Monomer mono2 = new Libcheck().regularise(mono, isMaxi, isProt);

		if (! mono2.key8.equals(resn)) throw new NullPointerException();

		// minor cleanup
		if (mono2.atoms.size() == 1 && child.atoms.size() == 1) {
			return child;
		}

		// ----------------------------------------

		for (Atom a2 : mono2.atoms) {
			a2.coupled = a2;

			Atom a1 = atomMap.get(a2.key4);

			if (! a2.symbol.equals("H")) {
				if (a1 == null) throw new NullPointerException();
				a2.coupled = a1;
				a1.coupled = a2;
			}
		}

		// missing hydrogens
		for (Atom h1 : mono2.atoms) {
			if (h1.coupled != h1) continue;
			if (! h1.symbol.equals("H")) throw new NullPointerException();

			Atom a1 = h1.get(0).another(h1);
			Atom a2 = a1.coupled;

			if (a2 == a1) throw new NullPointerException();

			Atom h2 = null;

			// use old hydrogen
			for (Bond b : a2) {
				h2 = b.another(a2);
				if (h2.coupled == h2) break;
				h2 = null;
			}

			if (h2 == null) {
				h2 = new Atom(a2.residue, h1);
				h2.key4 = null;
				child.atoms.add(h2);
			}

			if (! h2.symbol.equals("H")) throw new NullPointerException();
			h1.coupled = h2;
			h2.coupled = h1;
		}

		// extra hydrogens
		for (Atom h1 : mono2.atoms) {
			if (h1.coupled == h1) throw new NullPointerException();
		}

		// Child atoms still unmatched must be hydrogens on matched heavy atoms, and they are
		// removed.
		for (Iterator<Atom> iter = child.iterator(); iter.hasNext(); ) {
			Atom h1 = iter.next();
			if (h1.coupled != h1) continue;
			if (! h1.symbol.equals("H")) throw new NullPointerException();

			Atom a1 = h1.get(0).another(h1);

			if (a1.coupled == a1) throw new NullPointerException();

			iter.remove();
		}

		// double check
		for (Atom a2 : mono2.atoms) {
			if (a2.coupled == a2) throw new NullPointerException();
		}

		for (Atom a1 : child.atoms) {
			if (a1.coupled == a1) throw new NullPointerException();
		}

		// The match is now one-to-one; only the child side is reset, so mono2 atoms still point to
		// their child atoms below.
		for (Atom a2 : child.atoms) {
			a2.coupled = a2;
		}

		// ---------------------------------------- transfer results

		for (Atom a2 : child.atoms) {
			// Clears each child atom's bonds; new bonds come from the returned restraints while
			// mono2 is still coupled.
			a2.clear();
		}

		Restraints newRestraints = new Restraints(mono2.restraints);

		for (GenericRestraint gr : newRestraints.get(0)) {
			Bond b2 = new Bond(gr);
			b2.atom1.add(b2);
			b2.atom2.add(b2);
		}

		for (GenericRestraint gr : newRestraints.get(3)) {
			Atom ax = gr.atoms.get(0);
			// An atom may receive chirality twice only if both restraints are equal.
			if (ax.chir == null || ax.chir.equals(gr))
				ax.chir = gr;
			else
				throw new NullPointerException();
		}

		// Restraints are cleared so the per-residue views carry none, then restored.
		child.restraints = null;

		// reset hydrogen key names
		for (Molecule residueView : child.residueView().values())
			residueView.restoreHydrogenKeys();

		child.restraints = newRestraints;

		for (Atom a2 : mono2.atoms) {
			Atom a1 = a2.coupled;
			a1.symbol = a2.symbol;
			a1.energy = a2.energy;
			a1.charge = a2.charge;
		}
		
		// For protein, or coordinates mode 2, mono2 takes the child's coordinate arrays by
		// reference before optional Refmac refinement; the child then takes mono2's arrays.
		if (Env.coordinates == 2 || isProt) 
			for (Atom a2 : mono2.atoms) 
				a2.xyz = a2.coupled.xyz;

		if (Env.coordinates != 1) {
			Refmac refmac = new Refmac();
			refmac.refine(mono2);
		}

		for (Atom a2 : mono2.atoms) {
			a2.coupled.xyz = a2.xyz;
		}

		for (Atom a2 : mono2.atoms) {
			a2.coupled = a2;
		}

		// Runs on each chirality restraint only after the final coordinates are in place.
		for (GenericRestraint gr : child.restraints.get(3)) {
			gr.setSign().checkType();
		}

		Collections.sort(child.atoms, Atom.zComparator);
		child.updateSphere();
		// The final centroid and radius come from the sorted atoms. Unless the coordinates mode is
		// 2, the result is moved so its sphere top matches the original baseline.
		if (Env.coordinates != 2) child.restoreBaseline(baseline);
		return child;
	} // regularise

	// ---------------------------------------- ace regularise

	Molecule aceRegularise() {
		// Follows regularise with residues kept, but without hidden-atom exclusion, bond-order
		// correction, charge resets or Refmac. AceDRG supplies the result, and its coordinates are
		// always copied and re-based.
		if (this.restraints != null) throw new NullPointerException();

		double[] baseline = new double[3];

		updateSphere();
		saveBaseline(baseline);

		Molecule child = new Molecule(this, true);

		for (Atom a : atoms) {
			a.coupled = a;
		}

		// ----------------------------------------

		Map<String,Atom> atomMap = new LinkedHashMap<String,Atom>();

		final String resn = "JNK";

		Monomer mono = new Monomer();
		mono.key3 = resn;
		mono.key8 = resn;
		mono.name = resn;

		int ca = 0;

		for (Atom a1 : child.atoms) {
			Atom a2 = new Atom(null, a1);
			mono.atoms.add(a2);

			a1.coupled = a2;

			while (atomMap.get(a2.key4) != null) {
				if (ca > 999) throw new NullPointerException();
				a2.key4 = a2.symbol + ++ca;
			}

			atomMap.put(a2.key4, a1);
		}

		for (Atom a1 : child.atoms) {
			for (Bond b1 : a1) {
				Atom a2 = b1.another(a1);

				if (Atom.timeComparator.compare(a1, a2) < 0) {
					Atom aa = a1.coupled;
					Atom bb = a2.coupled;
					Bond b2 = new Bond(aa, bb, b1);
					aa.add(b2);
					bb.add(b2);
				}
			}
		}

		for (Atom a : child.atoms) {
			if (a.chir != null) {
				GenericRestraint gr = a.chir.duplicate();
				gr.atoms.get(0).chir = gr;
			}
		}

		// Unlike regularise, the child links are cleared here directly, since no hidden atoms need
		// to rejoin.
		for (Atom a : child.atoms) {
			a.coupled = a;
		}

		// ----------------------------------------

		mono.restraints = new Restraints();
		List<GenericRestraint> bondList = mono.restraints.get(0);

		for (Atom a1 : mono.atoms) {
			for (Bond b1 : a1) {
				Atom a2 = b1.another(a1);
				if (Atom.timeComparator.compare(a1, a2) >= 0) continue;
				bondList.add(new GenericRestraint(b1));
			}
		}

		List<GenericRestraint> chirList = mono.restraints.get(3);

		for (Atom a1 : mono.atoms) {
			if (a1.chir != null)
				chirList.add(a1.chir);
		}

		Monomer mono2 = new AceDRG().regularise(mono);

		if (! mono2.key8.equals(resn)) throw new NullPointerException();

		// minor cleanup
		if (mono2.atoms.size() == 1 && child.atoms.size() == 1) {
			return child;
		}

		// ----------------------------------------

		for (Atom a2 : mono2.atoms) {
			a2.coupled = a2;

			Atom a1 = atomMap.get(a2.key4);

			if (! a2.symbol.equals("H")) {
				if (a1 == null) throw new NullPointerException();
				a2.coupled = a1;
				a1.coupled = a2;
			}
		}

		// missing hydrogens
		for (Atom h1 : mono2.atoms) {
			if (h1.coupled != h1) continue;
			if (! h1.symbol.equals("H")) throw new NullPointerException();

			Atom a1 = h1.get(0).another(h1);
			Atom a2 = a1.coupled;

			if (a2 == a1) throw new NullPointerException();

			Atom h2 = null;

			// use old hydrogen
			for (Bond b : a2) {
				h2 = b.another(a2);
				if (h2.coupled == h2) break;
				h2 = null;
			}

			if (h2 == null) {
				h2 = new Atom(a2.residue, h1);
				h2.key4 = null;
				child.atoms.add(h2);
			}

			if (! h2.symbol.equals("H")) throw new NullPointerException();
			h1.coupled = h2;
			h2.coupled = h1;
		}

		// extra hydrogens
		for (Atom h1 : mono2.atoms) {
			if (h1.coupled == h1) throw new NullPointerException();
		}

		for (Iterator<Atom> iter = child.iterator(); iter.hasNext(); ) {
			Atom h1 = iter.next();
			if (h1.coupled != h1) continue;
			if (! h1.symbol.equals("H")) throw new NullPointerException();

			Atom a1 = h1.get(0).another(h1);

			if (a1.coupled == a1) throw new NullPointerException();

			iter.remove();
		}

		// double check
		for (Atom a2 : mono2.atoms) {
			if (a2.coupled == a2) throw new NullPointerException();
		}

		for (Atom a1 : child.atoms) {
			if (a1.coupled == a1) throw new NullPointerException();
		}

		for (Atom a2 : child.atoms) {
			a2.coupled = a2;
		}

		// ---------------------------------------- transfer results

		for (Atom a2 : child.atoms) {
			a2.clear();
		}

		Restraints newRestraints = new Restraints(mono2.restraints);

		for (GenericRestraint gr : newRestraints.get(0)) {
			Bond b2 = new Bond(gr);
			b2.atom1.add(b2);
			b2.atom2.add(b2);
		}

		for (GenericRestraint gr : newRestraints.get(3)) {
			Atom ax = gr.atoms.get(0);
			if (ax.chir == null || ax.chir.equals(gr))
				ax.chir = gr;
			else
				throw new NullPointerException();
		}

		child.restraints = null;

		// reset hydrogen key names
		for (Molecule residueView : child.residueView().values())
			residueView.restoreHydrogenKeys();

		child.restraints = newRestraints;

		for (Atom a2 : mono2.atoms) {
			Atom a1 = a2.coupled;
			a1.symbol = a2.symbol;
			a1.energy = a2.energy;
			a1.charge = a2.charge;
		}
		
		// AceDRG coordinates are always taken by reference, with no refinement step.
		for (Atom a2 : mono2.atoms) {
			a2.coupled.xyz = a2.xyz;
		}

		for (Atom a2 : mono2.atoms) {
			a2.coupled = a2;
		}

		for (GenericRestraint gr : child.restraints.get(3)) {
			gr.setSign().checkType();
		}

		Collections.sort(child.atoms, Atom.zComparator);
		child.updateSphere();
		// The baseline is always restored here, whatever the coordinates mode.
		child.restoreBaseline(baseline);
		return child;
	} // aceRegularise

	// ---------------------------------------- undo manager

	class UndoableEditName extends Backup {
		String valueOld;
		String valueNew;

		/**
		 * The constructor applies the new name at once; undo and redo switch between the stored
		 * values.
		 */
		UndoableEditName(String value) {
			valueOld = name;
			valueNew = value;
			name = value;

			if (Env.vbPrint) {
				System.out.println(":::: " + key8 + " name " + name);
			}
		}

		void undo() {
			name = valueOld;
		}

		void redo() {
			name = valueNew;
		}
	}

	class UndoableEditKey8 extends Backup {
		String valueOld;
		String valueNew;

		/**
		 * Same pattern as UndoableEditName, applied to key8.
		 */
		UndoableEditKey8(String value) {
			valueOld = key8;
			valueNew = value;
			key8 = value;

			if (Env.vbPrint) {
				System.out.println(":::: " + key8 + " key8");
			}
		}

		void undo() {
			key8 = valueOld;
		}

		void redo() {
			key8 = valueNew;
		}
	}

	class UndoableClearRestraints extends Backup {
		Restraints valueOld;

		/**
		 * Keeps the old restraints object so undo can put it back.
		 */
		UndoableClearRestraints() {
			valueOld = restraints;
			restraints = null;

			if (Env.vbPrint) {
				System.out.println(":::: " + key8 + " clear restraints");
			}
		}

		void undo() {
			restraints = valueOld;
		}

		void redo() {
			restraints = null;
		}
	}
	
	class UndoableAddAtom extends Backup {
		Atom atom;

		/**
		 * The constructor appends the atom without moving its coordinates. Undo and redo move them
		 * backward or forward with the residue's transform, and every step refreshes the sphere.
		 */
		UndoableAddAtom(Atom atom) {
			this.atom = atom;
			atoms.add(this.atom);
			updateSphere();

			if (Env.vbPrint) {
				System.out.println(":::: " + key8 + " add atom " + this.atom.key4);
			}
		}

		void undo() {
			atoms.remove(this.atom);
			this.atom.residue.transform.backward(this.atom.xyz);
			updateSphere();
		}

		void redo() {
			atoms.add(this.atom);
			this.atom.residue.transform.forward(this.atom.xyz);
			updateSphere();
		}
	}

	class UndoableRemoveAtom extends Backup {
		Atom atom;

		/**
		 * Removing applies the residue transform backward to the atom's coordinates, and undo
		 * applies it forward again.
		 */
		UndoableRemoveAtom(Atom atom) {
			this.atom = atom;
			atoms.remove(this.atom);
			this.atom.residue.transform.backward(this.atom.xyz);
			updateSphere();

			if (Env.vbPrint) {
				System.out.println(":::: " + key8 + " remove atom " + this.atom.key4);
			}
		}

		void undo() {
			atoms.add(this.atom);
			this.atom.residue.transform.forward(this.atom.xyz);
			updateSphere();
		}

		void redo() {
			atoms.remove(this.atom);
			this.atom.residue.transform.backward(this.atom.xyz);
			updateSphere();
		}
	}
}
