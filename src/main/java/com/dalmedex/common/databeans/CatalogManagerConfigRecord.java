/*
 * Immutable record of the catalog version range, a min and an optional max, allowed for one
 * iceVersion. Ordering, equality and hash code all use only iceVersion, so two records for the
 * same iceVersion with different ranges are equal.
 */
package com.dalmedex.common.databeans;

import net.dalmedex.installer.common.Version;

public class CatalogManagerConfigRecord implements Comparable<CatalogManagerConfigRecord>{
	
	private final Version iceVersion;
	private final Version minCatalogVersion;
	private final Version maxCatalogVersion;
	
	/**
	 * Only iceVersion is required; min and max may be null, and isCompatible reads a null max as
	 * no upper bound.
	 */
	public CatalogManagerConfigRecord (Version iceVersion, Version minCatalogversion, Version maxCatalogVersion) {
		super();
		if (iceVersion == null) {
			throw new IllegalArgumentException("The iceVersion parameter's value must not be null");
		}
		this.iceVersion = iceVersion;
		this.minCatalogVersion = minCatalogversion;
		this.maxCatalogVersion = maxCatalogVersion;
	}

	@Override
	public int compareTo(CatalogManagerConfigRecord other) {
		return iceVersion.compareTo(other.iceVersion);
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof CatalogManagerConfigRecord) {
			CatalogManagerConfigRecord other = (CatalogManagerConfigRecord)obj;
			result = this.iceVersion.equals(other.iceVersion);
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		return iceVersion.hashCode();
	}

	public Version getMinCatalogVersion() {
		return minCatalogVersion;
	}

	public Version getMaxCatalogVersion() {
		return maxCatalogVersion;
	}

	public Version getIceVersion() {
		return iceVersion;
	}
	
	@Override
	public String toString() {
		String result = "Ice version: " + iceVersion + ", min catalog version: " + minCatalogVersion + ", max catalog version: " + maxCatalogVersion;
		return result;
	}
	
	

}
