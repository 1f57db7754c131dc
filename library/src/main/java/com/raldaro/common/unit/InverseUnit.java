/*
 * Represents one simple unit raised to the power minus one, used as a denominator part inside
 * CompoundUnit. Its names are COUNT's names followed by the wrapped unit's name, and its scale is
 * the reciprocal of the wrapped scale. getInverse returns the wrapped unit itself.
 */
package com.raldaro.common.unit;

import com.raldaro.common.util.Assertions;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <code>InverseUnit</code> wraps an <code>AbstractSimpleUnit</code> instance and represents its inverse.  For
 * example, <code>(1/kilometer)</code> is inverse of the <code>kilometer</code> unit instance.
 *
 * <p>The <code>name</code> is generated automatically as the inverse of inverted unit
 * and may not be set by the user.</p>
 */
public final class InverseUnit extends AbstractCompoundableUnit {
	private static final long serialVersionUID = 5354956594758457914L;

	private final AbstractSimpleUnit mInvertedUnit;

	InverseUnit(AbstractSimpleUnit invertedUnit) {
		assert invertedUnit != null;
		mInvertedUnit = invertedUnit;
	}

	public Unit getBaseUnit() {
		return new InverseUnit(mInvertedUnit.getBasicUnitType());
	}

	public double getScale() {
		// A wrapped unit of scale 1000 gives 0.001.
		return 1D / mInvertedUnit.getScale();
	}

	/**
	 * Keeps CompoundUnit.getScaledUnits from varying this part's base.
	 */
	protected boolean canScaleInCompound() {
		return false;
	}

	public String getNameToken() {
		return new StringBuffer().append(COUNT.getNameToken()).append("/").append(mInvertedUnit.getNameToken()).toString();
	}

	public String getSingularName() {
		return new StringBuffer().append(COUNT.getSingularName()).append(PER).append(mInvertedUnit.getSingularName()).toString();
	}

	public String getPluralName() {
		// The wrapped unit stays singular in the plural name, matching CompoundUnit's denominator
		// rule.
		return new StringBuffer().append(COUNT.getPluralName()).append(PER).append(mInvertedUnit.getSingularName()).toString();
	}

	public String getAbbreviation() {
		return new StringBuffer().append(COUNT.getAbbreviation()).append(PER).append(mInvertedUnit.getAbbreviation()).toString();
	}

	public SortedSet getScaledUnits() {
		SortedSet countList = Unit.COUNT.getScaledUnits();
		SortedSet result = new TreeSet(new UnitScaleComparator());
		for (Iterator i = countList.iterator(); i.hasNext(); ) {
			Unit numerator = (Unit)i.next();
			// Each scaled COUNT unit divided by the wrapped unit gives one scaled variant, and the
			// set orders them by scale.
			Unit scaled = numerator.per(mInvertedUnit);
			assert Assertions.equals(scaled.getBaseUnit(), getBaseUnit());
			result.add(scaled);
		}
		return result;
	}

	public Unit getInverse() {
		return mInvertedUnit;
	}

	boolean isInverse() {
		return true;
	}

	public int hashCode() {
		// The class hash is mixed in so that an inverse and its wrapped unit do not hash alike.
		return mInvertedUnit.hashCode() ^ getClass().hashCode();
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;

		if(!(o instanceof InverseUnit))
			return false;

		InverseUnit other = (InverseUnit)o;

		return mInvertedUnit.equals(other.mInvertedUnit);
	}
}
