/*
 * Represents a product of simpler units, with inverse units forming the denominator. The
 * constructor sorts the parts by name token and precomputes the scale, hash and all four display
 * strings. Those derived fields are transient, so readResolve rebuilds them. The base unit is
 * computed lazily through UnitFactory, and getScaledUnits and getInverse also build new compounds
 * through the factory.
 */
package com.raldaro.common.unit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <code>CompoundUnit</code> is a <code>Unit</code> composed out of other <code>Units</code>,
 * for example, <code>(meter/second)</code>.
 * 
 * <p>The <code>name</code> is generated automatically and may not be set by the user.</p>
 */
public final class CompoundUnit extends Unit {
	private static final long serialVersionUID = -1446912961524948391L;

	private final List mCompoundableUnits;

	private final transient double mScale;
	private final transient String mNameToken;
	private final transient String mSingularName;
	private final transient String mPluralName;
	private final transient String mAbbreviation;
	private final transient int mHashCode;
	private transient Unit mBaseUnit;

	CompoundUnit(List compoundableUnits) {
		assert compoundableUnits != null;
		assert compoundableUnits.size() > 1;

		// Sorting reorders the caller's list in place before it is wrapped read-only, and equals
		// relies on this order.
		Collections.sort(compoundableUnits, new UnitTokenComparator());
		mCompoundableUnits = Collections.unmodifiableList(compoundableUnits);

		int hashCode = 0;
		double scale = 1D;
		List numerator = new ArrayList();
		List denominator = new ArrayList();

		for (Iterator i = mCompoundableUnits.iterator(); i.hasNext(); ) {
			AbstractCompoundableUnit acu = (AbstractCompoundableUnit)i.next();
			// The scale is the product of the parts' scales, and the hash is an XOR, so equal
			// sorted lists always give equal hashes.
			scale *= acu.getScale();
			hashCode ^= acu.hashCode();
			if(acu.isInverse()) {
				// Inverse parts are stored as their inverted unit, so the denominator prints plain
				// names after the per separator.
				denominator.add(acu.getInverse());
			} else {
				numerator.add(acu);
			}
		}

		// Index 0 with * and / builds the name token; indexes 1, 2 and 3 build the singular,
		// plural and abbreviated names.
		mNameToken = getCompoundString(numerator,denominator, "*","/", 0);
		mSingularName = getCompoundString(numerator,denominator, TIMES,PER,1);
		mPluralName = getCompoundString(numerator,denominator, TIMES,PER,2);
		mAbbreviation = getCompoundString(numerator,denominator, TIMES,PER,3);

		mScale = scale;
		mHashCode = hashCode;
	}

	private String getCompoundString(List numerator, List denominator, 
									String times,
									String per,
									int stringIndex) 
	{
		StringBuffer sb = new StringBuffer();

		if(numerator.isEmpty()) {
			// With only inverse parts, COUNT's string stands in for the numerator, as InverseUnit
			// does for a single inverse.
			sb.append(Unit.COUNT.getIndexedString(stringIndex));
		} else {
			buildCompoundStringPart(sb, numerator, times, stringIndex);
		}

		if(!denominator.isEmpty()) {
			sb.append(per);
			
			// the denominator uses singular names even in the plural form
			if(stringIndex == 2) 
				stringIndex = 1;
			
			buildCompoundStringPart(sb, denominator, times, stringIndex);
		}

		return sb.toString();
	}

	private void buildCompoundStringPart(StringBuffer sb, 
										List list,
										String times,
										int stringIndex) 
	{
		for(int i = 0; i < list.size(); i++) {
			if(i > 0)
				sb.append(times);
			AbstractCompoundableUnit acu = (AbstractCompoundableUnit)list.get(i);
			sb.append(acu.getIndexedString(stringIndex));
		}
	}

	/**
	 * Synchronized so the base unit is built once. Each part is replaced by its base unit and the
	 * factory combines them.
	 */
	public synchronized Unit getBaseUnit() {
		if(mBaseUnit == null) {
			List base = new ArrayList();

			for (Iterator i = mCompoundableUnits.iterator(); i.hasNext(); ) {
				AbstractCompoundableUnit acu = (AbstractCompoundableUnit)i.next();
				base.add(acu.getBaseUnit());
			}

			mBaseUnit = UnitFactory.getInstance().createCompoundUnitFromList(base);
		}

		return mBaseUnit;
	}

