/*
 * Checks the physics and view code of Sys: energy kept over a simulated year, the pairwise gravity
 * of calc_a, the order at which every step method converges, and how the view projects, picks,
 * follows and zooms. step(h) advances the state and records history, while calc_a can be called
 * alone on any positions. The view tests draw into an off-screen image through setGraphics, which
 * fills tr with screen x, y and depth for each body and zOrder with the bodies it draws.
 */
package melravex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class SysTest {
	static double dist(Vec3d a, Vec3d b) {
		// Euclidean distance from the dot product of the difference with itself.
		Vec3d d = a.subtract(b);
		return Math.sqrt(d.scalarProduct(d));
	}

	@Test
	void anOrbitBuiltInCodeKeepsItsEnergy() {
		Sys s = new Sys();
		s.addParticle("Sun", new Vec3d(), new Vec3d(), 1.989e30, 6.96e8, Color.yellow);
		s.addPolar("Earth", 1.496e11, 30, 29780, 120, 5.972e24, 6.371e6, Color.blue);
		// addPolarOffset places the Moon relative to the Earth's position and velocity; without a
		// name it is called p plus its index.
		s.addPolarOffset(s.r.get(1), s.v.get(1), 3.844e8, 0, 1022, 90, 7.342e22, 1.737e6, Color.gray);
		assertEquals("p2", s.name.get(2));
		double e0 = s.calc_energy();
		// Total energy below zero means the three bodies are bound.
		assertTrue(e0 < 0);

		// One year of hourly steps, 8760 in all.
		int steps = 24 * 365;
		for (int i = 0; i < steps; i++)
			s.step(3600);
		assertEquals(steps * 3600.0, s.getElapsedTime());
		assertEquals(steps, s.history.get(1).steps);
		// The relative energy change after 8760 steps stays within 1e-9.
		assertEquals(0, (s.calc_energy() - e0) / e0, 1e-9);
		// a year later the Earth is back and the Moon still goes round it
		assertEquals(0, dist(s.r.get(1), Vec3d.polar(1.496e11, 30)), 3e9);
		// 4.5e8 m leaves room over the 3.844e8 m starting distance of the Moon.
		assertTrue(dist(s.r.get(1), s.r.get(2)) < 4.5e8);

		Sys euler = new Sys();
		// addPolar without a name takes the same radius, angle, speed and direction fields as the
		// named form.
		euler.addPolar(0, 0, 0, 0, 1.989e30, 6.96e8, Color.yellow);
		euler.addPolar(1.496e11, 30, 29780, 120, 5.972e24, 6.371e6, Color.blue);
		for (int i = 0; i < steps; i++)
			euler.stepEuler(3600);
		assertTrue(Math.abs((euler.calc_energy() - e0) / e0) > 1e-4);
	}

	@Test
	void gravityPullsInPairsAndSkipsWhatItCannotCount() {
		Sys s = new Sys();
		s.addParticle(new Vec3d(0, 0, 0), new Vec3d(), 2e10, 1, Color.white);
		s.addParticle(new Vec3d(2, 0, 0), new Vec3d(), 1e10, 1, Color.white);
		// calc_a writes into a the pull each body feels from the others, G m / d^2; here d = 2, so
		// d^2 = 4.
		s.calc_a(s.r, s.a);
		assertEquals(Sys.G * 1e10 / 4, s.a.get(0).x, 1e-15);
		// The other way round, the lighter body feels the double mass toward -x.
		assertEquals(-Sys.G * 2e10 / 4, s.a.get(1).x, 1e-15);

		// a massless body is pulled but pulls nothing
		s.addParticle(new Vec3d(0, 3, 0), new Vec3d(), 0, 1, Color.white);
		s.calc_a(s.r, s.a);
		// Body 0's pull is unchanged, so the massless body adds nothing to it.
		assertEquals(Sys.G * 1e10 / 4, s.a.get(0).x, 1e-15);
		assertEquals(0, s.a.get(0).y);
		// A negative y shows the massless body itself is pulled toward the others.
		assertTrue(s.a.get(2).y < 0);

		// a body on top of another leaves that pair out instead of dividing by zero
		s.addParticle(new Vec3d(0, 0, 0), new Vec3d(), 5e10, 1, Color.white);
		s.calc_a(s.r, s.a);
		// With the coincident pair left out, bodies 0 and 3 each feel only body 1, 2 away.
		assertEquals(Sys.G * 1e10 / 4, s.a.get(0).x, 1e-15);
		assertEquals(Sys.G * 1e10 / 4, s.a.get(3).x, 1e-15);
		// The energy sum leaves that pair out as well and stays finite.
		assertTrue(Double.isFinite(s.calc_energy()));
	}

	/** Position after time 3 on an eccentric orbit around a mass of 1/G, in n steps. */
	static Vec3d orbit(Sys.Method method, int n) {
		// A central mass of 1/G makes G M = 1; at radius 1 the circular speed is 1 and escape
		// takes about 1.414, so 1.2 gives a bound, eccentric orbit.
		Sys s = new Sys();
		s.addParticle(new Vec3d(), new Vec3d(), 1 / Sys.G, 0.1, Color.white);
		s.addParticle(new Vec3d(1, 0, 0), new Vec3d(0, 1.2, 0), 0, 0.01, Color.white);
		s.setStepMethod(method);
		for (int i = 0; i < n; i++)
			s.step(3.0 / n);
		return s.r.get(1);
	}

	@Test
	void everyStepMethodConvergesAtItsOrder() {
		// A fine run of a fourth-order method serves as the reference.
		Vec3d exact = orbit(Sys.Method.CHIN4C_OPT8, 1000);
		for (Sys.Method m : Sys.Method.values()) {
			String name = m.toString();
			// The order is taken from the method's display name.
			int order = name.startsWith("Euler") ? 1
					: name.startsWith("Verlet") || name.matches("Taylor 2.*|MidPoint|Modified Euler|G2|Ha|Haa") ? 2
					: name.startsWith("Taylor 3") ? 3 : 4;
			// the low orders are measured where their error is settled, the others before
			// round-off sets in
			int n = order < 4 ? 64 : 8;
			// Halving the step divides the error by 2^order, so log2 of the error ratio estimates
			// the order; errors 0.016 and 0.004 give 2.
			double rate = Math.log(dist(orbit(m, n), exact) / dist(orbit(m, 2 * n), exact)) / Math.log(2);
			if (order < 4)
				assertEquals(order, rate, 0.3, name);
			else
				assertTrue(rate > 3.5, name + " converges at " + rate);
		}
	}

	@Test
	void viewRotatesPlacesFollowsZoomsAndPicks() {
		Vec3d x = new Vec3d(1, 0, 0);
		// Rotations act on a vector in the order they are chained: rotateZ turns x into y, then
		// rotateX turns y into z.
		Matrix3d zx = Matrix3d.identity().rotateZ(90).rotateX(90);
		SysLoaderTest.assertVec(0, 0, 1, zx.multiply(x));
		// In the other order rotateX leaves x as it is and rotateZ then turns it into y.
		SysLoaderTest.assertVec(0, 1, 0, Matrix3d.identity().rotateX(90).rotateZ(90).multiply(x));
		Matrix3d y = Matrix3d.identity().rotateY(40);
		// The transpose undoes a rotation.
		SysLoaderTest.assertVec(1, 0, 0, zx.transpose().multiply(zx.multiply(x)));
		Vec3d v = new Vec3d(1, 2, 3);
		// Multiplying matrices first gives the same as applying them one by one, while swapping
		// them gives a different result.
		Vec3d twice = zx.multiply(y).multiply(v);
		SysLoaderTest.assertVec(twice.x, twice.y, twice.z, zx.multiply(y.multiply(v)));
		assertNotEquals(twice.x, y.multiply(zx).multiply(v).x, 1e-6);

		Sys s = new Sys();
		// The view centres on (5, -3), where the big body sits.
		s.setView2d(5, -3, 10);
		s.addParticle("big", new Vec3d(5, -3, 0), new Vec3d(), 1, 1, Color.red);
		s.addParticle("small", new Vec3d(5.5, -3, 0), new Vec3d(), 1, 0.01, Color.green);
		s.addParticle("top", new Vec3d(5, 2, 0), new Vec3d(), 1, 0.01, Color.blue);
		BufferedImage im = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		s.setGraphics(im.getGraphics(), 200, 100);
		// The centred body lands in the middle of the 200 by 100 image, at depth 5 / tan 15
		// degrees, about 18.66.
		SysLoaderTest.assertVec(100, 50, 10 / 2 / Math.tan(Math.toRadians(15)), s.tr.get(0));
		// top lies 5 units above the centre and reaches the top edge, so 10 units fill the 100
		// pixel height.
		assertEquals(0, s.tr.get(2).y, 1e-9);

		// the larger-looking body wins where both are within reach; nothing far away
		assertEquals(0, s.getSelectedParticle(s.tr.get(1).x, 50));
		assertEquals(2, s.getSelectedParticle(100, 2));
		// A point far from every body picks none.
		assertEquals(-1, s.getSelectedParticle(190, 90));

		// follow centres the view on small, which then sits mid-image at the focus depth.
		s.follow(s.r.get(1));
		s.setGraphics(im.getGraphics(), 200, 100);
		SysLoaderTest.assertVec(100, 50, s.zFocus, s.tr.get(1));
		double offset = s.tr.get(0).x - 100;
		// zoom(2) doubles every screen offset from the centre.
		s.zoom(2);
		s.setGraphics(im.getGraphics(), 200, 100);
		assertEquals(2 * offset, s.tr.get(0).x - 100, 1e-9);

		// a body behind the viewer is neither drawn nor picked
		s.moveForward(s.zFocus + 2);
		// After moving forward zFocus + 2, every body, lying at depth zFocus, is 2 units behind
		// the viewer.
		s.setGraphics(im.getGraphics(), 200, 100);
		assertEquals(0, s.zOrder.size());
		assertEquals(-1, s.getSelectedParticle(100, 50));
	}
}
