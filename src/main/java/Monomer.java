import java.util.ArrayList;
import java.util.List;

/**
 * A dictionary entry: atoms and their restraints.
 */
class Monomer {

	String key3;
	String key8;
	String name;
	List<Atom> atoms = new ArrayList<Atom>();
	/**
	 * new Molecule(mono) throws when this is null.
	 */
	Restraints restraints;
}
