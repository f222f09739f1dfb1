import java.util.List;
import java.util.Map;

/**
 * Stand-in for Libcheck, the outside program that makes a monomer dictionary. It copies the
 * atoms and bonds, adds hydrogens to fill each heavy atom's usual valence, sets ideal bond
 * lengths from covalent radii and energy types from the element and hydrogen count. isMaxi has
 * no counterpart here and is ignored.
 */
class Libcheck {

	static final Map<String,Integer> valence = Map.of("C", 4, "N", 3, "O", 2, "S", 2, "P", 3, "B", 3,
		"F", 1, "Cl", 1, "Br", 1, "I", 1);

	// bond length over the sum of covalent radii, by order
	static final double[] shortening = {1, 0.87, 0.78};

	// directions tried for a new hydrogen: axes and cube diagonals
	static final double[][] directions = new double[14][];
	static {
		int n = 0;
		for (int i=0;i<3;i++) {
			for (int s=-1;s<=1;s+=2) {
				directions[n] = new double[3];
				directions[n++][i] = s;
			}
		}
		for (int i=0;i<8;i++) {
			double f = 1 / Math.sqrt(3);
			directions[n++] = new double[]{(i & 1) == 0 ? f : -f, (i & 2) == 0 ? f : -f, (i & 4) == 0 ? f : -f};
		}
	}

	Monomer regularise(Monomer mono, boolean isMaxi, boolean isProt) {
		Monomer ret = new Monomer();
		ret.key3 = mono.key3;
		ret.key8 = mono.key8;
		ret.name = mono.name;
		ret.restraints = new Restraints();

		for (Atom a : mono.atoms) {
			Atom copy = new Atom(a.residue, a);
			if (! isProt) copy.charge = 0;
			ret.atoms.add(copy);
			a.coupled = copy;
		}

		for (GenericRestraint gr : mono.restraints.get(0)) {
			Bond b = new Bond(gr.duplicate());
			b.atom1.add(b);
			b.atom2.add(b);
		}

		for (GenericRestraint gr : mono.restraints.get(3))
			ret.restraints.get(3).add(gr.duplicate());

		for (Atom a : mono.atoms)
			a.coupled = a;

		int hn = 0;
		for (Atom a : List.copyOf(ret.atoms)) {
			Integer v = valence.get(a.symbol);
			if (v == null) continue;
			// a charge moves the valence: NH4+ takes four, O- one, BH4- four
			int free = v + (a.symbol.equals("B") ? -a.charge : a.charge);
			for (Bond b : a)
				free -= b.order;
			for (;free>0;free--) {
				double[] d = direction(a);
				Atom h = new Atom(a.residue, "H", "H" + ++hn, a.xyz[0] + d[0], a.xyz[1] + d[1], a.xyz[2] + d[2]);
				Bond b = new Bond(a, h, 1);
				a.add(b);
				h.add(b);
				ret.atoms.add(h);
			}
		}

		for (Atom a : ret.atoms) {
			int hs = 0;
			for (Bond b : a) {
				if (b.another(a).symbol.equals("H")) hs++;
				if (b.atom1 == a) {
					GenericRestraint gr = new GenericRestraint(b);
					gr.value = (CorrectBonds.radius.get(b.atom1.symbol) + CorrectBonds.radius.get(b.atom2.symbol)) * shortening[b.order - 1];
					ret.restraints.get(0).add(gr);
				}
			}
			a.energy = hs > 0 ? a.symbol + "H" + hs : a.symbol;
		}

		return ret;
	}

	// the direction, of those tried, farthest in angle from the atom's neighbours
	static double[] direction(Atom a) {
		double[] best = null;
		double bestCos = 2;
		for (double[] d : directions) {
			double maxCos = -1;
			for (Bond b : a) {
				double[] v = b.another(a).xyz;
				double dot = 0;
				for (int i=0;i<3;i++)
					dot += (v[i] - a.xyz[i]) * d[i];
				maxCos = Math.max(maxCos, dot / CorrectBonds.distance(a, b.another(a)));
			}
			if (maxCos < bestCos) {
				best = d;
				bestCos = maxCos;
			}
		}
		return best;
	}
}
