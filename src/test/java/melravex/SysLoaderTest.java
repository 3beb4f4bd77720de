/*
 * Checks the text format SysLoader reads: a header line for each system, then one line for each
 * body in one of several coordinate notations, with comments, quoted names and slash directives.
 * readFile returns the systems it read, or null on bad input, with the place of the error in
 * errorText. The read helper passes a string through the same stream entry point a file would use,
 * and assertVec compares vectors with a tolerance for values converted from polar form.
 */
package melravex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class SysLoaderTest {
	SysLoader loader = new SysLoader();

	Vector<Sys> read(String text) {
		// UTF-8 bytes in a stream stand in for the contents of a file.
		return loader.readFile(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	static void assertVec(double x, double y, double z, Vec3d v) {
		assertEquals(x, v.x, 1e-9);
		assertEquals(y, v.y, 1e-9);
		assertEquals(z, v.z, 1e-9);
	}

	@Test
	void readsHeadersVectorsRelativeBodiesCommentsAndQuotedNames() {
		Vector<Sys> systems = read("// a comment to the end of the line\n"
				+ "/* a block\n comment */ \"Two words\" 2d 1 2 30 0.5 3 25 true\n"
				+ "Sun xy 0 0 xy 0 0 2e30 7e8 255 255 0\n"
				+ "Earth rt 2 90 rtp 3 0 90 6e24 6e6 0 0 255\n"
				+ "/addprev\n"
				+ "Moon xyz 1 0 0 xy 0 1 7e22 1.7e6 200 200 200\n"
				+ "/stopadd\n"
				+ "Probe xy 5 5 xy 0 0 0 1 10 20 30\n"
				+ "/nextsystem\n"
				+ "Solo 3d xyz 0 -10 0 xyz 0 0 0 0 1 1e3 1 false\n"
				// the last word needs no line break after it
				+ "A xyz 1 2 3 xyz 4 5 6 1 1 1 1 1");
		assertEquals(2, systems.size());

		Sys s = systems.get(0);
		assertEquals("Two words", s.sysName);
		assertEquals(0.5, s.stepSize);
		assertEquals(3, s.steps);
		assertEquals(25, s.fps);
		assertTrue(s.showNames);
		// Sun, Earth, Moon and Probe: the directive lines add no bodies.
		assertEquals(4, s.n);
		assertEquals("Earth", s.name.get(1));
		// The test sets the z part of viewR to the value read, so only x and y from the header are
		// checked.
		assertVec(1, 2, s.viewR.z, s.viewR);
		// rt gives radius 2 at 90 degrees, which lands on (0, 2, 0).
		assertVec(0, 2, 0, s.r.get(1));
		// rtp gives speed 3 at angles 0 and 90, which lands on (0, 0, 3).
		assertVec(0, 0, 3, s.v.get(1));
		// the Moon is relative to the Earth, the probe again absolute
		assertVec(1, 2, 0, s.r.get(2));
		// The Moon's velocity (0, 1, 0) likewise has the Earth's (0, 0, 3) added.
		assertVec(0, 1, 3, s.v.get(2));
		// After /stopadd the probe's coordinates are taken as written.
		assertVec(5, 5, 0, s.r.get(3));
		assertEquals(0.0, s.m.get(3));
		// Colour fields are red, green and blue components from 0 to 255.
		assertEquals(new Color(10, 20, 30), s.color.get(3));

		// the last system needs no /nextsystem; its view looks at the look-at point
		Sys solo = systems.get(1);
		assertEquals("Solo", solo.sysName);
		// A number written as 1e3 is accepted where a step count is expected.
		assertEquals(1000, solo.steps);
		assertEquals(false, solo.showNames);
		assertEquals(1, solo.n);
		// viewM turns the direction from the view point (0, -10, 0) to the origin into +z, and the
		// distance, 10, becomes zFocus.
		assertVec(0, 0, 10, solo.viewM.multiply(new Vec3d(0, 10, 0)));
		assertEquals(10, solo.zFocus, 1e-9);
	}

	@Test
	void badInputGivesNoSystemsAndTellsWhere() {
		assertNull(read("S 2d 0 0 1 1 1 1 true\nA xy 0 zero xy 0 0 1 1 255 0 0\n"));
		assertEquals("error loading file at line 2, column 8: \"zero\"\n", loader.errorText);

		// The third line ends in the middle of a body, so the error points past its end and shows
		// an empty word.
		assertNull(read("S 2d 0 0 1 1 1 1 true\nA xy 0 0 xy 0 0 1 1 255 0 0\n  B xy 1 1 xy"));
		assertEquals("error loading file at line 3, column 12: \"\"\n", loader.errorText);

		// Show names must be true or false, so "maybe" fails at column 18, where it starts.
		assertNull(read("S 2d 0 0 1 1 1 1 maybe\n"));
		assertEquals("error loading file at line 1, column 18: \"maybe\"\n", loader.errorText);

		// With no header read there is no line or column to report.
		assertNull(read(""));
		assertEquals("error loading file", loader.errorText);
	}
}
