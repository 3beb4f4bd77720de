/*
 * An indexed list of Vec3d backed by java.util.Vector, with weighted accumulation applied element
 * by element. The copy constructor and clone copy every element into a new Vec3d. set and add
 * store the given object itself.
 */
package melravex;

import java.util.Vector;

public class VectorVec3d {
    Vector<Vec3d> vector = new Vector<Vec3d>();

    public VectorVec3d() {
        ;
    }

    /**
     * Fills the list with n zero vectors, so msum can be applied to it right away.
     */
    public VectorVec3d(int n) {
        for (int i = 0; i < n; i++) {
            vector.add(new Vec3d());
        }
    }

    public VectorVec3d(VectorVec3d v) {
        for (int i = 0; i < v.vector.size(); i++) {
            vector.add(new Vec3d(v.vector.get(i)));
        }
    }

    public int size() {
        return vector.size();
    }

    /**
     * Growing the list with setSize pads it with null entries, which must be set before get or
     * msum reaches them.
     */
    public void setSize(int n) {
        vector.setSize(n);
    }

    public void set(int i, Vec3d vec) {
        vector.set(i, vec);
    }

    public void add(Vec3d vec) {
        vector.add(vec);
    }

    public Vec3d get(int i) {
        return vector.get(i);
    }

    public VectorVec3d clone() {
        return new VectorVec3d(this);
    }

    /**
     * Each msum runs over this list's size and updates its elements in place. Every argument list
     * needs at least that many entries. An element object that is shared with an argument list
     * changes in both lists.
     */
    public void msum(double m1, VectorVec3d v1) {
        for (int i = 0; i < vector.size(); i++) {
            vector.get(i).msum(m1, v1.get(i));
        }
    }

    public void msum(double m1, VectorVec3d v1, double m2, VectorVec3d v2) {
        for (int i = 0; i < vector.size(); i++) {
            vector.get(i).msum(m1, v1.get(i), m2, v2.get(i));
        }
    }

    public void msum(double m1, VectorVec3d v1, double m2, VectorVec3d v2, double m3, VectorVec3d v3) {
        for (int i = 0; i < vector.size(); i++) {
            vector.get(i).msum(m1, v1.get(i), m2, v2.get(i), m3, v3.get(i));
        }
    }

    public void msum(double m1, VectorVec3d v1, double m2, VectorVec3d v2, double m3, VectorVec3d v3, double m4, VectorVec3d v4) {
        for (int i = 0; i < vector.size(); i++) {
            vector.get(i).msum(m1, v1.get(i), m2, v2.get(i), m3, v3.get(i), m4, v4.get(i));
        }
    }

    public void msum(double m1, VectorVec3d v1, double m2, VectorVec3d v2, double m3, VectorVec3d v3, double m4, VectorVec3d v4, double m5, VectorVec3d v5) {
        for (int i = 0; i < vector.size(); i++) {
            vector.get(i).msum(m1, v1.get(i), m2, v2.get(i), m3, v3.get(i), m4, v4.get(i), m5, v5.get(i));
        }
    }

    public void msum(double m1, VectorVec3d v1, double m2, VectorVec3d v2, double m3, VectorVec3d v3, double m4, VectorVec3d v4, double m5, VectorVec3d v5, double m6, VectorVec3d v6) {
        for (int i = 0; i < vector.size(); i++) {
            vector.get(i).msum(m1, v1.get(i), m2, v2.get(i), m3, v3.get(i), m4, v4.get(i), m5, v5.get(i), m6, v6.get(i));
        }
    }
}
