/*
 * These JUnit tests check how a molecule is built from a dictionary entry or a copy, how its
 * sphere and baseline are placed, and how its residues are viewed. They also cover link records,
 * hydrogen names, hidden atoms, regularising, undo and redo, and the bond-order rules. The helpers
 * register each bond on both of its atoms, because a Bond does not do this itself. The acetic-acid
 * fixture has its restraints cleared so that regularising is allowed.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class MoleculeTest {

	/**
	 * Env.coordinates is static and one test sets it to 1 and then 2, so it is reset to 0 after
	 * every test.
	 */
	@After
	public void resetEnv() {
		Env.coordinates = 0;
	}

	static Atom atom(Residue r, String key4, double x, double y, double z) {
		// The element is the first character of the key, which fits the one-letter elements used
		// here.
		return new Atom(r, key4.substring(0, 1), key4, x, y, z);
	}

	static Bond bond(Atom a1, Atom a2, int order) {
		Bond b = new Bond(a1, a2, order);
		a1.add(b);
		a2.add(b);
		return b;
	}

	static Molecule molecule(Atom... atoms) {
		// Atoms are added straight to the list, with no restraints set.
		Molecule m = new Molecule("LIG");
		m.atoms.addAll(Arrays.asList(atoms));
		return m;
	}

	// acetic acid, heavy atoms only, all bonds single in list 0
	static Monomer acidMonomer() {
		Monomer mono = new Monomer();
		mono.key3 = mono.key8 = mono.name = "ACY";
		mono.restraints = new Restraints();
		// C2-O1 is 1.214 A and C2-O2 is 1.340 A; both ratios fall under 0.95, but they share C2.
		mono.atoms.addAll(List.of(atom(null, "C1", 0, 0, 0), atom(null, "C2", 1.52, 0, 0),
			atom(null, "O1", 2.13, 1.05, 0), atom(null, "O2", 2.19, -1.16, 0)));
		for (int i=1;i<4;i++)
			mono.restraints.get(0).add(new GenericRestraint(new Bond(mono.atoms.get(i == 1 ? 0 : 1), mono.atoms.get(i), 1)));
		return mono;
	}

	static Molecule acid() {
		Molecule m = new Molecule(acidMonomer());
		// Constructing the clear edit applies it, which leaves restraints null so that regularise
		// accepts the molecule.
		m.new UndoableClearRestraints();
		return m;
	}

	static Atom named(Molecule m, String key4) {
		for (Atom a : m.atoms) {
			// The key is compared first, so atoms with null keys are skipped without an error.
			if (key4.equals(a.key4)) return a;
		}
		return null;
	}

	static Bond between(Atom a1, Atom a2) {
		for (Bond b : a1) {
			if (b.another(a1) == a2) return b;
		}
		return null;
	}

	static int bondCount(Molecule m) {
		int n = 0;
		for (Atom a : m.atoms)
			n += a.size();
		// Each bond is counted once at each end, so 6 entries for acetic acid give 3 bonds.
		return n / 2;
	}

	// ---------------------------------------- jobs

	@Test
	public void buildsFromMonomerCopyAndElement() {
		Monomer mono = acidMonomer();
		GenericRestraint chir = new GenericRestraint();
		// A chirality centred on C2 with type both, so its atoms must be remapped onto the
		// molecule's copies.
		chir.atoms.addAll(List.of(mono.atoms.get(1), mono.atoms.get(0), mono.atoms.get(2), mono.atoms.get(3)));
		chir.type = "both";
		mono.restraints.get(3).add(chir);

		Molecule m = new Molecule(mono);
		assertEquals(4, m.atoms.size());
		assertEquals(3, bondCount(m));
		Atom c2 = named(m, "C2");
		assertSame(c2, c2.chir.atoms.get(0));
		assertSame(named(m, "O2"), c2.chir.atoms.get(3));
		assertNotSame(mono.atoms.get(1), c2);

		// The copy gets new atoms and a new residue, yet its chirality still points at the copy's
		// own O2.
		Molecule copy = new Molecule(m, true);
		assertEquals(3, bondCount(copy));
		Atom c2copy = named(copy, "C2");
		assertNotSame(c2, c2copy);
		assertNotSame(c2.residue, c2copy.residue);
		assertSame(named(copy, "O2"), c2copy.chir.atoms.get(3));

		Molecule one = new Molecule("CL", "Cl");
		assertEquals("Cl1", one.atoms.get(0).key4);
		assertEquals("CL", one.getResidue().name);

		// Building from an entry without restraints throws.
		mono.restraints = null;
		assertThrows(NullPointerException.class, () -> new Molecule(mono));
	}

	@Test
	public void placesSphereOnBaseline() {
		Molecule m = molecule(atom(null, "C1", 0, 0, 0), atom(null, "C2", 2, 0, 0));
		// Atoms at x = 0 and x = 2 give centre (1, 0, 0) and radius 1, and the baseline top lies
		// one radius along y at (1, 1, 0).
		m.updateSphere();
		assertArrayEquals(new double[]{1, 0, 0}, m.xyz, 1e-9);
		assertEquals(1, m.radius, 1e-9);
		double[] top = new double[3];
		m.saveBaseline(top);
		assertArrayEquals(new double[]{1, 1, 0}, top, 1e-9);
		// Moving the top from (1, 1, 0) to (5, 5, 5) shifts every atom by (4, 4, 5).
		m.restoreBaseline(new double[]{5, 5, 5});
		assertArrayEquals(new double[]{4, 4, 5}, m.atoms.get(0).xyz, 1e-9);
	}

	@Test
	public void viewsResidues() {
		Residue r1 = new Residue(), r2 = new Residue();
		Atom a = atom(r1, "C1", 0, 0, 0), b = atom(r1, "C2", 1.5, 0, 0), c = atom(r2, "N1", 3, 0, 0);
		// The atom of r2 comes first, yet residueList is expected to give r1 before r2.
		Molecule m = molecule(c, a, b);
		m.restraints = new Restraints();
		m.restraints.get(0).add(new GenericRestraint(bond(a, b, 1)));
		// Only the a-b restraint lies inside one residue; b-c spans two, so neither residue view
		// gets it.
		m.restraints.get(0).add(new GenericRestraint(bond(b, c, 1)));

		assertNull(m.getResidue());
		assertEquals(List.of(r1, r2), m.residueList());
		assertEquals(List.of("C1", "C2"), List.copyOf(m.atomView(a).keySet()));
		Map<Residue,Molecule> view = m.residueView();
		assertEquals(List.of(a, b), view.get(r1).atoms);
		assertEquals(1, view.get(r1).restraints.get(0).size());
		assertEquals(0, view.get(r2).restraints.get(0).size());

		// A duplicate key in the residue makes atomView throw.
		b.key4 = "C1";
		assertThrows(NullPointerException.class, () -> m.atomView(a));
	}

	@Test
	public void writesLinkRecord() {
		Monomer ala = new Monomer(), nag = new Monomer();
		ala.key3 = "ASN";
		nag.key3 = "NAG";
		Residue r1 = new Residue(ala), r2 = new Residue(nag);
		r1.isFirst = true;
		Atom n = atom(r1, "ND2", 0, 0, 0), c = atom(r2, "C1", 1.45, 0, 0);
		bond(n, c, 1);
		Molecule m = molecule(n, c);
		m.key8 = "NAG-ASN";
		// When both ids are zero, the record shows A 111 and B 222 in place of residue ids.
		assertEquals("LINK         ND2 ASN A 111                 C1  NAG B 222                NAG-ASN", m.linkRecordPDB());

		r1.cootId = r2.cootId = 1;
		r1.residueId = "A  12";
		r2.residueId = "C   1";
		// With both ids positive, the given residue ids are written.
		assertEquals("LINK         ND2 ASN A  12                 C1  NAG C   1                NAG-ASN", m.linkRecordPDB());

		r2.cootId = 2;
		// Unequal ids throw.
		assertThrows(NullPointerException.class, m::linkRecordPDB);
	}

	@Test
	public void namesHydrogensAfterTheirAtom() {
		Residue r = new Residue();
		Atom c = atom(r, "C1", 0, 0, 0), o = atom(r, "O2", 1.4, 0, 0), n = atom(r, "N123", -1.4, 0, 0);
		Atom h0 = atom(r, "H1", 0, 1, 0), h1 = atom(r, "H", 0, -1, 0), h2 = atom(r, "H", 0, 0, 1);
		Atom h3 = atom(r, "H", 1.4, 1, 0), h4 = atom(r, "H", -1.4, 1, 0), h5 = atom(r, "H", -1.4, -1, 0);
		for (Atom h : List.of(h0, h1, h2))
			bond(c, h, 1);
		bond(o, h3, 1);
		bond(n, h4, 1);
		bond(n, h5, 1);
		for (Atom h : List.of(h1, h2, h3, h4, h5))
			h.key4 = null;

		// H1 keeps its key. C1's other hydrogens skip the taken H1 and become H11 and H12, and the
		// hydrogens of N123 get HN12 and HN11 within four characters.
		molecule(c, o, n, h0, h1, h2, h3, h4, h5).restoreHydrogenKeys();
		assertEquals(List.of("H1", "H11", "H12", "HO2", "HN12", "HN11"),
			List.of(h0.key4, h1.key4, h2.key4, h3.key4, h4.key4, h5.key4));

		h1.key4 = null;
		// A hydrogen bonded to two heavy atoms has no single owner, and naming throws.
		bond(o, h1, 1);
		assertThrows(NullPointerException.class, () -> molecule(c, o, h1).restoreHydrogenKeys());
	}

	@Test
	public void hidesAndRestoresHydrogens() {
		Atom c = atom(null, "C1", 0, 0, 0), h = atom(null, "H1", 1, 0, 0);
		bond(c, h, 1);
		h.hidden = true;
		Molecule m = molecule(c, h);
		// Runs twice to show that hiding and restoring can repeat, taking the bond off C1 and
		// putting it back.
		for (int i=0;i<2;i++) {
			m.excludeHidden();
			assertEquals(List.of(c), m.atoms);
			assertEquals(0, c.size());
			m.includeHidden();
			assertEquals(List.of(c, h), m.atoms);
			assertEquals(1, c.size());
		}
	}

	@Test
	public void correctsBondOrders() {
		Molecule m = acid();
		Molecule child = m.regularise(false, false, false);
		Atom c2 = named(child, "C2"), o1 = named(child, "O1");
		// Both C-O bonds qualify but share C2. Both have a count of 1, so the shorter C2-O1 bond
		// wins and C2-O2 stays single.
		assertEquals(2, between(c2, o1).order);
		assertEquals(1, between(c2, named(child, "O2")).order);
		assertTrue(c2.changed && o1.changed && ! named(child, "C1").changed);
		assertEquals(1, between(named(m, "C2"), named(m, "O1")).order);
		// The parent keeps its single bond, and a second pass with nothing to change returns null.
		assertNull(child.regularise(false, false, false));
	}

	@Test
	public void regularisesWithHydrogens() {
		Molecule m = acid();
		m.updateSphere();
		double[] top = new double[3], top2 = new double[3];
		m.saveBaseline(top);

		Molecule reg = m.regularise(true, false, false);
		// C1 gets three hydrogens and O2 gets one, so there are 4 plus 4 atoms and 3 plus 4 bonds.
		assertEquals(8, reg.atoms.size());
		assertEquals(7, bondCount(reg));
		assertEquals(7, reg.restraints.get(0).size());
		assertEquals(2, between(named(reg, "C2"), named(reg, "O1")).order);
		Set<String> keys = new HashSet<String>();
		int hs = 0;
		for (Atom a : reg.atoms) {
			assertTrue(keys.add(a.key4));
			assertNotNull(a.energy);
			if (a.symbol.equals("H")) {
				hs++;
				assertEquals(1, a.size());
			}
		}
		assertEquals(4, hs);
		assertEquals("CH3", named(reg, "C1").energy);
		assertEquals("OH1", named(reg, "O2").energy);
		// 1.235 is (0.76 + 0.66) * 0.87, the ideal double-bond length.
		assertEquals(1.235, CorrectBonds.distance(named(reg, "C2"), named(reg, "O1")), 0.01);
		reg.updateSphere();
		reg.saveBaseline(top2);
		// In the default mode the baseline top is the same before and after.
		assertArrayEquals(top, top2, 1e-9);

		Env.coordinates = 1;
		reg = m.regularise(true, false, false);
		// Mode 1 keeps the input C2-O1 length of 1.214.
		assertEquals(1.214, CorrectBonds.distance(named(reg, "C2"), named(reg, "O1")), 0.001);

		Env.coordinates = 2;
		reg = m.regularise(true, false, false);
		assertEquals(1.235, CorrectBonds.distance(named(reg, "C2"), named(reg, "O1")), 0.01);
		// Mode 2 refines in place, so C1 stays within 0.1 of the origin.
		assertArrayEquals(new double[]{0, 0, 0}, named(reg, "C1").xyz, 0.1);
	}

	@Test
	public void regularisesWithAceDRG() {
		Molecule m = acid().regularise(false, false, false);
		Molecule reg = m.aceRegularise();
		assertEquals(8, reg.atoms.size());
		assertEquals(7, reg.restraints.get(0).size());
		assertEquals("H", named(reg, "HO2").energy);
		assertEquals(1.235, CorrectBonds.distance(named(reg, "C2"), named(reg, "O1")), 0.01);
	}

	@Test
	public void undoesAndRedoesEdits() {
		Molecule m = acid();
		Restraints restraints = new Restraints();
		m.restraints = restraints;
		List<Backup> edits = List.of(m.new UndoableEditName("new"), m.new UndoableEditKey8("NEW"), m.new UndoableClearRestraints());
		assertEquals("new", m.name);
		assertEquals("NEW", m.key8);
		assertNull(m.restraints);
		// Undo and redo run in list order, because the three edits touch separate fields.
		for (Backup b : edits)
			b.undo();
		assertEquals("ACY", m.name);
		assertEquals("ACY", m.key8);
		assertSame(restraints, m.restraints);
		for (Backup b : edits)
			b.redo();
		assertEquals("new", m.name);
		assertEquals("NEW", m.key8);
		assertNull(m.restraints);

		Atom c1 = named(m, "C1");
		// A residue shift of 1 along x: removing C1 takes its x from 0 to -1 and undo returns it
		// to 0. After the atom is re-added, undo gives -2 and redo gives -1.
		c1.residue.transform.shift = new double[]{1, 0, 0};
		Backup remove = m.new UndoableRemoveAtom(c1);
		assertEquals(3, m.atoms.size());
		assertEquals(-1, c1.xyz[0], 1e-9);
		remove.undo();
		assertTrue(m.atoms.contains(c1));
		assertEquals(0, c1.xyz[0], 1e-9);
		remove.redo();
		assertFalse(m.atoms.contains(c1));

		Backup add = m.new UndoableAddAtom(c1);
		assertEquals(4, m.atoms.size());
		add.undo();
		assertEquals(3, m.atoms.size());
		assertEquals(-2, c1.xyz[0], 1e-9);
		add.redo();
		assertEquals(-1, c1.xyz[0], 1e-9);
		assertEquals(4, m.atoms.size());
	}

	// ---------------------------------------- rules

	@Test
	public void choosesBondOrdersFromLengths() {
		Atom[] ring = new Atom[6];
		// A regular hexagon's side equals its radius, 1.39 A, which is a ratio of 0.914. That
		// makes a double bond, and each atom ends with exactly one.
		for (int i=0;i<6;i++)
			ring[i] = atom(null, "C" + i, 1.39 * Math.cos(i * Math.PI / 3), 1.39 * Math.sin(i * Math.PI / 3), 0);
		for (int i=0;i<6;i++)
			bond(ring[i], ring[(i + 1) % 6], 1);
		assertTrue(CorrectBonds.correctBondOrders(List.of(ring)));
		for (int i=0;i<6;i++)
			assertEquals(1, between(ring[i], ring[(i + 1) % 6]).order + between(ring[i], ring[(i + 5) % 6]).order - 2);

		// amide: C=O wins over the short C-N; nitrile is triple; a chain's ends go first
		Atom c = atom(null, "C1", 0, 0, 0), o = atom(null, "O1", 1.23, 0, 0), n = atom(null, "N1", -0.67, 1.15, 0);
		Atom c2 = atom(null, "C2", 0, 0, 5), n2 = atom(null, "N2", 1.16, 0, 5);
		Atom[] chain = {atom(null, "C3", 0, 0, 10), atom(null, "C4", 1.35, 0, 10), atom(null, "C5", 2.68, 0, 10), atom(null, "C6", 4.03, 0, 10)};
		Bond co = bond(c, o, 1), cn = bond(c, n, 1), cn2 = bond(c2, n2, 1);
		Bond b1 = bond(chain[0], chain[1], 1), b2 = bond(chain[1], chain[2], 1), b3 = bond(chain[2], chain[3], 1);
		assertTrue(CorrectBonds.correctBondOrders(List.of(c, o, n, c2, n2, chain[0], chain[1], chain[2], chain[3])));
		assertEquals(List.of(2, 1, 3, 2, 1, 2), List.of(co.order, cn.order, cn2.order, b1.order, b2.order, b3.order));
	}

	@Test
	public void regulariseRefusesMoleculeWithRestraints() {
		// Without clearing, the entry's restraints remain and both regularisers throw.
		Molecule m = new Molecule(acidMonomer());
		assertThrows(NullPointerException.class, () -> m.regularise(true, false, false));
		assertThrows(NullPointerException.class, m::aceRegularise);
	}
}
