/**
 * Settings shared by the library.
 */
class Env {

	static boolean vbPrint;		// verbose printing

	// 0: regularised and refined, placed on the saved baseline; 1: regulariser's coordinates
	// unrefined; 2: refined from the current positions, absolute
	static int coordinates;
}
