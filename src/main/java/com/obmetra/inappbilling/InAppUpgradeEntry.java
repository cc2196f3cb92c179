/*
 * Holds one in-app upgrade: its sku, nameId, managed kind and enabled flag, all fixed at
 * construction.
 */
package com.obmetra.inappbilling;

public class InAppUpgradeEntry {
	public enum Managed {
		MANAGED
	}

	public final String sku;
	public final int nameId;
	public final Managed managed;
	public final boolean _bEnabled;

	public InAppUpgradeEntry(String sku, int nameId, Managed managed, boolean bEnabled) {
		this.sku = sku;
		this.nameId = nameId;
		this.managed = managed;
		this._bEnabled = bEnabled;
	}
}
