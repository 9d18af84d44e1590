/*
 * Rewrites an installation's key=value property file so it holds the databases, catalogs, product
 * palette entries and required properties listed in a catalog configuration. The constructor reads
 * those lists into fields once. configurePropertyFile moves the file to a .bak copy, streams it
 * line by line back to the original path while merging matching keys in place, then appends the
 * keys it never met. Matched entries are removed from the required-property maps during the pass,
 * so a second call on the same instance sees fewer of them.
 */
package com.dalmedex.common;

import com.dalmedex.common.databeans.CatalogConfigurationProperties;
import com.dalmedex.common.databeans.IceInstallProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class PropertyFileUtility {
	private static final boolean LOG_DEBUG = true;
	private List<String> databasesToAdd;
	private List<String> catalogsToAdd;
	private List<String> catalogsToExpire;
	private List<String> productPalettePathsToAdd;
	private List<String> productPaletteSkeletonsToAdd;
	/**
	 * Keys are as written in the configuration; configurePropertyFile removes each one it finds in
	 * the file and appends the rest at the end.
	 */
	private Map<String, String> requiredPropertiesMap;
	/**
	 * Used like requiredPropertiesMap; each value keeps its items and the separator used both to
	 * split the file's current value and to join the merged one.
	 */
	private Map<String, ListPropertyValue> requiredListPropertiesMap;
	private IceInstallProperties iceInstall;
	
	private static final String GENERIC_SKELETON_IDENTIFIER = "generic";
	
	public PropertyFileUtility(IceInstallProperties iceInstall, CatalogConfigurationProperties catalogConfiguration) {
		this.iceInstall = iceInstall;
		databasesToAdd = catalogConfiguration.getListProperty("requiredDatabases");
		
		if (LOG_DEBUG){
			if (databasesToAdd != null && !databasesToAdd.isEmpty()) System.out.println("Should add Databases to Property File ["+databasesToAdd.toString()+"]");
		}
		
		catalogsToAdd = catalogConfiguration.getListProperty("requiredCatalogs");
		
		if (LOG_DEBUG){
			if (catalogsToAdd != null && !catalogsToAdd.isEmpty()) System.out.println("Should add required catalogs to Property File ["+catalogsToAdd.toString()+"]");
		}
		
		catalogsToExpire = catalogConfiguration.getListProperty("expiredCatalogs");
		
		if (LOG_DEBUG){
			if (catalogsToExpire != null && !catalogsToExpire.isEmpty()) System.out.println("Should add expired catalogs to Property File ["+catalogsToExpire.toString()+"]");
		}
		
		// These two lists are read with an explicit ";" separator.
		productPalettePathsToAdd = catalogConfiguration.getListProperty("productPalettePaths", ";");
		if (LOG_DEBUG){
			if (productPalettePathsToAdd != null && !productPalettePathsToAdd.isEmpty()) System.out.println("Should add product palette ITE paths to Property File ["+productPalettePathsToAdd.toString()+"]");
		}
		
		productPaletteSkeletonsToAdd = catalogConfiguration.getListProperty("productPaletteSkeletons", ";");
		if (LOG_DEBUG){
			if (productPaletteSkeletonsToAdd != null && !productPaletteSkeletonsToAdd.isEmpty()) System.out.println("Should add product palette skeletons to Property File ["+productPaletteSkeletonsToAdd.toString()+"]");
		}
		
		//Do not add catalogs that need to be expired.
		catalogsToAdd.removeAll(catalogsToExpire);
		
		requiredPropertiesMap = getRequiredProperties(catalogConfiguration);
		if (LOG_DEBUG){
			if (requiredPropertiesMap != null && !requiredPropertiesMap.isEmpty()) System.out.println("Should add required properties to Property File ["+requiredPropertiesMap.toString()+"]");
		}
		
		requiredListPropertiesMap = getRequiredListProperties(catalogConfiguration);
		if (LOG_DEBUG){
			if (requiredListPropertiesMap != null && !requiredListPropertiesMap.isEmpty()) System.out.println("Should add required list properties to Property File ["+requiredListPropertiesMap.toString()+"]");
		}
	}
	
	/**
	 * Both the install folder and the property file must exist, otherwise nothing is touched.
	 */
	private boolean isValid() {
		if (iceInstall.getInstallFolder().exists() && iceInstall.getPropertyFile().exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Reads prefix1, prefix2, ... until the first missing index, splitting each value at its first
	 * '='; a value without '=' is skipped but the scan goes on. Example: requiredProperty_1
	 * "a=b=c", requiredProperty_2 "x" and no _3 give {a: "b=c"}. A gap in the numbering hides
	 * every later index.
	 */
	private Map<String, String> getNumeredProperties(CatalogConfigurationProperties catalogConfiguration, String propertyNamePrefix){
		Map<String, String> result = new HashMap<String, String>();
		int i = 1;
		while(true){
			Object toAdd =  catalogConfiguration.getStringProperty(propertyNamePrefix+i);
			if (toAdd == null) return result;
			
			String line = toAdd.toString();
			int index = line.indexOf('=');
			if (index != -1) {
				String key = line.substring(0, index);
				String value = line.substring(index+1, line.length());
				result.put(key, value);
			}
			
			i++;
		}
		
	}
	
	private Map<String, String> getRequiredProperties(CatalogConfigurationProperties catalogConfiguration) {
		return getNumeredProperties(catalogConfiguration, "requiredProperty_");
	}
	
	/**
	 * The separator is chosen per entry: ";" if the value contains one, else ",". Example: "x;y,z"
	 * is split on ";" into [x, "y,z"].
	 */
	private Map<String, ListPropertyValue> getRequiredListProperties(CatalogConfigurationProperties catalogConfiguration) {
		Map<String, String> propertiesToParse = getNumeredProperties(catalogConfiguration, "requiredListProperty_");
		Map<String, ListPropertyValue> result = new HashMap<String, ListPropertyValue>();
		
		for(String propertyName: propertiesToParse.keySet()){
			String valueToParse = propertiesToParse.get(propertyName);
			if (valueToParse != null) {
				String separator = ",";
				if (propertiesToParse.get(propertyName).contains(";")) separator = ";";
				ListPropertyValue value = new ListPropertyValue(parseList(valueToParse, separator), separator);
				result.put(propertyName, value);
			}
		}
		
		return result;
	}

	/**
	 * Returns false if isValid fails or an IOException is thrown; in that case the .bak copy is
	 * left on disk, and on success it is deleted.
	 */
	public boolean configurePropertyFile() {
		if (!isValid()) return false;
		
		boolean result = true;
		
		BufferedReader in = null;
		BufferedWriter out = null;
		File temp = new File(iceInstall.getPropertyFile().getAbsolutePath() + ".bak");
		File source = iceInstall.getPropertyFile();
		
		try {
			if (temp.exists()) temp.delete();
			source.renameTo(temp);
			
			in = new BufferedReader(new FileReader(temp));
			out = new BufferedWriter(new FileWriter(source));
			
			String line = in.readLine();
			// These flags record whether each key was met in the file, so only the missing ones
			// are appended after the loop.
			boolean addedCatalogs = false;
			boolean addedProductPalettePaths = false;
			boolean addedProductPaletteSkeletons = false;
			
			while(line != null) {
				//Do not parse comments
				if (!line.matches("^\\s*#.*")) {
					// Only the first '=' splits the line, and the key keeps its spaces; lookups
					// use the trimmed key and the line is rebuilt as key=value, so unmatched lines
					// come out unchanged.
					int index = line.indexOf('=');
					
					if (index != -1) {
						String key = line.substring(0, index);
						String value = line.substring(index+1, line.length());
						
						// Only the first matching branch applies, so a key that is a required
						// property is never also merged below; removing it marks it handled so it
						// is not appended again at the end.
						String replacement = requiredPropertiesMap.remove(key.trim());
						if (replacement != null) {
							//Check if key should have a boolean value
							if (!isBoleanValue(replacement)) {
								// Non-boolean replacements always win. A boolean one can only
								// raise false to true, so an existing true, or any other current
								// value, is kept.
								System.err.println("Replacing value of the "+key+" property. Original value: "+value+", new value: "+replacement+".");
								value = replacement;
							} else if ("false".equalsIgnoreCase(value) && "true".equalsIgnoreCase(replacement)) { //Allow to set property to true if it is false
								value = replacement;
							} else {																	//If the property already exists and new value is a boolean do not overwrite new value
								if(!replacement.equalsIgnoreCase(value)) {
									System.err.println("Attempt to overwrite value of the "+key+" property. Original value: "+value+", new value: "+replacement+" New value ignored.");
								}
							}
						} else if (requiredListPropertiesMap.get(key.trim()) != null) {
							// Example: file value "a;b" with required [b, c] and ";" gives
							// "a;b;c"; items already present are not repeated.
							ListPropertyValue parsedReplacement = requiredListPropertiesMap.remove(key.trim());
							List<String> parsedValue = parseList(value, parsedReplacement.getSeparator());
							value = appendValues(parsedValue, parsedReplacement.getValues(), parsedReplacement.getSeparator());
						} else if (!databasesToAdd.isEmpty() && key.trim().equals("data.extDatabaseName")) {
							// Example: "db1" with required [db1, db2] gives "db1, db2"; the
							// embedded list below compares and adds "catalogs/db2" instead.
							List<String> databases = parseCSV(value);
							value = appendValues(databases, databasesToAdd);
						} else if (!databasesToAdd.isEmpty() && key.trim().equals("data.embDatabaseName")) {
							List<String> databases = parseCSV(value);
							List<String> catalogDatabases = new LinkedList<String>();
							for(String database: databasesToAdd) {
								catalogDatabases.add("catalogs/"+database);
							}
							
							value = appendValues(databases, catalogDatabases);
						} else if (!(catalogsToAdd.isEmpty() && catalogsToExpire.isEmpty()) && key.trim().equals("catalog.DatabaseName")){ //Note that there is no final "s" in key name.
							// Runs even when only expirations are configured, so an existing list
							// can shrink; the flag stops a second catalog line from being
							// appended.
							value = mergeCatalogsList(value);
							addedCatalogs = true;
						} else if (!productPalettePathsToAdd.isEmpty() && key.trim().equals("productPalette.itePaths")) {
							List<String> current = parseList(value, ";");
							value = appendValues(current, productPalettePathsToAdd, ";");
							addedProductPalettePaths = true;
						} else if (!productPaletteSkeletonsToAdd.isEmpty() && key.trim().equals("productPalette.skeletonFiles")) {
							List<String> current = parseList(value, ";");
							// The generic skeleton ends up after the file's other skeletons but
							// before the newly appended ones.
							reorderGenericSkeleton(current);
							
							value = appendValues(current, productPaletteSkeletonsToAdd, ";");
							addedProductPaletteSkeletons = true;
						}
						
						line = key+"="+value;
					}
				}
				out.write(line);
				out.newLine();
				line = in.readLine();
			}
			
			// Keys missing from the file are written as new lines; the catalog list already
			// excludes entries also listed as expired, through the constructor's removeAll.
			if (!catalogsToAdd.isEmpty() && !addedCatalogs) {
				out.write("catalog.DatabaseName="+appendValues(new LinkedList<String>(), catalogsToAdd));
				out.newLine();
			}
			
			if(!productPalettePathsToAdd.isEmpty() && !addedProductPalettePaths) {
				out.write("productPalette.itePaths="+appendValues(new LinkedList<String>(), productPalettePathsToAdd, ";"));
				out.newLine();
			}
			
			if(!productPaletteSkeletonsToAdd.isEmpty() && !addedProductPaletteSkeletons) {
				reorderGenericSkeleton(productPaletteSkeletonsToAdd);
				out.write("productPalette.skeletonFiles="+appendValues(new LinkedList<String>(), productPaletteSkeletonsToAdd, ";"));
				out.newLine();
			}
			
			// Leftover required properties are appended, except a "false" value in any case, which
			// is only reported.
			for(String key: requiredPropertiesMap.keySet()) {
				String value = requiredPropertiesMap.get(key);
				
				//Do not add false values
				if ("false".equalsIgnoreCase(value)) {
					System.err.println("Attempt to set the "+key+" value to false. Ignored.");
				} else {
					out.write(key+"="+value);
					out.newLine();
				}
			}
			
			//Add remaining list properties
			for(String key: requiredListPropertiesMap.keySet()) {
				ListPropertyValue listValue = requiredListPropertiesMap.get(key);
				// Joining onto an empty list keeps the configured order, e.g. [x, y] with ";"
				// gives "x;y".
				String stringValue = appendValues(new ArrayList<String>(), listValue.getValues(), listValue.getSeparator());
				out.write(key+"="+stringValue);
				out.newLine();
			}
			
			out.close(); //The last of the buffer is written here, so a failure keeps the backup
			temp.delete(); //All ok, delete the backup
			
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (in != null) closeStream(in);
			if (out != null) closeStream(out);
		}
		
		return result;
	}
	
	/**
	 * Moves the first entry containing "generic" to the end, in place; later matches stay where
	 * they are. Example: [a, generic1, b] becomes [a, b, generic1]. A null or empty list is left
	 * alone.
	 */
	private void reorderGenericSkeleton(List<String> current) {
		if (current == null|| current.size() <= 0) return ;
		
		int count = 0;
		boolean hasGeneric = false;
		for(String skeletonFile: current) {
			if (skeletonFile.contains(GENERIC_SKELETON_IDENTIFIER)) {
				hasGeneric = true;
				break;
			}
			count++;
		}
		
		if (hasGeneric) {
			String generic = current.remove(count);
			current.add(generic);
		}
	}
	
	private boolean isBoleanValue(String value) {
		if ("false".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) return true;
		return false;
	}
	
	/**
	 * Close failures are only reported, so the finally block in configurePropertyFile can close
	 * both streams even after out was closed on success.
	 */
	private void closeStream(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			System.err.println("Failed to close stream. May already be closed or comming out of standby.");
		}
	}
	
	private String appendValues(List<String> original, List<String> toAppend) {
		return appendValues(original, toAppend, ", ");
	}
	
	/**
	 * Writes all of original, then each item of toAppend not in original, with separator between
	 * items. Example: [a, b] plus [b, c] with ", " gives "a, b, c". Duplicates within toAppend are
	 * kept.
	 */
	private String appendValues(List<String> original, List<String> toAppend, String separator) {
		StringBuffer sb = new StringBuffer();
		for(String value: original) {
			if (sb.length() != 0) sb.append(separator);
			sb.append(value);
		}
		
		for(String value: toAppend) {
			if (!original.contains(value)) {
				if (sb.length() != 0) sb.append(separator);
				sb.append(value);
			}
		}
			
		return sb.toString();
	}
	
	private final List<String> parseCSV(Object o) {
		return parseList(o, ",");
	}
	
	/**
	 * Parses a List of Strings using a separator
	 *
	 * @param  o         The String to parse.
	 * @param  separator separator to divide the string
	 * @return List with tokens in String. If there are no tokens an empty list is returned.
	 */
	private final List<String> parseList(final Object o, String separator) {
		List<String> values = new LinkedList<String>();
		
		if (o != null) {
			String valueString = o.toString();
			// Each character of separator is a delimiter and empty tokens are skipped, so "a,,b"
			// gives [a, b]; each token is trimmed.
			StringTokenizer st = new StringTokenizer(valueString, separator);
			
			while(st.hasMoreTokens()) values.add(st.nextToken().trim());
			
			return values;
		}
		
		return values;
	}
	
	/**
	 * Pairs the items parsed from one required list property with its separator; the item list is
	 * copied on construction.
	 */
	private static class ListPropertyValue {
		private List<String> values;
		private String separator;
		
		public ListPropertyValue(List<String> values, String separator) {
			this.values = new ArrayList<String>(values);
			this.separator = separator;
		}

		public List<String> getValues() {
			return values;
		}

		public String getSeparator() {
			return separator;
		}
		
		
	}
	
	/**
	 * Merges by catalog name, the text before ':'. Current entries go out in name order without
	 * expired names, each replaced by the entry of the same name in catalogsToAdd if there is one.
	 * The remaining new catalogs follow in name order. Example: current "A:1, B:2", add [B:3, C:1]
	 * and expire [A] give "B:3, C:1".
	 */
	private String mergeCatalogsList(String currentList) {
		StringBuilder result = new StringBuilder();
		
		SortedMap<String, String> currentCatalogsMap = getCatalogsMap(parseCSV(currentList));
		SortedMap<String, String> toAddCatalogsMap = getCatalogsMap(catalogsToAdd);
		
		for(Map.Entry<String, String> currentCatalogsEntry: currentCatalogsMap.entrySet()) {
			if (!catalogsToExpire.contains(currentCatalogsEntry.getKey())) {
				String valueToMerge = toAddCatalogsMap.remove(currentCatalogsEntry.getKey());
				if (valueToMerge == null) valueToMerge = currentCatalogsEntry.getValue();
				
				if (result.length() > 0) result.append(", ");
				result.append(valueToMerge);
			}
		}
		
		for(Map.Entry<String, String> toAddCatalogsEntry: toAddCatalogsMap.entrySet()) {
			if (!catalogsToExpire.contains(toAddCatalogsEntry.getKey())) {
				if (result.length() > 0) result.append(", ");
				result.append(toAddCatalogsEntry.getValue());
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Keys each entry by the text before its first ':', or by the whole entry if there is none or
	 * it starts the string; a repeated name keeps the last entry.
	 */
	private SortedMap<String, String> getCatalogsMap(List<String> catalogsList) {
		SortedMap<String, String> catalogsMap = new TreeMap<String, String>();
		
		for(String catalogWithVersion: catalogsList) {
			String catalogName = null;
			int index = catalogWithVersion.indexOf(":");
			if (index > 0) {
				catalogName = catalogWithVersion.substring(0, index);
			} else {
				catalogName = catalogWithVersion;
			}
			catalogsMap.put(catalogName, catalogWithVersion);
		}
		
		return catalogsMap;
	}
}
