/**
 * Example: acetic acid from a dictionary entry with all bonds single, its restraints cleared,
 * its bond orders corrected, then regularised with hydrogens added.
 */
class Example {

	public static void main(String[] args) {
		Monomer mono = new Monomer();
		mono.key3 = "ACY";
		mono.key8 = "ACY";
		mono.name = "acetic acid";
		mono.restraints = new Restraints();

		// Atom symbols are the first letter of each name. C2-O1 is 1.214 A, which gives a ratio of
		// 1.214 / 1.42 = 0.855 to the C and O radii. C2-O2 is 1.340 A, a ratio of 0.943.
		String[] names = {"C1", "C2", "O1", "O2"};
		double[][] xyz = {{0, 0, 0}, {1.52, 0, 0}, {2.13, 1.05, 0}, {2.19, -1.16, 0}};
		for (int i=0;i<4;i++)
			mono.atoms.add(new Atom(null, names[i].substring(0, 1), names[i], xyz[i][0], xyz[i][1], xyz[i][2]));

		// i = 1 joins C1-C2, and i = 2 and 3 join C2 to O1 and O2. These bonds exist only as
		// single-bond restraints, not in the atoms' bond lists.
		for (int i=1;i<4;i++) {
			Atom a1 = mono.atoms.get(i == 1 ? 0 : 1);
			mono.restraints.get(0).add(new GenericRestraint(new Bond(a1, mono.atoms.get(i), 1)));
		}

		Molecule mol = new Molecule(mono);
		// Clears the restraints, since regularising throws while they are present. The first pass
		// then raises C2-O1 to double, and the second adds hydrogens.
		mol.new UndoableClearRestraints();
		Molecule result = mol.regularise(false, false, false).regularise(true, false, false);

		for (Atom a : result.atoms)
			System.out.printf("%-4s %-2s %-4s %8.3f %8.3f %8.3f%n", a.key4, a.symbol, a.energy, a.xyz[0], a.xyz[1], a.xyz[2]);
		for (Atom a : result.atoms) {
			for (Bond b : a) {
				// Each bond sits in both atoms' lists, so printing only at atom1 shows it once.
				if (b.atom1 == a)
					System.out.println(b.atom1.key4 + " - " + b.atom2.key4 + " " + Bond.TYPES[b.order - 1]);
			}
		}
	}
}
