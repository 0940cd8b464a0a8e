/*
 * Manages asset packages kept as database records plus extracted files. Reads turn package records
 * into ElvavoAssetPackage objects, deleting any package whose item has no assets.
 * parseAssetPackage unzips a package archive, reads and removes its manifest.json, and validates
 * the icon and resource entries. It then fills the package record and one asset record per
 * resource in a single ManagedObjectContext, saved once after every resource passes.
 * deleteAssetPackage removes files by the paths the store returns, and savePackagesOrder writes
 * list positions back to the records.
 */
package com.elvavo.asset.utils;

import com.google.common.collect.Lists;
import com.elvavo.Log;
import com.elvavo.asset.dto.IAssetPackage;
import com.elvavo.asset.dto.ElvavoAssetPackage;
import com.elvavo.asset.dto.ElvavoAssetPackageJson;
import com.elvavo.database.DBStoreItemAsset;
import com.elvavo.database.DBStoreItemPackage;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.json.ElvavoJson;
import com.elvavo.utils.ElvavoFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoAssetPackageManager implements IAssetPackageManager {

	private static final String TAG = ElvavoAssetPackageManager.class.getSimpleName();
	
	/**
	 * Name of the manifest expected at the root of the extracted package; it is deleted after
	 * being read.
	 */
	private static final String MANIFEST_FILE_NAME = "manifest.json";

    @Override
    @Nonnull
    public List<IAssetPackage> getAssetPackages(@Nonnull String categoryId) {
        // Each record is converted on its own, so a package that fails conversion is left out
        // while the rest are still returned.
        ManagedObjectContext context = new ManagedObjectContext();
        List<DBStoreItemPackage> dbStoreItemPackages = ManagedObjectFactory.StoreAssetManagement
                .getPackages(categoryId, context);

        List<IAssetPackage> assetPackages = Lists.newArrayList();
        for (DBStoreItemPackage dbStoreItemPackage : dbStoreItemPackages) {
            IAssetPackage assetPackage = toAssetPackage(dbStoreItemPackage);
            if (assetPackage != null) {
                assetPackages.add(assetPackage);
            }
        }

        return assetPackages;
    }

    @Override
    @Nullable
    public IAssetPackage getAssetPackage(String itemId) {
        if (itemId == null) {
            return null;
        }

        DBStoreItemPackage dbStoreItemPackage = ManagedObjectFactory.StoreAssetManagement
                .getPackage(itemId, new ManagedObjectContext(), false);
        if (dbStoreItemPackage == null) {
            return null;
        }

        return toAssetPackage(dbStoreItemPackage);
    }

    @Nullable
    private IAssetPackage toAssetPackage(@Nonnull DBStoreItemPackage dbStoreItemPackage) {
        IAssetPackage assetPackage = null;

        // A package record without an item id is logged and skipped, not deleted.
        String itemId = dbStoreItemPackage.getItemId();
        if (itemId == null) {
            Log.wtf("Got a store package with item id null!!! " + dbStoreItemPackage);
        } else {
            List<DBStoreItemAsset> itemAssets = ManagedObjectFactory.StoreAssetManagement
                    .getAssetsByItemId(itemId);

            // Reading a package that has no assets deletes it, so getAssetPackages and
            // getAssetPackage can both remove data as a side effect.
            if (itemAssets.isEmpty()) {
                deleteAssetPackage(itemId);
            } else {
                assetPackage = new ElvavoAssetPackage(dbStoreItemPackage, itemAssets);
            }
        }

        return assetPackage;
    }

	/**
	 * Parse asset package zip from given asset item ID
	 * @param itemId asset item ID
	 * @param contentZip content asset zip
	 * @param extractFolder content extract location
	 * @param isDefault true if is preset asset
	 * @param localizedNames package names in different languages
     * @param packageIconUri the uri to the package icon thumbnail
	 * @return true if parsed success
	 */
	@Override
	public boolean parseAssetPackage(@Nonnull String itemId,
            @Nonnull File contentZip,
			@Nonnull File extractFolder,
			boolean isDefault,
            @Nullable Map<String, String> localizedNames,
            @Nullable String packageIconUri) {
        boolean isParsed = false;

        // Only a failed parse removes extractFolder; a failed unzip is just logged.
        if (ElvavoFileUtil.unzipZip(contentZip, extractFolder, 5)) {
            isParsed = parseAssetContent(itemId, extractFolder, isDefault, localizedNames, packageIconUri);
            if (!isParsed) {
                ElvavoFileUtil.removeDirectory(extractFolder);
            }
        } else {
            Log.e("Failed to unzip : " + contentZip.getAbsolutePath());
        }

        return isParsed;
    }


	private boolean parseAssetContent(@Nonnull String itemId,
            @Nonnull File extractFolder,
            boolean isDefault,
            @Nullable Map<String, String> localizedNames,
            @Nullable String packageIconUri) {

	    // Each check below returns false before any database record is touched.
	    if (!extractFolder.isDirectory()) {
	        Log.e(TAG, "extractFolder is not a directory! : " + extractFolder.getAbsolutePath());
	        return false;
        }

	    File manifestJsonFile = new File(extractFolder, MANIFEST_FILE_NAME);
	    if (!manifestJsonFile.isFile()) {
	        Log.e(TAG, "manifestJsonFile is not a file! : " + manifestJsonFile.getAbsolutePath());
	        return false;
        }

	    ElvavoAssetPackageJson packageJson = readManifestJson(manifestJsonFile);

	    // The manifest is removed right after reading, whether or not the rest of the parse
	    // succeeds; the delete result is only logged.
	    final boolean deleteResult = manifestJsonFile.delete();

	    Log.d(TAG, "json deletion success ? " + deleteResult);

	    Log.d(TAG, "json: " + packageJson);

        if (packageJson == null) {
            Log.e(TAG, "ElvavoAssetPackageJson is null!");
            return false;
        }

        // Verification
        if (!itemId.equals(packageJson.getProductId())) {
            Log.d(TAG, "itemId not equal to product id");
        }

        if (packageJson.getIcon() == null) {
            Log.d(TAG, "itemIcon is null");
        }

        List<Map<String, String>> assetResourceList = packageJson.getResources();
        if (assetResourceList == null) {
            Log.d(TAG, "assetResourceList is null");
        } else if (assetResourceList.isEmpty()) {
            Log.d("assetResourceList is empty");
        }

		String itemIconName = packageJson.getIcon();
		String itemCategoryId = packageJson.getType();
		// Icon and type are required, and there must be at least one resource. An empty icon name
		// is allowed and handled next.
		if (itemIconName == null || itemCategoryId == null || assetResourceList == null || assetResourceList.isEmpty()) {
			Log.e(TAG, "parseAssetContent some of the value is missing or incorrect in the content zip.");
			return false;
		}
		
		// Test if icon exists
        File itemIconFile = null;
        String absolutePath = null;
        // An empty icon name leaves absolutePath null, so the tab icon path is stored as null. A
        // named icon must exist as a file.
        if (itemIconName.length() != 0) {
            itemIconFile = new File(extractFolder, itemIconName);
            if (itemIconFile.isFile()) {
                absolutePath = itemIconFile.getAbsolutePath();
            } else {
                Log.e("packageIcon is not a file! : " + itemIconFile.getAbsolutePath());
                return false;
            }
        }

        ManagedObjectContext managedObjectContext = new ManagedObjectContext();
        // The package and asset records all go into managedObjectContext, so they are saved
        // together by the one saveContext call at the end, which any early return skips.
        DBStoreItemPackage dbStoreItemPackage = ManagedObjectFactory.StoreAssetManagement
		        .getPackage(packageJson.getProductId(), managedObjectContext, true);
        if (dbStoreItemPackage == null) {
        	Log.e(TAG, "DBStoreItemPackage is null!");
        	return false;
        }

        // The category comes from the manifest's type. Caller-supplied localizedNames take
        // precedence over the manifest's names.
        dbStoreItemPackage.setCategoryId(itemCategoryId);
        dbStoreItemPackage.setTabIconPath(absolutePath);
        dbStoreItemPackage.setIsDefault(isDefault);
        if (localizedNames == null) {
            dbStoreItemPackage.setNames(packageJson.getLocalizedName());
        } else {
            dbStoreItemPackage.setNames(localizedNames);
        }
        // Every parsed package is placed at order 0; savePackagesOrder rewrites positions later.
        dbStoreItemPackage.setPackageOrder(0);
        if (packageIconUri != null) {
            dbStoreItemPackage.setPackageIconUri(packageIconUri);
        }

        List<String> assetIds = Lists.newArrayList();
		for (Map<String, String> assetResource : assetResourceList) {
			// Each resource map names the asset id under resource and its icon file under image. A
			// missing image fails the whole parse.
			String resourceId = assetResource.get("resource");
			String assetIconName = assetResource.get("image");
			if (assetIconName == null) {
				Log.e(TAG, "assetIconName is missing for resource : " + resourceId);
				return false;
			}
			File assetIconFile = new File(extractFolder, assetIconName);

            // The icon must be a regular file that isInsideFolder confirms lies within
            // extractFolder.
            if (!assetIconFile.isFile() || !isInsideFolder(assetIconFile, extractFolder)) {
                Log.e("assetIconFile is not a file! : " + assetIconFile.getAbsolutePath());
                return false;
            }

            DBStoreItemAsset dbStoreItemAsset = ManagedObjectFactory.StoreAssetManagement
                    .getAsset(itemCategoryId, resourceId, managedObjectContext, true);
		    if (dbStoreItemAsset == null) {
		    	Log.e(TAG, "DBStoreItemAsset is null!");
		    	return false;
		    }

		    // An existing icon path wins while its file exists. For stored /p1/star.png and new
		    // /p2/star.png, the new copy is deleted and the record keeps /p1/star.png. If the
		    // stored file is gone, the new path replaces it.
		    if (dbStoreItemAsset.getImagePath() == null) {
                dbStoreItemAsset.setImagePath(assetIconFile.getAbsolutePath());
            } else {
                String dbImageAbsolutePath = dbStoreItemAsset.getImagePath();
                File dbPathFile = new File(dbImageAbsolutePath);
                if (dbPathFile.isFile()) {
                    if (!dbImageAbsolutePath.equals(assetIconFile.getAbsolutePath())) {
                        boolean assertIconDelRes = assetIconFile.delete();
                        Log.d(TAG, "assetIconFile deletion result : " + assertIconDelRes);
                    }
                } else {
                    dbStoreItemAsset.setImagePath(assetIconFile.getAbsolutePath());
                }
            }

            // Ids are collected in manifest order and linked to the package together after the
            // loop.
            assetIds.add(resourceId);
		}

        ManagedObjectFactory.StoreAssetManagement.setAssetsToPackage(dbStoreItemPackage,
                assetIds, managedObjectContext);

        // The parse result is whatever saveContext reports.
        return managedObjectContext.saveContext();
	}

	/**
	 * Delete asset package depends by item ID
	 */
	@Override
	public boolean deleteAssetPackage(@Nonnull String itemId) {
        // isDeleted only tells whether at least one non-null resource path came back. The
        // individual delete results gathered in deleteResult are only logged.
        boolean isDeleted = true;
        boolean deleteResult = true;
        File lastParentDir = null;

        List<String> resourceFileList = ManagedObjectFactory.StoreAssetManagement.deletePackage(itemId);

        for (final String resourceAbsolutePath : resourceFileList) {
            if (resourceAbsolutePath == null) {
                continue;
            }
            File needDelDir = new File(resourceAbsolutePath);
            final File packageFolderDir = needDelDir.getParentFile();
            final boolean resourceDelResult = needDelDir.delete();
            deleteResult &= resourceDelResult;

            // Clean up package dir when needed.
            if (lastParentDir != null && !lastParentDir.equals(packageFolderDir)) {
                deleteResult &= lastParentDir.delete();
            }

            lastParentDir = packageFolderDir;
        }

        if (lastParentDir != null) {
            final boolean pkgDeleteResult = lastParentDir.delete();
            deleteResult &= pkgDeleteResult;
            Log.d(TAG, "deleteAssetPackage result is " + deleteResult);
        } else {
            isDeleted = false;
        }
        return isDeleted;
	}

    /**
     * Updating packages order with the position of its index in the list.
     * @param packages sorted package list
     * @return true if updated.
     */
    @Override
    public boolean savePackagesOrder(List<IAssetPackage> packages) {
        boolean changed = false;
        // A null or empty list saves nothing and returns false.
        if (packages != null && !packages.isEmpty()) {
            ManagedObjectContext context = new ManagedObjectContext();
            for (int i = 0; i < packages.size(); i++) {
                IAssetPackage assetPackage = packages.get(i);
                // Positions are list indexes, starting at 0. Any element that is not a
                // ElvavoAssetPackage returns false before anything is saved.
                if (assetPackage instanceof ElvavoAssetPackage) {
                    DBStoreItemPackage dbStoreItemPackage =
                            ((ElvavoAssetPackage) assetPackage).getDbStoreItemPackage();
                    dbStoreItemPackage.setPackageOrder(i);
                    context.addManagedObject(dbStoreItemPackage);
                } else {
                    Log.e("Unsupported package type pass to reorder! " + assetPackage.getClass());
                    return changed;
                }
            }
            // All order changes are saved in one context, so the result is true only if that save
            // succeeds.
            changed = context.saveContext();
        }
        return changed;
    }

    @Nullable
    private ElvavoAssetPackageJson readManifestJson(@Nonnull File manifestJsonFile) {
        ElvavoAssetPackageJson packageJson = null;
        if (manifestJsonFile.isFile()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(manifestJsonFile);
                // available() on a file stream gives the remaining byte count, so one read is
                // expected to fill the buffer. A zero-byte file leads to an empty string being
                // parsed.
                byte[] manifestJsonBuffer = new byte[inputStream.available()];

                final int result = inputStream.read(manifestJsonBuffer);
                inputStream.close();

                // The bytes are decoded with the platform default charset.
                String manifestJson = result > 0 ? new String(manifestJsonBuffer) : "";
                // Any exception here, including a parse failure, is logged and leaves packageJson
                // null, which parseAssetContent treats as a failed parse.
                packageJson = ElvavoJson.objectMapperWithNonNull().readValue(manifestJson,
                        ElvavoAssetPackageJson.class);

            } catch (Exception e) {
                Log.e(TAG, "Read \"manifest.json\" Failed", e);
            } finally {
                // Closes again when an exception skipped the close above; closing a
                // FileInputStream twice has no effect.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Close \"manifest.json\" Failed", e);
                    }
                }
            }
        } else {
            Log.e("manifestJsonFile is not a file! : " + manifestJsonFile.getAbsolutePath());
        }

        return packageJson;
    }

    /**
     * An IOException while resolving the paths counts as outside, so the asset icon is rejected.
     */
    private static boolean isInsideFolder(@Nonnull File file, @Nonnull File folder) {
        try {
            return ElvavoFileUtil.isInsideDirectory(folder, file);
        } catch (IOException e) {
            Log.e(TAG, "Failed to resolve path : " + file.getAbsolutePath(), e);
            return false;
        }
    }

}