	public double getScale() {
		return mScale;
	}

	public String getNameToken() {
		return mNameToken;
	}

	public String getSingularName() {
		return mSingularName;
	}

	public String getPluralName() {
		return mPluralName;
	}

	public String getAbbreviation() {
		return mAbbreviation;
	}

	public int hashCode() {
		return mHashCode;
	}

	public boolean equals(Object o) 
	{
		if (this == o)
			return true;

		if (!(o instanceof CompoundUnit))
			return false;

		// compoundableUnit is built using sorted units
		// so no need to sort it again and call equals on list
		final CompoundUnit other = (CompoundUnit) o;
		return mCompoundableUnits.equals(other.mCompoundableUnits);
	}

	/**
	 * Only parts that allow scaling inside a compound add a base to vary, and InverseUnit refuses.
	 * When there are none, each scaled COUNT unit is multiplied by this compound instead.
	 */
	public SortedSet getScaledUnits() {
		SortedSet result = new TreeSet(new UnitScaleComparator());
		result.add(this);
		HashSet baseUnitsToScale = new HashSet();

		for(Iterator i = mCompoundableUnits.iterator(); i.hasNext(); ) {
			AbstractCompoundableUnit u = (AbstractCompoundableUnit)i.next();
			if(u.canScaleInCompound())
				baseUnitsToScale.add(u.getBaseUnit());
		}

		if(baseUnitsToScale.isEmpty()) {
			SortedSet scaled = Unit.COUNT.getScaledUnits();
			for(Iterator i = scaled.iterator(); i.hasNext(); ) {
				Unit scaledUnit = (Unit)i.next();
				result.add(scaledUnit.times(this));
			}
		} else {
			// For each scalable base and each of its scaled units, every part with that base is
			// replaced by the scaled unit. Only one base varies at a time, and parts with other
			// bases are kept as they are.
			for(Iterator thisIt = baseUnitsToScale.iterator(); thisIt.hasNext(); ) {
				Unit thisBase = (Unit)thisIt.next();
				Collection thisScaled = thisBase.getScaledUnits();
				for(Iterator i = thisScaled.iterator(); i.hasNext(); ) {
					Unit nextScaled = (Unit)i.next();
					List newUnitList = new ArrayList(mCompoundableUnits);
					for(int j = 0; j < newUnitList.size(); j++) {
						Unit newUnit = (Unit)newUnitList.get(j);
						if(newUnit.getBaseUnit().equals(thisBase)) {
							newUnitList.set(j, nextScaled);
						}
					}
					Unit scaled = UnitFactory.getInstance().createCompoundUnitFromList(newUnitList);
					
					assert scaled.canConvertTo(this) :
						"Cannot convert " + scaled + " to " + this;
					
					result.add(scaled);
				}
			}
		}

		return result;
	}

	protected double addToCompoundList(List compoundList) {
		compoundList.addAll(mCompoundableUnits);
		// Returns 1 because the parts keep their own scales once flattened into the list.
		return 1D;
	}

	private static class UnitTokenComparator implements Comparator, Serializable {
		public int compare(Object o1, Object o2) {
			Unit u1 = (Unit)o1;
			Unit u2 = (Unit)o2;
			return u1.getNameToken().compareTo(u2.getNameToken());
		}
	}

	/**
	 * Each part is inverted and the factory rebuilds the compound, so numerator and denominator
	 * swap.
	 */
	public Unit getInverse() {
		ArrayList list = new ArrayList();
		for(int i = 0; i < mCompoundableUnits.size(); i++) {
			AbstractCompoundableUnit acu = (AbstractCompoundableUnit)mCompoundableUnits.get(i);
			list.add(acu.getInverse());
		}		
		return UnitFactory.getInstance().createCompoundUnitFromList(list);
	}

	List getCompoundableUnits() {
		return mCompoundableUnits;
	}

	/**
	 * Deserialization leaves the final transient fields unset, so a fresh instance is built from a
	 * copy of the part list.
	 */
	protected Object readResolve() {
		return new CompoundUnit(new ArrayList(mCompoundableUnits));									
	}
}
