/*
 * A unit identified by one name token. Its singular, plural and abbreviated names are looked up
 * through translate with the token and the suffixes .plural and .abbrev. Equality and hashing use
 * only the token, and deserialization swaps in the factory's instance for that token.
 */
package com.raldaro.common.unit;

import com.raldaro.common.util.Assertions;

public abstract class AbstractSimpleUnit extends AbstractCompoundableUnit {
	private static final long serialVersionUID = 394811828108526928L;

	protected abstract BasicUnit getBasicUnitType();

	private final String mNameToken;

	AbstractSimpleUnit(String nameToken) {
		assert Assertions.notEmptyOrNull(nameToken);

		// The token may not contain / or *, because CompoundUnit uses these as separators in
		// compound name tokens.
		assert nameToken.indexOf("/") == -1 :
			"Name token cannot contain /";
		assert nameToken.indexOf("*") == -1 :
			"Name token cannot contain *";

		mNameToken = nameToken;
	}

	public Unit getBaseUnit() {
		return getBasicUnitType();
	}

	public String getNameToken() {
		return mNameToken;
	}

	public String getSingularName() {
		return translate(mNameToken);
	}

	public String getPluralName() {
		return translate(mNameToken + ".plural");
	}

	public String getAbbreviation() {
		return translate(mNameToken + ".abbrev");
	}

	public Unit getInverse() {
		return new InverseUnit(this);
	}

	boolean isInverse() {
		return false;
	}

	public int hashCode() {
		return mNameToken.hashCode();
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if(!(obj instanceof AbstractSimpleUnit))
			return false;

		AbstractSimpleUnit other = (AbstractSimpleUnit)obj;
		return mNameToken.equals(other.mNameToken);
	}

	protected Object readResolve() {
		assert Assertions.notEmptyOrNull(mNameToken);

		return UnitFactory.getInstance().getUnit(mNameToken);
	}

}
