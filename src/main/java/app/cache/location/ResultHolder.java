/*
 * Wraps one mutable FormulaEvaluator reference; static helpers read or replace it, and setValue
 * returns the value it stored.
 */
package app.cache.location;

import app.formula.FormulaEvaluator;

public final class ResultHolder
{
	public FormulaEvaluator value;

	public ResultHolder() {}

	public ResultHolder(HolderAccess access)
	{
		this();
	}

	public static FormulaEvaluator getValue(ResultHolder holder)
	{
		return holder.value;
	}

	public static FormulaEvaluator setValue(ResultHolder holder, FormulaEvaluator value)
	{
		holder.value = value;
		return value;
	}
}
