/*
 * Parses text describing one or more simulation systems into Sys objects. getNext splits the input
 * into words, skips comments, keeps quoted text whole, and tracks positions for error messages.
 * getVector reads one tagged vector. readFile alternates between reading a system header and
 * reading its particle records. Reading stops only when getNext throws at end of input.
 */
package melravex;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class SysLoader {
	static final int start = 0;
	static final int normalWord = 1;
	static final int quoteWord = 2;
	static final int endOfLineComment = 4;
	static final int blockComment = 5;

	static final int sysStart = 0;
	static final int particleStart = 1;

	BufferedReader in;
	String next;

	String errorText;
	int line;
	int column;
	int startLine;
	int startColumn;

	Sys sys;
	Vec3d r;
	Vec3d v;
	Vec3d rAdd = new Vec3d();
	Vec3d vAdd = new Vec3d();

	/**
	 * Returns null and sets errorText if the input is empty, ends partway through a record, or a
	 * value fails to parse. A system whose header was read is kept even if it has no particles.
	 */
	Vector<Sys> readFile(InputStream is) {
		Vector<Sys> sysVec = new Vector<Sys>();
		boolean successful = false;
		line = 1;
		column = 0;
		int mode = sysStart;

		try {
			in = new BufferedReader(new InputStreamReader(is));
			while (true) {
				getNext();
				if (next.equals("/nextsystem")) {
					if (mode == particleStart) {
						sysVec.add(sys);
						mode = sysStart;
					}
				} else if (next.equals("/addprev")) {
					// with no particle read yet there is nothing to add to, which is an error
					successful = false;
					// The offsets become the last particle's final position and velocity, which
					// already include any earlier offset, so chained /addprev groups add up.
					rAdd = new Vec3d(r);
					vAdd = new Vec3d(v);
					successful = true;
				} else if (next.equals("/stopadd")) {
					rAdd = new Vec3d();
					vAdd = new Vec3d();
				} else if (mode == sysStart) {
					successful = false;
					try {
						sys = new Sys();
						sys.sysName = new String(next);
						getNext();
						// The header holds a name, then either 2d with centre x, centre y and view
						// height, or 3d with view vector, look vector and tilt. After that come
						// step size, step count, fps, and true or false.
						if (next.toLowerCase().equals("2d")) {
							getNext();
							double xc = Double.parseDouble(next);
							getNext();
							double yc = Double.parseDouble(next);
							getNext();
							double viewH = Double.parseDouble(next);
							sys.setView2d(xc, yc, viewH);
						} else if (next.toLowerCase().equals("3d")) {
							Vec3d viewR = getVector();
							Vec3d lookR = getVector();
							getNext();
							double tilt = Double.parseDouble(next);
							sys.setView(viewR, lookR, tilt);
						} else {
							throw new Exception();
						}
						getNext();
						sys.stepSize = Double.parseDouble(next);
						getNext();
						// Parsing as a double and then truncating turns 1e3 into 1000 and 2.9 into
						// 2.
						sys.steps = (int)Double.parseDouble(next);
						getNext();
						sys.fps = Double.parseDouble(next);
						getNext();
						if (next.toLowerCase().equals("true")) {
							sys.showNames = true;
						} else if (next.toLowerCase().equals("false")) {
							sys.showNames = false;
						} else {
							throw new Exception();
						}
						mode = particleStart;
						successful = true;
					} catch (Exception e) {
						throw e;
					}
				} else if (mode == particleStart) {
					successful = false;
					try {
						String name = new String(next);
						// A particle holds a name, a position vector, a velocity vector, mass,
						// radius, and integer red, green and blue; the current offsets are added
						// to position and velocity.
						r = getVector().add(rAdd);
						v = getVector().add(vAdd);
						getNext();
						Double m = Double.parseDouble(next);
						getNext();
						Double radius = Double.parseDouble(next);
						getNext();
						int red = Integer.valueOf(next);
						getNext();
						int green = Integer.valueOf(next);
						getNext();
						int blue = Integer.valueOf(next);
						sys.addParticle(name, r, v, m, radius, new Color(red, green, blue));
						successful = true;
					} catch (Exception e) {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			if (!successful) {
				if (line == 1 && column == 0) {
					errorText = "error loading file";
				} else {
					// A word longer than 25 characters is cut to its first 20 plus " ...", so a
					// 30-character word shows as 24 characters.
					if (next.length() > 25)
						next = next.substring(0, 20) + " ...";
					errorText = "error loading file at line " + startLine + ", column " + startColumn + ": \"" + next + "\"\n";
				}
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		if (mode == particleStart) {
			sysVec.add(sys);
		}
		// successful is still true only when end of input came right after a complete header or
		// particle.
		if (successful) {
			return sysVec;
		}
		return null;
	}

	/**
	 * An unknown tag is consumed and gives (0, 0, 0). rt and rtp take a radius and angles in
	 * degrees: rt 2 90 gives about (0, 2, 0), and rtp 1 0 90 gives about (0, 0, 1).
	 */
	Vec3d getVector() throws Exception {
		double x = 0;
		double y = 0;
		double z = 0;
		try {
			getNext();
			if (next.equals("xy")) {
				getNext();
				x = Double.parseDouble(next);
				getNext();
				y = Double.parseDouble(next);
				z = 0;
			} else if (next.equals("xyz")) {
				getNext();
				x = Double.parseDouble(next);
				getNext();
				y = Double.parseDouble(next);
				getNext();
				z = Double.parseDouble(next);
			} else if (next.equals("rt")) {
				getNext();
				double r = Double.parseDouble(next);
				getNext();
				double t = Double.parseDouble(next)*Math.PI/180.0;
				x = r*Math.cos(t);
				y = r*Math.sin(t);
				z = 0;
			} else if (next.equals("rtp")) {
				getNext();
				double r = Double.parseDouble(next);
				getNext();
				double t = Double.parseDouble(next)*Math.PI/180.0;
				getNext();
				double p = Double.parseDouble(next)*Math.PI/180.0;
				x = r*Math.cos(t) * Math.cos(p);
				y = r*Math.sin(t) * Math.cos(p);
				z = r*Math.sin(p);
			}
		} catch (Exception e) {
			throw e;
		}
		return new Vec3d(x, y, z);
	}

	/**
	 * Leaves the word in next and returns when it reaches a separator or a closing quote. At end
	 * of input it throws unless an unquoted word was in progress.
	 */
	void getNext() throws Exception {
		int c;
		int mode = start;
		next = "";
		try {
			while ((c = in.read()) != -1) {
				// Columns are 1-based and reset at each LF. CR is not counted, so CRLF input
				// reports the same columns as LF input.
				if (c == 10) {
					line++;
					column = 0;
				} else if (c != 13) {
					column++;
				}
				if (mode == start) {
                        		if (c == 34) {   // "
						startLine = line;
						startColumn = column;
						mode = quoteWord;
					} else if (!isSeparator(c)) {
						startLine = line;
						startColumn = column;
						mode = normalWord;
						next += (char) c;
					}
                        		continue;
                		}
				if (mode == normalWord) {
					if (isSeparator(c)) {
						return;
					} else if (next.equals("/") && c == '/') {
						mode = endOfLineComment;
					} else if (next.equals("/") && c == '*') {
						mode = blockComment;
					} else {
						next += (char) c;
					}
				} else if (mode == quoteWord) {
					if (c == 34) { // "
						return;
					} else {
						next += (char) c;
					}
				} else if (mode == endOfLineComment) {
					if (c == 10) {
						mode = start;
						next = "";
					}
				} else if (mode == blockComment) {
					if (next.equals("*") && c == '/') {
						mode = start;
						next = "";
					} else {
						next = String.format("%c", c);
					}
				}
			}
			// the last word of the input needs no separator after it
			if (mode == normalWord)
				return;
		} catch (Exception e) {
			throw e;
		}
		throw new Exception();
	}

        boolean isSeparator(int c) {
		return (c == 32 || c == 10 || c == 13);
	}
}
