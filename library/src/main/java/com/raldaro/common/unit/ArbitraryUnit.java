/*
 * Represents another unit scaled by a factor, always stored against that unit's base unit so that
 * nested scalings collapse into one factor. Names wrap the base unit's names with the scale, and
 * createFromNameToken parses a name token back into an equal unit.
 */
package com.raldaro.common.unit;

import java.util.List;
import java.util.SortedSet;

/**
 * Supports arbitrary scaling factors of other {@link Unit} instances.  The name token
 * of such a unit has the form <code>[scale baseUnitToken]</code>, e.g. <code>[1000.0 bytes]</code>,
 * and can be parsed back into an equal unit.
 */
public final class ArbitraryUnit extends Unit {
	private static final long serialVersionUID = 3833084891014159400L;

	private static final String NAME_TOKEN_LEFT_DELIM = "[";
	private static final String NAME_TOKEN_SEPERATOR = " ";
	private static final String NAME_TOKEN_RIGHT_DELIM = "]";

	private final double mScale;
	private final Unit mBaseUnit;

	public ArbitraryUnit(Unit basedOnUnit, double scale) {
		mBaseUnit = basedOnUnit.getBaseUnit();
		// Scales multiply: wrapping a unit of scale 1000 with factor 2 stores scale 2000 against
		// that unit's base.
		mScale = scale * basedOnUnit.getScale();
	}

	public Unit getBaseUnit() {
		return mBaseUnit;
	}

	public double getScale() {
		return mScale;
	}

	public String getNameToken() {
		return getFormattedString(mBaseUnit.getNameToken());
	}

	public String getSingularName() {
		return getFormattedString(mBaseUnit.getSingularName());
	}

	public String getPluralName() {
		return getFormattedString(mBaseUnit.getPluralName());
	}

	public String getAbbreviation() {
		return getFormattedString(mBaseUnit.getAbbreviation());
	}

	/**
	 * The scale is written with Double.toString, for example 1.0E7 for ten million, which
	 * parseDouble reads back.
	 */
	private String getFormattedString(String unitName) {
		return new StringBuffer().append(NAME_TOKEN_LEFT_DELIM).append(
				mScale).append(NAME_TOKEN_SEPERATOR).append(unitName).append(
				NAME_TOKEN_RIGHT_DELIM).toString();
	}

	static boolean isAribtraryUnitNameToken(String token) {
		return token.startsWith(NAME_TOKEN_LEFT_DELIM)
				&& token.endsWith(NAME_TOKEN_RIGHT_DELIM)
				&& token.indexOf(NAME_TOKEN_SEPERATOR) != -1;
	}

	static ArbitraryUnit createFromNameToken(String nameToken) {
		assert isAribtraryUnitNameToken(nameToken) : "Invalid nameToken: "
				+ nameToken;

		int sepIndex = nameToken.indexOf(NAME_TOKEN_SEPERATOR);

		// Splits at the first space: [1000.0 bytes] gives scale text 1000.0 and base token bytes,
		// which Unit.getUnit resolves.
		String scaleStr = nameToken.substring(1, sepIndex);
		String baseStr = nameToken.substring(sepIndex + 1, nameToken.length()-1);

		return new ArbitraryUnit(Unit.getUnit(baseStr), Double
				.parseDouble(scaleStr));
	}

	public SortedSet getScaledUnits() {
		return mBaseUnit.getScaledUnits();
	}

	protected double addToCompoundList(List compoundList) {
		// The base's contribution to the compound scale is multiplied by this unit's factor.
		return mScale * mBaseUnit.addToCompoundList(compoundList);
	}

	public Unit getInverse() {
		// Both base and factor are inverted, so a scale of 1000 becomes 0.001.
		return new ArbitraryUnit(mBaseUnit.getInverse(), 1D / mScale);
	}

	public int hashCode() {
		// Scales are compared with a tolerance in equals, so only the base unit is hashed.
		return mBaseUnit.hashCode();
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		
		if(!(obj instanceof ArbitraryUnit))
			return false;
		
		ArbitraryUnit u = (ArbitraryUnit)obj;
		
		// Scales match when their ratio is within 1e-7 of one, so 1000.0 and 1000.00005 are equal.
		return mBaseUnit.equals(u.mBaseUnit)
				&& Math.abs(mScale / u.mScale - 1D) < 1e-7D;
	}
}
