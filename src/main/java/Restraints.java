import java.util.ArrayList;
import java.util.List;

/**
 * Five restraint lists: 0 bonds, 1 angles, 2 torsions, 3 chiralities, 4 planes.
 */
class Restraints extends ArrayList<List<GenericRestraint>> {

	Restraints() {
		for (int i=0;i<=4;i++)
			add(new ArrayList<GenericRestraint>());
	}

	// restraints duplicated onto each atom's coupled
	Restraints(Restraints parent) {
		this();
		for (int i=0;i<=4;i++) {
			for (GenericRestraint gr : parent.get(i))
				get(i).add(gr.duplicate());
		}
	}
}
