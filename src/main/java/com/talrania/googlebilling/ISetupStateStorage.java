/*
 * Holds a flag for whether billing setup finished successfully.
 */
package com.talrania.googlebilling;

public interface ISetupStateStorage
{
	boolean getIsInitOK();
	void setIsInitOK(boolean isSetupOK);
}
