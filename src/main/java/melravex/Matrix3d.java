/*
 * A 3×3 double matrix with public entries, used for vector transforms and rotations. Every
 * operation returns a new matrix or vector and leaves the receiver unchanged. Rotation angles are
 * in degrees.
 */
package melravex;

public class Matrix3d {
    public double m00, m01, m02;
    public double m10, m11, m12;
    public double m20, m21, m22;

    public Matrix3d() {
        ;
    }

    public Matrix3d(double M00, double M01, double M02,
                    double M10, double M11, double M12,
                    double M20, double M21, double M22)
    {
        m00 = M00; m01 = M01; m02 = M02;
        m10 = M10; m11 = M11; m12 = M12;
        m20 = M20; m21 = M21; m22 = M22;
    }

    public Matrix3d(Matrix3d M) {
        m00 = M.m00; m01 = M.m01; m02 = M.m02;
        m10 = M.m10; m11 = M.m11; m12 = M.m12;
        m20 = M.m20; m21 = M.m21; m22 = M.m22;
    }

    /**
     * Each of these returns one component of multiply(v), so a caller can get a single coordinate
     * without allocating a Vec3d.
     */
    double mulX(Vec3d v) {
        return m00*v.x + m01*v.y + m02*v.z;
    }

    double mulY(Vec3d v) {
        return m10*v.x + m11*v.y + m12*v.z;
    }

    double mulZ(Vec3d v) {
        return m20*v.x + m21*v.y + m22*v.z;
    }

    Vec3d multiply(Vec3d v) {
        return new Vec3d(
            m00*v.x + m01*v.y + m02*v.z,
            m10*v.x + m11*v.y + m12*v.z,
            m20*v.x + m21*v.y + m22*v.z);
    }

    Matrix3d multiply(Matrix3d M) {
        return new Matrix3d(
            m00*M.m00 + m01*M.m10 + m02*M.m20,
            m00*M.m01 + m01*M.m11 + m02*M.m21,
            m00*M.m02 + m01*M.m12 + m02*M.m22,

            m10*M.m00 + m11*M.m10 + m12*M.m20,
            m10*M.m01 + m11*M.m11 + m12*M.m21,
            m10*M.m02 + m11*M.m12 + m12*M.m22,

            m20*M.m00 + m21*M.m10 + m22*M.m20,
            m20*M.m01 + m21*M.m11 + m22*M.m21,
            m20*M.m02 + m21*M.m12 + m22*M.m22);
    }

    static Matrix3d identity() {
        return new Matrix3d(1, 0, 0,
                            0, 1, 0,
                            0, 0, 1);
    }

    /**
     * For a matrix built only from identity() and rotate calls, the transpose is its inverse.
     */
    Matrix3d transpose() {
        return new Matrix3d(m00, m10, m20,
                            m01, m11, m21,
                            m02, m12, m22);
    }

    /**
     * Returns Rx·this, which applies this matrix first and then a rotation about the x axis. Only
     * rows 1 and 2 change.
     */
    Matrix3d rotateX(double angle) {
        double r = angle * Math.PI / 180.0;
        double cos = Math.cos(r);
        double sin = Math.sin(r);
        return new Matrix3d(m00,          m01,          m02,
                            cos*m10-sin*m20, cos*m11-sin*m21, cos*m12-sin*m22,
                            sin*m10+cos*m20, sin*m11+cos*m21, sin*m12+cos*m22);
    }

    /**
     * Leaves row 1 and mixes rows 0 and 2, with signs chosen so that a positive angle turns z
     * toward x.
     */
    Matrix3d rotateY(double angle) {
        double r = angle * Math.PI / 180.0;
        double cos = Math.cos(r);
        double sin = Math.sin(r);
        return new Matrix3d(cos*m00+sin*m20, cos*m01+sin*m21, cos*m02+sin*m22,
                            m10,          m11,          m12,
                            -sin*m00+cos*m20, -sin*m01+cos*m21, -sin*m02+cos*m22);
    }

    /**
     * For example, identity().rotateZ(90) has first column (≈0, 1, 0), so it maps (1, 0, 0) to
     * about (0, 1, 0). cos(90°) comes out near 6e-17, not exactly 0.
     */
    Matrix3d rotateZ(double angle) {
        double r = angle * Math.PI / 180.0;
        double cos = Math.cos(r);
        double sin = Math.sin(r);
        return new Matrix3d(cos*m00-sin*m10, cos*m01-sin*m11, cos*m02-sin*m12,
                            sin*m00+cos*m10, sin*m01+cos*m11, sin*m02+cos*m12,
                            m20,           m21,           m22);
    }
}
