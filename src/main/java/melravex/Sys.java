/*
 * Simulates a gravitating N-body system and draws it through a perspective camera onto an AWT
 * Graphics. Particle state lives in parallel vectors indexed by particle number: positions r,
 * velocities v, masses m, radius, name, color and history; addParticle keeps n equal to their
 * length. step() records each particle's position into its History, then dispatches through the
 * Method enum to one integrator. The integrators fill acceleration and its time derivatives with
 * calc_a, calc_ag, calc_ab, calc_abc or calc_abcd. Several integrators keep a, g, b, c, d or
 * higher derivatives between calls and rebuild them only while firstStep is true; setStepMethod
 * sets firstStep when the method changes. Each frame, setGraphics must run before drawParticles or
 * getSelectedParticle, because it fills the projected coordinates tr and the draw orders that both
 * read.
 */
package melravex;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

public class Sys {
    public static final double G = 6.674e-11; // m^3 s^-2 kg^-1 (gravitational constant)
    // Simulate N bodies with gravitational acceleration
    double softRad2 = 0; // smoothing softening radius^2

    // Default simulation settings
    Method currentMethod = Method.CHIN4C;
    /**
     * Integrators that reuse values cached from the previous call (a, g, b, c, d, a0 and higher
     * derivatives) rebuild them while this is true; step() clears it after the first integrator
     * call.
     */
    boolean firstStep = true; // next step is the first simulation step
    String sysName = ""; // name of loaded save
    double stepSize = 0.01; // simulation time per step (s)
    int steps = 1; // number of simulation steps per frame
    double fps = 30; // frames per second
    boolean showNames = false;


    // Graphics/Viewer settings
    double angleH = 30; // full angle view height (y input axis) (deg)
    Matrix3d viewM = Matrix3d.identity(); // view orientation
    Vec3d viewR = new Vec3d(0, 0, 0); // view position (m)
    /**
     * Set by setGraphics from angleH and windowH; it also converts pixel drags into world
     * distances in scaleMoveUp and scaleMoveRight.
     */
    double scale; // pixels per radian at z=1 (float_pixels)
    double zFocus = 1; // z of the center of the focus plane
    int windowW; // window width (int_pixels)
    int windowH; // window height (int_pixels)
    /////////////////////////////////////////////////////////////////////

    Graphics gr = null; // current graphics context
    /**
     * Holds one entry per particle, in particle order, including particles behind the camera: x
     * and y are window pixels with the center offset already added, and z is the depth along the
     * view direction.
     */
    VectorVec3d tr = new VectorVec3d(); // transformed view vector
    /**
     * Holds only particles whose depth exceeds their radius, so it can be shorter than n.
     */
    Vector<Integer> zOrder = new Vector<Integer>(); // order to draw particles in (z descending)
    Vector<Integer> rzOrder = new Vector<Integer>(); // particles in radius/z descending order

    /**
     * Keeps a thinned position trail whose size grows with the logarithm of the step count. The
     * first ten entries hold the ten most recent steps. Each later block of ten holds points
     * spaced ten times further apart than the block before it.
     */
    class History { // N-Body Position Histories
        VectorVec3d r = new VectorVec3d(); // position (m)
        /**
         * Serves both as the number of entries in each tier and as the spacing factor between
         * tiers.
         */
        static final int scale = 10;
        /**
         * Counts calls to update, so the newest recorded step is steps - 1.
         */
        int steps;

        History() {
            steps = 0;
        }

        /**
         * Builds a new Vec3d for each point, so the two histories do not share point objects.
         */
        History(History s) { // initialize from old history
            for (int i = 0; i < s.size(); i++) {
                r.add(new Vec3d(s.r.get(i)));
            }
            steps = s.steps;
        }

        /**
         * Stores val for the current step. The first ten entries form a ring indexed by steps %
         * 10, so a write overwrites the point from ten steps earlier. At multiples of ten, the
         * overwritten point is promoted into the next tier instead of being dropped. A point
         * displaced there moves on to the tier above, and so on up the tiers.
         */
        void update(Vec3d val) {
            // Until ten points exist, points are simply appended, so slot k holds step k.
            if (r.size() < scale) { // first order not yet filled
                r.add(new Vec3d(val));
            } else if (steps % scale != 0) { // within the first order
                r.set(steps % scale, new Vec3d(val));
            } else { // edge of an order: push older points into higher orders
                Vec3d tmp1 = r.get(0); // point being moved up
                Vec3d tmp2 = null; // point being replaced
                r.set(0, new Vec3d(val)); // replace 0th point
                int n = scale; // step spacing of the current order
                int mod = 0;
                int place = 0; // array index of the current order
                // Each pass handles one tier: n is that tier's step spacing (10, 100, ...), mod is
                // the step remainder at which it accepts a point, and place is the first index of
                // the tier below. The cascade stops at the first tier whose remainder steps does
                // not match.
                while (steps >= n && steps % n == mod) {
                    // While the next tier has fewer than ten entries, the promoted point is
                    // appended, which keeps every tier contiguous inside r.
                    if (r.size() < place + 2 * scale) { // next order not yet filled
                        r.add(tmp1);
                    } else { // next order already filled
                        // The target slot cycles through the tier's ten entries as steps/n grows;
                        // the point it replaces is carried up to the next tier.
                        int i = place + scale + (steps / n - 1) % scale;
                        tmp2 = r.get(i);
                        r.set(i, tmp1);
                        tmp1 = tmp2;
                    }
                    mod += n;
                    n *= scale;
                    place += scale;
                }
            }
            // The counter advances after the write, so the slot arithmetic above always uses the
            // index of the step being recorded.
            steps++;
        }

        Vec3d get(int i) { // point at i
            return r.get(i);
        }

        /**
         * Works from x, the distance of entry i from the end of r. For the last ten entries the
         * result is (steps - x) % 10; for example, steps=13 and x=4 give 9. Deeper entries walk s
         * back by one spacing per tier before taking a slot.
         */
        int order(int i) { // order of point i
            int x = r.size() - i; // i offset from the end
            if (x <= scale) { // 1st order
                return (steps - x) % scale;
            } else { // general case
                int s = steps - 1;
                int place = (x - 1) / scale;
                int n = scale;
                for (int j = 1; j < place; j++) {
                    s -= n;
                    n *= scale;
                }
                if (r.size() - place * scale <= scale) { // last order
                    return place * scale + i;
                }
                return place * scale + (1000 - x + s / n) % scale;
            }
        }

        /**
         * Returns the step index at which entry i was written. In the first tier, s = steps - 1
         * and mod = s % 10: slots up to mod belong to the current round of ten, and later slots to
         * the round before. Example: steps=13 gives s=12 and mod=2, so slot 1 maps to step 11 and
         * slot 5 to step 5.
         */
        int step(int i) { // step of point i
            int s = steps - 1;
            if (i < scale) { // 1st order
                int mod = s % scale;
                if (i <= mod) {
                    return s - mod + i;
                }
                return s - mod + i - scale;
            }
            // general case
            int place = i / scale; // i depth in the history
            int n = scale;
            for (int j = 1; j < place; j++) {
                s -= n;
                n *= scale;
            }
            // For a deeper tier, the same split is applied with spacing n, comparing the slot
            // offset with how far s has advanced into the current cycle of n·10 steps.
            int mod = s % (n * scale);
            int ibase = i - place * scale;
            if (ibase < mod / n) {
                return s - mod + ibase * n;
            } else {
                return s - mod + ibase * n - n * scale;
            }
        }

        int size() {
            return r.size();
        }
    }
    // N-Body System
    int n = 0; // number of particles
    double elapsedTime = 0; // elapsed system time (s)
    Vector<History> history = new Vector<History>(); // position history
    VectorVec3d r = new VectorVec3d(); // position vector (m)
    VectorVec3d v = new VectorVec3d(); // velocity vector (m/s)
    Vector<String> name = new Vector<String>(); // assigned particle names
    Vector<Double> m = new Vector<Double>(); // particle masses (kg)
    Vector<Double> radius = new Vector<Double>(); // particle radius (m)
    Vector<Color> color = new Vector<Color>(); // particle color
    VectorVec3d a = new VectorVec3d(); // acceleration vector (m/s^2)
    VectorVec3d g = new VectorVec3d(); // force-gradient term
    VectorVec3d b = new VectorVec3d(); // a-dot vector (m/s^3)
    VectorVec3d c = new VectorVec3d(); // a-ddot vector (m/s^4)
    VectorVec3d d = new VectorVec3d(); // a-dddot vector (m/s^5)
    VectorVec3d d4a; // d^4a/dt^4 (m/s^6)
    VectorVec3d d5a; // d^5a/dt^5 (m/s^7)
    VectorVec3d d6a; // d^6a/dt^6 (m/s^8)
    VectorVec3d d7a; // d^7a/dt^7 (m/s^9)
    VectorVec3d r0, r1, r2 = new VectorVec3d(), r3 = new VectorVec3d();
    VectorVec3d v0 = new VectorVec3d(), v1 = new VectorVec3d();
    VectorVec3d v2 = new VectorVec3d(), v3 = new VectorVec3d();
    VectorVec3d a0 = new VectorVec3d(), a1 = new VectorVec3d();
    VectorVec3d a2 = new VectorVec3d(), a3 = new VectorVec3d();
    VectorVec3d b0 = new VectorVec3d(), b1 = new VectorVec3d();
    VectorVec3d c0 = new VectorVec3d();

    public Sys() {
    }

    /**
     * Copies settings, camera, time and per-particle state. It does not copy currentMethod or
     * firstStep, so the copy starts with the default method and a first step that rebuilds every
     * cached derivative. The source's vectors must hold at least n entries each.
     */
    public Sys(Sys s) { // system to copy
        softRad2 = s.softRad2;
        sysName = new String(s.sysName);
        stepSize = s.stepSize;
        steps = s.steps;
        fps = s.fps;
        showNames = s.showNames;
        angleH = s.angleH;
        viewM = new Matrix3d(s.viewM);
        viewR = new Vec3d(s.viewR);
        zFocus = s.zFocus;
        n = s.n;
        elapsedTime = s.elapsedTime;
        r = s.r.clone();
        v = s.v.clone();
        history = new Vector<History>();
        name = new Vector<String>();
        m = new Vector<Double>();
        radius = new Vector<Double>();
        color = new Vector<Color>();
        for (int i = 0; i < n; i++) {
            history.add(new History(s.history.get(i)));
            name.add(new String(s.name.get(i)));
            m.add(new Double(s.m.get(i)));
            radius.add(new Double(s.radius.get(i)));
            // Rebuilt from the packed RGB value.
            color.add(new Color(s.color.get(i).getRGB()));
        }
    }

    public void setColor(int i, Color c) { // set color of particle i
        color.set(i, c);
    }

    /**
     * Appends one entry to every per-particle vector and then increments n, keeping all the
     * vectors aligned by index. An empty name is replaced by "p" plus the new index; for example,
     * the third particle added becomes "p2". A null name throws at the equals call.
     */
    public void addParticle(String Name, Vec3d R, Vec3d V, double M, double Radius, Color C) { // add a particle to the system
        if (Name.equals("")) { // automatically name the particle if it does not have a name
            name.add(String.format("p%d", n));
        } else {
            name.add(new String(Name));
        }
        history.add(new History());
        r.add(new Vec3d(R));
        v.add(new Vec3d(V));
        m.add(new Double(M));
        radius.add(new Double(Radius));
        // Rebuilt from the red, green and blue components only, so any alpha in C is not kept.
        color.add(new Color(C.getRed(), C.getGreen(), C.getBlue()));
        n++;
    }

    public void addParticle(Vec3d R, Vec3d V, double M, double Radius, Color C) { // add an auto-named particle to the system
        addParticle("", R, V, M, Radius, C);
    }

    public void addPolar(String Name, double rMag, double rDegrees, double vMag, double vDegrees,
                         double M, double Radius, Color C) { // 2D polar vector input
        // Angles arrive in degrees and are converted to radians. Both vectors lie in the z=0
        // plane; for example, rMag=1 and rDegrees=90 give a position of about (0, 1, 0).
        double ra = rDegrees * Math.PI / 180, va = vDegrees * Math.PI / 180;
        addParticle(Name, new Vec3d(rMag * Math.cos(ra), rMag * Math.sin(ra), 0),
                new Vec3d(vMag * Math.cos(va), vMag * Math.sin(va), 0), M, Radius, C);
    }

    public void addPolarOffset(String Name, Vec3d R0, Vec3d V0, double rMag, double rDegrees,
                               double vMag, double vDegrees, double M, double Radius, Color C) { // polar vector input relative to R0, V0
        double ra = rDegrees * Math.PI / 180, va = vDegrees * Math.PI / 180;
        // The polar offsets are added to R0 and V0, which suits placing a satellite relative to
        // its primary.
        addParticle(Name, R0.add(new Vec3d(rMag * Math.cos(ra), rMag * Math.sin(ra), 0)),
                V0.add(new Vec3d(vMag * Math.cos(va), vMag * Math.sin(va), 0)), M, Radius, C);
    }

