/*
 * Gets and replaces the cached list of owned purchases that the billing listeners share.
 */
package com.talrania.googlebilling;

import com.google.billing.utils.Purchase;

import java.util.List;

public interface IPurchaseStorage
{
	List<Purchase> getPurchaseData();
	void setPurchaseData(List<Purchase> PurchaseList);
}
