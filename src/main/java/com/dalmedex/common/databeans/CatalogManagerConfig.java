/*
 * Holds a catalog's names, its current version and a table of compatibility records keyed by
 * iceVersion, built from an XML file by a SAX handler. loadFromXML feeds the file to the handler,
 * which gathers element text into per-field buffers and turns them into objects as certain
 * elements close. Lookups pick the record for a given iceVersion, falling back to the nearest
 * lower one. isCompatible tests a catalog's version against that record's range.
 */
package com.dalmedex.common.databeans;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.dalmedex.installer.common.Version;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CatalogManagerConfig {
	
	/**
	 * Each element of interest has a text buffer and a flag: startElement clears the buffer and
	 * sets the flag, characters appends while the flag is set, and endElement clears the flag. The
	 * config object exists only after a catalog element has closed, so the file must close its
	 * catalog element before any configurationRecord closes.
	 */
	private static class CatalogMangerConfigurationHandeler extends DefaultHandler {
		
		private String fullCatalogNameCache;
		private String shortCatalogNameCache;
		private String currentCatalogVersionCache;
		
		private String iceVersionCache;
		private String minCatalogVersionCache;
		private String maxCatalogVersionCache;
		
		private boolean isFullCatalogName = false;
		private boolean isShortCatalogName = false;
		
		private boolean isIceVersion = false;
		private boolean isMinCatalogVersion = false;
		private boolean isMaxCatalogVersion = false;
		private boolean isCurrentCatalogVersion = false;
		private CatalogManagerConfig catalogManagerConfig;

		@Override
		public void startElement(String uri, String localName, String qName,
	            Attributes attributes) throws SAXException{
			// Element names are compared case-insensitively on the qualified name.
			if (qName.equalsIgnoreCase("fullName")) {
				fullCatalogNameCache = "";
				isFullCatalogName = true;
			}
			
			if (qName.equalsIgnoreCase("currentVersion")) {
				currentCatalogVersionCache = "";
				isCurrentCatalogVersion = true;
			}
			
			if (qName.equalsIgnoreCase("shortName")) {
				shortCatalogNameCache = "";
				isShortCatalogName = true;
			}			
			
			if (qName.equalsIgnoreCase("iceVersion")) {
				iceVersionCache = "";
				isIceVersion = true;
			}
			if (qName.equalsIgnoreCase("minCatalogVersion")) {
				minCatalogVersionCache = "";
				isMinCatalogVersion = true;
			}			
			if (qName.equalsIgnoreCase("maxCatalogVersion")) {
				maxCatalogVersionCache = "";
				isMaxCatalogVersion = true;
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (qName.equalsIgnoreCase("fullName")) {
				isFullCatalogName = false;
			}
			if (qName.equalsIgnoreCase("shortName")) {
				isShortCatalogName = false;
			}
			if (qName.equalsIgnoreCase("currentVersion")) {
				isCurrentCatalogVersion = false;
			}
			if (qName.equalsIgnoreCase("iceVersion")) {
				isIceVersion = false;
			}
			if (qName.equalsIgnoreCase("minCatalogVersion")) {
				isMinCatalogVersion = false;
			}
			if (qName.equalsIgnoreCase("maxCatalogVersion")) {
				isMaxCatalogVersion = false;
			}
			
			if (qName.equalsIgnoreCase("catalog")) {
				// The gathered text is passed untrimmed, so whitespace inside the element reaches
				// Version as is.
				Version version = new Version(currentCatalogVersionCache, 0);
				catalogManagerConfig = new CatalogManagerConfig(fullCatalogNameCache, shortCatalogNameCache, version);
			}
			
			if (qName.equalsIgnoreCase("configurationRecord")) {
				Version iceVersion = new Version(iceVersionCache, 0);
				Version minVersion = new Version(minCatalogVersionCache, 0);
				Version maxVersion;
				// A missing or blank max version becomes null, which isCompatible treats as no
				// upper bound and getCatalogVersionByIceVersion replaces with the current catalog
				// version.
				if (maxCatalogVersionCache != null && !maxCatalogVersionCache.trim().isEmpty()) {
					maxVersion = new Version(maxCatalogVersionCache, 0);
				} else {
					maxVersion = null;
				}
				CatalogManagerConfigRecord configRecord = new CatalogManagerConfigRecord(iceVersion, minVersion, maxVersion);
				catalogManagerConfig.addRecord(configRecord);
				// The max version is optional, so the next record must not inherit this one's
				maxCatalogVersionCache = null;
			}
			
		}
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// A parser may deliver one text node over several calls, so text is appended rather
			// than assigned.
			String dataBit = new String(ch, start, length);
			if (isFullCatalogName) {
				fullCatalogNameCache = fullCatalogNameCache + dataBit;
			}
			if (isShortCatalogName) {
				shortCatalogNameCache = shortCatalogNameCache + dataBit;
			}			
			if (isCurrentCatalogVersion) {
				currentCatalogVersionCache = currentCatalogVersionCache + dataBit;
			}
			if (isIceVersion) {
				iceVersionCache = iceVersionCache + dataBit;
			}			
			if (isMinCatalogVersion) {
				minCatalogVersionCache = minCatalogVersionCache + dataBit;
			}			
			if (isMaxCatalogVersion) {
				maxCatalogVersionCache = maxCatalogVersionCache + dataBit;
			}			
		}
		
		public CatalogManagerConfig getCatalogManagerConfig() {
			return catalogManagerConfig;
		}		
		
		
	}
	
	/**
	 * Ordered by Version's comparison, which lowerEntry relies on; a second record with the same
	 * iceVersion replaces the first.
	 */
	private NavigableMap<Version, CatalogManagerConfigRecord> configRecords;
	private final String fullCatalogName;
	private final String shortCatalogName;
	private final Version currentCatalogVersion;
	
	public CatalogManagerConfig (String fullCatalogName, String shortCatalogName, Version currentCatalogVersion) {
		this.fullCatalogName = fullCatalogName;
		this.shortCatalogName = shortCatalogName;
		this.currentCatalogVersion = currentCatalogVersion;
		this.configRecords = new TreeMap<Version, CatalogManagerConfigRecord>();
	}
	
	public String getFullCatalogName() {
		return fullCatalogName;
	}

	public String getShortCatalogName() {
		return shortCatalogName;
	}

	public void addRecord (CatalogManagerConfigRecord record) {
		configRecords.put(record.getIceVersion(), record);
	}
	
	/**
	 * Tries an exact match first, otherwise takes the record with the greatest iceVersion below
	 * the request. With records at v1 < v2, a request between them gets v1's record, one above v2
	 * gets v2's, and one below v1 gets null.
	 */
	public CatalogManagerConfigRecord getConfigurationByIceVersion (Version iceVersion) {
		if (iceVersion == null) {
			throw new IllegalArgumentException("The iceVersion parameter must not be null!");
		}
		CatalogManagerConfigRecord result = configRecords.get(iceVersion);
		if (result == null) {
			Map.Entry<Version, CatalogManagerConfigRecord> lowerEntry = configRecords.lowerEntry(iceVersion);
			if (lowerEntry != null) {
				result = lowerEntry.getValue();
			}
		}
		return result;
	}
	
	/**
	 * Returns null when no record applies; otherwise the record's max catalog version, or the
	 * current catalog version when that record has no max.
	 */
	public Version getCatalogVersionByIceVersion (Version iceVersion) {
		Version catalogVersion = null;
		CatalogManagerConfigRecord configRecord = getConfigurationByIceVersion(iceVersion);
		if (configRecord != null) {
			if (configRecord.getMaxCatalogVersion() != null) {
				catalogVersion = configRecord.getMaxCatalogVersion();
			} else {
				catalogVersion = getCurrentCatalogVersion();
			}
		}
			
		return catalogVersion;
	}
	
	/**
	 * The range is inclusive at both ends and open above when the record has no max. A null
	 * iceVersion or no applicable record gives false rather than an exception.
	 */
	public boolean isCompatible (IceInstallProperties iceInstall, CatalogConfigurationProperties catalog) {
		boolean result = false;
		Version iceVersion = iceInstall.getIceVersion();
		if (iceVersion != null ) {
			CatalogManagerConfigRecord configRecord = getConfigurationByIceVersion(iceVersion);
			if (configRecord != null) {
				Version catalogVersion = catalog.getCatalogVersion();
				Version minVersion = configRecord.getMinCatalogVersion();
				Version maxVersion = configRecord.getMaxCatalogVersion();
				result = ((catalogVersion.compareTo(minVersion) >= 0) && 
							(maxVersion == null || catalogVersion.compareTo(maxVersion) <= 0)); 
			}
		}
		return result;
	}
	
	public static CatalogManagerConfig loadFromXML (File configFile) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		CatalogMangerConfigurationHandeler handler = new CatalogMangerConfigurationHandeler();
		saxParser.parse(configFile, handler);		
		// Returns null when the file has no catalog element.
		return handler.getCatalogManagerConfig();
	}

	public Version getCurrentCatalogVersion() {
		return currentCatalogVersion;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("Full Catalog Name: " + fullCatalogName + "\n");
		result.append("Short Catalog Name: " + shortCatalogName + "\n");
		result.append("Current Version: " + currentCatalogVersion + "\n");
		result.append("Config Resords:" + "\n");
		// Records print in ascending iceVersion order, since the map is sorted.
		for (CatalogManagerConfigRecord record : configRecords.values()) {
			result.append(record + "\n");
		}
		return result.toString();
	}
}
