/*
 * Collects the fixed folder names, file names, property keys and installer variable names shared
 * across the installer code, as plain string constants with no behavior of their own.
 */
package com.dalmedex.common;

public class InstallerConstants {

    private InstallerConstants() {
        // no instance please, constants only
    }

    /**
     * BackupICEUtility copies the property file into a subfolder of this name inside the backup
     * folder, and this name is also one of the folders backed up whole.
     */
    public static final String ICE_PROPERTY_FILES_FOLDER_NAME = "Property_Files";
    public static final String ICE_LOAD_PROPERTIES_FILE_NAME = "load.properties";
    public static final String LOAD_MAIN_STATE_PROPERTY_NAME = "Load.mainState";
    public static final String ICE_PROPERTY_FILES_EXTENSION = ".properties";

    /**
     * These values are the key strings looked up, so each must match the key text used in whatever
     * is being read.
     */
    public static final String REQUIRES_UPDATE_PROPERTY_NAME = "requiresUpdate";
    public static final String REQUIRES_CONDITIONAL_UPDATE_PROPERTY_NAME = "conditionalUpdateVersion";
    public static final String REQUIRES_CAD_LAYER_UPDATE_PROPERTY_NAME = "requiresCADLayerUpdate";
    public static final String REQUIRED_DATABASES_PROPERTY_NAME = "requiredDatabases";
    public static final String REQUIRED_CATALOGS_PROPERTY_NAME = "requiredCatalogs";
    public static final String EXPIRED_CATALOGS_PROPERTY_NAME = "expiredCatalogs";
    public static final String PRODUCT_PALETTE_PATHS_PROPERTY_NAME = "productPalettePaths";
    public static final String PRODUCT_PALETTE_SCELETONS_PROPERTY_NAME = "productPaletteSkeletons";
    public static final String UPDATABLE_INSTALLS_PROPERTY_NAME = "updatableInstalls";
    public static final String CATALOG_NAME_PROPERTY_NAME = "catalog_name";
    public static final String CATALOG_MANUFACTURER_PROPERTY_NAME = "catalog_manufacturer";
    public static final String PROPERTY_FILE_PROPERTY_NAME = "property_file";
    public static final String REQUIRED_PROPERTY_NAME_PREFIX = "requiredProperty_";
    public static final String REQUIRED_LIST_PROPERTY_NAME_PREFIX = "requiredListProperty_";
    public static final String SQL_FILES_PROPERTY_NAME = "sqlFiles";
    public static final String MIN_ONE_ICE_CONVERTIBLE_VERSION_PROPERTY_NAME = "minOneIceConvertibleVersion";
    public static final String INSTALL_PROPERTY_FILE_PROPERTY_NAME = "install_property_file";
    public static final String ONE_ICE_COMPATIBLE_PROPERTY_NAME = "oneICEcompatible";
    public static final String REMOVE_FILES_PROPERTY_NAME = "removeFiles";
    public static final String CATALOG_VERSION_PROPERTY_NAME = "catalogVersion";

    /**
     * Plain file and folder names, resolved against other folders by the code that uses them.
     */
    public static final String CATALOG_INSTALLER_PROPERTY_FILE_NAME = "properties.xml";
    public static final String CATALOG_MANAGER_CONFIG_FILE_NAME = "catalog_manager_config.xml";
    public static final String CATALOG_INSTALLER_META_DATA_FILE_NAME = "metadata.txt";
    public static final String CATALOG_INSTALLER_UPDATE_ZIP_FILE_NAME = "update.zip";
    public static final String CATALOG_CONFIGURATION_FOLDER_NAME = "configuration";
    public static final String CATALOG_INSTALLER_CAD_LAYER_UPDATE_ZIP_FILE_NAME = "cad_layer_update.zip";
    public static final String CATALOG_VERSIONS_FILE_NAME = "version.txt";
    public static final String CATALOG_INSTALLER_CONDITIONAL_UPDATE_ZIP_FILE_NAME = "conditionalupdate.zip";
    public static final String ZIP_PREFIX_METADATA_PROPERTY_NAME = "installerBase";
    public static final String ZIP_COUNT_METADATA_PROPERTY_NAME = "zipTotal";
    public static final String UNCOMPRESSED_SIZE_METADATA_PROPERTY_NAME = "uncompressedSize";

    public static final String CATALOG_CONFIGURATION_VARIABLE_NAME = "catalog_configuration";
    public static final String NOT_CONVERTED_CATALOGS_VARIABLE_NAME = "not_converted_catalogs";
    public static final String CONVERTED_CATALOGS_VARIABLE_NAME = "converted_catalogs";
    /**
     * The sys.-prefixed names match what CatalogUpdateVersioner builds from its prefix plus
     * CatalogUpdateConstants names, for example sys.shortName. They are kept as separate literals,
     * so editing one side does not update the other.
     */
    public static final String INSTALATION_DIR_VARIABLE_NAME = "sys.installationDir";
    public static final String ICE_REGISTRATION_VARIABLE_NAME = "ice_registration";
    public static final String INSTALLER_VERSION_VARIABLE_NAME = "sys.version";
    public static final String INSTALLER_SHORT_NAME_VARIABLE_NAME = "sys.shortName";
    public static final String INSTALLER_FULL_NAME_VARIABLE_NAME = "sys.fullName";
    public static final String ICE_INSTALL_VARIABLE_NAME = "ice_install";
    public static final String FILE_REMOVAL_ERROR_VARIABLE_NAME = "file_removal_error";

    /**
     * When passed to BackupICEUtility, a name is resolved under the install folder, and any
     * existing folder of that name is deleted before copying.
     */
    public static final String ICE_CONFIG_DATA_BACKUP_FOLDER = "Catalog_Config_Backup";
    public static final String CATALOG_DATA_BACKUP_FOLDER = "catalog_backup";
    public static final String ICE_BACKUP_FOLDER = "Config_Backup";
    /**
     * ICE_DB_LOCATION_FOLDER and CATALOGS_FOLDER_NAME hold the same value as separate literals, so
     * changing one leaves the other as it was.
     */
    public static final String ICE_DB_LOCATION_FOLDER = "catalogs";
    public static final String CATALOGS_FOLDER_NAME = "catalogs";
    public static final String ICE_FOLDER_NAME = "ice";

    /**
     * BackupICEUtility.backup copies these in order, skipping any that do not exist under the
     * install folder, and sizes its progress steps from the array length: with four entries each
     * step is 100 / 5 = 20.
     */
    public static final String[] FOLDERS_TO_BACK_UP = new String[] { CATALOGS_FOLDER_NAME,
            "World", "manual",
            ICE_PROPERTY_FILES_FOLDER_NAME };
}