    public void addPolar(double rMag, double rDegrees, double vMag, double vDegrees,
                         double M, double Radius, Color C) { // auto-name 2D polar vector input
        addPolar("", rMag, rDegrees, vMag, vDegrees, M, Radius, C);
    }

    public void addPolarOffset(Vec3d R0, Vec3d V0, double rMag, double rDegrees,
                               double vMag, double vDegrees, double M, double Radius, Color C) { // auto-name relative polar vector input
        addPolarOffset("", R0, V0, rMag, rDegrees, vMag, vDegrees, M, Radius, C);
    }
    // Particle View and Zooming

    void setGraphics(Graphics gr, int w, int h) { // update graphics frame being rendered
        // Must run once per frame before drawParticles or getSelectedParticle, which read tr,
        // zOrder, rzOrder and scale built here.
        this.gr = gr;
        windowW = w;
        windowH = h;
        // Converts the vertical half-angle into pixels per unit of x/z. For example, windowH=600
        // and angleH=30 give 300/tan(15°), about 1120.
        scale = windowH / 2.0 / Math.tan(angleH / 2.0 * Math.PI / 180); // angle converted to radians
        tr = new VectorVec3d();
        for (int i = 0; i < n; i++) { // transform coordinates (except radii)

            // Translates by the camera position, then rotates into the view frame, so z becomes
            // depth along the view direction.
            Vec3d t = viewM.multiply(r.get(i).subtract(viewR));
            // Perspective divide by depth, then shift to the window center. The raw depth is kept
            // in z for the radius and ordering calculations.
            tr.add(new Vec3d(windowW / 2 + t.x * scale / t.z, windowH / 2 + t.y * scale / t.z, t.z));
        }

        zOrder = new Vector<Integer>(); // sort by z
        rzOrder = new Vector<Integer>(); // sort by radius/z
        for (int i = 0; i < n; i++) { // don't draw clipped particles
            // Requiring depth greater than the radius drops particles behind or touching the
            // camera, which also keeps later divisions by z positive.
            if (tr.get(i).z > radius.get(i)) { // particle in front of view
                zOrder.add(i);
                rzOrder.add(i);
            }
        }

        // Shell sort starting at half the length; gaps shrink by a factor of 2.2.
        int s = zOrder.size() / 2;
        while (s > 0) { // Shell sort by z descending
            for (int j = s; j < zOrder.size(); j++) {
                int i = j;
                int tmp = zOrder.get(i);
                // Descending depth puts the farthest particle first, so nearer particles are
                // painted over it.
                while (i >= s && tr.get(zOrder.get(i - s)).z < tr.get(tmp).z) {
                    zOrder.set(i, zOrder.get(i - s));
                    i -= s;
                }
                zOrder.set(i, tmp);
            }
            // Forcing a gap of 1 after 2 guarantees a final insertion pass, since 2/2.2 would
            // truncate to 0 and end the sort unsorted. For example, ten visible particles use gaps
            // 5, 2, 1.
            if (s == 2) {
                s = 1;
            } else {
                s = (int) (s / 2.2);
            }
        }

        s = rzOrder.size() / 2;
        // Apparent size radius/z, largest first. Label placement and click selection both scan in
        // this order, so bigger discs take precedence.
        while (s > 0) { // Shell sort by radius/z descending
            for (int j = s; j < rzOrder.size(); j++) {
                int i = j;
                int tmp = rzOrder.get(i);
                double tmprz = radius.get(tmp) / tr.get(tmp).z;
                while (i >= s && radius.get(rzOrder.get(i - s)).doubleValue() /
                        tr.get(rzOrder.get(i - s)).z < tmprz) {
                    rzOrder.set(i, rzOrder.get(i - s));
                    i -= s;
                }
                rzOrder.set(i, tmp);
            }
            if (s == 2) {
                s = 1;
            } else {
                s = (int) (s / 2.2);
            }
        }
    }
    // Use degrees instead of radians

    void setHeightAngle(double angle) { // set viewer height angle (deg)
        // Angles of 180 or more are ignored: tan of half the angle would reach or pass 90°, making
        // scale collapse or turn negative.
        if (angle < 180) {
            angleH = angle;
        }
    }

    void setViewPosition(double x, double y, double z) { // viewer position
        viewR = new Vec3d(x, y, z);
    }

    void setViewAngle(double theta, double phi, double psi) { // viewer orientation
        // The three angles are in degrees, as the rotate calls take them elsewhere, and are
        // applied to a fresh identity, so any earlier orientation is discarded.
        viewM = Matrix3d.identity().rotateZ(-theta).rotateY(phi - 90).rotateZ(90 - psi);
    }

    void setView(Vec3d r, double theta, double phi, double psi, double zFocus) { // position+angle
        setViewPosition(r.x, r.y, r.z);
        setViewAngle(theta, phi, psi);
        this.zFocus = zFocus;
    }

    void setView(Vec3d r, Vec3d lookR, double psi) { // rotations to look at a point
        setViewPosition(r.x, r.y, r.z);
        // Resetting the orientation first gives lookAt a known starting frame. The focus depth is
        // measured after lookAt has turned the camera, and the roll by psi is applied last.
        setViewAngle(0, 0, 0);
        lookAt(lookR);
        setZFocus(lookR);
        rotateClockwise(psi);
    }

    void setView2d(double xc, double yc, double viewH) { // position the view for a 2D top-down view
        // Chooses the depth at which a span of viewH exactly fills the window height. For example,
        // angleH=30 and viewH=2 give 1/tan(15°), about 3.73; the camera is then placed that far
        // along z above (xc, yc).
        zFocus = viewH / 2.0 / Math.tan(angleH / 2.0 * Math.PI / 180); // angle converted to radians
        viewR = new Vec3d(xc, yc, zFocus);
        setViewAngle(0, -90, -90);
    }

    void setView2d(double xc, double yc) { // position the view for a 2D top-down view
        // Keeps the current height, so the zoom level is unchanged.
        viewR = new Vec3d(xc, yc, viewR.z);
        setViewAngle(0, -90, -90);
    }

    void zoom(double zoomScale) { // zoom in the view direction
        // A non-positive focus depth would give no or a reversed move, so it falls back to 1.
        if (zFocus <= 0) {
            zFocus = 1;
        }
        // Moves toward the focus plane by zFocus(1 - 1/zoomScale) and divides zFocus by zoomScale,
        // so the focus plane stays on the same world point. For example, zFocus=10 and zoomScale=2
        // move the camera 5 forward and leave zFocus=5.
        moveForward(zFocus - zFocus / zoomScale);
        zFocus = zFocus / zoomScale;
    }

    void rotateUp(double degrees) { // rotate the viewer up
        viewM = viewM.rotateX(-degrees);
    }

    void rotateRight(double degrees) { // rotate the viewer right
        viewM = viewM.rotateY(-degrees);
    }

    void rotateClockwise(double degrees) { //rotate the viewer clockwise
        viewM = viewM.rotateZ(-degrees);
    }

    void moveUp(double d) { // move the camera up in the view
        // The transpose of the rotation maps a view-frame offset back to world axes. The y
        // component is negated because screen y grows downward, so a positive d moves the camera
        // up on screen.
        viewR = viewR.add(viewM.transpose().multiply(new Vec3d(0, -d, 0)));
    }

    void moveRight(double d) { // move the camera right in the view
        viewR = viewR.add(viewM.transpose().multiply(new Vec3d(d, 0, 0)));
    }

    void moveForward(double d) { // move the camera forward in the view direction
        viewR = viewR.add(viewM.transpose().multiply(new Vec3d(0, 0, d)));
    }

    void scaleMoveUp(double d) { // scale move the camera up in the view
        if (zFocus <= 0) {
            zFocus = 1;
        }
        // Converts a pixel distance into a world distance at the focus plane, d·zFocus/scale. For
        // example, 100 px with zFocus=5 and scale=1000 moves 0.5.
        moveUp(d * zFocus / scale);
    }

    void scaleMoveRight(double d) { // scale move the camera right in the view
        if (zFocus <= 0) {
            zFocus = 1;
        }
        moveRight(d * zFocus / scale);
    }

    void pivotUp(Vec3d r, double degrees) { // rotate the viewer up around a point
        // Aims at r, rotates the camera's offset from r inside the view frame, maps it back to
        // world axes and aims at r again. Because a rotation keeps length, the camera orbits r at
        // a fixed distance.
        lookAt(r);
        Vec3d dr = viewM.rotateX(-degrees).multiply(viewR.subtract(r));
        viewR = r.add(viewM.transpose().multiply(dr));
        lookAt(r);
    }

    void pivotRight(Vec3d r, double degrees) { // rotate the viewer right around a point
        lookAt(r);
        Vec3d dr = viewM.rotateY(-degrees).multiply(viewR.subtract(r));
        viewR = r.add(viewM.transpose().multiply(dr));
        lookAt(r);
    }

    void pivotClockwise(Vec3d r, double degrees) { // rotate the viewer clockwise around a point
        lookAt(r);
        rotateClockwise(degrees);
    }

    void follow(Vec3d r) { // follow a point in the view
        if (zFocus <= 0) {
            zFocus = 1;
        }
        follow(r, zFocus);
    }

    void follow(Vec3d r, double distance) { // follow a point in the view
        // Shifts the camera without turning it, so that r ends at view coordinates (0, 0,
        // distance): straight ahead at that depth.
        Vec3d dr = viewM.multiply(r.subtract(viewR));
        viewR = viewR.add(viewM.transpose().multiply(new Vec3d(dr.x, dr.y, dr.z - distance)));
    }

    void lookAt(Vec3d r) { // look at the point (ignore clockwise)
        // Turns first about the view y axis to bring r into the view's y-z plane, recomputes the
        // offset, then turns about x to bring r onto the view axis.
        Vec3d dr = viewM.multiply(r.subtract(viewR));
        // Each turn is skipped when the components it depends on are within a few ulps of zero,
        // where atan2 would return an angle set by rounding noise. For example, a point lying
        // exactly along view y skips the first turn.
        if (dr.x * dr.x + dr.z * dr.z > 16 * Math.ulp(dr.y) * Math.ulp(dr.y)) { // Precision loss
            viewM = viewM.rotateY(Math.atan2(dr.z, dr.x) * 180 / Math.PI - 90);
            dr = viewM.multiply(r.subtract(viewR));
        }
        if (dr.y * dr.y + dr.z * dr.z > 16 * Math.ulp(dr.x) * Math.ulp(dr.x)) { // Precision loss
            viewM = viewM.rotateX(Math.atan2(dr.z, -dr.y) * 180 / Math.PI - 90);
        }
    }

    void setZFocus(Vec3d r) { // set Focus z to pass through r
        // The result is negative when r is behind the camera, which zoom and the scale moves then
        // replace with 1.
        zFocus = viewM.multiply(r.subtract(viewR)).z;
    }
    // Graphics Methods

