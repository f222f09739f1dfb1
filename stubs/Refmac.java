/**
 * Stand-in for Refmac, the outside refinement program. It moves the atoms, in place, toward the
 * ideal bond lengths of restraint list 0 over a fixed number of cycles.
 */
class Refmac {

	static final int cycles = 200;

	void refine(Monomer mono) {
		for (int n=0;n<cycles;n++) {
			for (GenericRestraint gr : mono.restraints.get(0)) {
				double[] p1 = gr.atoms.get(0).xyz;
				double[] p2 = gr.atoms.get(1).xyz;
				double d = CorrectBonds.distance(gr.atoms.get(0), gr.atoms.get(1));
				if (d == 0) continue;
				// each atom moves half the way
				double f = (d - gr.value) / d / 2;
				for (int i=0;i<3;i++) {
					double step = (p2[i] - p1[i]) * f;
					p1[i] += step;
					p2[i] -= step;
				}
			}
		}
	}
}
