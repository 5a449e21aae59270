/*
 * Holds a flag for whether an inventory query has finished.
 */
package com.talrania.googlebilling;

public interface IQueryStateStorage
{
	boolean getIsQueryInventoryFinished();
	void setIsQueryInventoryFinished(boolean IsFinished);
}