    public void drawParticles(double h, int selected, boolean drawVel, boolean drawAccel,
                              boolean drawNames, boolean drawTest, boolean drawHistory, Sys sTest) { // draw particles
        // drawTest is used for drawing two particle simulations on top of each other
        // if you want to use this, then you must step sTest with s alongside the step() method
        int xAdd = windowW / 2, yAdd = windowH / 2; // add to m pixel coordinates
        // Requires setGraphics to have run, since gr is dereferenced here without a null check.
        FontMetrics fm = gr.getFontMetrics();
        // Two label anchors whose vertical gap is under 0.8 of the font ascent count as the same
        // text row for overlap tests.
        double miny2 = (fm.getAscent() * fm.getAscent() * 0.64); // min string height^2 (float)

        for (int i = 0; i < zOrder.size(); i++) { // draw farthest particles first
            int ii = zOrder.get(i);
            // Projected radius in pixels. Depth is positive here because zOrder holds only
            // particles in front of the camera.
            double rad = radius.get(ii) * scale / tr.get(ii).z; // m pixel radius
            double rx = tr.get(ii).x, ry = tr.get(ii).y; // m pixel coordinates

            // drawSelectedCircle
            if (ii == selected) {
                drawSelectedCircle(rx, ry, rad, color.get(ii));
            } else {
                drawCircle(rx, ry, rad, color.get(ii));
            }
            if (drawTest) {
                // Projects the comparison system's particle with the same index through this
                // camera, so sTest must hold at least as many particles. A line and an X mark show
                // how far the two runs have drifted apart.
                Vec3d t = viewM.multiply(sTest.r.get(ii).subtract(viewR));
                if (t.z > 0) {
                    double tx = xAdd + t.x * scale / t.z, ty = yAdd + t.y * scale / t.z;
                    drawLine(rx, ry, tx, ty, color.get(ii));
                    drawX(tx, ty, rad, color.get(ii));
                }
            }

            // drawVel
            if (drawVel) {
                // The arrow ends where the particle would be after time h at constant velocity. It
                // is skipped when that end point lies behind the camera.
                Vec3d t = viewM.multiply(r.get(ii).add(v.get(ii).multiply(h)).subtract(viewR));
                if (t.z > 0) {
                    double vx = xAdd + t.x * scale / t.z, vy = yAdd + t.y * scale / t.z;
                    drawLine(rx, ry, vx, vy, Color.green);
                }
            }

            // drawAccel
            if (drawAccel) {
                // Scaling by h² gives the acceleration arrow the same length units as the velocity
                // arrow.
                Vec3d t = viewM.multiply(r.get(ii).add(a.get(ii).multiply(h * h)).subtract(viewR));
                if (t.z > 0) {
                    double ax = xAdd + t.x * scale / t.z, ay = yAdd + t.y * scale / t.z;
                    drawLine(rx, ry, ax, ay, Color.red);
                }
            }
        }

        // History dots are drawn after all particles, so they lie on top. With drawTest, sTest's
        // histories are read at the same indices and lengths, so both systems must have been
        // stepped together.
        if (drawHistory) {
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < history.get(i).size(); j++) {
                    Vec3d thr = viewM.multiply(history.get(i).get(j).subtract(viewR));
                    if (thr.z > 0) {
                        drawCircle(xAdd + thr.x * scale / thr.z, yAdd + thr.y * scale / thr.z, 1.5, color.get(i));
                    }
                    if (drawTest) {
                        Vec3d thr2 = viewM.multiply(sTest.history.get(i).get(j).subtract(viewR));
                        if (thr2.z > 0) {
                            drawX(xAdd + thr2.x * scale / thr2.z, yAdd + thr2.y * scale / thr2.z, 1.5, color.get(i));
                        }
                    }
                }
            }
        }

        // drawNames
        boolean[] draw = new boolean[rzOrder.size()]; // name of particle i is drawn
        // Minimum horizontal gap between labels in pixels. With drawTest it is widened by the
        // width of a sample distance suffix, because those labels are longer.
        int w = 2; // overlap string parameter
        if (drawTest) {
            w += fm.stringWidth(String.format(" dr=%8.4em", 1.0));
        }
        for (int i = 0; i < rzOrder.size(); i++) {
            // Scans largest apparent discs first, so they claim label space before smaller ones.
            int ii = rzOrder.get(i); // must have a name and not overlap another name
            if (drawNames && !name.get(ii).equals("")) {
                draw[i] = true;
                for (int j = 0; j < i; j++) { // relevant previously visible particles
                    int jj = rzOrder.get(j);
                    double dx = tr.get(jj).x - tr.get(ii).x, dy = tr.get(jj).y - tr.get(ii).y;
                    // A label is suppressed if an earlier particle on the same row sits to its
                    // right within this label's width plus w, or if an earlier labeled particle to
                    // its left has a label that reaches this one. A left neighbour whose own label
                    // was suppressed does not block.
                    if (dy * dy < miny2 && // nearly same y coordinate
                            // this string crowds the right particle or the left string crowds this
                            (dx > 0 && dx < fm.stringWidth(name.get(ii)) + w || dx < 0 && draw[j] && -dx < fm.stringWidth(name.get(jj)) + w)) {
                        draw[i] = false;
                        break;
                    }
                }
                if (draw[i]) {
                    if (drawTest) {
                        Vec3d drvec = r.get(ii).subtract(sTest.r.get(ii));
                        // Euclidean distance between the two runs' positions for this particle,
                        // printed in scientific notation.
                        double dr = Math.sqrt(drvec.scalarProduct(drvec));
                        drawString(String.format("%s d=%8.4em", name.get(ii), dr),
                                tr.get(ii).x, tr.get(ii).y, Color.white);
                    } else {
                        drawString(name.get(ii), tr.get(ii).x, tr.get(ii).y, Color.white);
                    }
                }
            }
        }
    }

    /**
     * Scans in rzOrder so the largest apparent disc under the point wins. A hit is within the
     * disc's projected radius or within 8 px of its center, which keeps tiny discs clickable.
     * Returns -1 when nothing matches, including before setGraphics has filled rzOrder.
     */
    public int getSelectedParticle(double x, double y) { // use the click to find a particle
        double rmin2 = 8 * 8; // minimum tap radius squared (float_pixels^2)
        for (int i = 0; i < rzOrder.size(); i++) {
            int ii = rzOrder.get(i);
            // Skips indices that are beyond the current radius list.
            if (ii < radius.size()) {
                double dx = x - tr.get(ii).x, dy = y - tr.get(ii).y;
                double rsqr = dx * dx + dy * dy;
                double rad = radius.get(ii) * scale / tr.get(ii).z; // particle pixel radius
                if (rsqr < rmin2 || rsqr < rad * rad) { // minimum particle radius
                    return ii; // particle successfully found
                }
            }
        }
        return -1; // no particle found
    }

    void drawCircle(double x, double y, double r, Color c) { // draw a circle to the graphics frame
        if (gr == null) {
            return;
        }
        // Top-left corner is the center minus the radius; the diameter is rounded to the nearest
        // pixel, so r=2.3 gives D=5.
        int X = (int) (x - r), Y = (int) (y - r), D = (int) (r * 2 + 0.5);
        gr.setColor(c);
        gr.fillOval(X, Y, D, D);
        // The outline uses each color channel halved, giving a darker rim.
        gr.setColor(new Color(c.getRed() / 2, c.getGreen() / 2, c.getBlue() / 2));
        gr.drawOval(X, Y, D, D);
    }

    void drawSelectedCircle(double x, double y, double r, Color c) { // draw a selected circle
        if (gr == null) {
            return;
        }
        int X = (int) (x - r), Y = (int) (y - r), D = (int) (r * 2 + 0.5);
        gr.setColor(c);
        gr.fillOval(X, Y, D, D);
        // A black rim with a white ring one pixel outside it marks the selection against both
        // light and dark backgrounds.
        gr.setColor(Color.black);
        gr.drawOval(X, Y, D, D);
        gr.setColor(Color.white);
        gr.drawOval(X - 1, Y - 1, D + 2, D + 2);
    }

    public void drawLine(double x1, double y1, double x2, double y2, Color c) { // draw a line
        if (gr == null) {
            return;
        }
        int i1 = (int) x1, j1 = (int) y1, i2 = (int) x2, j2 = (int) y2;
        // Two half-brightness copies, shifted one pixel right and one pixel down, form a shadow;
        // the full-color line is then drawn on top.
        gr.setColor(new Color(c.getRed() / 2, c.getGreen() / 2, c.getBlue() / 2));
        gr.drawLine(i1 + 1, j1, i2 + 1, j2);
        gr.drawLine(i1, j1 + 1, i2, j2 + 1);
        gr.setColor(c);
        gr.drawLine(i1, j1, i2, j2);
    }

    public void drawX(double x, double y, double r, Color c) {
        if (gr == null) {
            return;
        }
        // Arm half-length is r rounded. Half-brightness copies one pixel to each side thicken the
        // mark before the full-color strokes are drawn.
        int i = (int) x, j = (int) y, l = (int) (r + 0.5);
        gr.setColor(new Color(c.getRed() / 2, c.getGreen() / 2, c.getBlue() / 2));
        gr.drawLine(i - 1 - l, j - l, i - 1 + l, j + l);
        gr.drawLine(i - 1 + l, j - l, i - 1 - l, j + l);
        gr.drawLine(i + 1 - l, j - l, i + 1 + l, j + l);
        gr.drawLine(i + 1 + l, j - l, i + 1 - l, j + l);
        gr.setColor(c);
        gr.drawLine(i - l, j - l, i + l, j + l);
        gr.drawLine(i + l, j - l, i - l, j + l);
    }

    public void drawString(String Name, double x, double y, Color c) { // draw a particle's name
        if (gr == null) {
            return;
        }
        gr.setColor(Color.black);
        // A black copy one pixel right and down acts as a shadow. Text starts four pixels right of
        // the point and is lowered by half the ascent so it sits vertically centered on it.
        gr.drawString(Name, (int) (x + 5), (int) (y + gr.getFontMetrics().getAscent() / 2));
        gr.setColor(c);
        gr.drawString(Name, (int) (x + 4), (int) (y + gr.getFontMetrics().getAscent() / 2 - 1));
    }

    public void drawAxes() { // draw the observer's xyz axes
        // Each axis is a tenth of the window height long; the division is integer before the value
        // becomes a double.
        double i = windowH / 10;
        drawAxis(new Vec3d(  i, 0, 0), new Color(255, 180, 180), "x");
        drawAxis(new Vec3d(0,   i, 0), new Color(180, 255, 180), "y");
        drawAxis(new Vec3d(0, 0,   i), new Color(180, 180, 255), "z");

    }

    public void drawAxis(Vec3d axis, Color c, String label) { // draw axis on screen by transforming the axis vector
        Vec3d tAxis = viewM.multiply(axis);
        double x1 = windowW / 2, x2 = x1 + tAxis.x;
        double y1 = windowH / 2, y2 = y1 + tAxis.y;
        // Brightness follows depth. With an axis length of windowH/10, z ranges over ±windowH/10,
        // so the factor runs from 0.5 (z at +windowH/10, pointing away) to 1.0 (z at -windowH/10).
        // An axis lying in the screen plane gets 0.75.
        double i = 0.75 - tAxis.z * 2.5 / windowH;
        Color c2 = new Color((int) (c.getRed() * i), (int) (c.getGreen() * i), (int) (c.getBlue() * i));
        // Shadow lines and shadow labels in black, one pixel right and one pixel down, are drawn
        // before the colored axis.
        drawLine(x1 + 1, y1, x2 + 1, y2, Color.black);
        drawLine(x1, y1 + 1, x2, y2 + 1, Color.black);
        drawLine(x1, y1, x2, y2, c2);
        drawString(label, x2 + 1, y2, Color.black);
        drawString(label, x2, y2 + 1, Color.black);
        drawString(label, x2, y2, c2);
    }

    public double getElapsedTime() {
        return elapsedTime;
    }

    ////////////////////////////////////////////////////////////////////////

    double calc_energy() { // calculate the system's energy
        // T sums m·v²/2. V sums -G·mi·mj/√(r² + softRad2) once per unordered pair, since j starts
        // after i. Particles with mass ≤ 0 are left out of both sums. Coincident pairs are skipped
        // even when softening would keep their term finite.
        double T = 0, V = 0;
        for (int i = 0; i < n; i++) {
            if (m.get(i) <= 0) {
                continue;
            }
            T += m.get(i) * v.get(i).scalarProduct(v.get(i)) / 2;
            for (int j = i + 1; j < n; j++) {
                if (m.get(j) <= 0) {
                    continue;
                }
                Vec3d dr = r.get(i).subtract(r.get(j));
                double dr2 = dr.scalarProduct(dr);
                if (dr2 > 0) {
                    V += -G * m.get(i) * m.get(j) / Math.sqrt(dr2 + softRad2);
                }
            }
        }
        return T + V;
    }

    void calc_a(VectorVec3d r, VectorVec3d a) { // acceleration as a function of position
        // The output is resized and zeroed because the pair loop only accumulates into it with
        // msum.
        a.setSize(n);
        for (int i = 0; i < n; i++) {
            a.set(i, new Vec3d(0, 0, 0));
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                // A pair is skipped only when both masses are ≤ 0, so a zero-mass particle is
                // still pulled by massive ones while pulling nothing itself.
                if (m.get(i) <= 0 && m.get(j) <= 0) {
                    continue;
                }
                Vec3d dr = r.get(j).subtract(r.get(i));
                // Adding softRad2 to r² keeps close approaches finite. A pair is skipped only when
                // the distance and the softening are both zero.
                double drsqr = dr.scalarProduct(dr) + softRad2;
                if (drsqr <= 0) {
                    continue;
                }

                // G/r³ is computed once per pair; for example, r²=4 with no softening gives G/8.
                double G_r3 = G / (drsqr * Math.sqrt(drsqr));

                double Gm2_r3 = G_r3 * m.get(j);
                double nGm_r3 = -G_r3 * m.get(i);
                // Each pair updates both particles with opposite signs, scaled by the partner's
                // mass, so the loop covers each pair once.
                a.get(i).msum(Gm2_r3, dr);
                a.get(j).msum(nGm_r3, dr);
            }
        }
    }

    /**
     * g is Σ G·mj/r³ (2Δa − 6(Δr·Δa)/r² Δr), built from the accelerations just computed. That is
     * why calc_a runs first and fills a before the pair loop reads it.
     */
    void calc_ag(VectorVec3d r, VectorVec3d a, VectorVec3d g) { // calculate acceleration and force-gradient term
        calc_a(r, a);
        g.setSize(n);
        for (int i = 0; i < n; i++) {
            g.set(i, new Vec3d(0, 0, 0));
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (m.get(i) <= 0 && m.get(j) <= 0) {
                    continue;
                }
                Vec3d dr = r.get(j).subtract(r.get(i));
                double drsqr = dr.scalarProduct(dr) + softRad2;
                if (drsqr <= 0) {
                    continue;
                }

                double G_r3 = G / (drsqr * Math.sqrt(drsqr));

                double Gm2_r3 = G_r3 * m.get(j);
                double nGm_r3 = -G_r3 * m.get(i);

                Vec3d da = a.get(j).subtract(a.get(i));
                double drda = dr.scalarProduct(da);

                Vec3d z = da.multiply(2).subtract(dr.multiply(6 * drda / drsqr));

                g.get(i).msum(Gm2_r3, z);
                g.get(j).msum(nGm_r3, z);
            }
        }
    }

    /**
     * The time derivative of acceleration is accumulated in the same pass as a: b is Σ G·mj/r³ (Δv
     * − 3(Δr·Δv)/r² Δr).
     */
    void calc_ab(VectorVec3d r, VectorVec3d v, VectorVec3d a, VectorVec3d b) { // calculate acceleration and a-dot
        a.setSize(n);
        b.setSize(n);
        for (int i = 0; i < n; i++) {
            a.set(i, new Vec3d(0, 0, 0));
            b.set(i, new Vec3d(0, 0, 0));
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (m.get(i) <= 0 && m.get(j) <= 0) {
                    continue;
                }
                Vec3d dr = r.get(j).subtract(r.get(i));
                double drsqr = dr.scalarProduct(dr) + softRad2;
                if (drsqr <= 0) {
                    continue;
                }

                double G_r3 = G / (drsqr * Math.sqrt(drsqr));

                double Gm2_r3 = G_r3 * m.get(j);
                double nGm_r3 = -G_r3 * m.get(i);

                a.get(i).msum(Gm2_r3, dr);
                a.get(j).msum(nGm_r3, dr);

                Vec3d dv = v.get(j).subtract(v.get(i));

                double n3rv_r2 = -3 * dr.scalarProduct(dv) / drsqr; // -(3*r*v/r^2)
                Vec3d z = dv.add(dr.multiply(n3rv_r2));

                b.get(i).msum(Gm2_r3, z);
                b.get(j).msum(nGm_r3, z);
            }
        }
    }

    /**
     * Fills a with calc_a first, because the second derivative c uses the relative accelerations
     * Δa.
     */
    void calc_abc(VectorVec3d r, VectorVec3d v, VectorVec3d a, VectorVec3d b, VectorVec3d c) { // calculate acceleration, a-dot, and a-ddot
        calc_a(r, a);
        b.setSize(n);
        c.setSize(n);
        for (int i = 0; i < n; i++) {
            b.set(i, new Vec3d(0, 0, 0));
            c.set(i, new Vec3d(0, 0, 0));
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (m.get(i) <= 0 && m.get(j) <= 0) {
                    continue;
                }
                Vec3d dr = r.get(j).subtract(r.get(i));
                double drsqr = dr.scalarProduct(dr) + softRad2;
                if (drsqr <= 0) {
                    continue;
                }

                double G_r3 = G / (drsqr * Math.sqrt(drsqr));

                double Gm2_r3 = G_r3 * m.get(j);
                double nGm_r3 = -G_r3 * m.get(i);

                Vec3d dv = v.get(j).subtract(v.get(i));

                double p3rv_r2 = 3 * dr.scalarProduct(dv) / drsqr; // (3*r*v/r^2)
                Vec3d z = dv.subtract(dr.multiply(p3rv_r2));

                b.get(i).msum(Gm2_r3, z);
                b.get(j).msum(nGm_r3, z);

                double p6rv_r2 = 2 * p3rv_r2;

                Vec3d da = a.get(j).subtract(a.get(i));

                // 15*(r*v)^2/r^4 - 3*(v^2+r*a)/r^2
                double p15rv2_r4_n3vvra_r2 = 5. / 12. * p6rv_r2 * p6rv_r2 - 3 * (dv.scalarProduct(dv) + dr.scalarProduct(da)) / drsqr;
                // The coefficient reuses p6rv_r2: 5/12·(6x)² equals 15x², where x is (Δr·Δv)/r².
                Vec3d y = da.subtract(dv.multiply(p6rv_r2)).add(dr.multiply(p15rv2_r4_n3vvra_r2));

                c.get(i).msum(Gm2_r3, y);
                c.get(j).msum(nGm_r3, y);
            }
        }
    }

    /**
     * Fills a and b with calc_ab first, because c uses Δa and the third derivative d uses Δb.
     */
    void calc_abcd(VectorVec3d r, VectorVec3d v, VectorVec3d a, VectorVec3d b, VectorVec3d c, VectorVec3d d) { // calculate acceleration, its derivatives
        calc_ab(r, v, a, b);
        c.setSize(n);
        d.setSize(n);
        for (int i = 0; i < n; i++) {
            c.set(i, new Vec3d(0, 0, 0));
            d.set(i, new Vec3d(0, 0, 0));
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (m.get(i) <= 0 && m.get(j) <= 0) {
                    continue;
                }
                Vec3d dr = r.get(j).subtract(r.get(i));
                double drsqr = dr.scalarProduct(dr) + softRad2;
                if (drsqr <= 0) {
                    continue;
                }

                double G_r3 = G / (drsqr * Math.sqrt(drsqr));
                double Gm2_r3 = G_r3 * m.get(j);
                double nGm_r3 = -G_r3 * m.get(i);

                Vec3d dv = v.get(j).subtract(v.get(i));

                double rv_r2 = dr.scalarProduct(dv) / drsqr; // r*v/r^2
                double rv2_r4 = rv_r2 * rv_r2; // (r*v)^2/r^4
                Vec3d da = a.get(j).subtract(a.get(i));

                double vvra_r2 = (dv.scalarProduct(dv) + dr.scalarProduct(da)) / drsqr; // (v^2+r*a)/r^2

                // kc is shared by c and d: it is the Δr coefficient of c, and three times it
                // multiplies Δv in d.
                double kc = 15 * rv2_r4 - 3 * vvra_r2;
                Vec3d z = da.subtract(dv.multiply(6 * rv_r2)).add(dr.multiply(kc));

                c.get(i).msum(Gm2_r3, z);
                c.get(j).msum(nGm_r3, z);

                Vec3d db = b.get(j).subtract(b.get(i));

                double p3va_rb = 3 * dv.scalarProduct(da) + dr.scalarProduct(db);
                double kd = -105 * rv2_r4 * rv_r2 + 45 * rv_r2 * vvra_r2 - 3 * p3va_rb / drsqr;
                Vec3d y = db.subtract(da.multiply(9 * rv_r2)).add(dv.multiply(3 * kc)).add(dr.multiply(kd));

                d.get(i).msum(Gm2_r3, y);
                d.get(j).msum(nGm_r3, y);
            }
        }
    }

    // Integrators

    public enum Method {
        /**
         * Each constant binds a display name to one Sys integrator. step() calls through
         * currentMethod, and toString returns the display name, so lists show the readable label.
         */
        EULER("Euler") {
            @Override
            void step(Sys s, double h) {
                s.stepEuler(h);
            }
        },
        EULER_CROMER("Euler-Cromer") {
            @Override
            void step(Sys s, double h) {
                s.stepEulerCromer(h);
            }
        },
        VERLET_RVR("Verlet (r-v-r)") {
            @Override
            void step(Sys s, double h) {
                s.stepVerletRVR(h);
            }
        },
        VERLET_VRV("Verlet (v-r-v)") {
            @Override
            void step(Sys s, double h) {
                s.stepVerletVRV(h);
            }
        },
        // Taylor Series
        TAYLOR2("Taylor 2nd Order") {
            @Override
            void step(Sys s, double h) {
                s.stepTaylor2(h);
            }
        },
        TAYLOR3("Taylor 3rd Order") {
            @Override
            void step(Sys s, double h) {
                s.stepTaylor3(h);
            }
        },
        TAYLOR4("Taylor 4th Order") {
            @Override
            void step(Sys s, double h) {
                s.stepTaylor4(h);
            }
        },
        MIDPOINT("MidPoint") {
            @Override
            void step(Sys s, double h) {
                s.stepMidPoint(h);
            }
        },
        MODIFIED_EULER("Modified Euler") {
            @Override
            void step(Sys s, double h) {
                s.stepModifiedEuler(h);
            }
        },
        RK4("RK4") {
            @Override
            void step(Sys s, double h) {
                s.stepRK4(h);
            }
        },
        // Forest-Ruth
        FR("FR") {
            @Override
            void step(Sys s, double h) {
                s.stepFR(h);
            }
        },
        VEFRL("VEFRL") {
            @Override
            void step(Sys s, double h) {
                s.stepVEFRL(h);
            }
        },
        PEFRL("PEFRL") {
            @Override
            void step(Sys s, double h) {
                s.stepPEFRL(h);
            }
        },
        G2("G2") {
            @Override
            void step(Sys s, double h) {
                s.stepG2Pos(h);
            }
        },
        // Chin Method
        CHIN4A("Chin 4A") {
            @Override
            void step(Sys s, double h) {
                s.stepChin4a(h);
            }
        },
        CHIN4B("Chin 4B") {
            @Override
            void step(Sys s, double h) {
                s.stepChin4b(h);
            }
        },
        CHIN4C("Chin 4C") {
            @Override
            void step(Sys s, double h) {
                s.stepChin4c(h);
            }
        },
        CHIN4C_EX("Chin 4C Ex") {
            @Override
            void step(Sys s, double h) {
                s.stepChin4cEx(h);
            }
        },
        CHIN4D("Chin 4D") {
            @Override
            void step(Sys s, double h) {
                s.stepChin4d(h);
            }
        },
        CHIN4D_EX("Chin 4D Ex") {
            @Override
            void step(Sys s, double h) {
                s.stepChin4dEx(h);
            }
        },
        CHIN4C_OPT8("Chin 4C 8th Order") {
            @Override
            void step(Sys s, double h) {
                s.stepChin4cOpt8(h);
            }
        },

        // G6/G8 Methods
        G6("G6") {
            @Override
            void step(Sys s, double h) {
                s.stepG6(h);
            }
        },
        G8("G8") {
            @Override
            void step(Sys s, double h) {
                s.stepG8(h);
            }
        },

        // Hermite Stepping
        HA("Ha") {
            @Override
            void step(Sys s, double h) {
                // Hermite variants pass a single corrector iteration. The called methods still add
                // extra passes on the first step.
                s.stepHa(h, 1);
            }
        }, // 2nd order Hermite
        HAA("Haa") {
            @Override
            void step(Sys s, double h) {
                s.stepHaa(h, 1);
            }
        }, // 3rd order Hermite
        HA3("Ha3") {
            @Override
            void step(Sys s, double h) {
                s.stepHa3(h, 1);
            }
        },
        HA4("Ha4") {
            @Override
            void step(Sys s, double h) {
                s.stepHa4(h, 1);
            }
        },
        HBB("Hbb") {
            @Override
            void step(Sys s, double h) {
                s.stepHbb(h, 1);
            }
        }, // 4th order Hermite
        HA5("Ha5") {
            @Override
            void step(Sys s, double h) {
                s.stepHa5(h, 1);
            }
        },
        HBAB("Hbab") {
            @Override
            void step(Sys s, double h) {
                s.stepHbab(h, 1);
            }
        },
        HB3("Hb3") {
            @Override
            void step(Sys s, double h) {
                s.stepHb3(h, 1);
            }
        },
        HCC("Hcc") {
            @Override
            void step(Sys s, double h) {
                s.stepHcc(h, 1);
            }
        }, // 5th order Hermite
        HCAC("Hcac") {
            @Override
            void step(Sys s, double h) {
                s.stepHcac(h, 1);
            }
        },
        HDD("Hdd") {
            @Override
            void step(Sys s, double h) {
                s.stepHdd(h, 1);
            }
        }; // 6th order Hermite
        String name;

        Method(String name) {
            this.name = name;
        }

        abstract void step(Sys s, double h);

        public String toString() {
            return name;
        }
    }

    public void setStepMethod(Method method) {
        // Switching method raises firstStep, so the new integrator rebuilds its cached values
        // instead of reading state left by a different method.
        if (currentMethod != method) {
            firstStep = true; // reset firstStep boolean if necessary
            currentMethod = method;
        }
    }

    public void step(double h) {
        // History is recorded before the integrator runs, so it holds positions from the start of
        // each step.
        for (int i = 0; i < n; i++) { // record history
            history.get(i).update(r.get(i));
        }
        currentMethod.step(this, h);
        elapsedTime += h;
        // Cleared only after the integrator has used it, so its first-step branch runs exactly
        // once.
        firstStep = false;
    }

    public void step(double h, int steps) { // step s by h using the selected method
        // History gets one point per call rather than per substep, so successive history points
        // are steps·h apart in time.
        for (int i = 0; i < n; i++) { // record history once per call
            history.get(i).update(r.get(i));
        }
        currentMethod.step(this, h);
        // Cleared after the first substep, so the remaining substeps reuse the values cached by
        // the first.
        firstStep = false;
        for (int i = 1; i < steps; i++) {
            currentMethod.step(this, h);
        }
        elapsedTime += h * steps;
    }

    // First Order Methods

    public void stepEuler(double h) { // Euler method
        // Both updates use start-of-step values: position moves with the old velocity, and
        // velocity with the acceleration at the old position.
        calc_a(r, a);
        r.msum(h, v);
        v.msum(h, a);

    }

    public void stepEulerCromer(double h) { // Euler-Cromer method
        // Velocity is updated first, so the position moves with the new velocity; this order is
        // what separates it from plain Euler.
        calc_a(r, a);
        v.msum(h, a);
        r.msum(h, v);
    }

    // Second Order Methods

    public void stepVerletRVR(double h) { // r-v-r Verlet method
        // Drift half a step, kick with the acceleration at the midpoint, drift the second half:
        // one force evaluation per step.
        r.msum(h / 2, v);
        calc_a(r, a);
        v.msum(h, a);
        r.msum(h / 2, v);
    }

    public void stepVerletVRV(double h) { // v-r-v Verlet
        // Velocity Verlet Method
        if (firstStep) {
            // On entry a must be the acceleration at the current r. It is carried over from the
            // previous call's final evaluation, so only the first step computes it, giving one new
            // evaluation per step.
            calc_a(r, a);
        }
        v.msum(h / 2, a);
        r.msum(h, v);
        calc_a(r, a);
        v.msum(h / 2, a);
    }

    public void stepTaylor2(double h) { // 2nd order Taylor methods
        calc_ab(r, v, a, b);
        // Position is updated before velocity because it reads the start velocity.
        r.msum(h, v, h * h / 2, a);
        v.msum(h, a, h * h / 2, b);
    }

    public void stepTaylor2r3(double h) { // 2nd order Taylor with 3rd order position term
        calc_ab(r, v, a, b);
        // The position series gains one more term, h³/6·b, than the velocity series.
        r.msum(h, v, h * h / 2, a, h * h * h / 6, b);
        v.msum(h, a, h * h / 2, b);
    }
    // Third Order Methods

    public void stepTaylor3(double h) {

        calc_abc(r, v, a, b, c);
        // A single calc_abc supplies a, b and c at the start; position uses terms up to b and
        // velocity up to c.
        r.msum(h, v, h * h / 2, a, h * h * h / 6, b);
        v.msum(h, a, h * h / 2, b, h * h * h / 6, c);
    }

    public void stepTaylor3r4(double h) { // 3rd order Taylor with 4th order position term
        calc_abc(r, v, a, b, c);
        r.msum(h, v, h * h / 2, a, h * h * h / 6, b, h * h * h * h / 24, c);
        v.msum(h, a, h * h / 2, b, h * h * h / 6, c);
    }
    //     4th order methods

    public void stepTaylor4(double h) {
        // One calc_abcd evaluation feeds a fourth-order series for both r and v; as elsewhere, r
        // goes first so it reads the start velocity.
        calc_abcd(r, v, a, b, c, d);

        r.msum(h, v, h * h / 2, a, h * h * h / 6, b, h * h * h * h / 24, c);
        v.msum(h, a, h * h / 2, b, h * h * h / 6, c, h * h * h * h / 24, d);
    }

    public void stepTaylor4r5(double h) { // 4th order Taylor with 5th order position term
        calc_abcd(r, v, a, b, c, d);
        r.msum(h, v, h * h / 2, a, h * h * h / 6, b, h * h * h * h / 24, c, h * h * h * h * h / 120, d);
        v.msum(h, a, h * h / 2, b, h * h * h / 6, c, h * h * h * h / 24, d);
    }

    // Runge-Kutta style methods

    public void stepMidPoint(double h) { // mid-point method
        // r1 and v1 hold the half-step state built from start values.
        r1 = r.clone();
        v1 = v.clone(); // temporary r, v rows
        calc_a(r, a);
        r1.msum(h / 2, v);
        v1.msum(h / 2, a); // update temp r, v rows
        // Overwrites a with the midpoint acceleration, which also becomes the acceleration that
        // drawParticles shows.
        calc_a(r1, a);
        r.msum(h, v1);
        v.msum(h, a);
    }

    public void stepHeun(double h) { // Heun method
        r0 = r.clone();
        r1 = r.clone();
        v0 = v.clone();
        v1 = v.clone(); // temporary r, v rows

        calc_a(r0, a0);
        // The second stage sits at two thirds of the step. Weights 1/4 and 3/4 on the two slopes
        // sum to one.
        r1.msum(h * 2 / 3, v0);
        v1.msum(h * 2 / 3, a0);
        calc_a(r1, a1);
        r.msum(h / 4, v0);
        r.msum(h * 3 / 4, v1);
        v.msum(h / 4, a0);
        v.msum(h * 3 / 4, a1);
    }

    public void stepModifiedEuler(double h) { // Modified Euler method (Second order)
        r0 = r.clone();
        r1 = r.clone();
        v0 = v.clone();
        v1 = v.clone(); // temporary r, v rows

        calc_a(r0, a0); // update temporary r, v rows
        r1.msum(h, v0);
        v1.msum(h, a0);
        calc_a(r1, a1);
        // Averages the start slopes and the slopes at the Euler-predicted end point.
        r.msum(h / 2, v0, h / 2, v1);
        v.msum(h / 2, a0, h / 2, a1);
    }

    public void stepRK4(double h) { // 4th order RK
        r0 = r.clone();
        r1 = r.clone();
        r2 = r.clone();
        r3 = r.clone();
        v0 = v.clone();
        v1 = v.clone();
        v2 = v.clone();
        v3 = v.clone(); // temporary r, v rows

        calc_a(r0, a0); // update the temporary r, v rows
        r1.msum(h / 2, v0);
        v1.msum(h / 2, a0);
        calc_a(r1, a1);
        r2.msum(h / 2, v1);
        v2.msum(h / 2, a1);
        calc_a(r2, a2);
        r3.msum(h, v2);
        v3.msum(h, a2);
        calc_a(r3, a3);
        // Classic weights 1/6, 1/3, 1/3, 1/6 over the four stage slopes; each stage is built from
        // the previous stage's slopes.
        r.msum(h / 6, v0, h / 3, v1, h / 3, v2, h / 6, v3);
        v.msum(h / 6, a0, h / 3, a1, h / 3, a2, h / 6, a3);
    }

    // Force-gradient symplectic methods

    public void stepG2Pos(double h) {
        r.msum(h / 2, v);
        // The single evaluation also yields the force-gradient term, added to the kick with weight
        // h³/24.
        calc_ag(r, a, g);
        v.msum(h, a, h * h * h / (24), g);
        r.msum(h / 2, v);
    }

    public void stepG2PosEx(double h) { // G2 with the gradient term from an extra force evaluation
        r.msum(h / 2, v);
        calc_a(r, a);
        r0 = r.clone();
        // Evaluates the acceleration at a position nudged by h²/12·a and kicks with that, instead
        // of using an explicit gradient term.
        r0.msum(h * h / 12, a);
        calc_a(r0, a0);
        v.msum(h, a0);
        r.msum(h / 2, v);
    }

    public void stepYo4VRV(double h) { // Yoshida Fourth Order Method
        double[] x = {1.351207191959657, -1.702414383919315};
        // Three velocity-Verlet substeps with weights x0, x1, x0. The weights sum to about 1
        // (2·1.3512… − 1.7024…), so the middle substep runs backward in time.
        stepVerletVRV(h * x[0]);
        stepVerletVRV(h * x[1]);
        stepVerletVRV(h * x[0]);
    }

    public void stepYo4RVR(double h) { // Yoshida Fourth Order Method
        double[] x = {1.351207191959657, -1.702414383919315};
        stepVerletRVR(h * x[0]);
        stepVerletRVR(h * x[1]);
        stepVerletRVR(h * x[0]);
    }

    public void stepFR(double h) {
        double k = 1.351207191959657;
        // Drifts of k/2, (1−k)/2, (1−k)/2, k/2 and kicks of k, 1−2k, k each sum to one full step.
        // With k > 1 the middle kick is negative. It uses three force evaluations.
        r.msum(k * h / 2, v);
        calc_a(r, a);
        v.msum(k * h, a);
        r.msum((1 - k) * h / 2, v);
        calc_a(r, a);
        v.msum((1 - 2 * k) * h, a);
        r.msum((1 - k) * h / 2, v);
        calc_a(r, a);
        v.msum(k * h, a);
        r.msum(k * h / 2, v);
    }

    public void stepVEFRL(double h) { // Fourth Order Method
        double k1 = 0.1644986515575760;
        double k2 = -0.02094333910398989;
        double k3 = 1.235692651138917;
        // Kick-first scheme: a from the previous call's last evaluation is reused, so each later
        // step costs four evaluations.
        if (firstStep) {
            calc_a(r, a);
        }

        // Kicks k1, k3, 1−2(k1+k3), k3, k1 and drifts (1−2k2)/2, k2, k2, (1−2k2)/2 are symmetric
        // and each sum to one full step.
        v.msum(k1 * h, a);
        r.msum((1 - 2 * k2) * h / 2, v);
        calc_a(r, a);
        v.msum(k3 * h, a);
        r.msum(k2 * h, v);
        calc_a(r, a);
        v.msum((1 - 2 * (k1 + k3)) * h, a);
        r.msum(k2 * h, v);
        calc_a(r, a);
        v.msum(k3 * h, a);
        r.msum((1 - 2 * k2) * h / 2, v);
        calc_a(r, a);
        v.msum(k1 * h, a);
    }

    public void stepPEFRL(double h) { // Fourth Order Method
        double k1 = 0.1786178958448091;
        double k2 = -0.2123418310626054;
        double k3 = -0.0662645826698185;
        // Drift-first mirror of the previous scheme: drifts k1, k3, 1−2(k1+k3), k3, k1 and kicks
        // (1−2k2)/2, k2, k2, (1−2k2)/2 each sum to one step. It uses four force evaluations.
        r.msum(k1 * h, v);
        calc_a(r, a);
        v.msum((1 - 2 * k2) * h / 2, a);
        r.msum(k3 * h, v);
        calc_a(r, a);
        v.msum(k2 * h, a);
        r.msum((1 - 2 * (k1 + k3)) * h, v);
        calc_a(r, a);
        v.msum(k2 * h, a);
        r.msum(k3 * h, v);
        calc_a(r, a);
        v.msum((1 - 2 * k2) * h / 2, a);
        r.msum(k1 * h, v);

    }

    public void stepChin4a(double h) {
        // The closing calc_a leaves a at the end position, and the next call's opening kick reuses
        // it.
        if (firstStep) {
            calc_a(r, a);
        }
        v.msum(h / 6, a);
        r.msum(h / 2, v);
        calc_ag(r, a, g);
        // Kicks h/6, 2h/3, h/6 sum to h. Only the middle kick carries the gradient term, with
        // weight h³/72.
        v.msum(h * 2 / 3, a, h * h * h / (24 * 3), g);
        r.msum(h / 2, v);
        calc_a(r, a);
        v.msum(h / 6, a);
    }

    public void stepChin4b(double h) {
        // k1 ≈ 0.577 and k2 ≈ 0.211, so the drifts k2, k1, k2 sum to one step. Both force
        // evaluations include the gradient term, each weighted k3·h³/2.
        double k1 = 1 / (Math.sqrt(3));
        double k2 = 1. / 2 * (1 - k1);
        double k3 = 1. / 24 * (2 - Math.sqrt(3));
        r.msum(k2 * h, v);
        calc_ag(r, a, g);
        v.msum(h / 2, a, k3 * h * h * h / 2, g);
        r.msum(k1 * h, v);
        calc_ag(r, a, g);
        v.msum(h / 2, a, k3 * h * h * h / 2, g);
        r.msum(k2 * h, v);
    }

    public void stepChin4bp(double h) { // Chin 4B with the gradient term split from the force steps
        double k1 = 1 / (Math.sqrt(3));
        double k2 = 1. / 2 * (1 - k1);
        double k3 = 1. / 24 * (2 - Math.sqrt(3));
        r.msum(k2 * h, v);
        // Same drifts, but the two plain kicks use calc_a. The gradient term gets its own kick at
        // the step's center, where only g from calc_ag is used.
        calc_a(r, a);
        v.msum(h / 2, a);
        r.msum(k1 * h / 2, v);
        calc_ag(r, a, g);
        v.msum(k3 * h * h * h, g);
        r.msum(k1 * h / 2, v);
        calc_a(r, a);
        v.msum(h / 2, a);
        r.msum(k2 * h, v);
    }

    public void stepChin4c(double h) {
        // Drifts h/6, h/3, h/3, h/6 and kicks 3/8, 1/4, 3/8 each sum to one step. The gradient
        // term enters only the middle kick, with weight h³/192.
        r.msum(h / 6, v);
        calc_a(r, a);
        v.msum(h * 3 / 8, a);
        r.msum(h / 3, v);
        calc_ag(r, a, g);
        v.msum(h / 4, a, h * h * h / 4 / 48, g);
        r.msum(h / 3, v);
        calc_a(r, a);
        v.msum(h * 3 / 8, a);
        r.msum(h / 6, v);

    }

    public void stepChin4cEx(double h) {
        r.msum(h / 6, v);
        calc_a(r, a);
        v.msum(h * 3 / 8, a);
        r.msum(h / 3, v);
        calc_a(r, a);
        r0 = r.clone();
        // The middle kick uses the acceleration at a position shifted by h²/24·a instead of an
        // explicit gradient term, which costs one extra force evaluation.
        r0.msum(h * h / 24, a);
        calc_a(r0, a0);
        v.msum(h / 4, a0);
        r.msum(h / 3, v);
        calc_a(r, a);
        v.msum(h * 3 / 8, a);
        r.msum(h / 6, v);
    }

    public void stepChin4d(double h) {
        // The closing calc_ag leaves a and g at the end position for the next call's opening kick.
        // Three drifts of h/3 and kicks 1/8, 3/8, 3/8, 1/8 each sum to one step.
        if (firstStep) {
            calc_ag(r, a, g);
        }
        v.msum(h / 8, a, h * h * h / 384, g);
        r.msum(h / 3, v);
        calc_a(r, a);
        v.msum(h * 3 / 8, a);
        r.msum(h / 3, v);
        calc_a(r, a);
        v.msum(h * 3 / 8, a);
        r.msum(h / 3, v);
        calc_ag(r, a, g);
        v.msum(h / 8, a, h * h * h / 384, g);

    }

    public void stepChin4dEx(double h) {
        // a0 is the acceleration at the shifted position, cached from the previous call's end. The
        // cached value was built with that call's h.
        if (firstStep) {
            calc_a(r, a);
            r0 = r.clone();
            r0.msum(h * h / 24, a);
            calc_a(r0, a0);
        }
        v.msum(h / 8, a0);
        r.msum(h / 3, v);
        calc_a(r, a);
        v.msum(h * 3 / 8, a);
        r.msum(h / 3, v);
        calc_a(r, a);
        v.msum(h * 3 / 8, a);
        r.msum(h / 3, v);
        calc_a(r, a);
        r0 = r.clone();
        r0.msum(h * h / 24, a);
        calc_a(r0, a0);
        v.msum(h / 8, a0);
    }

    public void stepChin4cOpt8(double h) { // composition of Chin 4C steps
        // Seven Chin 4C substeps in the symmetric pattern d1 d2 d3 d4 d3 d2 d1. Since
        // 2(d1+d2+d3)+d4 is about 1, the substeps cover one step; d3 is negative, so one pair runs
        // backward.
        double d1 = .8461211474696757, d2 = .1580128458008567, d3 = -1.090206660543938, d4 = 1.172145334546811;
        stepChin4c(d1 * h);
        stepChin4c(d2 * h);
        stepChin4c(d3 * h);
        stepChin4c(d4 * h);
        stepChin4c(d3 * h);
        stepChin4c(d2 * h);
        stepChin4c(d1 * h);
    }

    void stepG6(double h) {
        // Symmetric pattern: drifts k1, k2, two halves of 1−2(k1+k2), k2, k1 and kicks k3, k4,
        // 1−2(k3+k4), k4, k3 each sum to one step. Three of the five force evaluations add the
        // gradient term with weights k6, k5, k6 times h³.
        double k1 = .1097059723948682, k2 = .4140632267310831, k3 = .2693315848935301;
        double k4 = 1.131980348651556, k5 = -.01324638643416052, k6 = .0008642161339706166;
        r.msum(k1 * h, v);
        calc_ag(r, a, g);
        v.msum(k3 * h, a, k6 * h * h * h, g);
        r.msum(k2 * h, v);
        calc_a(r, a);
        v.msum(k4 * h, a);
        r.msum((1 - 2 * (k2 + k1)) * h / 2, v);
        calc_ag(r, a, g);
        v.msum((1 - 2 * (k4 + k3)) * h, a, k5 * h * h * h, g);
        r.msum((1 - 2 * (k2 + k1)) * h / 2, v);
        calc_a(r, a);
        v.msum(k4 * h, a);
        r.msum(k2 * h, v);
        calc_ag(r, a, g);
        v.msum(k3 * h, a, k6 * h * h * h, g);
        r.msum(k1 * h, v);
    }

    void stepG8(double h) {
        // Twelve drifts use A[0..5] then A[5..0], so the total is 2·ΣA, about one step. Eleven
        // kicks use B[0..4], B[5], B[4..0]: 2·(B[0]+…+B[4]) + B[5] also comes to one step. Every
        // kick adds a gradient term weighted by C times h³.
        double[] A = {0.4100967473880111, -0.3412334575605278, 0.2564471402106815, 0.2776527397581244,
                -0.5692626686975377, 0.46629949890124855};
        double[] B = {0.004824930981741495, 0.17492394861090377, 0.29304366370957063, 0.04744894016845977,
                -0.0015299863411743974, -0.03742299425900257};
        double[] C = {0.0001474393690779753, 0.00023288450531932546, 0.0061648659635535966, -0.01230751686083124,
                -7.329664855912639e-05, 0.015295860994523744};
        int j;
        for (j = 0; j < 5; j++) {
            r.msum(A[j] * h, v);
            calc_ag(r, a, g);
            v.msum(B[j] * h, a, C[j] * h * h * h, g);
        }
        // After the loop j is 5, the centre index, whose kick is applied once between two A[5]
        // drifts.
        r.msum(A[j] * h, v); // j=5
        calc_ag(r, a, g);
        v.msum(B[j] * h, a, C[j] * h * h * h, g);
        r.msum(A[j] * h, v);
        for (j = 4; j >= 0; j--) { // mirror the first half
            calc_ag(r, a, g);
            v.msum(B[j] * h, a, C[j] * h * h * h, g);
            r.msum(A[j] * h, v);
        }
    }
    // Hermite Stepping
    // (user specified step and iterations)


    public void stepHa(double h, int iterations) { // Second Order Hermite
        if (firstStep) {
            // a1 carries the previous step's midpoint acceleration as the first guess. It is
            // zeroed on the first step, so that guess starts as plain drift.
            a1 = new VectorVec3d(n); // reset a1 to zero
        }
        r0 = r.clone();
        // Each pass evaluates acceleration at the midpoint position, then rebuilds the end
        // position from the fixed start r0 and the unchanged v. More iterations refine a1.
        for (int j = 0; j < iterations; j++) { // iterate predictor-corrector
            r1 = r0.clone();
            r1.msum(h / 2, v, h * h / 8, a1); // midpoint position
            calc_a(r1, a1);
            r = r0.clone(); // correct position
            r.msum(h, v, h * h / 2, a1);
        }
        // Velocity is advanced once, with the midpoint acceleration from the last pass.
        v.msum(h, a1); // use final iteration for the step
    }

    public void stepHaa(double h, int iterations) { // Third Order Hermite
        int it = iterations;

        // b carries (a_end − a_start)/h from the previous step into the predictor. On the first
        // step b is zeroed and three extra passes make up for the cruder guess.
        if (firstStep) { // extra iterations on the first step
            calc_a(r, a);
            it += 3;
            b = new VectorVec3d(n); // reset b to zero
        }

        r0 = r.clone();
        v0 = v.clone();
        a0 = a.clone();

        r.msum(h, v, h * h / 2, a, h * h * h / 6, b); // predictor

        // Each pass evaluates a at the latest position. Velocity uses the trapezoid v0 + h/2(a0 +
        // a), and position adds the h²/12(a0 − a) end correction to the averaged velocity.
        for (int j = 0; j < it; j++) { // iterate predictor-corrector
            calc_a(r, a);
            v = v0.clone();
            v.msum(h / 2, a0, h / 2, a);
            r = r0.clone();
            r.msum(h / 2, v0, h / 2, v, h * h / 12, a0, -h * h / 12, a);
        }

        // Rebuilt as a fresh vector, so the next predictor uses this step's finite difference.
        b = new VectorVec3d(n); // a-dot estimate for the next predictor
        b.msum(1 / h, a, -1 / h, a0);
    }

    //     Hermite 4

    public void stepHbb(double h, int iterations) { // (4th order Hermite)
        double h2 = h * h;
        double h3 = h2 * h;
        double h4 = h3 * h;
        double h5 = h4 * h;
        int it = iterations;

        // On the first step a and b are evaluated directly and c, d start at zero, with three
        // extra passes. Later steps reuse c and d from the previous step's end for the Taylor
        // predictor.
        if (firstStep) { // extra iterations on the first step
            calc_ab(r, v, a, b);
            it += 3;
            c = new VectorVec3d(n);
            d = new VectorVec3d(n);
        }

        // r0 and v0 hold the start-of-step halves of the correctors, so each pass only adds
        // end-of-step terms. They must be built before the predictor overwrites r and v.
        r0 = r.clone(); // start-of-step part of the position corrector
        r0.msum(h / 2, v,
                h2 / 10, a,
                h3 / 120, b);

        v0 = v.clone(); // start-of-step part of the velocity corrector
        v0.msum(h / 2, a, h2 / 12, b);

        // predict r(h) and v(h) from the Taylor series
        r.msum(h, v, h2 / 2, a, h3 / 6, b, h4 / 24, c, h5 / 120, d);
        // Velocity is predicted after position because the position series reads the start
        // velocity.
        v.msum(h, a, h2 / 2, b, h3 / 6, c, h4 / 24, d);

        // start-of-step parts of the new c and d
        c = new VectorVec3d(n);
        // The start-of-step parts of c and d must be accumulated here, before the loop, because
        // calc_ab rewrites a and b in place with end-of-step values.
        c.msum(6 / h2, a, 2 / h, b);
        d = new VectorVec3d(n);
        d.msum(12 / h3, a, 6 / h2, b);

        // iterate for better r and v
        for (int j = 0; j < it; j++) {
            // Combined with r0 and v0, the velocity becomes v + h/2(a0+a) + h²/12(b0−b). The
            // position becomes r + h/2(v0+v) + h²/10(a0−a) + h³/120(b0+b).
            calc_ab(r, v, a, b);
            v = v0.clone();
            v.msum(h / 2, a, -h2 / 12, b);
            r = r0.clone();
            r.msum(h / 2, v, -h2 / 10, a, h3 / 120, b);
        }

        // Finishes the derivatives for the next predictor: c = 6(a0−a)/h² + (2b0+4b)/h and d =
        // 12(a0−a)/h³ + 6(b0+b)/h².
        c.msum(-6 / h2, a, 4 / h, b);
        d.msum(-12 / h3, a, 6 / h2, b);
    }

    public void stepHa3(double h, int iterations) {
        double h2 = h * h;
        int it = iterations;
        // b and c start at zero on the first step, so the first predicted accelerations equal the
        // start value; three extra passes follow.
        if (firstStep) {
            calc_a(r, a);
            it += 3;
            b = new VectorVec3d(n);
            c = new VectorVec3d(n);
        }
        r0 = r.clone();
        a0 = a.clone();
        a1 = a.clone();
        // The midpoint and end accelerations are predicted from the quadratic Taylor series with
        // the stored b and c.
        a1.msum(h / 2, b, h2 / 8, c);
        a.msum(h, b, h2 / 2, c);
        // Each pass evaluates a at the midpoint and at the end, and each position uses the newest
        // samples available. Velocity stays at its start value until after the loop.
        for (int j = 0; j < it; j++) {
            r1 = r0.clone();
            r1.msum(h / 2, v, h2 * 7. / 96, a0, h2 * 6. / 96, a1, -h2 / 96, a);
            calc_a(r1, a1);
            r = r0.clone();
            r.msum(h, v, h2 / 6, a0, h2 / 3, a1);
            calc_a(r, a);
        }
        // Simpson's rule over the three acceleration samples at 0, h/2 and h.
        v.msum(h / 6, a0, h * 4. / 6, a1, h / 6, a);
        b = new VectorVec3d(n);
        // b and c come from the quadratic through the three samples, taken at the end. For
        // example, with a = t² the samples are 0, h²/4, h², giving b = 2h and c = 2.
        b.msum(1 / h, a0, -4 / h, a1, 3 / h, a);
        c = new VectorVec3d(n);
        c.msum(4 / h2, a0, -8 / h2, a1, 4 / h2, a);
    }

    public void stepHa4(double h, int iterations) {
        // Four acceleration samples are spaced k = h/3 apart, at 0, k, 2k and 3k.
        double k = h / 3;
        double k2 = k * k;
        double k3 = k2 * k;

        int it = iterations;

        if (firstStep) { // extra iterations on the first step
            calc_a(r, a);
            it += 3;
            b = new VectorVec3d(n);
            c = new VectorVec3d(n);
            d = new VectorVec3d(n);
        }

        r0 = r.clone();
        a0 = a.clone();
        a1 = a.clone();
        // The inner and end samples are predicted from the stored b, c, d with the cubic Taylor
        // series.
        a1.msum(k, b, k2 / 2, c, k3 / 6, d);
        a2 = a.clone();
        a2.msum(2 * k, b, k2 * 4 / 2, c, k3 * 8 / 6, d);
        a.msum(3 * k, b, k2 * 9 / 2, c, k3 * 27 / 6, d); // predictor a(h)

        for (int j = 0; j < it; j++) {
            r1 = r0.clone();
            r1.msum(k, v, k2 * 97. / 360, a0, k2 * 114. / 360, a1, -k2 * 39. / 360, a2, k2 * 8. / 360, a);
            calc_a(r1, a1);
            r2 = r0.clone();
            r2.msum(2 * k, v, k2 * 28. / 45, a0, k2 * 66. / 45, a1, -k2 * 6. / 45, a2, k2 * 2. / 45, a);
            calc_a(r2, a2);
            r = r0.clone();
            r.msum(3 * k, v, k2 * 39. / 40, a0, k2 * 108. / 40, a1, k2 * 27. / 40, a2, k2 * 6. / 40, a);
            calc_a(r, a);
            // The end position is rebuilt after the end acceleration is re-evaluated, so the final
            // r reflects the latest a.
            r = r0.clone();
            r.msum(3 * k, v, k2 * 39. / 40, a0, k2 * 108. / 40, a1, k2 * 27. / 40, a2, k2 * 6. / 40, a);
        }

        // Simpson's 3/8 rule over the four samples: 3k/8·(a0 + 3a1 + 3a2 + a).
        v.msum(k * 3. / 8, a0, k * 9 / 8., a1, k * 9 / 8., a2, k * 3. / 8, a);

        b = new VectorVec3d(n);
        // b, c, d are backward differences of the cubic through the four samples. For example,
        // with linearly rising a (0, k, 2k, 3k) b comes to 1 and d to 0.
        b.msum(-2 / k / 6, a0, 9 / k / 6, a1, -18 / k / 6, a2, 11 / k / 6, a);
        c = new VectorVec3d(n);
        c.msum(-1 / k2, a0, 4 / k2, a1, -5 / k2, a2, 2 / k2, a);
        d = new VectorVec3d(n);
        d.msum(-1 / k3, a0, 3 / k3, a1, -3 / k3, a2, 1 / k3, a);

    }

    public void stepHcc(double h, int iterations) { // (5th order Hermite)
        double h2 = h * h;
        double h3 = h2 * h;
        double h4 = h3 * h;
        double h5 = h4 * h;
        double h6 = h5 * h;
        double h7 = h6 * h;

        int it = iterations;

        // The first step evaluates a, b, c directly and starts the three higher derivatives at
        // zero, with four extra passes.
        if (firstStep) { // extra iterations on the first step
            calc_abc(r, v, a, b, c);
            it += 4;
            d = new VectorVec3d(n);
            d4a = new VectorVec3d(n);
            d5a = new VectorVec3d(n);
        }

        // start-of-step parts of the correctors
        r0 = r.clone();
        r0.msum(h / 2, v, h2 * 3. / 28, a, h3 / 84, b, h4 / 1680, c);
        v0 = v.clone();
        v0.msum(h / 2, a, h2 / 10, b, h3 / 120, c);

        // predict r(h) and v(h) from the Taylor series
        r.msum(h, v, h2 / 2, a, h3 / 6, b, h4 / 24, c, h5 / 120, d, h6 / 720, d4a);
        r.msum(h7 / 5040, d5a);
        v.msum(h, a, h2 / 2, b, h3 / 6, c, h4 / 24, d, h5 / 120, d4a, h6 / 720, d5a);

        // start-of-step parts of the new higher derivatives
        d = new VectorVec3d(n);
        // As in the 4th-order version, the start parts of d, d4a and d5a are taken before the loop
        // overwrites a, b and c in place.
        d.msum(-60 / h3, a, -24 / h2, b, -3 / h, c);
        d4a = new VectorVec3d(n);
        d4a.msum(-360 / h4, a, -168 / h3, b, -24 / h2, c);
        d5a = new VectorVec3d(n);
        d5a.msum(-720 / h5, a, -360 / h4, b, -60 / h3, c);

        // correctors
        for (int j = 0; j < it; j++) {
            // Each pass re-evaluates a, b, c at the predicted end. Velocity and position add end
            // terms with alternating signs to the start halves in v0 and r0.
            calc_abc(r, v, a, b, c);
            v = v0.clone();
            v.msum(h / 2, a, -h2 / 10, b, h3 / 120, c);
            r = r0.clone();
            r.msum(h / 2, v, -h2 * 3. / 28, a, h3 / 84, b, -h4 / 1680, c);
        }

        // End-of-step contributions complete the three higher derivatives for the next predictor.
        d.msum(60 / h3, a, -36 / h2, b, 9 / h, c);
        d4a.msum(360 / h4, a, -192 / h3, b, 36 / h2, c);
        d5a.msum(720 / h5, a, -360 / h4, b, 60 / h3, c);

    }

    public void stepHbab(double h, int iterations) {
        // Uses half steps k = h/2: a is sampled at start, midpoint and end, and b at both ends.
        double k = h / 2;
        double k2 = k * k;
        double k3 = k2 * k;
        double k4 = k3 * k;
        int it = iterations;

        if (firstStep) { // extra iterations on the first step
            calc_ab(r, v, a, b);
            it += 3;
            c = new VectorVec3d(n);
            d = new VectorVec3d(n);
            d4a = new VectorVec3d(n);
        }

        r0 = r.clone();
        v0 = v.clone();
        a0 = a.clone();
        b0 = b.clone();

        // predict a at the midpoint
        a1 = a.clone();
        a1.msum(k, b0, k2 / 2, c, k3 / 6, d, k4 / 24, d4a);

        // The end values a(h) and b(h) are predicted from the series with the stored higher
        // derivatives; b0 keeps the start b.
        a.msum(2 * k, b0, k2 * 4 / 2, c, k3 * 8 / 6, d, k4 * 16. / 24, d4a); // predict a(h)
        b.msum(2 * k, c, k2 * 4 / 2, d, k3 * 8 / 6, d4a); // predict b(h)

        // Corrector uses a/b
        for (int j = 0; j < it; j++) {
            // Each pass evaluates a at the midpoint, rebuilds v and r, then evaluates a and b at
            // the end and rebuilds them again with the newer values. Both velocity updates use v0
            // + k(7a0 + 16a1 + 7a)/15 + k²(b0 − b)/15.
            r1 = r0.clone();
            r1.msum(k, v0, k2 * 11. / 30, a0, k2 * 5. / 30, a1, -k2 / 30, a, k3 * 13. / 240, b0, k3 * 3. / 240, b);
            calc_a(r1, a1);
            v = v0.clone();
            v.msum(k * 7 / 15, a0, k * 16 / 15, a1, k * 7 / 15, a, k2 / 15, b0, -k2 / 15, b);
            r = r0.clone();
            r.msum(k * 2, v0, k2 * 13 / 15, a0, k2 * 16 / 15, a1, k2 / 15, a, k3 * 2 / 15, b0);
            calc_ab(r, v, a, b);
            v = v0.clone();
            v.msum(k * 7 / 15, a0, k * 16 / 15, a1, k * 7 / 15, a, k2 / 15, b0, -k2 / 15, b);
            r = r0.clone();
            r.msum(k * 2, v0, k2 * 13 / 15, a0, k2 * 16 / 15, a1, k2 / 15, a, k3 * 2 / 15, b0);
        }

        // higher derivatives at the end of the step
        c = new VectorVec3d(n);
        // c, d and d4a are built from all five samples (a0, a1, a, b0, b) for the next predictor.
        c.msum(-5 / k2 / 2, a0, 16 / k2 / 2, a1, -11 / k2 / 2, a, -1 / k, b0, 4 / k, b);

        d = new VectorVec3d(n);
        d.msum(-21 / k3 / 2, a0, 48 / k3 / 2, a1, -27 / k3 / 2, a, -9 / k2 / 2, b0, 15 / k2 / 2, b);

        d4a = new VectorVec3d(n);
        d4a.msum(-1 / k4 * 12, a0, 2 / k4 * 12, a1, -1 / k4 * 12, a, -1 / k3 * 6, b0, 1 / k3 * 6, b);
    }

    public void stepHa5(double h, int iterations) {
        // Five acceleration samples are spaced k = h/4 apart.
        double k = h / 4;
        double k2 = k * k;
        double k3 = k2 * k;
        double k4 = k3 * k;
        int it = iterations;

        if (firstStep) { // extra iterations on the first step
            calc_a(r, a);
            it += 3;
            b = new VectorVec3d(n);
            c = new VectorVec3d(n);
            d = new VectorVec3d(n);
            d4a = new VectorVec3d(n);
        }

        r0 = r.clone();
        a0 = a.clone();
        a1 = a.clone();
        a1.msum(k, b, k2 / 2, c, k3 / 6, d, k4 / 24, d4a);
        a2 = a.clone();
        a2.msum(2 * k, b, k2 * 4 / 2, c, k3 * 8 / 6, d, k4 * 16 / 24, d4a);
        a3 = a.clone();
        a3.msum(3 * k, b, k2 * 9 / 2, c, k3 * 27 / 6, d, k4 * 81 / 24, d4a);
        a.msum(4 * k, b, k2 * 16 / 2, c, k3 * 64 / 6, d, k4 * 256 / 24, d4a);

        // Each pass rebuilds the three inner positions and the end position from r0 and the start
        // v, evaluating a at each in turn so later positions use fresher samples.
        for (int j = 0; j < it; j++) {
            r1 = r0.clone();
            r1.msum(k, v, k2 * 367. / 1440, a0, k2 * 540. / 1440, a1, -k2 * 282. / 1440, a2, k2 * 116. / 1440, a3, -k2 * 21. / 1440, a);
            calc_a(r1, a1);
            r2 = r0.clone();
            r2.msum(2 * k, v, k2 * 53. / 90, a0, k2 * 144. / 90, a1, -k2 * 30. / 90, a2, k2 * 16. / 90, a3, -k2 * 3. / 90, a);
            calc_a(r2, a2);
            r3 = r0.clone();
            r3.msum(3 * k, v, k2 * 147. / 160, a0, k2 * 468. / 160, a1, k2 * 54. / 160, a2, k2 * 60. / 160, a3, -k2 * 9. / 160, a);
            calc_a(r3, a3);
            r = r0.clone();
            r.msum(4 * k, v, k2 * 56. / 45, a0, k2 * 192. / 45, a1, k2 * 48. / 45, a2, k2 * 64. / 45, a3);
            calc_a(r, a);
        }
        // Boole's rule over the five samples: k(14a0 + 64a1 + 24a2 + 64a3 + 14a)/45.
        v.msum(k * 14 / 45, a0, k * 64 / 45, a1, k * 24 / 45, a2, k * 64 / 45, a3, k * 14 / 45, a);

        // derivatives of a at the end of the step
        b = new VectorVec3d(n);
        // These are backward differences at the end. For example, with linearly rising a (0, k,
        // 2k, 3k, 4k) b = (−16+72−144+100)k/(12k) = 1.
        b.msum(3 / k / 12, a0, -16 / k / 12, a1, 36 / k / 12, a2, -48 / k / 12, a3, 25 / k / 12, a);

        c = new VectorVec3d(n);
        c.msum(11 / k2 / 12, a0, -56 / k2 / 12, a1, 114 / k2 / 12, a2, -104 / k2 / 12, a3, 35 / k2 / 12, a);

        d = new VectorVec3d(n);
        d.msum(3 / k3 / 2, a0, -14 / k3 / 2, a1, 24 / k3 / 2, a2, -18 / k3 / 2, a3, 5 / k3 / 2, a);

        d4a = new VectorVec3d(n);
        d4a.msum(1 / k4, a0, -4 / k4, a1, 6 / k4, a2, -4 / k4, a3, 1 / k4, a);
    }

    public void stepHb3(double h, int iterations) {
        double k = h / 2;
        double k2 = k * k;
        double k3 = k2 * k;
        double k4 = k3 * k;
        double k5 = k4 * k;
        int it = iterations;

        if (firstStep) { // extra iterations on the first step
            calc_ab(r, v, a, b);
            it += 3;
            c = new VectorVec3d(n);
            d = new VectorVec3d(n);
            d4a = new VectorVec3d(n);
            d5a = new VectorVec3d(n);
        }

        r0 = r.clone();
        v0 = v.clone();
        a0 = a.clone();
        b0 = b.clone();

        // predict a and b at the midpoint
        a1 = a.clone();
        // Both a and b are predicted at the midpoint, because this corrector also evaluates b
        // there.
        a1.msum(k, b0, k2 / 2, c, k3 / 6, d, k4 / 24, d4a, k5 / 120, d5a);
        b1 = b.clone();
        b1.msum(k, c, k2 / 2, d, k3 / 6, d4a, k4 / 24, d5a);

        a.msum(2 * k, b0, k2 * 4 / 2, c, k3 * 8 / 6, d, k4 * 16 / 24, d4a, k5 * 32 / 120, d5a); // predict a(h)
        b.msum(2 * k, c, k2 * 4 / 2, d, k3 * 8 / 6, d4a, k4 * 16 / 24, d5a); // predict b(h)

        // Corrector uses a/b
        for (int j = 0; j < it; j++) {
            r1 = r0.clone();
            r1.msum(k, v0, k2 * 13 / 42, a0, k2 * 7 / 42, a1, k2 / 42, a);
            r1.msum(k3 * 59 / 1680, b0, -k3 * 128 / 1680, b1, -k3 * 11 / 1680, b);

            v1 = v0.clone();
            // A midpoint velocity is needed because calc_ab computes b from relative velocities.
            v1.msum(k * 101 / 240, a0, k * 128 / 240, a1, k * 11 / 240, a, k2 * 13 / 240, b0, -k2 * 40 / 240, b1, -k2 * 3 / 240, b);

            // Writes the midpoint acceleration and its derivative into a1 and b1.
            calc_ab(r1, v1, a1, b1);
            v = v0.clone();
            v.msum(k * 7 / 15, a0, k * 16 / 15, a1, k * 7 / 15, a, k2 / 15, b0, -k2 / 15, b);
            r = r0.clone();
            r.msum(k * 2, v0, k2 * 79 / 105, a0, k2 * 112 / 105, a1, k2 * 19 / 105, a);
            r.msum(k3 * 10 / 105, b0, -k3 * 16 / 105, b1, -k3 * 4 / 105, b);

            calc_ab(r, v, a, b);
            v = v0.clone();
            v.msum(k * 7 / 15, a0, k * 16 / 15, a1, k * 7 / 15, a, k2 / 15, b0, -k2 / 15, b);
            r = r0.clone();
            r.msum(k * 2, v0, k2 * 79 / 105, a0, k2 * 112 / 105, a1, k2 * 19 / 105, a);
            r.msum(k3 * 10 / 105, b0, -k3 * 16 / 105, b1, -k3 * 4 / 105, b);
        }

        // The five higher derivatives up to d5a are rebuilt from both ends and the midpoint for
        // the next step's predictor.
        c = new VectorVec3d(n);
        c.msum(7 / k2 / 2, a0, 16 / k2 / 2, a1, -23 / k2 / 2, a, 1 / k, b0, 8 / k, b1, 6 / k, b);

        d = new VectorVec3d(n);
        d.msum(51 / k3 / 2, a0, 48 / k3 / 2, a1, -99 / k3 / 2, a, 15 / k2 / 2, b0, 96 / k2 / 2, b1, 39 / k2 / 2, b);

        d4a = new VectorVec3d(n);
        d4a.msum(78 / k4, a0, 24 / k4, a1, -102 / k4, a, 24 / k3, b0, 120 / k3, b1, 36 / k3, b);

        d5a = new VectorVec3d(n);
        d5a.msum(90 / k5, a0, -90 / k5, a, 30 / k4, b0, 120 / k4, b1, 30 / k4, b);
    }

    // Hermite 6

    public void stepHdd(double h, int iterations) {
        double h2 = h * h;
        double h3 = h2 * h;
        double h4 = h3 * h;
        double h5 = h4 * h;
        double h6 = h5 * h;
        double h7 = h6 * h;
        double h8 = h7 * h;
        double h9 = h8 * h;

        int it = iterations;

        // The first step evaluates a, b, c, d directly and starts d4a through d7a at zero, with
        // four extra passes.
        if (firstStep) { // extra iterations on the first step
            calc_abcd(r, v, a, b, c, d);
            it += 4;
            d4a = new VectorVec3d(n);
            d5a = new VectorVec3d(n);
            d6a = new VectorVec3d(n);
            d7a = new VectorVec3d(n);
        }
        // start-of-step parts of the correctors
        r0 = r.clone();
        r0.msum(h / 2, v, h2 * 1. / 9, a, h3 / 72, b, h4 / 1008, c, h5 / 30240, d);

        v0 = v.clone();
        v0.msum(h / 2, a, h2 * 3. / 28, b, h3 / 84, c, h4 / 1680, d);

        // predict r(h) and v(h) from the Taylor series
        r.msum(h, v, h2 / 2, a, h3 / 6, b, h4 / 24, c, h5 / 120, d, h6 / 720, d4a);
        r.msum(h7 / 5040, d5a, h8 / 40320, d6a, h9 / 362880, d7a);
        v.msum(h, a, h2 / 2, b, h3 / 6, c, h4 / 24, d, h5 / 120, d4a, h6 / 720, d5a);
        v.msum(h7 / 5040, d6a, h8 / 40320, d7a);

        // start-of-step parts of the new higher derivatives
        d4a = new VectorVec3d(n);
        // Start parts of the four higher derivatives are taken before the loop, because calc_abcd
        // rewrites a, b, c, d in place.
        d4a.msum(840 / h4, a, 360 / h3, b, 60 / h2, c, 4 / h, d);
        d5a = new VectorVec3d(n);
        d5a.msum(10080 / h5, a, 4680 / h4, b, 840 / h3, c, 60 / h2, d);
        d6a = new VectorVec3d(n);
        d6a.msum(50400 / h6, a, 24480 / h5, b, 4680 / h4, c, 360 / h3, d);
        d7a = new VectorVec3d(n);
        d7a.msum(100800 / h7, a, 50400 / h6, b, 10080 / h5, c, 840 / h4, d);

        for (int j = 0; j < it; j++) { // correctors
            // Each pass re-evaluates a, b, c, d at the predicted end and rebuilds v and then r; r
            // reads the freshly corrected v.
            calc_abcd(r, v, a, b, c, d);
            v = v0.clone();
            v.msum(h / 2, a, -h2 * 3. / 28, b, h3 / 84, c, -h4 / 1680, d);
            r = r0.clone();
            r.msum(h / 2, v, -h2 * 1. / 9, a, h3 / 72, b, -h4 / 1008, c, h5 / 30240, d);
        }
        // end-of-step parts of the higher derivatives
        d4a.msum(-840 / h4, a, 480 / h3, b, -120 / h2, c, 16 / h, d);
        d5a.msum(-10080 / h5, a, 5400 / h4, b, -1200 / h3, c, 120 / h2, d);
        d6a.msum(-50400 / h6, a, 25920 / h5, b, -5400 / h4, c, 480 / h3, d);
        d7a.msum(-100800 / h7, a, 50400 / h6, b, -10080 / h5, c, 840 / h4, d);
    }

    public void stepHcac(double h, int iterations) {
        double k = h / 2;
        double k2 = k * k;
        double k3 = k2 * k;
        double k4 = k3 * k;
        double k5 = k4 * k;
        double k6 = k5 * k;
        int it = iterations;

        // The first step evaluates a, b, c directly and zeroes d through d6a, with four extra
        // passes.
        if (firstStep) { // extra iterations on the first step
            calc_abc(r, v, a, b, c);
            it += 4;
            d = new VectorVec3d(n);
            d4a = new VectorVec3d(n);
            d5a = new VectorVec3d(n);
            d6a = new VectorVec3d(n);
        }
        r0 = r.clone();
        v0 = v.clone();
        a0 = a.clone();
        b0 = b.clone();
        c0 = c.clone();

        // predict a at the midpoint and a, b, c at the end of the step
        a1 = a.clone();
        // a is predicted at the midpoint; a, b and c are predicted at the end, while a0, b0, c0
        // keep the start values.
        a1.msum(k, b0, k2 / 2, c, k3 / 6, d, k4 / 24, d4a, k5 / 120, d5a, k6 / 720, d6a);
        a.msum(2 * k, b0, k2 * 4 / 2, c, k3 * 8 / 6, d, k4 * 16 / 24, d4a, k5 * 32 / 120, d5a, k6 * 64 / 720, d6a);
        b.msum(2 * k, c, k2 * 4 / 2, d, k3 * 8 / 6, d4a, k4 * 16 / 24, d5a, k5 * 32 / 120, d6a);
        c.msum(2 * k, d, k2 * 4 / 2, d4a, k3 * 8 / 6, d5a, k4 * 16 / 24, d6a);

        // Full Corrector:
        for (int j = 0; j < it; j++) {
            // midpoint position
            r1 = r0.clone();
            r1.msum(k, v0, k2 * 45. / 112, a0, k2 * 14. / 112, a1, -k2 * 3. / 112, a);
            r1.msum(k3 * 219. / 2688, b0, k3 * 37. / 2688, b, k4 * 99. / 13440, c0, -k4 * 29. / 13440, c);

            calc_a(r1, a1);

            // v:
            v = v0.clone();
            v.msum(k * 57. / 105, a0, k * 96. / 105, a1, k * 57. / 105, a);
            v.msum(k2 * 12. / 105, b0, -k2 * 12. / 105, b, k3 / 105, c0, k3 / 105, c);

            // end position
            r = r0.clone();
            r.msum(k * 2, v0, k2 * 102. / 105, a0, k2 * 96. / 105, a1, k2 * 12. / 105, a);
            r.msum(k3 * 22. / 105, b0, -k3 * 2. / 105, b, k4 * 2. / 105, c0);

            // After the midpoint evaluation, a, b, c are re-evaluated at the end, and v and r are
            // rebuilt with the same formulas using those newer values.
            calc_abc(r, v, a, b, c);

            // v:
            v = v0.clone();
            v.msum(k * 57. / 105, a0, k * 96. / 105, a1, k * 57. / 105, a);
            v.msum(k2 * 12. / 105, b0, -k2 * 12. / 105, b, k3 / 105, c0, k3 / 105, c);

            // end position
            r = r0.clone();
            r.msum(k * 2, v0, k2 * 102. / 105, a0, k2 * 96. / 105, a1, k2 * 12. / 105, a);
            r.msum(k3 * 22. / 105, b0, -k3 * 2. / 105, b, k4 * 2. / 105, c0);
        }

        // d through d6a are built from the start, midpoint and end samples for the next step's
        // predictor.
        d = new VectorVec3d(n);
        d.msum(33. / k3 / 2, a0, -96. / k3 / 2, a1, 63. / k3 / 2, a);
        d.msum(9. / k2, b0, -24. / k2, b, 3. / k / 2, c0, 15. / k / 2, c);

        d4a = new VectorVec3d(n);
        d4a.msum(81. / k4 * 3 / 2, a0, -192. / k4 * 3 / 2, a1, 111. / k4 * 3 / 2, a);
        d4a.msum(69. / k3, b0, -114. / k3, b, 12. / k2, c0, 27. / k2, c);

        d5a = new VectorVec3d(n);
        d5a.msum(45. / k5 * 15 / 2, a0, -96. / k5 * 15 / 2, a1, 51. / k5 * 15 / 2, a);
        d5a.msum(27. / k4 * 15 / 2, b0, -33. / k4 * 15 / 2, b, 75. / k3 / 2, c0, 105. / k3 / 2, c);

        d6a = new VectorVec3d(n);
        d6a.msum(360. / k6, a0, -720. / k6, a1, 360. / k6, a);
        d6a.msum(225. / k5, b0, -225. / k5, b, 45. / k4, c0, 45. / k4, c);
    }
}
