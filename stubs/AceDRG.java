/**
 * Stand-in for AceDRG, the outside program that makes a dictionary with coordinates: the
 * Libcheck stand-in's work, formal charges kept, then the Refmac stand-in's.
 */
class AceDRG {

	Monomer regularise(Monomer mono) {
		Monomer ret = new Libcheck().regularise(mono, false, true);
		new Refmac().refine(ret);
		return ret;
	}
}
