/*
 * Collects Float samples in a list and computes count, sum, average, minimum and maximum on
 * demand. Every calculation skips null entries. Nothing is ever removed, so each query rescans the
 * whole list. average depends on sum and count agreeing on which entries are non-null.
 */
package app.map;

import java.util.ArrayList;
import java.util.Iterator;

public class FloatStatistics {

    private ArrayList values = new ArrayList();

    /**
     * Null is stored as given and later ignored by every statistic, just as a null passed to
     * addInt is.
     */
    public void addValue(Float n) {
        values.add(n);
    }

    public void addInt(Integer value) {
        if (value == null)
            values.add(null);
        else
            values.add(Float.valueOf(value.floatValue()));
    }

    /**
     * Returns null when there are no non-null values; otherwise the sum divided by the count. For
     * example, 2, null and 4 give sum 6, count 2 and average 3. sum() is null in the empty case,
     * but it is only unboxed after the zero check.
     */
    public Float average() {
        int c = count();
        Float s = sum();
        if (c == 0)
            return null;
        else
            return s / c;
    }

    /**
     * Starts from the first non-null value rather than a sentinel, so an empty or all-null list
     * yields null instead of an extreme float.
     */
    public Float max() {
        Float ret = null;
        Iterator it = values.iterator();
        do {
            if (!it.hasNext())
                break;
            Float v = (Float) it.next();
            if (v != null)
                if (ret == null)
                    ret = v;
                else
                    ret = Float.valueOf(Math.max(ret.floatValue(), v.floatValue()));
        } while (true);
        return ret;
    }

    /**
     * Mirrors max: the first non-null value seeds the result, and null means there was nothing to
     * compare.
     */
    public Float min() {
        Float ret = null;
        Iterator it = values.iterator();
        do {
            if (!it.hasNext())
                break;
            Float v = (Float) it.next();
            if (v != null)
                if (ret == null)
                    ret = v;
                else
                    ret = Float.valueOf(Math.min(ret.floatValue(), v.floatValue()));
        } while (true);
        return ret;
    }

    /**
     * Counts non-null values while adding so that "nothing added" can be told apart from a real
     * zero. It returns null when nothing was added, and 0.0 when, say, 1.5 and -1.5 cancel out.
     */
    public Float sum() {
        Float ret = Float.valueOf(0.0F);
        int c = 0;
        Iterator it = values.iterator();
        do {
            if (!it.hasNext())
                break;
            Float v = (Float) it.next();
            if (v != null) {
                c++;
                ret = Float.valueOf(ret.floatValue() + v.floatValue());
            }
        } while (true);
        return c != 0 ? ret : null;
    }

    public int count() {
        int c = 0;
        Iterator it = values.iterator();
        while (it.hasNext()) {
            if (it.next() != null)
                c++;
        }
        return c;
    }
}
