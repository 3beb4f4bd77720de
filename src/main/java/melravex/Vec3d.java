/*
 * A mutable double vector with three components. add, subtract, multiply and divide return new
 * vectors. The msum overloads change the receiver in place by adding one to six scaled vectors.
 */
package melravex;

public class Vec3d {
    public double x;
    public double y;
    public double z;

    public Vec3d() {
        x = 0;
        y = 0;
        z = 0;
    }

    public Vec3d(double X, double Y, double Z) {
        x = X;
        y = Y;
        z = Z;
    }

    public Vec3d(Vec3d V) {
        x = V.x;
        y = V.y;
        z = V.z;
    }

    /**
     * Angles are in degrees and the result lies in the xy-plane: polar(2, 90) gives about (0, 2,
     * 0).
     */
    public static Vec3d polar(double radius, double theta) {
        double rad = theta * Math.PI / 180.0;
        return new Vec3d(radius*Math.cos(rad), radius*Math.sin(rad), 0.0);
    }

    /**
     * phi is the elevation above the xy-plane, so phi = 0 gives the same result as polar, and phi
     * = 90 gives about (0, 0, r).
     */
    public static Vec3d spherical(double r, double theta, double phi) {
        double thetaRad = theta * Math.PI / 180.0;
        double phiRad = phi * Math.PI / 180.0;
        return new Vec3d(r*Math.cos(thetaRad)*Math.cos(phiRad), r*Math.sin(thetaRad)*Math.cos(phiRad), r*Math.sin(phiRad));
    }

    public Vec3d add(Vec3d n) {
        return new Vec3d(x + n.x, y + n.y, z + n.z);
    }

    public Vec3d subtract(Vec3d n) {
        return new Vec3d(x - n.x, y - n.y, z - n.z);
    }

    public Vec3d multiply(double n) {
        return new Vec3d(x * n, y * n, z * n);
    }

    /**
     * Dividing by zero follows IEEE doubles and gives infinities or NaN rather than an exception.
     */
    public Vec3d divide(double n) {
        return new Vec3d(x / n, y / n, z / n);
    }

    public double scalarProduct(Vec3d v2) {
        return x*v2.x + y*v2.y + z*v2.z;
    }

    /**
     * Computes this += m1·v1. For example, (1, 0, 0) after msum(0.5, (2, 4, 0)) becomes (2, 2, 0).
     * The longer overloads add more terms in the same pass.
     */
    public void msum(double m1, Vec3d v1) {
        x += m1*v1.x;
        y += m1*v1.y;
        z += m1*v1.z;
    }

    public void msum(double m1, Vec3d v1, double m2, Vec3d v2) {
        x += m1*v1.x + m2*v2.x;
        y += m1*v1.y + m2*v2.y;
        z += m1*v1.z + m2*v2.z;
    }

    public void msum(double m1, Vec3d v1, double m2, Vec3d v2, double m3, Vec3d v3) {
        x += m1*v1.x + m2*v2.x + m3*v3.x;
        y += m1*v1.y + m2*v2.y + m3*v3.y;
        z += m1*v1.z + m2*v2.z + m3*v3.z;
    }

    public void msum(double m1, Vec3d v1, double m2, Vec3d v2, double m3, Vec3d v3, double m4, Vec3d v4) {
        x += m1*v1.x + m2*v2.x + m3*v3.x + m4*v4.x;
        y += m1*v1.y + m2*v2.y + m3*v3.y + m4*v4.y;
        z += m1*v1.z + m2*v2.z + m3*v3.z + m4*v4.z;
    }

    public void msum(double m1, Vec3d v1, double m2, Vec3d v2, double m3, Vec3d v3, double m4, Vec3d v4, double m5, Vec3d v5) {
        x += m1*v1.x + m2*v2.x + m3*v3.x + m4*v4.x + m5*v5.x;
        y += m1*v1.y + m2*v2.y + m3*v3.y + m4*v4.y + m5*v5.y;
        z += m1*v1.z + m2*v2.z + m3*v3.z + m4*v4.z + m5*v5.z;
    }

    public void msum(double m1, Vec3d v1, double m2, Vec3d v2, double m3, Vec3d v3, double m4, Vec3d v4, double m5, Vec3d v5, double m6, Vec3d v6) {
        x += m1*v1.x + m2*v2.x + m3*v3.x + m4*v4.x + m5*v5.x + m6*v6.x;
        y += m1*v1.y + m2*v2.y + m3*v3.y + m4*v4.y + m5*v5.y + m6*v6.y;
        z += m1*v1.z + m2*v2.z + m3*v3.z + m4*v4.z + m5*v5.z + m6*v6.z;
    }
}
